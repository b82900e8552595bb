#!/usr/bin/env bash
# Run by Maven (pom.xml): unpacks the AARs that maven-dependency-plugin copied to target/aar, since
# Maven puts no AAR on a class path.
#   aapt.sh       the app's AARs: classes into target/classes; then Debian's aapt compiles their
#                 resources with src/main/res into target/resources.ap_ (read by Robolectric) and
#                 writes the libraries' R classes to target/generated-sources/r.
#   aapt.sh test  the tests' AARs: classes into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")"
scope=${1:-main}
classes=target/classes
[ "$scope" = test ] && classes=target/test-classes
mkdir -p "$classes"
res=() packages=()
for aar in target/aar/"$scope"/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ "$scope" = main ] && [ -d "$dir/res" ]; then
        # aapt 1 wants <item type="id" name="x"/> where some AARs write <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
[ "$scope" = main ] || exit 0
gen=target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
# The app's own R is src/main/java/com/telvitra/app/R.java, whose ids res/values/public.xml keeps;
# --custom-package sends aapt's copy of it to a library package, which gets its own R anyway.
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --auto-add-overlay --extra-packages "$(IFS=:; echo "${packages[*]}")" --custom-package "${packages[0]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
