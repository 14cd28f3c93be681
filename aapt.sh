#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aar (the support library's classes into <target>/classes, the
# test AARs' into <target>/aar-test-classes), then makes R.java and the resource apk with Debian's aapt.
# Usage: aapt.sh <target> <gen>
set -euo pipefail
root=$(pwd)
target=$1
gen=$2
res=()
packages=()
mkdir -p "$target/classes" "$target/aar-test-classes" "$gen"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case $(basename "$dir") in
        monitor|espresso-idling-resource) classes="$target/aar-test-classes" ;;
        *) classes="$target/classes"
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
           if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then res+=(-S "$dir/res"); fi ;;
    esac
    (cd "$classes" && jar xf "$dir/classes.jar")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$target/app.apk" \
    -S "$root/src/main/res" "${res[@]}" --extra-packages "$extra"
