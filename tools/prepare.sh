#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (see pom.xml): unpacks the AAR libraries, makes
# R.java for the app and every library with Debian's aapt, packages the resources, manifest and
# assets for Robolectric, and builds the csv2blf-lib stand-in (stubs/csv2blf) with gcc.
# Argument: the JDK's home, for the JNI headers.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/native $T/test-classes/com/android/tools

res=() pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  # Library classes go where both the compiler and the tests see them.
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# aapt1 reads neither <id name=.../> items nor formats on android: attributes, nor @id/ used
# before its definition: rewrite them.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*"\s+(name="android:[^"]*")#<attr \1#g' {} +
find $T/aar -path '*/res/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I $FRAMEWORK -J $T/generated-sources/r -F $T/labellink.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
echo "android_resource_apk=$PWD/$T/labellink.apk" > $T/test-classes/com/android/tools/test_config.properties

gcc -shared -fPIC -O2 -Wall -I"$1/include" -I"$1/include/linux" \
  stubs/csv2blf/csv2blf-lib.c -o $T/native/libcsv2blf-lib.so
