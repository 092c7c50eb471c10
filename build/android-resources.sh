#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aars and runs Debian's aapt over
# the app's resources and theirs, making R for the app and for each library that has resources.
set -e
cd "$(dirname "$0")/.."
T=$(pwd)/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
RES_ARGS="-S src/main/res"
PACKAGES=""
for aar in $T/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
    fi
    # AARs that only Robolectric brings belong on the test class path
    case "$name" in
        monitor-*|espresso-idling-resource-*) out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$out" && jar xf "$jar"); fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS="$RES_ARGS -S $dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        PACKAGES="${PACKAGES:+$PACKAGES:}$pkg"
    fi
done
rm -rf "$T/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES_ARGS -I $FRAMEWORK \
    -J $T/generated-sources/r -F $T/cidertv.ap_ --extra-packages "$PACKAGES"
