#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the antrun plugin in generate-sources:
# unpack the AARs that maven-dependency-plugin copied to $T/libs, put their classes on the class
# path, merge the assets, then generate R with Debian's aapt and IBeaconApp with Debian's aidl.
set -euo pipefail
T=$1
rm -rf "$T/aar" "$T/assets" "$T/generated-sources/r" "$T/generated-sources/aidl"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/test-classes" "$T/tmp" "$T/generated-sources/r" "$T/generated-sources/aidl"
res=()
packages=()
for f in "$T"/libs/main/*.aar "$T"/libs/test/*.aar; do
  name=$(basename "$f" .aar)
  dir="$T/aar/$name"
  unzip -qo "$f" -d "$dir"
  case "$f" in */libs/test/*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
  done
  [ "$out" = "$T/test-classes" ] && continue
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  # aapt refuses the androidx attrs, which the support library already defines.
  case "$name" in androidx.*) ;; *) [ -d "$dir/res" ] && res+=(-S "$dir/res") ;; esac
done
# Robolectric reads assets only from the resource APK: the app's, the AARs' and the plain jars'.
for jar in "$T"/libs/main/*.jar; do
  unzip -qo "$jar" 'assets/*' -d "$T/jar-assets" 2>/dev/null || true
done
[ -d "$T/jar-assets/assets" ] && cp -r "$T/jar-assets/assets/." "$T/assets/"
cp -r src/main/assets/. "$T/assets/"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$T/assets" -J "$T/generated-sources/r" \
  --extra-packages "$extra" -F "$T/autolocator.ap_"
aidl --lang=java -I src/main/aidl -o "$T/generated-sources/aidl" \
  src/main/aidl/com/zalsano/autolocator/IBeaconApp.aidl
