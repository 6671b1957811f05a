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
# A self-signed certificate for the BraviBex hosts (reached over https), and the trust store that
# the tests' JVM is given (pom.xml), made once per build folder.
tls=target/stand-in-tls
if [ ! -f $tls/trust.p12 ]; then
    mkdir -p $tls
    names=dns:localhost
    for host in install.telemetry.example session.telemetry.example config.mediation.example \
            custom.mediation.example impression.mediation.example install.ads-host.example \
            config.ads-host.example session.ads-host.example click.ads-host.example \
            impression.ads-host.example custom.ads-host.example; do
        names=$names,dns:$host
    done
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
        -ext SAN=$names -storetype PKCS12 -keystore $tls/server.p12 -storepass stand-in >/dev/null
    keytool -exportcert -alias stand-in -keystore $tls/server.p12 -storepass stand-in -file $tls/server.cer >/dev/null
    keytool -importcert -noprompt -alias stand-in -file $tls/server.cer -storetype PKCS12 \
        -keystore $tls/trust.p12 -storepass stand-in >/dev/null
fi
$sudo java stubs/server/StandInServer.java $tls/server.p12 stand-in > target/stand-in-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for i in $(seq 100); do
    (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
    sleep 0.2
done
"$@"
