#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes and links
# every resource with Debian's aapt: R classes in target/r, the resource package for Robolectric.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=() packages=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  if [ -d $dir/res ]; then
    find $dir/res -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/' {} +
    res+=(-S $dir/res)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml))
  fi
done
mkdir -p r classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S $cap/res "${res[@]}" \
  -A ../src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -J r -F res.apk \
  --custom-package com.getcapacitor.android --extra-packages $(IFS=:; echo "${packages[*]}")
cat > classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/res.apk
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_custom_package=com.getcapacitor.android
END
