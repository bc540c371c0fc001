#!/usr/bin/env bash
# The program's start: the stand-in servers of stubs/, then the launcher under Robolectric (the host),
# which starts SplashActivity as Android does and prints each screen it reaches. Stops the stand-ins.
set -euo pipefail
cd "$(dirname "$0")/.."
PORT=${PORT:-8089}
python3 stubs/server.py "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
sleep 1
UNITV_HOSTS="http://127.0.0.1:$PORT" mvn -B test -Dtest=StartLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  | grep '^\[start\]' | sed 's/^\[start\] //'
