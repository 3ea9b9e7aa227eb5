#!/usr/bin/env bash
# Android build steps Maven has no plugin for: fetch Capacitor from npm, unpack the AARs that
# maven-dependency-plugin copied (classes onto the class path, res/ for aapt), link all resources
# with Debian's aapt into R classes and a resource package, merge the assets, and tell Robolectric
# where they are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor_version="$1"
target=target
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -d "$target/capacitor/package" ]; then
    mkdir -p "$target/capacitor"
    (cd "$target/capacitor" && npm pack --silent "@capacitor/android@$capacitor_version" > /dev/null && tar xzf capacitor-android-*.tgz)
fi
capacitor="$target/capacitor/package/capacitor/src/main"

# Unpacks one AAR into target/aar/<name> and its classes into the given class folder.
unpack() {
    local aar="$1" classes="$2" dir="$target/aar/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # Debian's aapt reads ids only in the <item type="id"> form.
        # API 29's framework-res has no android:lStar: core's styleable gets a local attr whose
        # generated field keeps the name ColorStateListItem_android_lStar.
        [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|g' {} +
    fi
    mkdir -p "$classes"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    return 0
}

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar-main/*.aar; do
    unpack "$aar" "$target/classes"
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's framework-res is API 29: drop resources for newer API levels.
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)' -exec rm -rf {} +
        res+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages:$package"
    fi
done
for aar in "$target"/aar-all/*.aar; do
    [ -f "$target/aar-main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

rm -rf "$target/assets"
mkdir -p "$target/assets" "$target/generated-sources/r"
cp -r "$capacitor/assets/." "$target/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml "${res[@]}" -A "$target/assets" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
base=$(pwd)
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$base/$target/resources.ap_
android_merged_assets=$base/$target/assets
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cn.solnevex.mobile
PROPS
