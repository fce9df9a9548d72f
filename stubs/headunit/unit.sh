#!/bin/bash
# Stands in for the car head unit (CQ1301, Android 6): builds its /system image and /data, then
# runs it in the welt-unit network namespace with its own mount and PID namespaces, adbd on
# 10.77.0.2:5555. Usage: unit.sh start|stop   (as root, after stubs/net.sh up)
set -eu
here=$(cd "$(dirname "$0")" && pwd)
repo=$(cd "$here/../.." && pwd)
work=$here/target/unit
pidfile=$work/unshare.pid

running() { [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; }

# First start only: the unit's /data with its properties and settings, as an ext4 image of its
# own size (kept across restarts).
make_data() {
  local d=$work/data
  [ -f "$work/data.img" ] && return
  rm -rf "$d"
  mkdir -p "$d/property" "$d/local/tmp" "$d/misc/adb" "$d/app" "$d/system/packages" "$d/system/settings/secure"
  chmod 771 "$d"; chmod 751 "$d/local"; chmod 1777 "$d/local/tmp"
  local serial
  serial=$(od -An -N8 -tx1 /dev/urandom | tr -d ' \n' | tr a-f A-F)
  while read -r key value; do printf '%s\n' "$value" > "$d/property/$key"; done <<PROPS
ro.product.model CQ1301
ro.build.fingerprint HeadUnit/full_j6headunit/j6headunit:6.0.1/M4B30Z/66:user/dev-keys
ro.build.version.sdk 23
ro.build.version.release 6.0.1
ro.product.cpu.abi armeabi-v7a
ro.serialno $serial
ro.product.board j6headunit
persist.sys.timezone Europe/Moscow
PROPS
  # The vehicle's identity as the unit's MCU reports it (read by the binder stand-ins of app_process).
  mkdir -p "$d/vehicle"
  printf 'XW8ZZZ61ZKG%06d\n' "$((RANDOM * 30 % 1000000))" > "$d/vehicle/vin"
  printf 'MCU_J6_V2.3.14\n' > "$d/vehicle/mcu_version"
  od -An -N8 -tx1 /dev/urandom | tr -d ' \n' > "$d/system/settings/secure/android_id"
  echo >> "$d/system/settings/secure/android_id"
  # Stock apps that the hide-apps and hide-activation steps hide or disable.
  for pkg in com.welt.stock.browser com.welt.stock.video com.welt.stock.activation; do
    mkdir -p "$d/app/$pkg-1"
    printf 'stock app %s\n' "$pkg" > "$d/app/$pkg-1/base.apk"
    : > "$d/system/packages/$pkg"
  done
  mkfs.ext4 -q -d "$d" "$work/data.img" 512M >/dev/null
  rm -rf "$d"
}

# First start only: the unit's partitions rootfs and rootfsb (64 MiB) and reserved (14 MiB) as
# images of random bytes, so that a patch never equals what it replaces (kept across restarts).
make_partitions() {
  for p in rootfs:64 rootfsb:64 reserved:14; do
    [ -f "$work/${p%:*}.img" ] || { head -c "${p#*:}M" /dev/urandom > "$work/${p%:*}.img.new" && mv "$work/${p%:*}.img.new" "$work/${p%:*}.img"; }
  done
}

# The read-only /system image: sh, the stand-in tools, system_server, app_process, adbd's jar.
# Kept across restarts as the unit keeps its system partition; made anew when it is missing or a
# file that goes into it (this script, the stand-in jars, system/bin/, what install.sh copies) is
# newer.
make_system() {
  local jar=$here/target/welt-headunit-stub-0.6.0.jar s=$work/system host=$repo/stubs/host
  [ -f "$jar" ] || (cd "$repo" && mvn -q -B -pl stubs/headunit package -DskipTests)
  if [ -f "$work/system.img" ] && [ -f "$host/target/host.classpath" ] && [ -z "$(find "$here/unit.sh" "$jar" "$here/system/bin" \
      "$host/install.sh" "$host/app_process" "$host/target/welt-host-stub.jar" "$host/target/monitor/classes.jar" \
      $(tr ':' ' ' < "$host/target/host.classpath") -newer "$work/system.img" 2>&1)" ]; then return; fi
  rm -rf "$s" "$work/system.img"
  mkdir -p "$s/bin" "$s/framework"
  cp "$jar" "$s/framework/welt-headunit-stub.jar"
  cp "$here"/system/bin/* "$s/bin/"
  cp /bin/dash "$s/bin/sh"
  cp /bin/sleep "$s/bin/system_server"
  # The stock files that install steps replace, and the zone list the audit reads.
  mkdir -p "$s/etc" "$s/usr/share/zoneinfo"
  { printf '\177ELF\001\001\001'; head -c 9 /dev/zero; printf '\002\000\050\000\001\000\000\000'; head -c 16 /dev/zero
    printf '\064\000'; head -c 10 /dev/zero; echo 'stock carservice'; } > "$s/bin/carservice"
  chmod 755 "$s/bin/carservice"
  echo 'mic_gain=4' > "$s/etc/bt_mic_gain.conf"
  echo '<whitelist/>' > "$s/etc/install_whitelist.xml"
  cp /usr/share/zoneinfo/zone.tab "$s/usr/share/zoneinfo/zone.tab"
  if [ -f "$repo/stubs/host/install.sh" ]; then
    bash "$repo/stubs/host/install.sh" "$s"
  else
    printf '#!/system/bin/sh\necho "app_process: not installed (stubs/host/install.sh missing)" >&2\nexit 1\n' > "$s/bin/app_process"
    chmod 755 "$s/bin/app_process"
  fi
  mkfs.ext4 -q -d "$s" "$work/system.img" "$(( $(du -sm "$s" | cut -f1) * 5 / 4 + 32 ))M" >/dev/null
}

# The USB stick in the unit: copies of two payload APKs and a myapps folder with one app.
make_usb() {
  local u=$work/usb payload=$repo/welt-installer/target/assets/payload
  rm -rf "$u" && mkdir -p "$u/myapps"
  for apk in launcher.apk radio.apk; do [ ! -f "$payload/$apk" ] || cp "$payload/$apk" "$u/"; done
  mkdir -p "$work/myapp"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.welt.myapp"/>\n' > "$work/myapp/AndroidManifest.xml"
  aapt package -f -M "$work/myapp/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$u/myapps/myapp.apk"
}

# Runs as PID 1 of the new PID namespace: builds the unit's root and becomes its init.
inside() {
  local r=$work/rootfs
  mount -t tmpfs -o mode=755 tmpfs "$r"
  for d in usr bin lib lib64 etc sys tmp root; do mkdir "$r/$d"; mount --rbind "/$d" "$r/$d"; done
  # The unit's /dev: the host's through an overlay whose writes stay in a tmpfs (the host may have
  # no /dev/block), with the host's mounts under /dev, and a tmpfs block/ of its own in which the
  # partitions are bound to their images.
  mkdir -p "$r/dev" "$work/dev-overlay"
  mount -t tmpfs tmpfs "$work/dev-overlay"
  mkdir "$work/dev-overlay/upper" "$work/dev-overlay/work"
  mount -t overlay overlay -o "lowerdir=/dev,upperdir=$work/dev-overlay/upper,workdir=$work/dev-overlay/work" "$r/dev"
  for m in $(awk '$5 ~ "^/dev/[^/]+$" { print $5 }' /proc/self/mountinfo | sort -u); do mount --rbind "$m" "$r$m"; done
  [ "$(stat -f -c %T "$r/dev")" = overlayfs ] || exit 1
  mkdir -p "$r/dev/block"
  mount -t tmpfs -o mode=755 tmpfs "$r/dev/block"
  [ "$(stat -f -c %T "$r/dev/block")" = tmpfs ] || exit 1
  mkdir "$r/dev/block/by-name"
  for p in rootfs:mmcblk0p10 rootfsb:mmcblk0p11 reserved:mmcblk0p12; do
    : > "$r/dev/block/${p#*:}"
    mount --bind "$work/${p%:*}.img" "$r/dev/block/${p#*:}"
    ln -s "/dev/block/${p#*:}" "$r/dev/block/by-name/${p%:*}"
  done
  mkdir "$r/data" "$r/system" "$r/proc" "$r/cache"
  mount -o loop "$work/data.img" "$r/data"
  # Mounted read-write, then remounted read-only, so that root can remount it as on the unit.
  mount -o loop "$work/system.img" "$r/system"
  mount -o remount,ro "$r/system"
  mkdir -p "$r/storage/usb0"
  mount --bind "$work/usb" "$r/storage/usb0"
  mount -t proc proc "$r/proc"
  cat /proc/sys/kernel/random/uuid > "$r/.boot_id"
  chmod 644 "$r/.boot_id"
  mount --bind "$r/.boot_id" "$r/proc/sys/kernel/random/boot_id"
  exec chroot "$r" /system/bin/init
}

case "${1:-}" in
start)
  if running; then echo "unit already running"; exit 0; fi
  ip netns list | grep -qw welt-unit || { echo "welt-unit namespace missing: run stubs/net.sh up" >&2; exit 1; }
  mkdir -p "$work/rootfs"
  make_data
  make_partitions
  make_system
  make_usb
  : > "$work/unit.log"
  setsid ip netns exec welt-unit unshare --mount --pid --fork --kill-child \
    bash "$here/unit.sh" inside >> "$work/unit.log" 2>&1 < /dev/null &
  echo $! > "$pidfile"
  for _ in $(seq 150); do
    if ip netns exec welt-unit bash -c 'exec 3<>/dev/tcp/10.77.0.2/5555' 2>/dev/null; then
      echo "unit up on 10.77.0.2:5555 (log: $work/unit.log)"; exit 0
    fi
    running || break
    sleep 0.2
  done
  echo "unit did not come up; see $work/unit.log" >&2
  "$0" stop
  exit 1 ;;
inside) inside ;;
stop)
  if [ -f "$pidfile" ]; then
    pid=$(cat "$pidfile")
    kill -KILL "$pid" 2>/dev/null || true
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    rm -f "$pidfile"
  fi
  # The loop device is released once the unit's mount namespace is gone.
  for _ in $(seq 50); do [ -z "$(losetup -j "$work/system.img"; losetup -j "$work/data.img" 2>/dev/null)" ] && break; sleep 0.1; done
  if [ -n "$(losetup -j "$work/system.img"; losetup -j "$work/data.img" 2>/dev/null)" ]; then echo "loop device still attached" >&2; exit 1; fi
  echo "unit stopped" ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
