#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (see pom.xml): unpacks the
# support library's AARs (classes into the build output, res/ to aapt) and makes R and the resource APK in one aapt call.
set -euo pipefail
cd "$(dirname "$0")/.."
target="${1:-target}"
# 1. AARs: main ones into target/classes, test ones (androidx.test) into target/test-classes.
res=() pkgs=()
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; fi
  case "$aar" in */test-aars/*) out="$target/test-classes" ;; *) out="$target/classes" ;; esac
  mkdir -p "$out"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
  case "$aar" in */test-aars/*) continue ;; esac
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != android.support.transition ] && pkgs+=("$pkg")
done
# 2. One aapt call: R for the app and each AAR's package, and the resource APK Robolectric loads.
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" -F "$target/app.ap_" \
  --extra-packages "$extra"
