#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (target/aars, target/test-aars): their classes go where javac and
# surefire see them, their resources are linked with the app's and Capacitor's by Debian's aapt into
# target/resources.ap_ and the R classes of every library package (target/generated-sources/r).
set -euo pipefail
capacitor=$1
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/native" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_dirs=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
unpack() { # aar, folder for its classes
  local name dir
  name=$(basename "$1" .aar)
  dir="$target/aar/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$OLDPWD/$1")
  if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$OLDPWD/$dir/classes.jar"); fi
}
for aar in "$target"/aars/*.aar; do
  unpack "$aar" "$target/classes"
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads no AAPT2 short form <id name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/res")
    packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
for aar in "$target"/test-aars/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors -I "$framework" \
  -M src/main/AndroidManifest.xml "${res_dirs[@]}" -A "$capacitor/assets" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
# The app's own R is the committed src/main/java/com/weldevex/app/R.java; public.xml keeps its ids.
rm -f "$target/generated-sources/r/com/weldevex/app/R.java"
