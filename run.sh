#!/usr/bin/env bash
# Starts the backend stand-in (new API, old server and MQTT broker, on this machine), then runs
# the app under Robolectric once for each steps file given: phones given together run together.
# The backend's console, with the OTPs it sends, goes to target/backend.log.
set -euo pipefail
cd "$(dirname "$0")"
[ $# -gt 0 ] || { echo "usage: ./run.sh STEPS_FILE [STEPS_FILE...]"; exit 2; }
mvn -B -q test-compile 2>&1 | sed 's/\x1b\[[0-9;]*m//g'
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.syretro.stubs.Backend > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null' EXIT
until grep -qs "Backend:" target/backend.log; do sleep 0.2; kill -0 $backend || { cat target/backend.log; exit 1; }; done
phones=()
for steps in "$@"; do
  name=$(basename "$steps" .txt)
  mvn -B -q surefire:test -Dtest=Phone -Dsteps="$(realpath "$steps")" -Dbackend.log="$PWD/target/backend.log" \
    -Dscreens="$PWD/target/screens/$name" -Dsurefire.reportsDirectory="$PWD/target/phone-$name" \
    -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | sed -u 's/\x1b\[[0-9;]*m//g' | grep --line-buffered -v -E '^\[Robolectric\] WARN|^WARNING' | sed -u "s/^/[$name] /" &
  phones+=($!)
done
status=0
for p in "${phones[@]}"; do wait "$p" || status=1; done
exit $status
