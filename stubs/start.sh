#!/usr/bin/env bash
# Start command for the stand-ins: builds, starts the directory stand-in (stubserver.DirectoryServer)
# on 127.0.0.1:${DIRECTORY_PORT:-18443}, then runs the stand-in host (stubhost.StubHost) with the
# Internet Radio plug-in, proxied to that directory; stops the directory when the host exits.
# Needs a display (use xvfb-run where there is none).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
port=${DIRECTORY_PORT:-18443}
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" -Djavax.net.ssl.keyStore=target/directory-stub.p12 -Djavax.net.ssl.keyStorePassword=changeit \
    stubserver.DirectoryServer stubs/stubserver/stations.json "$port" &
directory=$!
trap 'kill $directory' EXIT
for _ in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; kill -0 $directory; sleep 0.1; done
java -cp "$cp" -Djavax.net.ssl.trustStore=target/directory-stub.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort="$port" stubhost.StubHost host-data
