#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs, makes R for the app and every
# library package with Debian's aapt (v1), puts the AARs' classes on the class path and builds the
# native stand-in library from stubs/native.
# Arguments: target directory, framework-res.apk, java.home.
set -euo pipefail
target=$1 framework=$2 javahome=$3
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars unpacked=$target/aar-unpacked rdir=$target/generated-sources/r
classes=$target/classes assets=$target/merged-assets
rm -rf "$unpacked" "$rdir" "$assets"
mkdir -p "$unpacked" "$rdir" "$classes" "$assets" "$target/swipe" "$target/native"

res_args=() packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -qq -o "$aar" -d "$dir"
  if [[ $name == com.daimajia.swipelayout.* ]]; then
    cp "$dir/classes.jar" "$target/swipe/classes.jar"   # relocated to androidx by antrun
  elif [[ -f $dir/classes.jar ]]; then
    unzip -qq -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || true   # some hold no classes
  fi
  for jar in "$dir"/libs/*.jar; do
    if [[ -f $jar ]]; then unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' || true; fi
  done
  if [[ -d $dir/assets ]]; then cp -r "$dir/assets/." "$assets/"; fi
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    # aapt v1 rejects the short form <id name="x"/> in values files
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
if [[ -d $base/src/main/assets ]]; then cp -r "$base/src/main/assets/." "$assets/"; fi

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" -A "$assets" -J "$rdir" -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -I"$javahome/include" -I"$javahome/include/linux" \
  -o "$target/native/libns108xa.so" "$base"/stubs/native/*.c
