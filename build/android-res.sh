#!/usr/bin/env bash
# Android build step for Maven: unpacks every AAR, and the classes.jar of each into target/classes
# (Maven puts no AAR on a class path, and target/classes is on the compile and test class paths), and runs Debian's aapt over src/main (with each AAR's res/) to make R.java for the app,
# for com.bririrex.beltetix.app.sdk and for each library package, and the resource package
# (resources.ap_, with src/main/assets) that Robolectric loads.
#   $1 folder of the AARs   $2 build folder (target)   $3 framework-res.apk
set -euo pipefail
aars=$1 out=$2 framework=$3
src=$(cd "$(dirname "$0")/../src/main" && pwd)

rm -rf "$out/generated-sources/r"
mkdir -p "$out/classes" "$out/generated-sources/r"
for aar in "$aars"/*.aar; do
    lib=${aar%.aar}
    rm -rf "$lib" && mkdir -p "$lib"
    (cd "$lib" && jar xf "$aar")
    [ -f "$lib/classes.jar" ] && (cd "$out/classes" && jar xf "$lib/classes.jar")
    # aapt 1 knows ids declared as <item type="id">, not the newer <id> tag: the same resource
    [ -d "$lib/res/values" ] && sed -i 's/<id name=/<item type="id" name=/g' "$lib"/res/values/*.xml
done
rm -rf "$out/classes/META-INF"

packages=com.bririrex.beltetix.app.sdk
resdirs=(-S "$src/res")
for lib in "$aars"/*/; do
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
    # a package whose R the first commit holds keeps that R, with its numbers
    [ -n "$pkg" ] && [ ! -f "$src/java/${pkg//.//}/R.java" ] && packages="$packages:$pkg"
    [ -d "$lib/res" ] && resdirs+=(-S "$lib/res")
done

aapt package -f -m --auto-add-overlay \
    -M "$src/AndroidManifest.xml" "${resdirs[@]}" \
    -A "$src/assets" \
    -I "$framework" \
    --extra-packages "$packages" \
    -J "$out/generated-sources/r" \
    -F "$out/resources.ap_"
