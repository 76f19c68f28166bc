#!/usr/bin/env bash
# Puts the androidx AARs that pom.xml copies into target/aar on the class paths, links the app's
# resources with Debian's aapt into target/resources.ap_ and compiles the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/gen" "$T/extra/res/values"

packages=()
resources=()
for kind in main test; do
    out=$T/classes; [ "$kind" = test ] && out=$T/test-classes
    for aar in "$T"/aar/$kind/*.aar; do
        dir=$T/aar-x/$kind/$(basename "$aar" .aar)
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$out" -x META-INF/MANIFEST.MF; fi
        done
        [ "$kind" = main ] || continue
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
        if [ -d "$dir/res" ]; then
            # aapt v1 takes no aapt2 short form <id name="x"/> in values files.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            resources+=(-S "$dir/res")
        fi
    done
done

# framework-res.apk is Android 10: a tiny "android" package adds the newer attributes in use.
cat > "$T/extra/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <attr name="dataExtractionRules" format="reference"/>
    <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
</resources>
XML
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/extra/AndroidManifest.xml"
aapt package -f -x -M "$T/extra/AndroidManifest.xml" -S "$T/extra/res" -F "$T/extra/android-extra.apk"

# -m with --custom-package keeps the checked-in ru.quarelix.app.R; the libraries get theirs.
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -I "$FRAMEWORK" -I "$T/extra/android-extra.apk" -J "$T/gen" \
    --custom-package "${packages[0]}" --extra-packages "$extra" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 \
    || { cat "$T/aapt.log"; exit 1; }
grep -vE 'ResourceType W|#0101063e' "$T/aapt.log" || true
find "$T/gen" -name R.java > "$T/gen-sources.txt"
javac -nowarn --release 17 -d "$T/classes" @"$T/gen-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=ru.quarelix.app
PROPS
