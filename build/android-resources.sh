#!/bin/sh
# Puts the AARs' classes on the class path and makes R with Debian's aapt (see ../shared/BUILD-NOTES.md).
# Usage: android-resources.sh <target dir> <framework-res.apk>
set -e
target=$1; framework=$2; base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resdirs=""; packages=""
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -qo "$dir/classes.jar" -x 'META-INF/*')
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/*'); done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    for values in "$dir"/res/values*/*.xml; do
      [ -f "$values" ] || continue
      sed -i -e 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' "$values"
    done
    resdirs="$resdirs -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$package"
  fi
done
# The app's bundled assets: the sample venue of the manager stand-in, under the names the SDK reads.
venue="$target/assets/hmap-demo"; data="$base/stubs/manager/data"
mkdir -p "$venue"
cp "$data/u_applications/hmap-demo.json" "$venue/application-hmap-demo.json"
for map in "$data"/floor_map_configuration/*.json; do
  uuid=$(basename "$map" .json)
  cp "$map" "$venue/map-$uuid.json"
  cp "$data/overlays/$uuid.png" "$venue/overlay-$uuid.png"
done
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -A "$target/assets" $resdirs --auto-add-overlay \
  -I "$framework" -F "$target/resources.ap_" -J "$target/generated-sources/r" --extra-packages "$packages"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.elderex.hmap
PROPS
