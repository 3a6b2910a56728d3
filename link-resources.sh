#!/bin/bash
# Build step, run by Maven (antrun) before compiling: unpacks the AARs that maven-dependency-plugin
# copied to target/aar, puts their classes into target/classes, and links all resources with aapt into
# target/app.apk and the library R classes into target/r. Takes the framework-res.apk to link against.
set -e
cd target
mkdir -p classes r test-classes/com/android/tools
for a in aar/*.aar; do
    d=aar/$(basename "$a" .aar)
    rm -rf "$d"; mkdir "$d"
    (cd "$d"; jar xf "../../$a")
    (cd classes; jar xf "../$d/classes.jar")
done
# aapt v1 knows neither <id name=.../> nor a format on an android: attribute
sed -i 's/<id name=/<item type="id" name=/g' aar/*/res/values/values.xml
sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    $(printf -- '-S %s ' aar/*/res) -I "$1" -F app.apk -J r \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.constraintlayout.widget:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
# the committed R.java holds the ids that res/values/public.xml pins
rm r/com/obmemex/scanbeacon/R.java
# Robolectric's binary resource mode reads the linked resources from here
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/app.apk
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_custom_package=com.obmemex.scanbeacon
END
