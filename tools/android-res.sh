#!/bin/sh
# Unpacks the support library AARs' classes into target/classes and links their res/ with the app's
# (Debian's aapt) into the R classes and the resource APK that Robolectric reads.
set -e
cd target
rm -rf aar && mkdir -p aar r classes test-classes/com/android/tools
res=""; pkgs=""; n=0
for a in $(tr ':' ' ' < aars.txt); do
  n=$((n + 1)); d=aar/$n
  unzip -qo "$a" -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d classes; fi
  for j in $d/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d classes; fi; done
  if [ -d $d/res ]; then res="$res -S $d/res"; fi
  pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ \
  --extra-packages "$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd: -)"
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$(cd ../src/main && pwd)/AndroidManifest.xml
android_resource_apk=$(pwd)/resources.ap_
android_custom_package=com.yellowbee.craft.app
END
