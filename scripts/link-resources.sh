#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): Maven puts no AAR on a class path
# and has no resource compiler, so this script
#   - unpacks each AAR that maven-dependency-plugin copied to TARGET/aar and unzips its classes
#     into TARGET/classes, where javac and the tests find them;
#   - mends, in the unpacked copies only, the few library resources Debian's aapt (v1) can't read;
#   - links the app's res with every library's res in one aapt call, writing R.java for the app
#     and for each library package into TARGET/generated-sources/r, R.txt, and the resource apk
#     TARGET/resources.ap_ that Robolectric loads (src/test/resources/.../test_config.properties).
# Usage: link-resources.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"

res_dirs=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$target/classes"; fi
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt v1 knows neither <id name=".."/> nor format= on a framework attr in a styleable,
        # nor the resource directories of API 30 and later.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
        find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
        res_dirs+=(-S "$dir/res")
    fi
done

# Library layouts use ids before they declare them: declare every id of the libraries up front.
ids=$unpacked/ids/res/values
mkdir -p "$ids"
{
    echo '<?xml version="1.0" encoding="utf-8"?>'
    echo '<resources>'
    cat "$unpacked"/*/R.txt | awk '$2 == "id" { print "    <item type=\"id\" name=\"" $3 "\"/>" }' | sort -u
    echo '</resources>'
} > "$ids/ids.xml"
res_dirs+=(-S "$unpacked/ids/res")

extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com\.km\.inpainteraser$' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$framework" \
    "${res_dirs[@]}" \
    -J "$target/generated-sources/r" \
    --extra-packages "$extra" \
    --output-text-symbols "$target" \
    -F "$target/resources.ap_"
