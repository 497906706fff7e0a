#!/bin/bash
# Builds the app's native libraries for the host (x86_64 or arm64 alike) with gcc over Debian's
# GStreamer: libnubo_audio.so (GstControl's natives, src/main/c) and libgstreamer_android.so (the
# GStreamer Android SDK stand-in, stubs/gstreamer). The tests find both on java.library.path.
# usage: build-native.sh <java home with include/jni.h> <output dir>
set -euo pipefail
cd "$(dirname "$0")/.."
jni="-I$1/include -I$1/include/linux"
out=$2
mkdir -p "$out"
gst=$(pkg-config --cflags --libs gstreamer-1.0 gstreamer-app-1.0)
gcc -shared -fPIC -O2 -Wall $jni stubs/gstreamer/gstreamer_android.c -o "$out/libgstreamer_android.so" $gst
gcc -shared -fPIC -O2 -Wall $jni src/main/c/nubo_audio.c -o "$out/libnubo_audio.so" $gst
