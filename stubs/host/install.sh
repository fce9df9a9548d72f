#!/bin/sh
# Stands in for the head unit's framework install: puts app_process into <system-dir>/bin and the
# host jar with every runtime jar it needs into <system-dir>/framework/welt-host (world-readable),
# plus the class path file that app_process reads. Usage: install.sh <system-dir>
set -eu
sys=${1:?usage: install.sh <system-dir>}
here=$(cd "$(dirname "$0")" && pwd)
target=$here/target
if [ ! -f "$target/welt-host-stub.jar" ] || [ ! -f "$target/host.classpath" ]; then
    (cd "$here/../.." && mvn -q -B -pl stubs/host -am package -DskipTests) >&2
fi
fw=$sys/framework/welt-host
mkdir -p "$sys/bin" "$fw"
chmod 755 "$sys" "$sys/bin" "$sys/framework" "$fw"
install -m 755 "$here/app_process" "$sys/bin/app_process"

# The host jar first, then the monitor classes (AAR fix), then Maven's runtime class path.
install -m 644 "$target/welt-host-stub.jar" "$fw/welt-host-stub.jar"
install -m 644 "$target/monitor/classes.jar" "$fw/androidx-test-monitor-classes.jar"
printf '%s\n' welt-host-stub.jar androidx-test-monitor-classes.jar > "$fw/classpath"
{ tr ':' '\n' < "$target/host.classpath"; echo; } | while IFS= read -r jar; do
    [ -n "$jar" ] || continue
    name=$(basename "$jar")
    install -m 644 "$jar" "$fw/$name"
    printf '%s\n' "$name" >> "$fw/classpath"
done
chmod 644 "$fw/classpath"
