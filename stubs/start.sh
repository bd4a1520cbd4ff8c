#!/usr/bin/env bash
# Start command for the stand-ins: builds, then runs the stand-in host (stubhost.StubHost) with the
# Internet Radio plug-in. Needs a display (use xvfb-run where there is none).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
java -cp "target/classes:$(cat target/classpath.txt)" stubhost.StubHost host-data
