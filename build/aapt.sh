#!/usr/bin/env bash
# Unpacks the AndroidX/Material AARs (classes into target/classes, test-only ones into
# target/test-classes), then has Debian's aapt make R.java for the app and every library
# package, and the resource apk that Robolectric loads.
# Usage: build/aapt.sh <target dir> <app package> <android-all jar>
set -euo pipefail
target=$1 pkg=$2 androidall=$3
base=$(cd "$(dirname "$0")/.." && pwd)
ex=$target/aar-unpacked
rm -rf "$ex" "$target/generated-sources/r"
mkdir -p "$ex" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

# kotlinc 1.7 can't read the Kotlin metadata of android-all 15: give it a copy without it.
if [ ! -f "$target/android-all-kt.jar" ]; then
    cp "$androidall" "$target/android-all-kt.tmp"
    zip -q -d "$target/android-all-kt.tmp" 'META-INF/*.kotlin_module' || true
    mv "$target/android-all-kt.tmp" "$target/android-all-kt.jar"
fi

res=() pkgs=()
for kind in main test; do
    for aar in "$target/aars/$kind"/*.aar; do
        [ -f "$aar" ] || continue
        name=$(basename "$aar" .aar)
        [ "$kind" = test ] && [ -f "$target/aars/main/$name.aar" ] && continue
        d=$ex/$name
        mkdir -p "$d"
        unzip -q -o "$aar" -d "$d"
        out=$target/classes
        [ "$kind" = test ] && out=$target/test-classes
        for jar in "$d/classes.jar" "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 2>/dev/null || true
        done
        if [ "$kind" = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
            # aapt v1 refuses what newer tools wrote into the AARs' resources.
            find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
                's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g' {} +
            find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
