#!/bin/bash
# Stops what stubs/start.sh started: the update server, the head unit and the namespaces.
cd "$(dirname "$0")/.."
bash stubs/web/web.sh stop
bash stubs/headunit/unit.sh stop
bash stubs/net.sh down
