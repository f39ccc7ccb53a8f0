#!/usr/bin/env bash
# Starts the stand-in for the outside servers (StubServer.java), not the real services.
# Usage: stubs/server/start.sh [DIR] [--bg]
#   DIR   where the certificate (server.p12) and the callers' truststore (trust.p12, password
#         changeit) are made at start, and made again when stubs/hosts changes; default
#         target/stub-server. Never committed.
#   --bg  start in the background, wait until it serves, and tie it to the caller: it ends when the
#         process that ran this script ends (Maven, for `mvn test`). Its pid is in DIR/server.pid.
# Without --bg it runs in the foreground until stopped (Ctrl-C).
# A second start that finds a stand-in with the same certificate on 127.0.0.1:443 reuses it
# (exit 0); if another server holds the port, it fails at once (exit 1).
# Callers' JVMs: -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=DIR/trust.p12
#   -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
stubs=$(dirname "$here")
dir=${1:-$(dirname "$stubs")/target/stub-server}
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
bin=${JAVA_HOME:+$JAVA_HOME/bin/}
pw=changeit

if [ ! -s "$dir/trust.p12" ] || ! cmp -s "$stubs/hosts" "$dir/hosts"; then
  rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/server.crt"
  cp "$stubs/hosts" "$dir/hosts"
  san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "%sdns:%s", n++ ? "," : "", $i }' "$stubs/hosts")
  "${bin}keytool" -genkeypair -keystore "$dir/server.p12" -storetype PKCS12 -storepass $pw -alias stand-in \
    -keyalg EC -groupname secp256r1 -validity 3650 -dname "CN=stand-in for the outside servers" \
    -ext "san=$san,ip:127.0.0.1" 2>/dev/null
  "${bin}keytool" -exportcert -keystore "$dir/server.p12" -storepass $pw -alias stand-in -file "$dir/server.crt" 2>/dev/null
  "${bin}keytool" -importcert -noprompt -keystore "$dir/trust.p12" -storetype PKCS12 -storepass $pw -alias stand-in \
    -file "$dir/server.crt" 2>/dev/null
fi

run=("${bin}java" "$here/StubServer.java" "$stubs/catalogue.json" "$dir")
if [ "${2:-}" != "--bg" ]; then
  exec "${run[@]}"
fi
"${run[@]}" "$PPID" >"$dir/server.log" 2>&1 </dev/null &
pid=$!
echo $pid >"$dir/server.pid"
for _ in $(seq 150); do
  if grep -q '^READY' "$dir/server.log"; then
    cat "$dir/server.log"
    exit 0
  fi
  if ! kill -0 $pid 2>/dev/null; then
    rc=0
    wait $pid || rc=$?
    cat "$dir/server.log"
    exit $rc
  fi
  sleep 0.2
done
echo "stand-in did not start in 30 s; see $dir/server.log" >&2
exit 1
