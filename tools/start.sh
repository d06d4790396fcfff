#!/usr/bin/env bash
# Starts the program on this machine as Android would start it, in its host Robolectric: the stub
# server (java stubs/StubServer.java, 127.0.0.1:8900) in the background unless one is already up,
# then StartHost (src/test/java), which runs the App, MainActivity from the launcher intent on a
# 960x540 dp TV screen and the services it asks for, lets it run, writes a PNG of the screen and
# prints its path and the HUB's address.
# Usage: tools/start.sh [seconds, default 5] [more Maven arguments, e.g. -o -DbuildDir=target-x]
set -euo pipefail
cd "$(dirname "$0")/.."
SECONDS_TO_RUN="${1:-5}"
shift || true
mkdir -p target
if ! (exec 3<>/dev/tcp/127.0.0.1/8900) 2>/dev/null; then
  java stubs/StubServer.java 8900 > target/stub.log 2>&1 &
  STUB=$!
  trap 'kill $STUB 2>/dev/null || true' EXIT
  sleep 2
fi
mvn -q test -Dtest=StartHost -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds="$SECONDS_TO_RUN" "$@" 2>&1 \
  | grep -v '^\[Robolectric\] WARN'
