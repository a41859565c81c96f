#!/bin/bash
# Resource step of the build (run by maven-antrun in generate-sources): unpacks the AndroidX AARs,
# puts their classes on the class path, and lets Debian's aapt make R and the resources apk.
set -e
T=target
for a in $T/aar/*.aar; do
  d=${a%.aar}
  [ -d "$d" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
done
sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' $T/aar/*/res/values/values.xml 2>/dev/null || true
mkdir -p $T/classes $T/generated-sources/r
for j in $T/aar/*/classes.jar; do unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
PK=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/aar/*/AndroidManifest.xml | paste -sd:)
RES=$(for d in $T/aar/*/res; do [ -d "$d" ] && echo -n " -S $d"; done)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $RES -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $PK -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $T/classes/com/android/tools/test_config.properties
