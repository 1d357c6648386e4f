#!/bin/bash
# Android build steps that Maven has no plugin for: unpacking the libraries' aars, aapt over the
# resources (R classes and the resource package Robolectric loads), and native-lib.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# Installs Debian's aapt and framework resources when the machine lacks them.
setup() {
  if ! command -v aapt >/dev/null || [ ! -f $FRAMEWORK ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
  fi
}

resources() {
  mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
  local res_args=() packages=()
  for aar in $T/aars/*.aar; do
    local name dir
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes; fi
      done
      if [ -d "$dir/res" ]; then
        # Fixes for what Debian's aapt doesn't read in newer library resources.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g' || true
        grep -rlE '<attr (format="[^"]*" )?name="android:' "$dir/res" | xargs -r sed -i -E 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g; s/<attr format="[^"]*" (name="android:)/<attr \1/g' || true
        grep -rl '"@id/' "$dir/res/layout"* 2>/dev/null | xargs -r sed -i 's|"@id/|"@+id/|g' || true
      fi
      touch "$dir"
    fi
    # The old support library keeps its resources out: they clash with androidx.core's.
    case "$name" in support-*|recyclerview-v7-*) continue;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
  local extra
  extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.selnerio.app.musicdownloader$' | paste -sd: -)
  aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res "${res_args[@]}" -J $T/generated-sources/r -F $T/resources.ap_ \
    --custom-package com.selnerio.app.musicdownloader --extra-packages "$extra"
  cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.selnerio.app.musicdownloader
PROPS
}

native() {
  local url=$1 java_home
  java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p $T/native
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -DSERVERS_URL="\"$url\"" src/main/cpp/native-lib.c -o $T/native/libnative-lib.so
}

"$@"
