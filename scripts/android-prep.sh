#!/usr/bin/env bash
# AARs and resources for a Maven-built Android app run under Robolectric, with Debian's aapt (v1).
# usage: android-prep.sh BASEDIR TARGETDIR APP_PACKAGE ANDROID_ALL_JAR  (called by maven-antrun-plugin in generate-sources)
# Takes: TARGET/aar/{main,test}-files/*.aar      (copied there by maven-dependency-plugin)
# Makes: TARGET/aar/{main,test}/<aar>/           each AAR unpacked
#        TARGET/classes, TARGET/test-classes      hold every AAR's classes.jar (and libs/*.jar) unpacked
#        TARGET/generated-sources/r/**/R.java  for the app and every library package that has resources
#        TARGET/app.ap_                         binary resources + manifest + assets (Robolectric's android_resource_apk)
#        TARGET/generated-test-resources/com/android/tools/test_config.properties
set -euo pipefail
base=$1 target=$2 pkg=$3 android_all=$4
aars=$target/aar/main
gen=$target/generated-sources/r
cfg=$target/generated-test-resources/com/android/tools
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install -y android-framework-res" >&2; exit 1; }
extract() { # $1 = zip file, $2 = dir   (unzip when present, else the JDK's jar tool)
  if command -v unzip >/dev/null; then unzip -qq -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
unpack() { # $1 = main|test, $2 = classes dir
  local files=$target/aar/$1-files out=$target/aar/$1 a d list
  list=$(ls "$files" 2>/dev/null || true)
  if [ "$list" != "$(cat "$out.list" 2>/dev/null || true)" ]; then
    rm -rf "$out" "$2"   # the set of AARs changed: no stale classes or resources (compilation refills $2)
  fi
  mkdir -p "$out" "$2"
  echo "$list" > "$out.list"
  for a in "$files"/*.aar; do
    [ -e "$a" ] || continue
    d=$out/$(basename "$a" .aar)
    [ -d "$d" ] && [ "$d" -nt "$a" ] && continue
    rm -rf "$d" && mkdir -p "$d"
    extract "$(realpath "$a")" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      if [ -f "$j" ]; then extract "$(realpath "$j")" "$2"; fi
    done
    rm -f "$2/META-INF/MANIFEST.MF"
    # aapt v1 knows no <id name="x"/> (aapt2 syntax): write it the old way
    if [ -d "$d/res" ]; then
      { grep -rlE "<id name=" "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
    fi
    touch "$d"
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

stamp=$target/aapt.stamp
inputs=("$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$aars")
assets=()   # src/main/assets (the page scripts the app reads by name) go into app.ap_ too
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); inputs+=("$base/src/main/assets"); fi
if [ -f "$stamp" ] && [ -z "$(find "${inputs[@]}" -newer "$stamp" -print -quit)" ]; then
  exit 0   # nothing changed
fi
rm -rf "$gen" && mkdir -p "$gen" "$cfg"
res=(-S "$base/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # coil.base keeps its own R class (src/main/java/coil/base/R.java, with its id value)
  if [ -n "$p" ] && [ -s "$d/R.txt" ] && [ "$p" != "$pkg" ] && [ "$p" != "coil.base" ]; then pkgs+=("$p"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

# Debian's framework-res.apk is Android 10 (API 29). Libraries use a few newer framework attributes
# (androidx.core: android:lStar, API 31). Define those in a small extension package with their real
# ids, read from android-all's android.R$attr, built by aapt -x (package id 0x01), and include it too.
includes=(-I "$framework")
fw_attrs=$(aapt dump resources "$framework" 2>/dev/null | sed -nE 's#.*spec resource 0x[0-9a-f]+ android:attr/([A-Za-z_]+):.*#\1#p' | sort -u)
used=$(grep -rhoE 'android:[A-Za-z_]+' --include='*.xml' "$base/src/main/res" "$aars"/*/res 2>/dev/null | sed 's/^android://' | sort -u)
candidates=$(comm -23 <(echo "$used") <(echo "$fw_attrs"))
if [ -n "$candidates" ]; then
  ext=$target/aapt-framework-ext
  rm -rf "$ext" && mkdir -p "$ext/res/values"
  {
    echo '<resources>'
    javap -cp "$android_all" -constants 'android.R$attr' | sed -nE 's/.* int ([A-Za-z_]+) = ([0-9]+);/\1 \2/p' |
      while read -r name id; do
        if grep -qx "$name" <<<"$candidates"; then
          echo "  <attr name=\"$name\" format=\"reference|color|float|dimension|integer|boolean|string|fraction\"/>"
          printf '  <public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$id"
        fi
      done
    echo '</resources>'
  } > "$ext/res/values/attrs.xml"
  if grep -q '<attr ' "$ext/res/values/attrs.xml"; then
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$ext/AndroidManifest.xml"
    aapt package -x -f -M "$ext/AndroidManifest.xml" -S "$ext/res" -F "$ext/framework-ext.apk"
    includes+=(-I "$ext/framework-ext.apk")
    echo "aapt: framework attributes newer than API 29 defined for linking: $(grep -oE '<attr name="[^"]+' "$ext/res/values/attrs.xml" | cut -d'"' -f2 | tr '\n' ' ')"
  fi
fi

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" "${includes[@]}" \
  -J "$gen" --extra-packages "$extra" -F "$target/app.ap_" \
  --min-sdk-version 23 --target-sdk-version 35 2>&1 | { grep -vE '^ResourceType W .*(entry count inconsistent|beyond type entryCount)' || true; }
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=$pkg
PROPS
touch "$stamp"
