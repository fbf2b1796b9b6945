#!/usr/bin/env bash
# Run by the build in target/: puts the AARs' classes in classes/, links their resources with
# ours into app.ap_ and R classes into r/, and tells Robolectric where these are.
set -e
base=$(cd .. && pwd)
rm -rf x r
mkdir -p x r classes test-classes/com/android/tools
res=() packages=()
for aar in aar/*.aar; do
  d=x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  fi
done
aapt package -f -m --auto-add-overlay -J r -F app.ap_ -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$base/src/main/res" "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=tz.co.wadau.rechargemaster\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/app.ap_" > test-classes/com/android/tools/test_config.properties
