#!/usr/bin/env bash
# Builds the app and runs it under Robolectric through the host example (stubs/host/DeviceHost.java).
# Usage: bash start.sh [tablet]   (then type commands: type ID TEXT, click ID, back, rotate, ok, quit)
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests test-compile dependency:build-classpath \
  -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null >&2
java -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" DeviceHost "${1:-tv}"
