#!/usr/bin/env bash
# Android part of the build (run by Maven at generate-sources, from the project folder):
# unpacks the AARs Maven copied to target/aar-files, puts their classes where javac and
# surefire see them (main ones into target/classes, test-only ones into target/test-classes),
# runs Debian's aapt for R.java (app + library packages) and the resource package, and writes
# com/android/tools/test_config.properties so Robolectric finds the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

res=() pkgs=()
for a in "$T"/aar-files/main/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    [ -d "$d/res" ] && res+=(-S "$d/res")
    # a library whose code reads resources (non-empty R.txt) needs its own R class
    [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
for a in "$T"/aar-files/test/*.aar; do
    [ -e "$T/aar-files/main/$(basename "$a")" ] && continue
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" classes.jar -d "$d"
    unzip -qqo "$d/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
done

M=src/main
args=(-M "$M/AndroidManifest.xml")
[ -d "$M/res" ] && args+=(-S "$M/res")
[ -d "$M/assets" ] && args+=(-A "$M/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay "${args[@]}" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$GEN" -F "$T/resources.ap_" --extra-packages "$extra"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/$M/AndroidManifest.xml
android_merged_assets=$PWD/$M/assets
android_custom_package=com.cyvatix.idphotohd
PROPS
