#!/bin/bash
# The start command: starts the management stand-in (stubs/mgmt/server.py) on a free 127.0.0.1
# port, the platform stand-in (stubs/platform/platform.py) its sessions go to and the audio peer
# (stubs/audio/audio_peer.py, ports 50004-50006) that checks its sessions, then launches
# the app's launcher activity under Robolectric with the management URL setting (PREF_MGMT_IP)
# pointing at it, and prints each screen the app reaches: its activity and the texts it shows. It
# taps nothing. At the end it prints what the stand-ins printed.
set -euo pipefail
cd "$(dirname "$0")/.."
listening() { # a stand-in's output file -> the port of its first line, LISTENING <port> (10 s at most)
  local p=
  for _ in $(seq 100); do
    p=$(sed -n 's/^LISTENING //p' "$1")
    [ -n "$p" ] && break
    sleep 0.1
  done
  echo "$p"
}
log=$(mktemp)
python3 -u stubs/mgmt/server.py --port 0 > "$log" &
server=$!
trap 'kill $server 2>/dev/null || true; rm -f "$log"' EXIT
port=$(listening "$log")
[ -n "$port" ] || { echo "the management stand-in did not start" >&2; exit 1; }
echo "management stand-in: http://127.0.0.1:$port"
plog=$(mktemp)
python3 -u stubs/platform/platform.py --port 0 --mgmt "http://127.0.0.1:$port" < /dev/null > "$plog" &
platform=$!
trap 'kill $server $platform 2>/dev/null || true; rm -f "$log" "$plog"' EXIT
pport=$(listening "$plog")
[ -n "$pport" ] || { echo "the platform stand-in did not start" >&2; exit 1; }
python3 -c 'import sys, urllib.request; urllib.request.urlopen(sys.argv[1]).read()' \
  "http://127.0.0.1:$port/admin/set?platformPort=$pport"
echo "platform stand-in: 127.0.0.1:$pport"
alog=$(mktemp)
python3 -u stubs/audio/audio_peer.py --mgmt "http://127.0.0.1:$port" > "$alog" 2>&1 &
audio=$!
trap 'kill $server $platform $audio 2>/dev/null || true; rm -f "$log" "$plog" "$alog"' EXIT
mvn -B -q -Dstyle.color=never test -Dtest=StartApp -Dmgmt.url="http://127.0.0.1:$port" -Dsurefire.failIfNoSpecifiedTests=false
echo
echo "--- the management stand-in printed:"
tail -n +2 "$log"
echo "--- the platform stand-in printed:"
tail -n +2 "$plog"
echo "--- the audio peer printed:"
cat "$alog"
