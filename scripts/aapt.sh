#!/usr/bin/env bash
# Run by Maven at generate-sources. Unpacks the AARs that maven-dependency-plugin copied out,
# puts their classes where javac (target/classes) and the tests (target/test-classes) see them,
# builds R and the binary resources with Debian's aapt, and tells Robolectric where they are.
# The app ships no assets; the tests' assets go into this apk, which only Robolectric reads.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
res=() pkgs=()
for kind in aar aar-test; do
    out=$t/classes
    [ "$kind" = aar-test ] && out=$t/test-classes
    mkdir -p "$out"
    for a in "$t/$kind"/*.aar; do
        [ -e "$a" ] || continue
        d=${a%.aar}
        rm -rf "$d" && mkdir -p "$d"
        (cd "$d" && jar xf "$a")
        [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
        [ "$kind" = aar ] || continue
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        [ -d "$d/res" ] && res+=(-S "$d/res")
    done
done

mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" -A "$top/src/test/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -F "$t/resources.ap_"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.calrino.easyinventory
PROPS
