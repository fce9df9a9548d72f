#!/bin/bash
# Builds everything and runs every test. The tests talk to the stand-in head unit, so the network
# namespaces and the unit come up first, and Maven runs inside the phone's namespace (offline,
# with the dependencies fetched by the first build).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
# The tests start from a fresh unit: its /data and /system images are made anew.
bash stubs/stop.sh
rm -f stubs/headunit/target/unit/data.img stubs/headunit/target/unit/system.img
bash stubs/net.sh up
trap 'bash stubs/stop.sh' EXIT
bash stubs/headunit/unit.sh start
bash stubs/web/web.sh cert
ip netns exec welt-phone mvn -o -B package
