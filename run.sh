#!/bin/sh
# Starts the stub web server (stand-in for the web sites), then MicroEmulator with the MIDlet,
# its HTTP proxy pointed at the stub server. ./run.sh opens the emulator's window (under
# xvfb-run where there is no display); ./run.sh --headless runs it without a window.
# FileConnection reads ~/.microemulator/filesystem/: a file there at c/NAME is /c/NAME.
cd "$(dirname "$0")"
PORT=${PORT:-8080}
[ -f target/webclient.jar ] || mvn -q package -DskipTests || exit 1
java -cp target/webclient-stubs.jar stubs.WebServer "$PORT" stubs/www &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
CP=target/webclient-stubs.jar:target/lib/microemulator-2.0.4.jar:target/lib/microemu-jsr-75-2.0.4.jar
MAIN=org.microemu.app.Main
WRAP=
if [ "$1" = "--headless" ]; then
  MAIN=org.microemu.app.Headless
elif [ -z "$DISPLAY" ]; then
  WRAP="xvfb-run -a"
fi
$WRAP java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" $MAIN \
  --impl org.microemu.cldc.file.FileSystem --appclasspath target/webclient.jar WebClient
