#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs that
# copy-dependencies left in target/aars, puts their classes in target/classes, and has Debian's
# aapt make R.java and the resource package that Robolectric loads.
set -euo pipefail
base="$1"
target="$2"
aars="$target/aars"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "$aars/$name"
  mkdir -p "$aars/$name"
  unzip -q -o "$aar" -d "$aars/$name"
  # The support library goes with the app; the AARs Robolectric brings (androidx.test) are for the
  # tests and the start only.
  case "$name" in
    appcompat-v7|support-v4) out="$target/classes" ;;
    *) out="$target/test-classes" ;;
  esac
  for jar in "$aars/$name/classes.jar" "$aars/$name"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
  done
done
command -v aapt >/dev/null || { echo "aapt is missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
aapt package -f -m --auto-add-overlay --extra-packages android.support.v7.appcompat \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$aars/appcompat-v7/res" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/aapt" -F "$target/resources.apk"
