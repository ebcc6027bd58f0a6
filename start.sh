#!/usr/bin/env bash
# Builds the app and runs it under Robolectric through the host example (stubs/host/DeviceHost.java),
# with the stand-in servers (stubs/server/StubServers.java) running beside it.
# Usage: bash start.sh [tablet]   (then type commands: type ID TEXT, click ID, back, rotate, ok, quit)
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
cp="target/test-classes:target/classes:$(cat target/classpath.txt)"
java -cp "$cp" StubServers stubs/server target/stubs.p12 </dev/null >target/stub-servers.log 2>&1 &
servers=$!
trap 'kill $servers 2>/dev/null' EXIT
until grep -q '^ready' target/stub-servers.log; do
  kill -0 $servers 2>/dev/null || { cat target/stub-servers.log >&2; exit 1; }
  sleep 0.2
done
java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=target/stubs.p12 \
  -Djavax.net.ssl.trustStorePassword=changeit -cp "$cp" DeviceHost "${1:-tv}"
echo "--- mail received by the stand-in SMTP server:"
sed -n "/^mail from/,\$p" target/stub-servers.log
