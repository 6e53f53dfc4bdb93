#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs in target/aar on the class path and
# compiles the app's, Capacitor's and the AARs' resources with aapt into the apk that Robolectric loads.
set -euo pipefail
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar-x $t/r $t/assets $t/lstar
mkdir -p $t/aar-x $t/classes $t/r $t/lstar/res/values $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
pk=com.getcapacitor.android
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qqo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  pk+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
# android:lStar (API 31) is unknown to the API 29 framework: a tiny "android" package declares it.
echo '<manifest package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
  > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -I $fw -F $t/lstar.apk 2> >(grep -v "^ResourceType W" >&2)
# foregroundServiceType flags newer than API 29 are left out of the copy that aapt compiles.
sed -e 's/|microphone//' -e 's/ *android:foregroundServiceType="remoteMessaging"//' \
  src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml "${res[@]}" -I $fw -I $t/lstar.apk \
  -F $t/resources.apk -J $t/r --extra-packages "$pk" 2> >(grep -v "^ResourceType W" >&2)
rm $t/r/ru/prilarix/messenger/R.java
mkdir -p $t/assets && cp -r $cap/assets/. src/main/assets/. $t/assets/
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.apk
android_merged_manifest=$PWD/$t/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=ru.prilarix.messenger
PROPS
