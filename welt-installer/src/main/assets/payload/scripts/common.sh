# Shared by the unit-side scripts (sourced): payload.tsv lookups, hashes, the firmware profile and
# the current state of each component, as audit-status.sh reports it and run-step.sh verifies it.
# payload.tsv columns: id file sha256 bytes target version package shared_uid signer ("-" = none).
welt_scripts=$(cd "$(dirname "$0")" && pwd)
welt_tsv=$welt_scripts/payload.tsv
USB=/storage/usb0

field() { awk -F '\t' -v id="$1" -v n="$2" '$1 == id { print $n; exit }' "$welt_tsv"; }

sha() {
  if command -v sha256sum >/dev/null 2>&1; then sha256sum "$1" 2>/dev/null | cut -d' ' -f1
  elif [ -x /yf/bin/busybox ]; then /yf/bin/busybox sha256sum "$1" 2>/dev/null | cut -d' ' -f1; fi
}

supported() {
  case "$(getprop ro.build.fingerprint)" in
    HeadUnit/full_j6headunit/j6headunit:6.0.1/M4B30Z/29:user/dev-keys) return 0 ;;
    HeadUnit/full_j6headunit/j6headunit:6.0.1/M4B30Z/66:user/dev-keys) return 0 ;;
  esac
  return 1
}

# The microphone resource for this model and build (PayloadPlan.usesWidebandMicrophone).
mic_id() {
  build=HeadUnit/full_j6headunit/j6headunit:6.0.1/M4B30Z
  case "$(getprop ro.product.model) $(getprop ro.build.fingerprint)" in
    "CQ1301 $build/29:user/dev-keys"|"CQ1301 $build/66:user/dev-keys"|"CQ1301-AA $build/66:user/dev-keys") echo mic-gain-wbs ;;
    *) echo mic-gain ;;
  esac
}

apk_path() { pm path "$1" 2>/dev/null | sed -n 's/^package://p' | head -n 1; }

zones() { awk '$1 !~ /^#/ && NF >= 3 { print $3 }' /system/usr/share/zoneinfo/zone.tab 2>/dev/null | sort -u; }

# Prints current, not-current or unknown for one component id.
state() {
  case "$1" in
    launcher|systemui|vehicle|dvr|settings|assistant|radio|open-headunit)
      path=$(apk_path "$(field "$1" 7)")
      [ -n "$path" ] && [ "$(sha "$path")" = "$(field "$1" 3)" ] && echo current || echo not-current ;;
    carservice|whitelist) [ "$(sha "$(field "$1" 5)")" = "$(field "$1" 3)" ] && echo current || echo not-current ;;
    mic-gain) id=$(mic_id); [ "$(sha "$(field "$id" 5)")" = "$(field "$id" 3)" ] && echo current || echo not-current ;;
    adb-autostart) [ "$(sha "$(field adb-init-rule 5)")" = "$(field adb-init-rule 3)" ] && echo current || echo not-current ;;
    time) [ "$(settings get global auto_time)" = 1 ] && echo current || echo not-current ;;
    locale) [ "$(getprop persist.sys.locale)" = ru-RU ] && echo current || echo not-current ;;
    timezone) zones | grep -qx "$(getprop persist.sys.timezone)" && echo current || echo not-current ;;
    hide-apps)
      for p in $(field hide-apps 5 | tr , ' '); do
        pm list packages | grep -qx "package:$p" && { echo not-current; return; }
      done
      echo current ;;
    hide-activation)
      for p in $(field hide-activation 5 | tr , ' '); do
        pm list packages -d | grep -qx "package:$p" || { echo not-current; return; }
      done
      echo current ;;
    my-apps) [ -d "$USB/myapps" ] && echo not-current || echo unknown ;;
    *) echo unknown ;;
  esac
}
