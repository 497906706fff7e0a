#!/bin/bash
# Unpacks the AARs Maven resolved (classes onto the class path, resources for aapt),
# makes R with Debian's aapt and the resource package (.ap_) Robolectric reads.
# Run by the pom in generate-sources: android-resources.sh <app package> <framework-res.apk>
set -euo pipefail
pkg=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # aar file -> unpacked folder; classes into $2
  local aar=$1 into=$2 dir
  dir=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt v1 does not take <id name="x"/> in values files
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$into" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$into" -x 'META-INF/*'; done
  echo "$dir"
}

main_aars=$(tr ':' '\n' < "$target/aar-main.txt" | grep . || true)
test_aars=$(tr ':' '\n' < "$target/aar-test.txt" | grep . || true)

res_args=(); extra=()
for aar in $main_aars; do
  dir=$(unpack "$aar" "$target/classes")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    # the old support library's resources are its AndroidX successors' (already given), which
    # aapt v1 will not take twice (enum attrs): it gets only its R
    [[ ${extra[-1]} == android.support.* ]] || res_args+=(-S "$dir/res")
  fi
done
for aar in $test_aars; do
  grep -qxF "$aar" <<< "$main_aars" || unpack "$aar" "$target/test-classes" > /dev/null
done

app_res=(); [ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra_list=$(IFS=:; echo "${extra[*]}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" \
  ${extra_list:+--extra-packages "$extra_list"}

# Robolectric finds the app's manifest and resources through this file
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=$pkg
PROPS
