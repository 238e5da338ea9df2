#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the class paths, res into aapt) and runs aapt once,
# which writes R.java for the app's packages and the resource apk (with the assets) that Robolectric loads.
set -euo pipefail
T="$1"
B="$(cd "$(dirname "$0")/.." && pwd)"
U="$T/aar-unpacked"
rm -rf "$U"
mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

packages="br.com.belvizo.bigquestions"
res_args=()
for scope in main test; do
    [ -d "$T/aars/$scope" ] || continue
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    for aar in "$T/aars/$scope"/*.aar; do
        name="$(basename "$aar" .aar)"
        [ "$scope" = test ] && [ -f "$T/aars/main/$name.aar" ] && continue
        dir="$U/$scope/$name"
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
        done
        [ "$scope" = main ] || continue
        pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
        [ -n "$pkg" ] && packages="$packages:$pkg"
        case "$name" in androidx.*) continue ;; esac
        if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -n 1)" ]; then
            res_args+=(-S "$dir/res")
        fi
    done
done

aapt package -f -m --auto-add-overlay --no-crunch \
    -M "$B/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$B/src/main/res" "${res_args[@]}" \
    -A "$B/src/main/assets" \
    --extra-packages "$packages" \
    -J "$T/generated-sources/r" \
    -F "$T/resources.ap_"
