#!/usr/bin/env bash
# Stand-in for the app's servers: makes (if missing) the self-signed certificate of the stand-in
# hosts api.example, account.example, m.server.example and api.service.example (server.pem, server.key) and a Java trust store holding it
# (truststore.jks, password changeit) in the work directory given as the first argument.
set -euo pipefail
WORK="${1:-target/stub-server}"
mkdir -p "$WORK"
cd "$WORK"
if [ ! -s server.pem ] || [ ! -s server.key ]; then
  rm -f truststore.jks
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
    -keyout server.key -out server.pem -subj "/CN=api.service.example" \
    -addext "subjectAltName=DNS:api.service.example,DNS:api.example,DNS:account.example,DNS:m.server.example" 2>/dev/null
fi
if [ ! -s truststore.jks ]; then
  keytool -importcert -noprompt -alias api.service.example -file server.pem \
    -keystore truststore.jks -storetype JKS -storepass changeit >/dev/null
fi
echo "certificate and trust store in $(pwd)"
