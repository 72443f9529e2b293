#!/bin/bash
# Starts the app: the game-server stand-in, then the launcher activity under Robolectric
# (src/test/java/com/taldario/AppStart.java). Writes target/start-screen.png and prints the
# texts the home screen shows.
set -e
cd "$(dirname "$0")/.."
bash build/server.sh start
mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
