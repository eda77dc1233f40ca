#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path and packs the app's
# resources with theirs through Debian's aapt, which also writes R. Called by the pom in
# generate-sources with: AARS CLASSES TEST_CLASSES TARGET
set -euo pipefail
aars=$1 classes=$2 testclasses=$3 target=$4
cd "$(dirname "$0")/.."
root=$PWD
mkdir -p "$aars/x" "$classes" "$testclasses" "$target/generated-sources/r" "$testclasses/com/android/tools"
res=() pkgs=()
for scope in compile test; do
  out=$classes; [ $scope = test ] && out=$testclasses
  for a in "$aars/$scope"/*.aar; do
    [ -e "$a" ] || continue
    d=$aars/x/$(basename "$a" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ -d "$d/res" ]; then
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/trip.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quasania.trip\n' \
  "$root/src/main/AndroidManifest.xml" "$target/trip.ap_" > "$testclasses/com/android/tools/test_config.properties"
