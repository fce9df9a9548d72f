#!/bin/bash
# Starts the stand-ins and the app: the network namespaces, the head unit, the update server
# (offering the given version, default 0.6.0 = the app's own) and then the app's MainActivity under
# the launcher stand-in inside welt-phone, which reads commands from stdin (see README).
# Usage: start.sh [update version]     Stop everything with stubs/stop.sh.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f stubs/host/target/host.classpath ] && [ -f stubs/web/target/welt-web-stub.jar ] \
  && [ -f welt-installer/target/installer.apk ] || mvn -B -q package -DskipTests >&2
bash stubs/net.sh up
bash stubs/headunit/unit.sh start >&2
bash stubs/web/web.sh start "${1:-0.6.0}"
cp=stubs/host/target/welt-host-stub.jar:stubs/host/target/monitor/classes.jar:$(cat stubs/host/target/host.classpath)
cp=$cp:welt-installer/target/classes:welt-installer/target/robolectric-config
exec ip netns exec welt-phone java -XX:TieredStopAtLevel=1 -XX:+UseSerialGC -cp "$cp" \
  -Djavax.net.ssl.trustStore=stubs/web/target/web/trust.p12 -Djavax.net.ssl.trustStorePassword=welt-stub \
  -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED \
  welt.stub.host.Launcher
