#!/usr/bin/env bash
# Builds the native stand-ins (stubs/native/*.c) into <build dir>/native, which surefire puts on
# java.library.path. Usage: build.sh <build dir>
set -euo pipefail
out=$1/native
mkdir -p "$out"
jhome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$out/libqer.so" stubs/native/qer.c -lm
