#!/usr/bin/env bash
# Puts the Android libraries (AARs) into the build, as the Android build would:
# their classes on the class path, their resources with the app's through Debian's aapt, which
# writes R for the app and for every library package; then tells Robolectric where the result is.
# Test-scope AARs (androidx.test) go to the test classes.
# Usage: android-libraries.sh <build directory>   (the AARs are copied there by the dependency plugin)
set -euo pipefail
T=$1
root=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

res_args=(); packages=(); assets_args=()
unpack() { # <aar> <classes dir>
  local name dir
  name=$(basename "$1" .aar); dir="$T/aar/x/$name"
  mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null; done
  if [ "$2" = "$T/classes" ]; then
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/assets" ] && assets_args+=(-A "$dir/assets")
  fi
  return 0
}
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.evrinor.android$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" "${assets_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.evrinor.android
PROPS
