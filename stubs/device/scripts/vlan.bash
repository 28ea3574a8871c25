#!/bin/bash
# Stands in for the device's /usr/local/k3/bin/vlan.bash: applies /data/config/vlan.conf, i.e.
# records each "LAN n,VLAN id,address,netmask" line in /tmp/device-stub/vlan.applied.
CONF=/data/config/vlan.conf
APPLIED=/tmp/device-stub/vlan.applied
mkdir -p /tmp/device-stub
[ -r "$CONF" ] || { echo "vlan.bash: $CONF not found" >&2; exit 1; }
grep -v '^[[:space:]]*#' "$CONF" | grep -v '^[[:space:]]*$' | while IFS=, read -r lan vlan address netmask; do
    echo "$(date '+%F %T') $lan $vlan $address/$netmask" | tee -a "$APPLIED"
done
