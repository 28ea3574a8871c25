#!/bin/sh
# Stands in for the device: installs (as root) the device's scripts the web apps run by path or
# name, and creates /data/config and /usr/local/k3/logs (upgrade log). Nothing is installed for
# /sbin/reboot, /sbin/shutdown, rebootMG.sh, ssh or scp.
set -e
[ "$(id -u)" = 0 ] || { echo "run as root" >&2; exit 1; }
S=$(cd "$(dirname "$0")/scripts" && pwd)
install -d /usr/local/bin /usr/local/k3/bin /usr/local/k3/logs /etc/init.d /data/config
install -m 755 "$S/rawmem.sh" "$S/kxoutil" /usr/local/bin/
install -m 755 "$S/vlan.bash" "$S/vlanclean.bash" /usr/local/k3/bin/
install -m 755 "$S/headstreaming" "$S/kaleido-ip" "$S/proxy_pac_downloader" /etc/init.d/
echo "Device stand-in scripts installed; /data/config and /usr/local/k3/logs created."
