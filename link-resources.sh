#!/usr/bin/env bash
# Run by Maven (generate-sources) with Capacitor's src/main as its argument. Unpacks the AARs
# that Maven copied into target/aar: their classes go onto the class path (target/classes) and
# their res, rewritten for Debian's aapt (v1, framework-res of Android 10), is linked with the
# app's and Capacitor's into target/resources.ap_, the apk Robolectric reads. aapt also writes
# the R classes of Capacitor and of each AAR; com.sellano.nav.R stays hand-written.
set -euo pipefail
capacitor=$1
out=target
rm -rf $out/aar-res $out/assets $out/generated-sources/r
mkdir -p $out/aar-res $out/assets $out/generated-sources/r $out/classes $out/test-classes/com/android/tools
cp -r "$capacitor/assets/." $out/assets/
res=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in $out/aar/*.aar; do
    dir=$out/aar-res/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $out/classes; fi
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." $out/assets/; fi
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f --auto-add-overlay --no-crunch --non-constant-id -m -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A $out/assets \
    -J $out/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$out/assets
android_custom_package=com.sellano.nav
PROPERTIES
