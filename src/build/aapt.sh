#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar/{classes,test-classes}, links the app's,
# Capacitor's ($1) and the AARs' resources with Debian's aapt, and writes Robolectric's config.
set -e
cap=$1 t=$PWD/target res= pkgs=
for aar in "$t"/aar/*/*.aar; do
    d=${aar%.aar} dest=$(basename "$(dirname "$aar")")
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$t/$dest"
    done
    [ "$dest" = classes ] || continue
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    if [ -d "$d/res" ]; then
        # aapt v1 knows no AAPT2 short <id name="x"/>.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
        res+=" -S $d/res"
    fi
done
mkdir -p "$t/assets" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    -S src/main/res -S "$cap/res" $res -A "$t/assets" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" \
    -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=cn.solvaza.app
END
