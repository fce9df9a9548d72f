#!/system/bin/sh
# Reports the state of every component for InstallationAudit: progress markers, one WELT_STATUS
# line per id, then the unit's time zones; a copy is left in <dir>/last-check.txt.
# Usage: audit-status.sh <dir>
. "$(dirname "$0")/common.sh"
dir=$1
{
  echo "WELT_AUDIT_PROGRESS bootstrap"
  supported && ok=1 || ok=0
  echo "WELT_AUDIT_PROGRESS timezones"
  list=$(zones)
  for id in whitelist adb-autostart launcher systemui vehicle settings dvr carservice time locale \
      timezone assistant radio open-headunit mic-gain hide-apps hide-activation my-apps; do
    echo "WELT_AUDIT_PROGRESS $id"
    if [ "$ok" = 1 ]; then echo "WELT_STATUS $id $(state "$id")"; else echo "WELT_STATUS $id unsupported"; fi
  done
  echo WELT_STATUS_COMPLETE
  for zone in $list; do echo "WELT_TIMEZONE $zone"; done
  echo WELT_TIMEZONES_COMPLETE
  current=$(getprop persist.sys.timezone)
  [ -n "$current" ] && echo "WELT_CURRENT_TIMEZONE $current"
} | tee "$dir/last-check.txt"
