#!/usr/bin/env bash
# The start: builds what is needed, then boots the app under Robolectric and reads commands from
# standard input (see README.md). APP_LOG=false hides the app's log lines.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=9 -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=9 --add-opens=java.base/java.io=ALL-UNNAMED -Dapp.log="${APP_LOG:-true}" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" kr.ixralio.dev.RunApp
