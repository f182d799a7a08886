#!/bin/bash
# Runs in generate-sources (pom.xml): unpacks the AARs that Maven copied to target/aar and
# target/aar-test, puts each one's classes.jar onto the class paths
# (target/classes for the app's libraries, target/test-classes for the test ones), then makes R
# with Debian's aapt from the app's and the AARs' resources, and tells Robolectric where they are.
set -e
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() packages=()
for a in "$t"/aar/*.aar "$t"/aar-test/*.aar; do
    d=${a%.aar}
    rm -rf "$d" && unzip -q "$a" -d "$d"
    case $a in
        "$t"/aar-test/*) unzip -qo "$d/classes.jar" -d "$t/test-classes" ;;
        *) unzip -qo "$d/classes.jar" -d "$t/classes"
           [ -d "$d/res" ] && res+=(-S "$d/res")
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)") ;;
    esac
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_"
# TrackInfoCallback.2.java is the copy of TrackInfoCallback that Audio450598 uses. The compiler's
# excludes win over its includes, so while **/*.2.java stays excluded it is built from a copy
# under a name that no exclude matches.
f=com/mivorio/dev710560/app877001
mkdir -p "$t/generated-sources/fragments/$f"
cp "src/main/java/$f/TrackInfoCallback.2.java" "$t/generated-sources/fragments/$f/TrackInfoCallback2.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$t/resources.ap_
android_custom_package=com.mivorio.dev710560.app877001
PROPERTIES
