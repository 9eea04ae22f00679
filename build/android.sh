#!/usr/bin/env bash
# Build step that Maven lacks for Android: unpacks the AARs that maven-dependency-plugin copied,
# puts each one's classes.jar on the class path (main or test), makes R and resources.ap_ with
# Debian's aapt, and writes the config that tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
res=() packages=()
for scope in main test; do
    classes=$t/classes
    [ $scope = test ] && classes=$t/test-classes
    mkdir -p "$classes"
    for aar in "$t"/aar/$scope/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        (cd "$classes" && jar xf "$dir/classes.jar")
        if [ $scope = main ] && [ -d "$dir/res" ]; then
            res+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.calsalix.vola
CONFIG
