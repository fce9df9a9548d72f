#!/bin/bash
# Build step of the app: merges the assets (the payload folder, the two device jars, placeholder
# payloads, scripts/payload.tsv and payload/manifest.json with their SHA-256 and sizes), packages
# the manifest, res/ and assets with Debian's aapt, fails when aapt's resource ids differ from the
# hand-written R.java, and writes the test_config.properties through which Robolectric finds the
# packaged resources.
# Usage: assets.sh <module dir> <framework-res.apk>
set -euo pipefail
module=$1 framework=$2
target=$module/target
assets=$target/assets
rm -rf "$assets" "$target/aapt-r"
mkdir -p "$assets/payload" "$target/aapt-r" "$target/robolectric-config/com/android/tools"
if [ -d "$module/src/main/assets" ]; then cp -R "$module/src/main/assets/." "$assets/"; fi
cp "$module/../welt-helper/target/WeltInstallerHelper.jar" "$module/../welt-ntp-probe/target/WeltClockSntpProbe.jar" "$assets/payload/"

# The real payloads are vendor files that cannot be had, so the build makes plain placeholders of
# the right kind: signed APKs, an ARM ELF header and short text files. Every file sits at the top
# of payload/, as the stage on the unit holds them (EarlyStageCleanup allows no subfolder).
payload=$assets/payload

# Signing key for the placeholder APKs, made once per clean target. Its signer is the lowercase
# hex SHA-256 of the certificate's DER, as WeltApkArchive compares it; it is kept beside the key.
# The JVM options only make the short keytool and jarsigner runs start faster.
key=$target/payload-key.p12 pass=placeholder fast=-J-XX:TieredStopAtLevel=1
if [ ! -f "$key" ] || [ ! -f "$target/payload-signer.txt" ]; then
  rm -f "$key"
  keytool $fast -genkeypair -keystore "$key" -storetype PKCS12 -storepass "$pass" -alias payload \
    -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=Welt placeholder payloads" >/dev/null 2>&1
  keytool $fast -exportcert -keystore "$key" -storetype PKCS12 -storepass "$pass" -alias payload 2>/dev/null \
    | sha256sum | cut -d' ' -f1 > "$target/payload-signer.txt"
  rm -rf "$target/payload-apk"
fi
signer=$(cat "$target/payload-signer.txt")

# Placeholder APKs: id, package, shared user id ("-" = none). Item n gets versionName 1.0.<n>.
apks='launcher com.welt.launcher -
systemui com.android.systemui android.uid.systemui
vehicle com.welt.vehicle -
dvr com.welt.dvr -
settings com.android.settings android.uid.system
assistant com.welt.assistant -
radio com.welt.radio -
open-headunit com.welt.openheadunit -'
# Builds and signs one APK into target/payload-apk, unless it is already there: signing adds a
# timestamp, so the files are made once and then copied unchanged.
build_apk() {
  local id=$1 package=$2 shared=$3 n=$4
  local dir=$target/payload-apk/$id out=$target/payload-apk/$id.apk uid=
  [ -f "$out" ] && return 0
  mkdir -p "$dir"
  if [ "$shared" != - ]; then uid=" android:sharedUserId=\"$shared\""; fi
  cat > "$dir/AndroidManifest.xml" <<XML
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$package"
    android:versionCode="$n" android:versionName="1.0.$n"$uid>
  <application android:hasCode="false"/>
</manifest>
XML
  aapt package -f -M "$dir/AndroidManifest.xml" -I "$framework" -F "$dir/unsigned.apk"
  jarsigner $fast -keystore "$key" -storetype PKCS12 -storepass "$pass" -digestalg SHA-256 -sigalg SHA256withRSA \
    -signedjar "$dir/signed.apk" "$dir/unsigned.apk" payload >/dev/null
  mv "$dir/signed.apk" "$out"
}
n=0
while read -r id package shared; do
  n=$((n + 1))
  build_apk "$id" "$package" "$shared" "$n"
  cp "$target/payload-apk/$id.apk" "$payload/"
done <<< "$apks"

# carservice: a 52-byte ELF32 header (ARM, little-endian, executable) and a marker line.
{
  printf '\x7fELF\x01\x01\x01\x00\x00\x00\x00\x00\x00\x00\x00\x00'  # ident: class 1, data 1, version 1
  printf '\x02\x00\x28\x00\x01\x00\x00\x00'                        # type 2, machine 40, version 1
  printf '\x00\x00\x00\x00\x00\x00\x00\x00\x00\x00\x00\x00'        # entry, phoff, shoff
  printf '\x00\x00\x00\x05\x34\x00\x20\x00\x00\x00\x28\x00\x00\x00\x00\x00'  # flags, ehsize 52, rest
  printf 'placeholder\n'
} > "$payload/carservice"

# Text placeholders.
cat > "$payload/mic-gain.conf" <<'EOF'
# Placeholder for the vendor Bluetooth microphone gain file (narrowband).
mic_gain=8
EOF
cat > "$payload/mic-gain-wbs.conf" <<'EOF'
# Placeholder for the vendor Bluetooth microphone gain file (wideband speech).
mic_gain=10
EOF
cat > "$payload/whitelist.xml" <<'EOF'
<?xml version="1.0" encoding="utf-8"?>
<!-- Placeholder for the vendor install whitelist. -->
<whitelist>
    <package name="com.welt.openheadunit"/>
</whitelist>
EOF
cat > "$payload/whitelist-recovery.xml" <<'EOF'
<?xml version="1.0" encoding="utf-8"?>
<!-- Placeholder for the vendor install whitelist (recovery variant). -->
<whitelist>
</whitelist>
EOF
cat > "$payload/init.welt-adb.rc" <<'EOF'
# Placeholder init rule: restarts adbd on TCP port 5555 once boot completes.
on property:sys.boot_completed=1
    setprop service.adb.tcp.port 5555
    stop adbd
    start adbd
EOF
cat > "$payload/init.j6headunitboard.rc" <<'EOF'
# Placeholder board init file: only imports the adb rule.
import /init.welt-adb.rc
EOF

# Experimental partition patches, per kind: a few KiB for rootfs and rootfsb, and for recovery a
# whole 14 MiB reserved image. Their target is "<partition>:<offset>", the offset 4 KiB aligned.
patches='recovery rootfs 1048576 5000
recovery rootfsb 2097152 3000
recovery reserved 0 14680064
bootmonitor rootfs 50331648 6000
bootmonitor rootfsb 67100672 2500'
while read -r kind part offset bytes; do
  head -c "$bytes" < <(yes "placeholder $kind patch for $part") > "$payload/experimental-$kind-$part.bin"
done <<< "$patches"

# One manifest entry: id, file under payload/, then target, version, package, shared user id and
# signer ("-" or missing = none). Entries outside scripts/ also get a payload.tsv row.
tsv=$payload/scripts/payload.tsv
mkdir -p "$payload/scripts"
: > "$tsv"
sep=
entry() {
  local id=$1 file=$2 target=${3:--} version=${4:--} package=${5:--} shared=${6:--} sign=${7:--}
  local sha bytes
  sha=$(sha256sum "$payload/$file" | cut -d' ' -f1)
  bytes=$(stat -c %s "$payload/$file")
  printf '%s    {"id": "%s", "file": "%s", "sha256": "%s", "bytes": %s' "$sep" "$id" "$file" "$sha" "$bytes"
  member target "$target"; member version "$version"; member displayVersion "$version"
  member package "$package"; member sharedUid "$shared"; member signer "$sign"
  printf '}'
  sep=$',\n'
  if [[ $file != scripts/* ]]; then
    printf '%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\t%s\n' "$id" "$file" "$sha" "$bytes" "$target" "$version" \
      "$package" "$shared" "$sign" >> "$tsv"
  fi
}
member() { if [ "$2" != - ]; then printf ', "%s": "%s"' "$1" "$2"; fi; }
{
  echo '{"files": ['
  entry helper WeltInstallerHelper.jar
  entry ntp-probe WeltClockSntpProbe.jar
  n=0
  while read -r id package shared; do
    n=$((n + 1))
    entry "$id" "$id.apk" "$package" "1.0.$n" "$package" "$shared" "$signer"
  done <<< "$apks"
  entry carservice carservice /system/bin/carservice 1.0
  entry mic-gain mic-gain.conf /system/etc/bt_mic_gain.conf 1.0
  entry mic-gain-wbs mic-gain-wbs.conf /system/etc/bt_mic_gain.conf 1.0
  entry whitelist whitelist.xml /system/etc/install_whitelist.xml 1.0
  entry whitelist-recovery whitelist-recovery.xml /system/etc/install_whitelist.xml 1.0
  entry adb-init-rule init.welt-adb.rc /init.welt-adb.rc 1.0
  entry adb-init-board init.j6headunitboard.rc /init.j6headunitboard.rc 1.0
  entry telemetry-readers telemetry-readers.json - 1.0
  while read -r kind part offset bytes; do
    entry "experimental-$kind-$part" "experimental-$kind-$part.bin" "$part:$offset"
  done <<< "$patches"
  # Steps with no file, then the scripts (payload.tsv among them, now complete).
  printf 'hide-apps\t-\t-\t0\tcom.welt.stock.browser,com.welt.stock.video\t-\t-\t-\t-\n' >> "$tsv"
  printf 'hide-activation\t-\t-\t0\tcom.welt.stock.activation\t-\t-\t-\t-\n' >> "$tsv"
  for script in "$payload"/scripts/*; do
    name=${script##*/}
    entry "${name%.*}" "scripts/$name"
  done
  printf '\n]}\n'
} > "$payload/manifest.json"

aapt package -f -M "$module/src/main/AndroidManifest.xml" -S "$module/src/main/res" -A "$assets" \
  -I "$framework" -F "$target/installer.apk" -m -J "$target/aapt-r"

# aapt's ids must be the very ids written in the hand-written R.java.
ids() { grep -o '[A-Za-z_]*=[0-9a-fx]*' "$1" | while IFS== read -r name value; do echo "$name=$((value))"; done | sort; }
if ! diff <(ids "$target/aapt-r/com/minetor/installer/R.java") <(ids "$module/src/main/java/com/minetor/installer/R.java"); then
  echo "aapt resource ids differ from R.java" >&2
  exit 1
fi

cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$module/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_merged_resources=$module/src/main/res
android_resource_apk=$target/installer.apk
android_custom_package=com.minetor.installer
PROPS
