#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that Maven copied to target/aar, puts
# their classes into target/classes, and has aapt make R for every package that reads one and the
# resource APK that Robolectric loads (src/test/resources/com/android/tools/test_config.properties).
set -eu
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r target/splash-res/values
res=()
packages=(org.strongswan.android org.devio.rn.splashscreen)
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
done
# The splash screen's refs.xml aliases layout/launch_screen to itself and would hide the app's own.
splash=node_modules/react-native-splash-screen/android/src/main/res/values
cp "$splash/strings.xml" "$splash/styles.xml" target/splash-res/values/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -S target/splash-res -S src/main/res \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
