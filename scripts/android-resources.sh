#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of the AARs that Maven copied to target/aars onto
# the class path (main ones into target/classes, androidx.test ones into target/test-classes), links
# the app's, Capacitor's and the AARs' resources with Debian's aapt into target/resources.apk with the
# R classes of every library package, checks the app's ids against the checked-in R.java, and writes
# Robolectric's test_config.properties.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/target
capacitor=$root/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
generated=$target/generated-sources/r
rm -rf "$target/aar-unpacked" "$target/link" "$generated" "$target/merged-assets"
mkdir -p "$target/aar-unpacked" "$target/link" "$generated" "$target/classes" "$target/test-classes"

# Unpacks an AAR, and its classes.jar and libs/*.jar into the given class folder.
unpack_aar() {
  local unpacked=$target/aar-unpacked/$(basename "$1" .aar)
  mkdir -p "$unpacked"
  unzip -qo "$1" -d "$unpacked"
  for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
for aar in "$target"/aars/main/*.aar; do unpack_aar "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do unpack_aar "$aar" "$target/test-classes"; done

# Material's res is not linked: the app needs only its colorSurface attr.
resource_dirs=(-S "$root/src/main/res" -S "$capacitor/res")
for res in "$target"/aar-unpacked/*/res; do
  case "$res" in */material-*) continue ;; esac
  # aapt v1 does not read the <id name="x"/> shorthand.
  { grep -rlE '<id name="[^"]*" */>' "$res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g'
  resource_dirs+=(-S "$res")
done
mkdir -p "$target/link/material-res/values"
echo '<resources><attr name="colorSurface" format="color"/></resources>' > "$target/link/material-res/values/attrs.xml"
resource_dirs+=(-S "$target/link/material-res")

# androidx.core declares android:lStar (API 31), which Debian's API-29 framework lacks: a tiny
# package named android declares it at its real id.
mkdir -p "$target/link/lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$target/link/lstar/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$target/link/lstar/res/values/attrs.xml"
aapt package -f -x -M "$target/link/lstar/AndroidManifest.xml" -S "$target/link/lstar/res" -I "$framework" -F "$target/link/lstar.apk" 2>&1 | { grep -v 'ResourceType W' || true; }

mkdir -p "$target/merged-assets/public"
cp -r "$capacitor/assets/." "$target/merged-assets/"
cp -r "$root/stubs/web/." "$target/merged-assets/public/"

packages=$(grep -rhoE '(com|androidx)/[a-z0-9/]+/R\$' "$target/classes" --include='*.class' -a | sed 's#/R\$$##; s#/#.#g' | sort -u | grep -vx 'com.welnonex.app' | paste -sd:)
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -I "$framework" -I "$target/link/lstar.apk" \
  "${resource_dirs[@]}" -A "$target/merged-assets" --extra-packages "$packages:com.getcapacitor.android" \
  -J "$generated" -F "$target/resources.apk" 2>&1 | { grep -v 'ResourceType W' || true; }

# Every resource the app defines keeps the id that the checked-in R.java gives it; the checked-in
# R.java is the one compiled.
app_r=$generated/com/welnonex/app/R.java
status=0
while read -r type name value; do
  linked=$(sed -n "/static final class $type /,/^    }/p" "$app_r" | sed -n "s/.* int $name=\(0x[0-9a-f]*\);/\1/p")
  if [ -n "$linked" ] && [ $((linked)) -ne "$value" ]; then
    echo "R.$type.$name: aapt gave $linked, R.java has $value" >&2
    status=1
  fi
done < <(awk '/static final class/ { type = $5 } / int [A-Za-z_0-9]+ = [0-9]+;/ { sub(";", "", $6); print type, $4, $6 }' \
  "$root/src/main/java/com/welnonex/app/R.java")
rm "$app_r"
[ $status -eq 0 ] || exit 1

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/merged-assets
android_custom_package=com.welnonex.app
EOF
