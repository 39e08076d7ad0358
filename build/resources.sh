#!/bin/bash
# Unpacks the AAR libraries onto the class paths and runs aapt: R classes for the app and each
# library, and the resources apk that Robolectric reads.
set -e
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aars/kotlin-classpath
mkdir -p $t/aars/kotlin-classpath $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/exploded
res=(-S src/main/res); pkgs=()
for scope in compile test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    [ $scope = test ] && [ -e $t/aars/compile/$(basename "$aar") ] && continue
    d=$t/exploded/$(basename "$aar" .aar)
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -qo "$jar" -d $out
      [ $scope = compile ] && unzip -qo "$jar" -d $t/aars/kotlin-classpath
    done
    if [ $scope = compile ]; then
      [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && [ "$p" != android.support.transition ] && pkgs+=("$p")
    fi
  done
done
for jar in $t/aars/jars/*.jar; do unzip -qo "$jar" -d $t/aars/kotlin-classpath; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=fr.ralvonix.looq
P
