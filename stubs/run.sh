#!/usr/bin/env bash
# Starts stubs/StandIn.java, the stand-in for the Sydavio ID service and the company server,
# on https://localhost:443 (needs root for port 443). Makes its certificate and trust store and
# fetches org.json into stubs/.work/ the first time. Works from any directory.
set -e
cd "$(dirname "${BASH_SOURCE[0]}")/.."
mkdir -p stubs/.work
if [ ! -f stubs/.work/localhost.p12 ]; then
  rm -f stubs/.work/truststore.p12 stubs/.work/localhost.crt
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -dname CN=localhost \
    -ext san=dns:localhost,ip:127.0.0.1 -keystore stubs/.work/localhost.p12 \
    -storetype PKCS12 -storepass changeit -validity 3650
  keytool -exportcert -rfc -alias localhost -keystore stubs/.work/localhost.p12 \
    -storetype PKCS12 -storepass changeit -file stubs/.work/localhost.crt
  keytool -importcert -noprompt -alias localhost -file stubs/.work/localhost.crt \
    -keystore stubs/.work/truststore.p12 -storetype PKCS12 -storepass changeit
fi
if [ ! -f stubs/.work/json-20250517.jar ]; then
  mvn -q dependency:copy -Dartifact=org.json:json:20250517 -DoutputDirectory=stubs/.work
fi
exec java -cp stubs/.work/json-20250517.jar stubs/StandIn.java stubs/data.json
