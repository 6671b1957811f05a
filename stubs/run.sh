#!/usr/bin/env bash
# Runs a command with the stand-in server up (see README): installs what a new machine lacks,
# starts stubs/server/StandInServer.java on 127.0.0.1:80, runs the command, stops the server.
set -eu
cd "$(dirname "$0")/.."
sudo=""
[ "$(id -u)" = 0 ] || sudo=sudo
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    $sudo apt-get update && $sudo apt-get install -y aapt android-framework-res
fi
mkdir -p target
$sudo java stubs/server/StandInServer.java > target/stand-in-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for i in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break
    sleep 0.2
done
"$@"
