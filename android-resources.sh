#!/bin/bash
# Unpacks the support-library AARs that Maven copied to target/aar, puts their classes into
# target/classes, and has aapt make R for the app and for each AAR with resources.
set -e
cd "$(dirname "$0")"
out=target
rm -rf "$out/aar-x" && mkdir -p "$out/aar-x" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=() packages=()
for aar in "$out"/aar/*.aar; do
  dir="$out/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes"
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ixlerel.dev6716.app753441
PROPS
