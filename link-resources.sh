#!/bin/bash
# Run by Maven: unpacks the AARs; aapt links all resources ($1: Capacitor's) into target/app.apk.
set -e
cd target
mkdir -p classes generated-sources/r lstar/res/values
fw=/usr/share/android-framework-res/framework-res.apk
for a in dependency/*.aar; do
  d=${a%.aar}
  rm -rf $d && unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes -x 'META-INF/*'; done
  # aapt v1 takes <id name="x"/> only as an item
  [ -d $d/res ] && sed -i 's/<id name=/<item type="id" name=/' $d/res/values/*.xml && res+=" -S $d/res"
done
# declares android:lStar (API 31), missing from Debian's framework-res (API 29)
echo '<manifest package="android"/>' > lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > lstar/res/values/public.xml
aapt package -f -x -M lstar/AndroidManifest.xml -S lstar/res -I $fw -F lstar.apk
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $1/res $res -A $1/assets \
  -I $fw -I lstar.apk -F app.apk -J generated-sources/r --custom-package com.getcapacitor.android --extra-packages \
  androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
