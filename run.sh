#!/bin/sh
# Builds the MIDlet, starts the stand-in services (stubs/) and opens the MIDlet in MicroEmulator's
# window, with the code's fixed hosts sent to the stand-in. PORT (default 8090) is the stand-in's.
set -e
cd "$(dirname "$0")"
PORT="${PORT:-8090}"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -cp "$CP" StandInServer "$PORT" &
trap 'kill $!' EXIT
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort="$PORT" -cp "$CP" org.microemu.app.Main net.lorvezo.weather.Weather
