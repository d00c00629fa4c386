#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to TARGET/aars by Maven) and compiles the app's and the
# AARs' resources with Debian's aapt: R classes for the AAR packages, resources.ap_ for Robolectric.
# usage: android-resources.sh TARGET_DIR
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar-unpacked
gen=$target/generated-sources/aapt
mkdir -p "$unpacked" "$target/classes" "$gen"

res_dirs=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qqo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither <id name="x"/> nor the API 31 attribute android:lStar.
      { grep -rlE "<id name=|android:lStar" "$dir/res" || true; } | while read -r f; do
        sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /<attr name="android:lStar"\s*\/>/d' "$f"
      done
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_dirs[@]}" \
  --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The project keeps its own hand-written R classes.
rm -rf "$gen/com/sytetro"

config=$target/test-config/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.sytetro.clinic.patient
PROPS
