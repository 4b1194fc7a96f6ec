#!/bin/bash
# Maven puts no AAR on a class path: this unpacks the support libraries' AARs (copied to target/aar by
# maven-dependency-plugin), puts their classes into target/classes, and runs Debian's aapt over the
# app's res/ and theirs, which makes R for the app and each library and the resources Robolectric loads.
set -e
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-aar-classes" "$T/generated-sources/r"

unpack() { # unpack <aar> <folder for its classes>
    local d="$T/aar-x/$(basename "$1" .aar)"
    mkdir -p "$d" && (cd "$d" && jar xf "$1")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$2" && jar xf "$j")
    done
    return 0
}

args=(-S src/main/res)
pkgs=()
for a in "$T"/aar/*.aar; do
    unpack "$a" "$T/classes"
    d="$T/aar-x/$(basename "$a" .aar)"
    if [ -d "$d/res" ]; then
        args+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done
for a in "$T"/test-aar/*.aar; do
    [ -f "$a" ] && unpack "$a" "$T/test-aar-classes"
done
rm -rf "$T/classes/META-INF" "$T/test-aar-classes/META-INF"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
