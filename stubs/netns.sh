#!/bin/sh
# Runs the stand-in box (box.py) in its own network namespace, so that the app and the box can
# both hold UDP port 48689 on one machine. Needs root (ip netns).
#
#   stubs/netns.sh start [box.py options]   make the namespace and start the box in it (background)
#   stubs/netns.sh stop                      stop that box and remove the namespace
#   stubs/netns.sh run [box.py options]      start, wait until the box ends (--run-time or a
#                                            signal), then stop
#
# A veth pair joins the two sides in the private test subnet 10.77.48.0/24 only:
#   host side   $HOST_IF  10.77.48.1   (the app's side: its web server must listen here too)
#   box side    $BOX_IF   10.77.48.2   (discovery on 48689, commands, mirror ports 51030/51040)
# Point the app's discovery address at 10.77.48.255 (or 10.77.48.2). The box's output goes to
# $LOG (default /tmp/box-netns.log).
set -e
NS=${NS:-boxns}
HOST_IF=${HOST_IF:-box-host}
BOX_IF=${BOX_IF:-box-ns}
HOST_IP=10.77.48.1
BOX_IP=10.77.48.2
LOG=${LOG:-/tmp/box-netns.log}
PIDFILE=/tmp/box-netns-$NS.pid
DIR=$(cd "$(dirname "$0")" && pwd)
PYTHON=$(command -v python3)

start() {
    if ip netns list | grep -qw "$NS"; then
        echo "namespace $NS exists already; run '$0 stop' first" >&2
        exit 1
    fi
    ip netns add "$NS"
    ip link add "$HOST_IF" type veth peer name "$BOX_IF"
    ip link set "$BOX_IF" netns "$NS"
    ip addr add "$HOST_IP/24" broadcast 10.77.48.255 dev "$HOST_IF"
    ip link set "$HOST_IF" up
    ip netns exec "$NS" ip addr add "$BOX_IP/24" broadcast 10.77.48.255 dev "$BOX_IF"
    ip netns exec "$NS" ip link set "$BOX_IF" up
    ip netns exec "$NS" ip link set lo up
    ip netns exec "$NS" "$PYTHON" -u "$DIR/box.py" --bind 0.0.0.0 "$@" >"$LOG" 2>&1 &
    echo $! >"$PIDFILE"
    sleep 0.5
    echo "box running in namespace $NS at $BOX_IP (pid $(cat "$PIDFILE"), log $LOG); host side $HOST_IP"
}

stop() {
    if [ -f "$PIDFILE" ]; then
        kill "$(cat "$PIDFILE")" 2>/dev/null || true
        rm -f "$PIDFILE"
    fi
    # removing the namespace removes its veth end, and with it the host end
    ip netns del "$NS" 2>/dev/null || true
    ip link del "$HOST_IF" 2>/dev/null || true
    echo "namespace $NS removed"
}

cmd=${1:-}
[ $# -gt 0 ] && shift
case "$cmd" in
    start) start "$@" ;;
    stop) stop ;;
    run)
        start "$@"
        trap 'kill "$(cat "$PIDFILE")" 2>/dev/null || true' INT TERM
        while kill -0 "$(cat "$PIDFILE")" 2>/dev/null; do sleep 0.5; done
        trap - INT TERM
        cat "$LOG"
        stop
        ;;
    *) sed -n '2,14p' "$0" | sed 's/^# \{0,1\}//'; exit 2 ;;
esac
