#!/bin/bash
# Stands in for the Wi-Fi network between the phone and the car head unit: two network
# namespaces, welt-phone (wlan0, 10.77.0.1) and welt-unit (eth0, 10.77.0.2), joined by a veth
# pair; in welt-phone the names vendor.example and reports.example resolve to the unit.
# Usage: net.sh up|down   (idempotent, as root)
set -eu
case "${1:-}" in
up)
  for ns in welt-phone welt-unit; do
    ip netns list | grep -qw "$ns" || ip netns add "$ns"
    ip -n "$ns" link set lo up
  done
  if ! ip -n welt-phone link show wlan0 >/dev/null 2>&1; then
    ip link del welt-veth0 2>/dev/null || true
    ip link add welt-veth0 type veth peer name welt-veth1
    ip link set welt-veth0 netns welt-phone name wlan0
    ip link set welt-veth1 netns welt-unit name eth0
  fi
  ip -n welt-phone addr replace 10.77.0.1/24 dev wlan0
  ip -n welt-unit addr replace 10.77.0.2/24 dev eth0
  ip -n welt-phone link set wlan0 up
  ip -n welt-unit link set eth0 up
  mkdir -p /etc/netns/welt-phone
  printf '127.0.0.1 localhost\n10.77.0.2 vendor.example reports.example\n' > /etc/netns/welt-phone/hosts
  ;;
down)
  for ns in welt-phone welt-unit; do
    if ip netns list | grep -qw "$ns"; then ip netns del "$ns"; fi
  done
  rm -rf /etc/netns/welt-phone
  ;;
*) echo "usage: $0 up|down" >&2; exit 2 ;;
esac
