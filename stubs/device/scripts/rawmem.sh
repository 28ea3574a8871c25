#!/bin/sh
# Stands in for the device's rawmem.sh: prints the raw memory sections asked for
# (comma-separated: input,output,gpi,router; all by default), as published by the device stand-in.
STATE=/tmp/device-stub/rawmem.txt
[ -r "$STATE" ] || { echo "rawmem.sh: no raw memory: the device stand-in is not running" >&2; exit 1; }
SECTIONS=${1:-input,output,gpi,router}
for s in $(echo "$SECTIONS" | tr ',' ' '); do
    grep -qx "\[$s\]" "$STATE" || { echo "rawmem.sh: unknown section '$s' (input, output, gpi, router)" >&2; exit 2; }
done
for s in $(echo "$SECTIONS" | tr ',' ' '); do
    awk -v s="[$s]" '/^\[/ { p = ($0 == s) } p' "$STATE"
done
