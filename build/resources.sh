#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that copy-dependencies left in target/aar
# (Maven puts no AAR on a class path) and runs aapt over the app's and the libraries' resources,
# making R.java and the resource apk that Robolectric reads.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=target
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-libs/classes" "$gen"
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  case "${aar##*/}" in
    com.android.support.*|android.arch.*) classes=$target/classes ;;
    *) classes=$target/test-libs/classes ;;   # Robolectric's own AARs (androidx.test)
  esac
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]   # 11: only META-INF
  fi
  if [ "$classes" = "$target/classes" ] && [ -s "$dir/R.txt" ]; then
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets -I "$framework_res" -J "$gen" -F "$target/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
