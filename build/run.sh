#!/usr/bin/env bash
# build/run.sh test        builds the app and runs its tests
# build/run.sh start [N]   starts the app in its host, Robolectric: prints what the launcher shows, or opens
#                          station N from it, prints its texts and writes target/RadioN.png
# Both start the stand-in radio server (stubs/radio_server.py) when it is not running.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${RADIO_SERVER_PORT:-8000}
up() { (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; }
if ! up; then
  python3 stubs/radio_server.py --port "$port" >/tmp/radio_server.log 2>&1 &
  trap "kill $!" EXIT
  for i in $(seq 50); do up && break; sleep 0.2; done
fi
case "${1:-test}" in
  test) mvn -B test ;;
  start) mvn -B -q test -Dtest=StartApp ${2:+-Dstation=$2} ;;
esac
