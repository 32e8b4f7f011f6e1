#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class output
# (test-only AARs on the test output), and links the app's resources with theirs through aapt:
# R classes for the app and every library package, a resources APK, and Robolectric's test config.
set -euo pipefail
FRAMEWORK_RES="$1"
BASE="$(cd "$(dirname "$0")/../.." && pwd)"
T="$BASE/target"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar"
RES_DIRS=()
PACKAGES=()
for aar in "$T"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$T/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  out="$T/classes"
  case "$name" in monitor-*|espresso-idling-resource-*) out="$T/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -s "$dir/R.txt" ] && [ "$out" = "$T/classes" ]; then
    [ -d "$dir/res" ] && RES_DIRS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA="$(IFS=:; echo "${PACKAGES[*]}")"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES_DIRS[@]}" \
  -I "$FRAMEWORK_RES" --extra-packages "$EXTRA" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.zenlara.nyx
PROPS
