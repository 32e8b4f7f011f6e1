#!/bin/bash
# Builds the leaflib stand-in (stubs/leaflib/leaflib.c) for this machine's processor into
# target/native/libleaflib.so, found through -Djava.library.path by the tests and the start command.
set -euo pipefail
BASE="$(cd "$(dirname "$0")/../.." && pwd)"
JDK="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$BASE/target/native"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
  "$BASE/stubs/leaflib/leaflib.c" -o "$BASE/target/native/libleaflib.so"
