#!/usr/bin/env bash
# Android steps of the Maven build (no Android Gradle plugin here), run by exec-maven-plugin:
#   main: unpack the main AARs' classes into target/classes, link the resources with Debian's aapt
#         (app + AAR res) into target/resources.ap_, and write the libraries' R classes.
#   test: unpack the test-only AARs' classes into target/test-classes.
set -euo pipefail
mode=$1
target=$(cd "$(dirname "$0")/.." && pwd)/target
project=$(dirname "$target")

unpack_classes() { # aar dir, classes dir
  local aar=$1 into=$2 tmp
  tmp=$(mktemp -d)
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$into"
  done
  rm -rf "$tmp"
}

if [ "$mode" = test ]; then
  mkdir -p "$target/test-classes"
  for aar in "$target"/aars/test/*.aar; do
    [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    unpack_classes "$aar" "$target/test-classes"
  done
  exit 0
fi

mkdir -p "$target/classes" "$target/aar-res" "$target/assets" "$target/generated-sources/r"
res_args=(-S "$project/src/main/res")
packages=()
for aar in "$target"/aars/main/*.aar; do
  unpack_classes "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] || continue
  # aapt 1 knows Android 10's attributes only: drop -v31+ folders, the lStar attribute and the <id/> shorthand.
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
  grep -rl --include='*.xml' -e 'lStar' -e '<id name=' "$dir/res" | while read -r f; do
    sed -i -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "$f"
  done || true
  res_args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

gen=$(mktemp -d)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$project/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A "$target/assets" \
  --min-sdk-version 24 --target-sdk-version 35 \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/com/example/R.java"
# androidx.core reads ColorStateListItem_android_lStar: give it the index of the library's own lStar.
grep -rl 'ColorStateListItem_lStar' "$gen" | while read -r f; do
  sed -i 's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' "$f"
done || true
rm -rf "$target/generated-sources/r"; mv "$gen" "$target/generated-sources/r"
