#!/bin/bash
# Stands in for the vendor's web servers: makes their certificate (for vendor.example and
# reports.example) and the trust store that the app's JVM is given, fills a release folder with
# placeholder downloads of the given version, and runs the server on port 443 in welt-unit.
# Usage: web.sh cert | start <version> [release dir] | stop
set -eu
here=$(cd "$(dirname "$0")" && pwd)
work=$here/target/web
pidfile=$work/server.pid
case "${1:-}" in
cert)
  mkdir -p "$work"
  if [ ! -f "$work/trust.p12" ]; then
    keytool -genkeypair -keystore "$work/server.p12" -storetype PKCS12 -storepass welt-stub -alias server \
      -keyalg RSA -keysize 2048 -dname CN=vendor.example -ext san=dns:vendor.example,dns:reports.example -validity 3650
    keytool -exportcert -keystore "$work/server.p12" -storepass welt-stub -alias server -file "$work/server.cer"
    keytool -importcert -noprompt -keystore "$work/trust.p12" -storetype PKCS12 -storepass welt-stub \
      -alias vendor -file "$work/server.cer"
  fi ;;
start)
  version=${2:?version}
  releases=${3:-$work/releases-$version}
  "$0" cert >/dev/null
  "$0" stop >/dev/null
  if [ -z "${3:-}" ]; then
    mkdir -p "$releases"
    for name in WeltInstaller-android-$version.apk WeltInstaller-Windows-x86-$version.exe \
        WeltInstaller-macOS-osx-arm64-$version.zip WeltInstaller-macOS-osx-x64-$version.zip; do
      printf 'WELT Installer %s placeholder download: %s\n' "$version" "$name" > "$releases/$name"
    done
  fi
  # Emptied first, so that the wait below never reads the previous server's line.
  : > "$work/server.log"
  setsid ip netns exec welt-unit java -cp "$here/target/welt-web-stub.jar" welt.stub.web.WebServer \
    "$work/server.p12" welt-stub "$releases" "$version" > "$work/server.log" 2>&1 < /dev/null &
  echo $! > "$pidfile"
  for _ in $(seq 50); do
    grep -q "update server" "$work/server.log" && exit 0
    sleep 0.2
  done
  cat "$work/server.log" >&2; exit 1 ;;
stop)
  # Waits until the server has exited, so that a start after it binds port 443 itself.
  if [ -f "$pidfile" ]; then
    pid=$(cat "$pidfile")
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    rm -f "$pidfile"
  fi ;;
*) echo "usage: $0 cert | start <version> [release dir] | stop" >&2; exit 2 ;;
esac
