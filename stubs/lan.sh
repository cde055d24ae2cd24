#!/usr/bin/env bash
# Isolated LAN for Stave (run as root): network namespace "stave" holding BOTH ends of a veth pair,
# lan0 (10.77.0.1) and lan1 (10.77.0.2), multicast on, 224.0.0.0/4 routed on lan0, lo up. SSDP and
# mDNS sent in the namespace are received in it and never reach this machine's own interfaces.
# The names avoid the prefixes DesktopUpnpServiceHolder treats as virtual (veth, tun, docker, ...).
# Usage: stubs/lan.sh <command> [args...]   runs the command inside the namespace; safe to repeat.
set -euo pipefail
NS=${STAVE_NS:-stave}
# One setup at a time, so calls started together don't race.
{
    flock 9
    [ -e "/var/run/netns/$NS" ] || ip netns add "$NS"
    n() { ip -n "$NS" "$@"; }
    n link show lan0 >/dev/null 2>&1 || n link add lan0 type veth peer name lan1
    n addr replace 10.77.0.1/24 dev lan0
    n addr replace 10.77.0.2/24 dev lan1
    n link set lo up
    n link set lan0 multicast on up
    n link set lan1 multicast on up
    n route replace 224.0.0.0/4 dev lan0
} 9>"/run/lan-$NS.lock"
[ $# -gt 0 ] || exit 0
exec ip netns exec "$NS" "$@"
