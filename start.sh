#!/usr/bin/env bash
# The start (README): the stand-in server, then the app launched under Robolectric (StartApp).
# Screens are printed and written as PNGs under target/screens/.
set -euo pipefail
cd "$(dirname "$0")"
[ -d stubs/server/node_modules ] || (cd stubs/server && npm ci --no-audit --no-fund)
node stubs/server/server.js &
SERVER=$!
trap 'kill $SERVER' EXIT
mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
