#!/usr/bin/env bash
# Does for Maven what Gradle's Android plugin does: puts the AARs' classes on the class path and links the
# resources of the AARs, of Capacitor's library ($1) and of the app into R classes and the resource APK
# that Robolectric loads. Run by pom.xml after maven-dependency-plugin has copied the AARs to target/aar.
set -euo pipefail
capacitor=$1
target=target
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
rm -rf $target/aapt && mkdir -p $target/aapt/flat $target/classes $target/test-classes $target/generated-sources/r
packages=com.getcapacitor.android
flats=()
for aar in $target/aar/*/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aapt/$name
    classes=$target/classes
    [[ $aar == */test/* ]] && classes=$target/test-classes
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        $aapt2 compile --dir "$dir/res" -o "$target/aapt/flat/$name.zip"
        flats+=("$target/aapt/flat/$name.zip")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
done
$aapt2 compile --dir "$capacitor/res" -o $target/aapt/flat/capacitor.zip
$aapt2 compile --dir src/main/res -o $target/aapt/flat/app.zip
$aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
    --auto-add-overlay -A "$capacitor/assets" --java $target/generated-sources/r --extra-packages "$packages" \
    -o $target/app-resources.apk "${flats[@]}" $target/aapt/flat/capacitor.zip -R $target/aapt/flat/app.zip
