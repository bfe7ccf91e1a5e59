#!/usr/bin/env bash
# Makes R for the app and each AAR, the binary resource file Robolectric reads, and puts the AARs' classes on the class path.
set -euo pipefail
t=target; gen=$t/generated-sources/r; mkdir -p $gen $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res); pkgs=()
for f in $t/aars/*.aar; do
  a=${f%.aar}; [ "$a" -nt "$f" ] || { rm -rf "$a"; mkdir -p "$a"; unzip -qo "$f" -d "$a"; }
  [ -f "$a/classes.jar" ] && (cd $t/classes && unzip -qo "../../$a/classes.jar")
  if [ -d "$a/res" ] && [ -n "$(ls -A "$a/res")" ]; then
    res+=(-S "$a/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$a/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $gen -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
d=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$d/$t/resources.ap_
android_merged_manifest=$d/src/main/AndroidManifest.xml
android_merged_assets=$d/src/main/assets
android_custom_package=gotube.video.downloader.lite
P
