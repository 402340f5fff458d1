#!/usr/bin/env bash
# Makes the stand-ins' TLS certificate (one for every host in stubs/hosts) and the trust store the
# test JVM reads: make-cert.sh <dir>. Nothing binary is committed; it is made anew in each build dir.
set -euo pipefail
dir=$1
here=$(cd "$(dirname "$0")" && pwd)
[ -f "$dir/truststore.p12" ] && [ "$dir/truststore.p12" -nt "$here/hosts" ] && exit 0
mkdir -p "$dir"
san=$(awk '{printf "%sDNS:%s", (NR>1?",":""), $2}' "$here/hosts"),IP:127.0.0.1
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=localhost" -addext "subjectAltName=$san" \
  -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
rm -f "$dir/truststore.p12"
keytool -importcert -noprompt -alias standins -file "$dir/cert.pem" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass standins >/dev/null 2>&1
