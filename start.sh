#!/usr/bin/env bash
# Starts the app on Robolectric (its host here): ./start.sh [ActivityClass]
# With no name it starts the launcher activity; a name with a leading dot is in com.privarix.app.
# Prints the screen's text as the accessibility tree holds it and writes screen.png (and screen.txt).
set -euo pipefail
cd "$(dirname "$0")"
out="${APP_OUT:-$PWD/screen}"
mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dapp.activity="${1:-}" -Dapp.out="$out" >"$out.log" 2>&1 || { cat "$out.log"; exit 1; }
cat "$out.txt"
echo "Screenshot: $out.png"
