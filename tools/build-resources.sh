#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied under target/aar, puts their classes on
# the class paths, and runs Debian's aapt v1 to write R.java for the app and every library plus
# the resource apk that Robolectric reads. Usage: tools/build-resources.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
target=target
libs=$target/aar/unpacked
gen=$target/generated-sources/r
rm -rf "$libs" "$gen"
mkdir -p "$libs" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

unpack_classes() { # aar dir, class output
  [ -f "$1/classes.jar" ] && unzip -qo "$1/classes.jar" -d "$2"
  for jar in "$1"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  return 0
}

for aar in "$target"/aar/test/*.aar; do
  dir=$libs/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" "$target/test-classes"
done

resources=() packages=()
for aar in "$target"/aar/main/*.aar; do
  dir=$libs/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" "$target/classes"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  resources+=(-S "$dir/res")
  # aapt v1 quirks: <id name=".."/> values, re-declared formats of android: attributes, and
  # @id/ references made before the id is declared.
  find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -A src/main/assets -I "$framework" -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.jalrozo.amanah_kurir
PROPS
