#!/usr/bin/env bash
# Starts the app: MainActivity under Robolectric against the backend stand-in, printing the
# screen's text. Usage: bash stubs/start/start.sh ["order text to share"]
cd "$(dirname "$0")/../.."
args=(-B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false)
[ $# -gt 0 ] && args+=("-Dshare=$1")
# Native graphics (for the screenshot) exist for x86 only.
[ "$(uname -m)" = x86_64 ] && args+=(-Drobolectric.graphicsMode=NATIVE)
exec mvn "${args[@]}"
