#!/bin/sh
# Starts the MIDlet on the phone: the HTTP stand-in server of stubs/ on 127.0.0.1:$PORT and
# MicroEmulator in a window, with JSR-75 (set JSR75= to start without it), stubs/ before its jar,
# and the JVM's HTTP proxy pointing the MIDlet's host names at the stand-in, which serves the
# clips of $CLIPS. Run after the build.
cd "$(dirname "$0")"
PORT=${PORT:-8089}
CLIPS=${CLIPS:-stubs/videos}
CP=target/DailyFunnyVideo-stubs.jar:$(cat target/classpath.txt)
java -cp "$CP" standin.StandInServer "$PORT" "$CLIPS" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" org.microemu.app.Main \
  ${JSR75---impl org.microemu.cldc.file.FileSystem} "$@" target/DailyFunnyVideo.jar
