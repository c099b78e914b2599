#!/bin/bash
# Unpacks the AARs that Maven copied into target/aars, puts their classes on the class path
# (target/classes) and runs aapt over the app's resources and theirs: R.java for every package
# and target/resources.ap_, the resource apk that Robolectric loads.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/aar-unpacked
RES=(-S src/main/res)
PKGS=()
for aar in $T/aars/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -qo "$jar" -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; }
    done
  fi
  [ -d "$dir/res" ] && RES+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && PKGS+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${RES[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I $FRAMEWORK -J $T/generated-sources/r ${EXTRA:+--extra-packages $EXTRA} \
  -F $T/resources.ap_
