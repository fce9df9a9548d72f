#!/system/bin/sh
# Copies a planned APK from the unit's USB stick into the stage when the stick holds that very file
# (same name and SHA-256); otherwise the app uploads it. Usage: usb-apk-copy.sh <dir> <file> <sha256>
. "$(dirname "$0")/common.sh"
if [ -f "$USB/$2" ] && [ "$(sha "$USB/$2")" = "$3" ] && cp "$USB/$2" "$1/$2.welt-usb" && mv "$1/$2.welt-usb" "$1/$2"; then
  echo WELT_USB_APK_COPIED
else
  rm -f "$1/$2.welt-usb"
  echo WELT_USB_APK_FALLBACK
fi
