#!/usr/bin/env bash
# Build step run by Maven (antrun, phase initialize): unpacks the AARs that maven-dependency-plugin
# copied to target/aar-files, puts their classes on the class path, makes their resources readable
# by aapt v1, runs aapt (R classes and target/resources.ap_), and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=target
rm -rf $t/aars $t/generated-sources/aapt
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt $t/extra-res/values

packages=""
res_dirs=()
for aar in $t/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aars/$name
    unzip -q -o "$aar" -d "$dir"
    # The AARs that Robolectric brings (androidx.test) are for the tests only.
    case "$name" in
        androidx.test.*) dest=$t/test-classes; test_only=1 ;;
        *) dest=$t/classes; test_only=0 ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null
    done
    [ "$test_only" = 1 ] && continue
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # The R classes of androidx.fragment and androidx.recyclerview are kept by hand in src/main/java.
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.fragment ] && [ "$package" != androidx.recyclerview ]; then
        packages="${packages:+$packages:}$package"
    fi
done

# aapt v1 rejects some library resources written for aapt2.
rm -rf $t/aars/*/res/*-v3?
find $t/aars -path '*/res/*' -name '*.xml' -print0 | xargs -0 sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"\s+(name="android:[^"]+")#<attr \1#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar"/>#g' \
    -e 's#android:lStar="[^"]*"##g' \
    -e 's#="@id/#="@+id/#g'
cat > $t/extra-res/values/attrs.xml <<'XML'
<?xml version="1.0" encoding="utf-8"?>
<resources>
    <attr name="android_lStar" format="float"/>
</resources>
XML

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" -S $t/extra-res \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/aapt --extra-packages "$packages" -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/target/resources.ap_
android_custom_package=de.ixralio.checkin.jcheck
PROPS
