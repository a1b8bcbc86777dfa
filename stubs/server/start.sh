#!/usr/bin/env bash
# Starts the stand-in servers (login, push socket, UDP echo, AS+ REST, UCaaS REST, SIP) in the
# foreground, from a compiled build: `mvn compile` first (or pass its build directory).
# The app side needs -Djdk.net.hosts.file=stubs/server/hosts and the trust store
# stubs/server/certs/truststore.p12 (password stubpass); the tests set both (pom.xml argLine)
# and start this by themselves when it is not running.
set -euo pipefail
cd "$(dirname "$0")/../.."
BUILD="${1:-target}"
exec java -cp "$BUILD/classes:$(cat "$BUILD/android/jars.txt")" com.cytanex.stubs.StandIns stubs/server
