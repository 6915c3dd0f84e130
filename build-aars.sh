#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the androidx AARs and jars that the dependency plugin
# copied into target/aars and target/test-aars onto the class paths, packages the app's manifest,
# res and assets with every AAR's res into target/resources.ap_ (Debian's aapt), writes the
# libraries' R classes, and tells Robolectric where the app's apk is.
set -euo pipefail
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
res=() packages=()

unpack() { # $1: folder of copied artifacts, $2: class folder they go to
    for f in "$T/$1"/*; do
        case "$f" in
        *.jar) unzip -qo "$f" -d "$2" ;;
        *.aar)
            d="$T/aar/$(basename "$f" .aar)"
            unzip -qo "$f" -d "$d"
            for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
            if [ "$1" = aars ] && [ -d "$d/res" ]; then
                # Debian's aapt (API 29) refuses newer resource folders and two newer notations.
                rm -rf "$d"/res/*-v[3-9][0-9]
                find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
                    -e '/<attr name="android:lStar"\/>/d' {} +
                res+=(-S "$d/res")
                packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
            fi ;;
        esac
    done
}
unpack aars "$T/classes"
unpack test-aars "$T/test-classes"

# Its framework (API 29) has no android:dataExtractionRules (API 31) either: aapt gets the manifest
# without it, and Robolectric reads the whole one.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --min-sdk-version 26 --target-sdk-version 34 \
    -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R stays the one in src/main/java, whose numbers public.xml pins.
rm "$T/generated-sources/r/cysara/com/magictv/R.java"

here=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/src/main/assets
android_resource_apk=$here/$T/resources.ap_
android_custom_package=cysara.com.magictv
EOF
