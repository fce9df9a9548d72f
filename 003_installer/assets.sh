#!/bin/bash
# Build step of the app: merges the assets (the payload folder, the two device jars and
# payload/manifest.json with their SHA-256 and sizes), packages the manifest, res/ and assets
# with Debian's aapt, fails when aapt's resource ids differ from the hand-written R.java, and
# writes the test_config.properties through which Robolectric finds the packaged resources.
# Usage: assets.sh <module dir> <framework-res.apk>
set -euo pipefail
module=$1 framework=$2
target=$module/target
assets=$target/assets
rm -rf "$assets" "$target/aapt-r"
mkdir -p "$assets/payload" "$target/aapt-r" "$target/robolectric-config/com/android/tools"
if [ -d "$module/src/main/assets" ]; then cp -R "$module/src/main/assets/." "$assets/"; fi
cp "$module/../001_part/target/WeltInstallerHelper.jar" "$module/../002_part/target/WeltClockSntpProbe.jar" "$assets/payload/"

# One manifest entry: id, file under payload/, then extra "key":value JSON members.
entry() {
  local id=$1 file=$2 extra=${3:-}
  local path=$assets/payload/$file
  printf '    {"id": "%s", "file": "%s", "sha256": "%s", "bytes": %s%s}' "$id" "$file" \
    "$(sha256sum "$path" | cut -d' ' -f1)" "$(stat -c %s "$path")" "${extra:+, $extra}"
}
{
  echo '{"files": ['
  entry helper WeltInstallerHelper.jar; echo ','
  entry ntp-probe WeltClockSntpProbe.jar; echo
  echo ']}'
} > "$assets/payload/manifest.json"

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
