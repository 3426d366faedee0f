#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): javac and kotlinc can't read the AndroidX AARs that
# maven-dependency-plugin copied to TARGET/aar. Unpacks each, puts its classes in TARGET/classes,
# and runs aapt over the app's resources and theirs to make R and TARGET/resources.ap_.
# Usage: aar-res.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
res=(-S src/main/res)
packages=()
mkdir -p "$target/classes" "$target/aar-unpacked" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$target/classes"; fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$2" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/generated-sources/r" -F "$target/resources.ap_"
