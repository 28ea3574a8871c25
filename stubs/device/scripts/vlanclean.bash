#!/bin/bash
# Stands in for the device's /usr/local/k3/bin/vlanclean.bash: removes the applied VLANs (the
# record /tmp/device-stub/vlan.applied).
mkdir -p /tmp/device-stub
: > /tmp/device-stub/vlan.applied
echo "vlanclean.bash: VLAN interfaces removed"
