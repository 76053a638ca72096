#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/{main,test}, puts their classes on the
# class path (target/classes, target/test-classes) and links the app's resources with theirs:
# R.java for the sources and target/resources.ap_ for Robolectric.
# Usage: aapt.sh <target dir> <R package> <framework-res.apk>
set -euo pipefail
target=$1; rpkg=$2; framework=$3
base=$(cd "$(dirname "$0")" && pwd)
un="$target/aar-unpacked"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$un"
for scope in main test; do
  [ -d "$target/aar/$scope" ] || continue
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ "$scope" = test ] && [ -f "$target/aar/main/$(basename "$aar")" ] && continue
    name=$(basename "$aar" .aar); dir="$un/$scope/$name"
    [ -f "$dir/.done" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ]; then
      # aapt v1 does not read these forms of newer AAR resources
      find "$dir/res" -name '*.xml' -exec sed -i \
        -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    fi
    touch "$dir/.done"
  done
done
res=(-S "$base/src/main/res"); extra=()
for dir in "$un"/main/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$base/src/main/assets"
extras=$(IFS=:; echo "${extra[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -A "$base/src/main/assets" "${res[@]}" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --custom-package "$rpkg" ${extras:+--extra-packages "$extras"}
