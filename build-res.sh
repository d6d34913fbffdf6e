#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied: their classes go to target/classes, their
# res/ is compiled with the app's own by Debian's aapt into target/resources.apk, with one R class
# for each library package under target/gen (the app keeps its own src/main/java/.../R.java).
set -eu
cd "$(dirname "$0")/target"
rm -rf aar gen && mkdir -p aar gen classes
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes 
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes ; done
  if [ -d "$d/res" ]; then
    find "$d/res" -name 'values*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I android-all-14.jar -J gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.apk
rm -f gen/com/belvalin/tv/R.java
