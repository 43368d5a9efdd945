#!/usr/bin/env bash
# The TV box stand-in's network: the box (stubs/box_standin.py) and the app both bind UDP 53456,
# so the stand-in runs in a network namespace of its own, joined to this machine by a veth pair:
# 10.77.0.1 here, 10.77.0.2 the box. Needs root and iproute2.
#
#   stubs/box.sh up [STATE_FILE]   start the stand-in (output in $BOX_LOG, default target/box.log)
#   stubs/box.sh down              stop it and remove the namespace
#   stubs/box.sh run CMD...        up, run CMD, down; exits with CMD's status
set -u
export PATH="$PATH:/usr/sbin:/sbin"
cd "$(dirname "$0")/.."
NS=boxns HOST=10.77.0.1 BOX=10.77.0.2
LOG=${BOX_LOG:-target/box.log}
PIDFILE=target/box.pid

up() {
  down 2>/dev/null
  mkdir -p target "$(dirname "$LOG")"
  ip netns add $NS
  ip link add box0 type veth peer name box1
  ip link set box1 netns $NS
  ip addr add $HOST/24 dev box0
  ip link set box0 up
  ip -n $NS addr add $BOX/24 dev box1
  ip -n $NS link set box1 up
  ip -n $NS link set lo up
  ip netns exec $NS python3 -u stubs/box_standin.py --state "${1:-stubs/box_state.json}" --ip $BOX \
    --uploads target/box-uploads > "$LOG" 2>&1 &
  echo $! > $PIDFILE
  for _ in $(seq 50); do
    grep -q "box stand-in" "$LOG" 2>/dev/null && return 0
    sleep 0.1
  done
  echo "box stand-in did not start:"; cat "$LOG"; return 1
}

down() {
  [ -f $PIDFILE ] && kill "$(cat $PIDFILE)" 2>/dev/null
  rm -f $PIDFILE
  ip link del box0 2>/dev/null
  ip netns del $NS 2>/dev/null
  return 0
}

case "${1:-}" in
  up) shift; up "$@" ;;
  down) down ;;
  run) shift; up || exit 1; "$@"; status=$?; down; exit $status ;;
  *) echo "usage: $0 up [STATE_FILE] | down | run CMD..."; exit 2 ;;
esac
