#!/usr/bin/env bash
# Android resource step of the Maven build: unpacks the AARs that copy-dependencies put in
# <build>/aars (their classes into <build>/classes), zips src/main/html into the assets as
# html.zip, runs aapt once over the app's and the AARs' res (R for com.dortalor, com.mv.tokai and
# each AAR package), and writes the test_config.properties that Robolectric reads.
set -euo pipefail
B=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/aar" "$B/classes" "$B/generated-sources/r" "$B/assets" "$B/test-classes/com/android/tools"

res_args=() packages=com.mv.tokai
for aar in "$B"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$B/aar/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  fi
  if [ ! -f "$dir/.classes-done" ]; then
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$B/classes" && jar xf "$j")
    done
    touch "$dir/.classes-done"
  fi
  case "$name" in androidx.*) continue ;; esac   # their attrs clash with support-compat's
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
rm -rf "$B/classes/META-INF"

rm -rf "$B/assets" && mkdir -p "$B/assets"
[ -d "$ROOT/src/main/assets" ] && cp -r "$ROOT/src/main/assets/." "$B/assets/"
if [ -d "$ROOT/src/main/html" ]; then
  (cd "$ROOT/src/main/html" && jar cfM "$B/assets/html.zip" .)
fi

app_res=()
[ -d "$ROOT/src/main/res" ] && app_res=(-S "$ROOT/src/main/res")
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" \
  "${app_res[@]}" "${res_args[@]}" -A "$B/assets" \
  -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" \
  --extra-packages "$packages"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$B/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$B/assets
android_custom_package=com.dortalor
PROPS
