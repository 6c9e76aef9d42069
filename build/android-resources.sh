#!/usr/bin/env bash
# Run by the build (pom.xml) with the class folder and every AAR the project depends on: unpacks
# each AAR, puts its classes in the class folder, then has aapt make R for the app and each AAR's
# package, and the resource apk that Robolectric loads.
set -eu
classes=$1; shift
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/generated-sources/r
res=(); packages=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" -x 'META-INF/*'; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
