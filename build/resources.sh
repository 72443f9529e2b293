#!/bin/bash
# Unpacks the AndroidX/library aars (classes for javac, res for aapt) and runs Debian's aapt,
# which writes R (for the app and every library package) and target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-res $T/generated-sources/r src/main/assets
pkgs=""
res_args=""
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-res/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d $T/classes; fi
    # aapt v1 rejects <id name=".."/> in library values
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    fi
    touch "$dir/.done"
  elif [ ! -f "$T/classes/.unpacked-$name" ] && [ -f "$dir/classes.jar" ]; then
    unzip -q -o "$dir/classes.jar" -d $T/classes
  fi
  touch "$T/classes/.unpacked-$name"
  if [ -d "$dir/res" ]; then res_args="$res_args -S $dir/res"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
# R_OUT/AP_OUT let a quick javac check (../shared/tools/check.sh) write its own copy while a Maven build runs
R_OUT=${R_OUT:-$T/generated-sources/r}
AP_OUT=${AP_OUT:-$T/resources.ap_}
mkdir -p "$R_OUT"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res $res_args -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$R_OUT" -F "$AP_OUT" \
  --extra-packages "${pkgs#:}"
