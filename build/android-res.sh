#!/usr/bin/env bash
# Android resource step for the Maven build (run by maven-antrun-plugin in generate-sources).
#
#   android-res.sh BASEDIR BUILD_DIR JAVA_HOME
#
# Inputs (BUILD_DIR = target):
#   target/aar/main/*.aar   copied by maven-dependency-plugin (compile+runtime AARs)
#   target/aar/test/*.aar   copied by maven-dependency-plugin (test-only AARs)
#   src/main/AndroidManifest.xml, src/main/res, src/main/assets
# Outputs:
#   target/aar/x/<name>/               each AAR unpacked
#   target/classes, target/test-classes  classes.jar (+ libs/*.jar) of every AAR, unpacked
#   target/generated-sources/aapt/     R.java for the app and for every AAR package that has resources
#   target/android/resources.apk       compiled resources + assets (Robolectric: android_resource_apk)
#   target/android/R.txt               symbol list
# Needs only: bash, coreutils, sed, find, aapt (Debian package "aapt") and
# /usr/share/android-framework-res/framework-res.apk (package "android-framework-res").
set -euo pipefail

BASE=$1
OUT=$2
JAVA_HOME_ARG=${3:-${JAVA_HOME:-}}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAR=jar
[ -n "$JAVA_HOME_ARG" ] && [ -x "$JAVA_HOME_ARG/bin/jar" ] && JAR="$JAVA_HOME_ARG/bin/jar"

command -v "$AAPT" >/dev/null || { echo "android-res.sh: '$AAPT' not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
APP_ASSETS=$BASE/src/main/assets
X=$OUT/aar/x                       # unpacked AARs
RESFIX=$OUT/aar/res                # AAR res dirs, patched for aapt v1
GEN=$OUT/generated-sources/aapt    # R.java
ANDROID=$OUT/android
mkdir -p "$X" "$RESFIX" "$GEN" "$ANDROID" "$OUT/classes" "$OUT/test-classes"

# ---- 1. unpack AARs; their classes go straight into target/classes (main) or target/test-classes (test-only)
unpack() { # $1 = aar file, $2 = classes destination
  local aar=$1 dest=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$X/$name
  # redo only when the .aar is new/changed or its classes were removed (mvn clean / rm -rf target/classes)
  if [ ! -f "$dir/.stamp" ] || [ "$aar" -nt "$dir/.stamp" ] || [ ! -f "$dest/.aar-$name" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && "$JAR" xf "$aar")
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$dest" && "$JAR" xf "$j")
    done
    rm -rf "$dest/META-INF/MANIFEST.MF"
    touch "$dir/.stamp" "$dest/.aar-$name"
  fi
}
MAIN_AARS=()
for aar in "$OUT"/aar/main/*.aar; do
  [ -f "$aar" ] || continue
  MAIN_AARS+=("$(basename "$aar" .aar)")
  unpack "$aar" "$OUT/classes"
done
for aar in "$OUT"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  if [ -f "$OUT/aar/main/$(basename "$aar")" ]; then continue; fi   # already a main dependency
  unpack "$aar" "$OUT/test-classes"
done

# ---- 2. copy AAR res dirs and patch what aapt v1 (Android 10) cannot read
rm -rf "$RESFIX"; mkdir -p "$RESFIX"
RES_ARGS=()
PACKAGES=()
for name in "${MAIN_AARS[@]}"; do
  dir=$X/$name
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$RESFIX/$name"
    RES_ARGS+=(-S "$RESFIX/$name")
  fi
  # an R class is needed for every AAR whose code refers to resources (non-empty R.txt)
  if [ -s "$dir/R.txt" ]; then PACKAGES+=("$pkg"); fi
done
if [ -d "$RESFIX" ] && [ -n "$(ls -A "$RESFIX")" ]; then
  # aapt2-only shorthand <id name="x"/>  ->  <item type="id" name="x"/>
  find "$RESFIX" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
  # android:lStar is API 31; framework-res.apk here is API 29
  find "$RESFIX" -path '*/values*/*.xml' -exec sed -i '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
fi

# ---- 3. aapt: resources.apk + R.java (app package and every AAR package)
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA=()
if [ ${#PACKAGES[@]} -gt 0 ]; then EXTRA=(--extra-packages "$(printf '%s\n' "${PACKAGES[@]}" | sort -u | paste -sd:)"); fi
APK=$ANDROID/resources.apk
rm -f "$APK"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -S "$APP_RES" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" "${EXTRA[@]}" \
  --output-text-symbols "$ANDROID" \
  -F "$APK"

# ---- 4. assets. Not `aapt package -A`: it rejects non-ASCII names ("Invalid filename. Unable to add.").
#         Not `aapt add`: it accepts them but leaves the zip UTF-8 flag (bit 11) clear, and Robolectric's
#         FileMap.guessDataOffsets then decodes the names as ISO-8859-1 -> FileNotFoundException on open().
#         The JDK's jar tool writes UTF-8 names with the flag set; -0 = STORED (AssetManager.openFd needs that);
#         entries already in the APK keep their compression method.
add_assets() { # $1 = directory that contains assets/
  (cd "$1" && find assets -type f ! -name '.*' ! -name '*~' -print0 | sort -z \
     | xargs -0 -r "$JAR" --update --no-manifest -0 --file "$APK")
}
for name in "${MAIN_AARS[@]}"; do
  if [ -d "$X/$name/assets" ]; then add_assets "$X/$name"; fi
done
if [ -d "$APP_ASSETS" ]; then add_assets "$APP_ASSETS/.."; fi   # last: app assets replace same-named library ones

# ---- 5. R.java fix-ups for symbols dropped in step 2: alias the API-31 attr index to the app-namespace one
for r in $(grep -rl 'ColorStateListItem_lStar' "$GEN" --include=R.java); do
  grep -q 'ColorStateListItem_android_lStar' "$r" || \
    sed -i -E 's#^([[:space:]]*)public static (final )?int ColorStateListItem_lStar ?= ?([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' "$r"
done

# ---- 6. check: every symbol an AAR expects in its R class exists in the generated one
r_symbols() { awk '/public static final class /{t=$5} match($0,/public static (final )?int(\[\])? [A-Za-z0-9_]+/){n=split(substr($0,RSTART,RLENGTH),a," "); print t"."a[n]}' "$1" | sort -u; }
missing=0
for name in "${MAIN_AARS[@]}"; do
  dir=$X/$name
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  miss=$(comm -23 <(awk '{print $2"."$3}' "$dir/R.txt" | sort -u) <(r_symbols "$GEN/${pkg//.//}/R.java"))
  if [ -n "$miss" ]; then
    echo "android-res.sh: WARNING symbols missing from $pkg.R: $(echo $miss)" >&2
    missing=$((missing + $(echo "$miss" | wc -l)))
  fi
done
echo "android-res.sh: ${#MAIN_AARS[@]} main AARs, ${#PACKAGES[@]} R packages, $missing missing symbols, $(basename "$APK") $(wc -c < "$APK") bytes"
