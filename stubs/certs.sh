#!/usr/bin/env bash
# Makes the stand-in servers' TLS key (stub.p12, self-signed for *.syriren.org and the crash-report
# host) and a trust store holding only its certificate (truststore.p12) in the folder given
# (default target/stubs). Runs at build time, so no binary is kept in the repository.
set -euo pipefail
out=${1:-target/stubs}
[ -f "$out/stub.p12" ] && [ -f "$out/truststore.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/stub.p12" "$out/truststore.p12" "$out/stub.crt"
keytool -genkeypair -keystore "$out/stub.p12" -storetype PKCS12 -storepass stubpass -alias stub \
  -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=syriren.org stand-in" \
  -ext "SAN=dns:*.syriren.org,dns:syriren.org,dns:crash-reports.example" -noprompt
keytool -exportcert -keystore "$out/stub.p12" -storepass stubpass -alias stub -rfc -file "$out/stub.crt"
keytool -importcert -keystore "$out/truststore.p12" -storetype PKCS12 -storepass stubpass -alias stub \
  -file "$out/stub.crt" -noprompt
