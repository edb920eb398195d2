#!/usr/bin/env bash
# Build step for Maven (exec-maven-plugin, generate-sources): links the app's and the AAR libraries'
# resources with Debian's aapt into R classes and target/resources.apk, puts each AAR's classes on the
# class path (target/classes, or target/test-classes for test-scoped AARs) and writes the config that
# Robolectric reads to find the app's manifest and resources.
set -euo pipefail
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
T=$PWD/target

# Each AAR copied by the dependency plugin is unpacked to a folder of its own.
for kind in aar aar-test; do
  for file in "$T/$kind"/*.aar; do
    [ -f "$file" ] || continue
    rm -rf "${file%.aar}" && unzip -qo "$file" -d "${file%.aar}"
  done
done

# aapt v1 rejects <id name="x"/> in library values; the same id as an <item> is accepted.
find "$T/aar" -path '*/res/values*' -name '*.xml' -print0 \
  | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'

res_args=(-S src/main/res)
packages=()
for lib in "$T"/aar/*/; do
  [ -d "$lib/res" ] && res_args+=(-S "$lib/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK_RES" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.apk"

unpack_classes() {  # $1: unpacked AARs, $2: class output folder
  for lib in "$1"/*/; do
    for jar in "$lib"classes.jar "$lib"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
  done
  return 0
}
unpack_classes "$T/aar" "$T/classes"
[ -d "$T/aar-test" ] && unpack_classes "$T/aar-test" "$T/test-classes"

# sectioned-recyclerview 0.5.0 was built against the support library: point it at AndroidX.
java -cp "$T/tools/*" tools/Jetify.java "$T/classes/com/afollestad/sectionedrecyclerview"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/resources.apk
android_custom_package=com.zenmerel.blebrity
PROPS
