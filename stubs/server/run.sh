#!/usr/bin/env bash
# Stand-in for the file storage and sharing server used by this app's tests and start command.
# Usage: stubs/server/run.sh <httpPort> <httpsPort> <storageFolder> [dataFolder]
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
classes="$(mktemp -d)"
trap 'rm -rf "$classes"' EXIT
javac -d "$classes" "$here"/*.java
java -cp "$classes" stubserver.StubServer "$1" "$2" "$3" "${4:-$here/data}"
