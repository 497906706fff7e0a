#!/bin/bash
# The start command: starts the management stand-in (stubs/mgmt/server.py) on a free 127.0.0.1
# port, then launches the app's launcher activity under Robolectric with the management URL
# setting (PREF_MGMT_IP) pointing at it, and prints each screen the app reaches: its activity and
# the texts it shows. It taps nothing. At the end it prints what the stand-in printed.
set -euo pipefail
cd "$(dirname "$0")/.."
log=$(mktemp)
python3 -u stubs/mgmt/server.py --port 0 > "$log" &
server=$!
trap 'kill $server 2>/dev/null || true; rm -f "$log"' EXIT
port=
for _ in $(seq 100); do
  port=$(sed -n 's/^LISTENING //p' "$log")
  [ -n "$port" ] && break
  sleep 0.1
done
[ -n "$port" ] || { echo "the management stand-in did not start" >&2; exit 1; }
echo "management stand-in: http://127.0.0.1:$port"
mvn -B -q -Dstyle.color=never test -Dtest=StartApp -Dmgmt.url="http://127.0.0.1:$port" -Dsurefire.failIfNoSpecifiedTests=false
echo
echo "--- the management stand-in printed:"
tail -n +2 "$log"
