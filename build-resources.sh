#!/bin/bash
# Run by Maven (generate-sources): Maven puts no AAR on a class path, so this unpacks the
# AARs' classes into target/classes, compiles the app's resources and every AAR's with
# Debian's aapt into target/app.ap_, compiles the libraries' R classes (the app's R.java is
# hand-written) and points Robolectric at the manifest and the resource apk.
# Usage: build-resources.sh FRAMEWORK_RES_APK
set -e
T=target
rm -rf $T/aar $T/gen
mkdir -p $T/aar $T/gen $T/classes $T/test-classes/com/android/tools
S=; P=
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do
    if [ -f $j ]; then unzip -qo $j -d $T/classes -x 'META-INF/*'; fi
  done
  [ -d $d/res ] || continue
  # aapt1 reads neither <id name=…> nor android:lStar (framework-res is API 29)
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/g' {} +
  S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$1" \
  -S src/main/res $S -A src/main/assets --extra-packages "${P#:}" -J $T/gen -F $T/app.ap_
rm -r $T/gen/com/example/offlinedemo
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/app.ap_" > $T/test-classes/com/android/tools/test_config.properties
