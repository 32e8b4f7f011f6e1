#!/bin/bash
# Makes the cloud stand-in's TLS key and self-signed certificate for the cloud's host names in
# target/stubs-tls.p12. The stand-in serves with it, and the tests and the start command trust it
# (-Djavax.net.ssl.trustStore in surefire's argLine).
set -euo pipefail
STORE="$(cd "$(dirname "$0")/.." && pwd)/target/stubs-tls.p12"
[ -f "$STORE" ] || keytool -genkeypair -alias cloud -keyalg EC -groupname secp256r1 -validity 3650 \
  -dname CN=api.device-hub.example -ext SAN=dns:api.device-hub.example,dns:api.host.example \
  -storetype PKCS12 -keystore "$STORE" -storepass stubs-tls -noprompt
