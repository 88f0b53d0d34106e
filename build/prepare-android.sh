#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies placed under
# <build dir>/aars (app ones into the classes folder, test-only ones into test-classes)
# and makes milator.view.R, the AARs' R classes and the binary resource package with aapt.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
out="${1:-$base/target}"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/aapt" "$out/aar-res"
resargs=()
packages=()
unpack() { # $1 = folder of AARs, $2 = classes folder
  [ -d "$1" ] || return 0
  while IFS= read -r aar; do
    name="$(basename "$(dirname "$(dirname "$aar")")")-$(basename "$aar" .aar)"
    dir="$out/aar-res/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
      unzip -q -o "$dir/classes.jar" -d "$2"
      rm -f "$2/META-INF/MANIFEST.MF"
    fi
    if [ "$2" = "$out/classes" ]; then
      [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
      fi
    fi
  done < <(find "$1" -name '*.aar' | sort)
}
unpack "$out/aars/app" "$out/classes"
unpack "$out/aars/test" "$out/test-classes"
extra=()
if [ ${#packages[@]} -gt 0 ]; then
  extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  ${resargs[@]+"${resargs[@]}"} ${assets[@]+"${assets[@]}"} -I "$fw" -J "$out/generated-sources/aapt" \
  ${extra[@]+"${extra[@]}"} -F "$out/app-resources.apk"
