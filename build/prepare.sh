#!/usr/bin/env bash
# Build step run by Maven: puts the unpacked AARs' classes on the class path and makes R with Debian's aapt.
#   main: AAR classes into target/classes, R sources into target/generated-sources/r, resources into target/resources.ap_
#   test: the test-scope AARs' classes into target/test-classes
set -eu
cd "$(dirname "$0")/.."
t=target
if [ "$1" = test ]; then
  mkdir -p $t/test-classes
  for aar in $t/test-aar-files/*.aar; do
    rm -rf $t/test-aar.tmp && unzip -q "$aar" classes.jar -d $t/test-aar.tmp
    unzip -o -q $t/test-aar.tmp/classes.jar -d $t/test-classes -x 'META-INF/*' || true
  done
  exit 0
fi
mkdir -p $t/classes $t/generated-sources/r $t/aars
res=(-S src/main/res)
pkgs=()
for file in $t/aar-files/*.aar; do
  dir=$t/aars/$(basename "$file" .aar)
  [ -d "$dir" ] || unzip -q "$file" -d "$dir"
done
for aar in $t/aars/*/; do
  [ -f "$aar/classes.jar" ] && unzip -o -q "$aar/classes.jar" -d $t/classes -x 'META-INF/*' || true
  for jar in "$aar"libs/*.jar; do [ -f "$jar" ] && unzip -o -q "$jar" -d $t/classes -x 'META-INF/*' || true; done
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$extra" -F $t/resources.ap_
