#!/system/bin/sh
# Runs one install step on the unit and frames its output for the app: WELT_STEP_BEGIN first,
# WELT_OK <step> on success, WELT_STEP_EXIT last; exits with the step's status.
# Usage: run-step.sh <step> <stage> [args]
. "$(dirname "$0")/common.sh"
step=$1
stage=$2
shift 2
helper() { CLASSPATH="$stage/WeltInstallerHelper.jar" app_process / WeltInstallerHelper "$@"; }

# Copies a payload over a file of the read-only /system, keeping the original under backups/.
replace_system_file() {
  source=$stage/$(field "$1" 2) target=$(field "$1" 5)
  [ "$(sha "$source")" = "$(field "$1" 3)" ] || { echo "payload $1 is damaged"; return 1; }
  mkdir -p "$stage/backups"
  [ ! -f "$target" ] || [ -f "$stage/backups/$1.original" ] || cp -p "$target" "$stage/backups/$1.original"
  mount -o remount,rw /system
  cp "$source" "$target.welt-new" && chmod "$2" "$target.welt-new" && mv "$target.welt-new" "$target"
  status=$?
  sync
  mount -o remount,ro /system
  return $status
}

# Prints <length> bytes at <offset> (4 KiB aligned) of a file or partition.
range() { dd if="$1" bs=4096 skip=$(($2 / 4096)) count=$((($3 + 4095) / 4096)) 2>/dev/null | head -c "$3"; }

verify() {
  now=$(state "$1")
  echo "$1: $now"
  [ "$now" = current ]
}

run() {
  case "$step" in
    launcher|systemui|vehicle|dvr|settings|assistant|radio|open-headunit)
      apk=$stage/$(field "$step" 2) shared=$(field "$step" 8)
      [ "$shared" = - ] && shared=
      CLASSPATH="$stage/WeltInstallerHelper.jar" app_process / WeltApkArchive "$apk" "$(field "$step" 9)" "" \
        "$(field "$step" 7)" "$shared" "$step" "$(field "$step" 3)" || return
      pm install -r "$apk" | grep -qx Success ;;
    carservice) replace_system_file carservice 755 ;;
    mic-gain) replace_system_file "$(mic_id)" 644 ;;
    whitelist) replace_system_file whitelist 644 ;;
    adb-autostart)
      # The rootfs is written only on the unit's root partitions mmcblk0p10/11 (179:10, 179:11).
      root=$(awk '$5 == "/" { print $3 }' /proc/self/mountinfo)
      if [ "$root" != 179:10 ] && [ "$root" != 179:11 ]; then
        echo "WELT_ROOTFS_ABORTED_BEFORE_WRITE ro=verified originals=verified"
        return 1
      fi
      mkdir -p "$stage/backups"
      for id in adb-init-board adb-init-rule; do
        target=$(field "$id" 5)
        [ ! -f "$target" ] || cp -p "$target" "$stage/backups/$id.original"
      done
      mount -o remount,rw /
      cp "$stage/$(field adb-init-board 2)" "$(field adb-init-board 5)" && cp "$stage/$(field adb-init-rule 2)" "$(field adb-init-rule 5)"
      status=$?
      sync
      mount -o remount,ro /
      return $status ;;
    time)
      CLASSPATH="$stage/WeltClockSntpProbe.jar" app_process / WeltClockSntpProbe probe pool.ntp.org 3000 > "$stage/sntp.json" || return
      if offset=$(helper sntp-offset "$stage/sntp.json"); then
        echo "SNTP offset ms: $offset"
      elif [ $? = 20 ]; then
        echo "SNTP unavailable now; the unit syncs once online"
      else
        return 1
      fi
      rm -f "$stage/sntp.json"
      settings put global auto_time 1 ;;
    locale) setprop persist.sys.locale ru-RU ;;
    timezone) zones | grep -qx "$1" && setprop persist.sys.timezone "$1" ;;
    hide-apps) for p in $(field hide-apps 5 | tr , ' '); do pm hide "$p" || return; done ;;
    hide-activation) for p in $(field hide-activation 5 | tr , ' '); do pm disable "$p" || return; done ;;
    my-apps)
      if [ ! -d "$USB/myapps" ]; then
        echo "WELT_ACTION_REQUIRED: Вставьте в ГУ флешку с папкой myapps и APK-файлами в ней"
        return 3
      fi
      # Packages already installed with the same APK are skipped.
      installed=$(for base in /data/app/*/base.apk; do sha "$base"; done)
      for apk in "$USB"/myapps/*.apk; do
        [ -f "$apk" ] || continue
        if printf '%s\n' "$installed" | grep -qx "$(sha "$apk")"; then echo "already installed: $apk"; continue; fi
        echo "WELT_MY_APPS_BEGIN path=$apk"
        pm install -r "$apk" | grep -qx Success || return
      done ;;
    whitelist-check) verify whitelist ;;
    mic-gain-verify) verify mic-gain ;;
    assistant-verify) verify assistant ;;
    open-headunit-verify) verify open-headunit ;;
    hide-apps-verify) verify hide-apps ;;
    hide-activation-verify) verify hide-activation ;;
    adb-autostart-verify) verify adb-autostart ;;
    carservice-verify)
      target=$(field carservice 5) expected=$(field carservice 3)
      if [ ! -f "$target" ]; then echo "WELT_CARSERVICE_DIAGNOSTIC status=unavailable"; return 1; fi
      actual=$(sha "$target")
      if [ "$actual" = "$expected" ]; then echo "WELT_CARSERVICE_DIAGNOSTIC status=matched"; return 0; fi
      echo "WELT_CARSERVICE_DIAGNOSTIC source=disk bytes=$(wc -c < "$target" | tr -d ' ') sha256=$actual expected=$expected"
      return 1 ;;
    reboot-check) sh "$stage/scripts/reboot-probe.sh" "$stage" ;;
    plan-space)
      # Arguments: the payload ids to upload. Those already on the unit need no upload.
      data_need=0 system_need=0
      for id in "$@"; do
        option=$id
        case "$id" in mic-gain-wbs) option=mic-gain ;; whitelist-recovery) option=whitelist ;; esac
        case "$option" in
          launcher|systemui|vehicle|dvr|settings|assistant|radio|open-headunit|carservice|mic-gain)
            if [ "$(state "$option")" = current ]; then echo "WELT_NO_UPLOAD=$id"; continue; fi ;;
        esac
        bytes=$(field "$id" 4)
        case "$(field "$id" 5)" in
          /system/*) data_need=$((data_need + bytes)); system_need=$((system_need + bytes)) ;;
          /*) data_need=$((data_need + bytes)) ;;
          *) data_need=$((data_need + 2 * bytes)) ;;
        esac
      done
      data_free=$(($(df -k /data | awk 'NR == 2 { print $4 }') * 1024))
      system_free=$(($(df -k /system | awk 'NR == 2 { print $4 }') * 1024))
      data_short=$((data_need > data_free ? data_need - data_free : 0))
      system_short=$((system_need > system_free ? system_need - system_free : 0))
      if [ "$data_short" != 0 ] || [ "$system_short" != 0 ]; then
        echo "SPACE_DEFICIT data=$data_short system=$system_short data_free=$data_free data_required=$data_need system_free=$system_free system_required=$system_need"
        return 1
      fi ;;
    backup)
      # Arguments: the comma-separated selection. Keeps the files, packages and values the
      # selected steps change, and a restore.sh that puts them back.
      mkdir -p "$stage/backups" && cd "$stage/backups" || return
      rm -rf files complete && mkdir files && : > restore.sh || return
      echo '#!/system/bin/sh' >> restore.sh
      echo 'cd "$(dirname "$0")" && tar -xf backup.tar || exit 1' >> restore.sh
      echo 'mount -o remount,rw /system' >> restore.sh
      for id in $(echo "$1" | tr , ' '); do
        case "$id" in
          mic-gain) id=$(mic_id) ;;
          launcher|systemui|vehicle|dvr|settings|assistant|radio|open-headunit)
            path=$(apk_path "$(field "$id" 7)")
            [ -z "$path" ] || { cp "$path" "files/$id.apk" && echo "pm install -r files/$id.apk" >> restore.sh; } || return
            continue ;;
          locale|timezone) key=persist.sys.$id
            echo "setprop $key '$(getprop $key)'" >> restore.sh; continue ;;
          time) echo "settings put global auto_time '$(settings get global auto_time)'" >> restore.sh; continue ;;
          hide-apps) for p in $(field hide-apps 5 | tr , ' '); do echo "pm unhide $p" >> restore.sh; done; continue ;;
          hide-activation) for p in $(field hide-activation 5 | tr , ' '); do echo "pm enable $p" >> restore.sh; done; continue ;;
        esac
        target=$(field "$id" 5)
        case "$target" in
          /system/*) [ ! -f "$target" ] || { cp -p "$target" "files/$id" && echo "cp -p files/$id $target" >> restore.sh; } || return ;;
        esac
      done
      echo 'mount -o remount,ro /system' >> restore.sh
      getprop > files/properties.txt
      tar -cf backup.tar files && rm -rf files && : > complete ;;
    release-upload) rm -rf "$stage/holds" ;;
    postboot-cleanup)
      # After the reboot the uploaded payloads are no longer needed; the helper, backups and
      # scripts stay.
      awk -F '\t' '$1 != "helper" && $2 != "-" { print $2 }' "$welt_tsv" | while read -r file; do rm -f "$stage/$file"; done ;;
    clean-tmp)
      for entry in /data/local/tmp/* /data/local/tmp/.[!.]*; do
        [ "$entry" = "$stage" ] || rm -rf "$entry"
      done ;;
    experimental-prepare|experimental-apply|experimental-verify|experimental-restore|experimental-cleanup)
      # Argument: the patch kind. Its files are kept in <stage>/experimental, where plan.txt lists
      # each write as "<partition> <offset> <length>"; partitions are addressed by name.
      kind=$1 action=${step#experimental-} x=$stage/experimental
      case "$kind" in recovery|bootmonitor) ;; *) echo "unknown patch: $kind"; return 2 ;; esac
      case "$action" in
        prepare)
          rm -rf "$x" && mkdir -p "$x/backup" && cd "$x" || return
          echo "$kind" > kind.txt
          printf 'model=%s\nfingerprint=%s\nboot_id=%s\n' "$(getprop ro.product.model)" \
            "$(getprop ro.build.fingerprint)" "$(cat /proc/sys/kernel/random/boot_id)" > identity.txt
          cp identity.txt backup/identity.txt
          : > backup/hashes.txt
          : > plan.txt
          # A kind without a reserved patch (bootmonitor) leaves reserved alone: one placeholder byte.
          echo > reserved.patch.bin
          for part in rootfs rootfsb reserved; do
            cat "/dev/block/by-name/$part" > "backup/$part.before.img"
            hash=$(sha "/dev/block/by-name/$part")
            [ "$hash" = "$(sha "backup/$part.before.img")" ] || { echo "backup of $part differs"; return 1; }
            echo "$part $hash" >> backup/hashes.txt
            # The payload experimental-<kind>-<partition>, its target "<partition>:<offset>".
            id=experimental-$kind-$part
            [ -n "$(field "$id" 2)" ] || continue
            cp "$stage/$(field "$id" 2)" "$part.patch.bin"
            [ "$(sha "$part.patch.bin")" = "$(field "$id" 3)" ] || { echo "payload $id is damaged"; return 1; }
            target=$(field "$id" 5)
            offset=${target#"$part":} length=$(($(wc -c < "$part.patch.bin")))
            if [ $((offset % 4096)) != 0 ] || [ $((offset + length)) -gt $(($(wc -c < "backup/$part.before.img"))) ]; then
              echo "payload $id does not fit $part"; return 1
            fi
            echo "$part $offset $length" >> plan.txt
            [ "$part" = reserved ] || range "backup/$part.before.img" "$offset" "$length" > "$part.original.bin"
            [ "$part" = reserved ] || [ $(($(wc -c < "$part.original.bin"))) = "$length" ] || return
          done
          for f in kind.txt identity.txt backup/identity.txt backup/hashes.txt backup/rootfs.before.img \
              backup/rootfsb.before.img backup/reserved.before.img rootfs.patch.bin rootfs.original.bin \
              rootfsb.patch.bin rootfsb.original.bin reserved.patch.bin plan.txt; do
            echo "$(sha "$f")|$(($(wc -c < "$f")))|experimental/$f"
          done > backup-index.txt
          { cat backup-index.txt; echo "$(sha backup-index.txt)|$(($(wc -c < backup-index.txt)))|experimental/backup-index.txt"; } \
            | awk -F '|' '{ print "WELT_EXPERIMENTAL_FILE", $3, $2, $1 }'
          echo "WELT_EXPERIMENTAL_READY $(sha backup-index.txt)"
          return ;;
        cleanup) rm -rf "$x"; [ ! -e "$x" ] || return ;;
        *)
          [ "$(cat "$x/kind.txt")" = "$kind" ] || { echo "no $kind patch prepared"; return 1; }
          if [ "$action" != verify ]; then
            while read -r part offset length; do
              case "$action:$part" in
                apply:*) from=$x/$part.patch.bin ;;
                restore:reserved) from=$x/backup/reserved.before.img offset=0 ;;
                restore:*) from=$x/$part.original.bin ;;
              esac
              dd if="$from" of="/dev/block/by-name/$part" bs=4096 seek=$((offset / 4096)) conv=notrunc || return
            done < "$x/plan.txt"
            sync
          fi
          if [ "$action" = restore ]; then
            while read -r part hash; do
              [ "$(sha "/dev/block/by-name/$part")" = "$hash" ] || { echo "$part differs from its backup"; return 1; }
            done < "$x/backup/hashes.txt"
          else
            while read -r part offset length; do
              [ "$(range "/dev/block/by-name/$part" "$offset" "$length" | sha -)" = "$(sha "$x/$part.patch.bin")" ] \
                || { echo "$part does not hold the patch"; return 1; }
            done < "$x/plan.txt"
          fi ;;
      esac
      echo "WELT_EXPERIMENTAL_OK action=$action patch=$kind" ;;
    *) echo "unknown step: $step"; return 2 ;;
  esac
}

echo "WELT_STEP_BEGIN step=$step"
(set -e; run "$@")
status=$?
[ "$status" = 0 ] && echo "WELT_OK $step"
echo "WELT_STEP_EXIT step=$step status=$status"
exit "$status"
