#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AARs that copy-dependencies
# fetched on the class paths, and compiles the app's and the libraries' resources with aapt2 into
# target/resources.apk and R classes (target/generated-sources/r). $1: framework-res.apk to link against.
set -euo pipefail
fw=$1
t=target
rm -rf "$t/aar" "$t/res-zip" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/res-zip" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
pkgs=()
overlays=()
extract() { # aar, classes folder
    local d="$t/aar/$(basename "$1" .aar)"
    mkdir -p "$d" && unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$2"
    done
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$t/res-zip/$(basename "$d").zip"
        overlays+=(-R "$t/res-zip/$(basename "$d").zip")
    fi
}
for a in "$t"/aar-main/*.aar; do extract "$a" "$t/classes"; done
for a in "$t"/aar-test/*.aar; do [ -f "$a" ] && extract "$a" "$t/test-classes"; done
aapt2 compile --dir src/main/res -o "$t/res-zip/app.zip"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o "$t/resources.apk" -I "$fw" --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    -A src/main/assets --java "$t/generated-sources/r" --extra-packages "$extra" "${overlays[@]}" -R "$t/res-zip/app.zip"
