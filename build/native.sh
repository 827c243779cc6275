#!/bin/sh
# Builds libmultilateration_native_Wrapper for this machine: swig writes the JNI code from
# src/main/cpp/multilateration_native.i (its Java proxies are in src/main/java already), g++ links it.
# Usage: native.sh <target dir> <java home>
set -e
target=$1; java_home=$2; base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/native/swig-java"
swig -c++ -java -package com.elderex.location.core -outdir "$target/native/swig-java" \
  -o "$target/native/multilateration_native_wrap.cxx" "$base/src/main/cpp/multilateration_native.i"
g++ -shared -fPIC -O2 -I"$base/src/main/cpp" -I"$java_home/include" -I"$java_home/include/linux" \
  "$target/native/multilateration_native_wrap.cxx" "$base/src/main/cpp/multilateration_native.cpp" \
  -o "$target/native/libmultilateration_native_Wrapper.so"
