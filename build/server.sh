#!/bin/bash
# Starts/stops the game-server stand-in (stubs/server/GameServer.java) on 127.0.0.1:443:
#   bash build/server.sh start|stop
# start makes (once) in target/server a self-signed key for every host the code names, a trust
# store (truststore.jks, password changeit) and a hosts file mapping those hosts to 127.0.0.1
# (surefire's argLine points the test JVM at both), then starts the server in the background
# (log target/server/server.log) unless one already answers, and waits until it answers.
set -e
cd "$(dirname "$0")/.."
S=target/server
HOSTS="api-cdn.puzzlemaker.example set.puzzlemaker.example api-cdn.example cdn.app-host.example
cdn.puzzle-assets.example assets.example api.sudoku-images.example cdn.puzzle-pieces.example cdn.assets-host.example"
PROBE=https://api-cdn.puzzlemaker.example/s1-api/magic-puzzle/api-v2/getConfiguration

answers() {
  [ -f $S/server.pem ] && curl -sf -o /dev/null --max-time 3 --cacert $S/server.pem \
    --resolve api-cdn.puzzlemaker.example:443:127.0.0.1 $PROBE
}

case "$1" in
start)
  mkdir -p $S
  want="127.0.0.1 $(echo $HOSTS)"
  if [ ! -f $S/keystore.jks ] || [ "$(cat $S/hosts 2>/dev/null)" != "$want" ]; then
    rm -f $S/keystore.jks $S/truststore.jks $S/server.pem
    san=$(for h in $HOSTS; do printf 'dns:%s,' $h; done)ip:127.0.0.1
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=game-server-stand-in \
      -ext SAN=$san -keystore $S/keystore.jks -storepass changeit -keypass changeit >/dev/null 2>&1
    keytool -exportcert -rfc -alias server -keystore $S/keystore.jks -storepass changeit -file $S/server.pem >/dev/null 2>&1
    keytool -importcert -noprompt -alias server -file $S/server.pem -keystore $S/truststore.jks -storepass changeit >/dev/null 2>&1
    echo "$want" > $S/hosts
  fi
  if answers; then echo "game server already running"; exit 0; fi
  setsid nohup java stubs/server/GameServer.java $S/keystore.jks 443 >>$S/server.log 2>&1 < /dev/null &
  echo $! > $S/server.pid
  for i in $(seq 1 60); do
    if answers; then echo "game server started (pid $(cat $S/server.pid), log $S/server.log)"; exit 0; fi
    kill -0 "$(cat $S/server.pid)" 2>/dev/null || break
    sleep 1
  done
  echo "game server did not answer; see $S/server.log" >&2; tail -5 $S/server.log >&2; exit 1
  ;;
stop)
  if [ -f $S/server.pid ]; then kill "$(cat $S/server.pid)" 2>/dev/null || true; rm -f $S/server.pid; fi
  echo "game server stopped"
  ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
