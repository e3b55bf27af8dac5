#!/usr/bin/env bash
# Run by pom.xml before compile: unpacks the AARs that Maven copied to target/aar, puts their
# classes on the classpath (test-only ones in target/test-classes), builds the resource table and
# the AARs' R classes with Debian's aapt, and tells Robolectric where the manifest and table are.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
res=() packages=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    out=$t/test-classes
    [ -e "$t/aar/main/$name.aar" ] && out=$t/classes
    mkdir -p "$out"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ -e "$t/aar/main/$name.aar" ] && [ -d "$dir/res" ]; then
        # Debian's aapt (Android 10) knows neither <id name="x"/> nor the API 31 attribute lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
# Nor does it know the API 31 manifest attribute dataExtractionRules: it reads a copy without it.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$t/aar/AndroidManifest.xml"
aapt package -f -m -M "$t/aar/AndroidManifest.xml" -S src/main/res "${res[@]}" --auto-add-overlay \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R is src/main/java/.../R.java, pinned by res/values/public.xml.
rm "$t/generated-sources/r/com/dortatix/pearos/calculator/R.java"
mkdir -p "$t/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
    "$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
