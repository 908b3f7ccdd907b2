#!/usr/bin/env bash
# Run by the pom at generate-sources, after the AARs are copied to target/aar/{main,test}:
# unpacks their classes onto the class path, then links the app's resources with the main AARs' through aapt,
# writing R.java (target/generated-sources/r) and target/resources.ap_, which Robolectric reads.
set -eu
cd "$(dirname "$0")/.."
top=$PWD t=$PWD/target
res=(-S src/main/res) pkgs=()
for aar in "$t"/aar/*/*.aar; do
  d=${aar%.aar} out=$t/classes
  [[ $aar == "$t/aar/test/"* ]] && out=$t/test-classes
  rm -rf "$d" && mkdir -p "$d" "$out"
  (cd "$d" && jar xf "$aar")
  [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
  if [ -d "$d/res" ] && [ "$out" = "$t/classes" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$top/src/main/AndroidManifest.xml" "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
