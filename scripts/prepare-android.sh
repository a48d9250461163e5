#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the androidx aars onto the classpath,
# makes R for the app and its libraries with Debian's aapt, and builds the native stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-unpacked $T/generated-sources/r
res_args=() packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    for libjar in "$dir"/libs/*.jar; do [ -f "$libjar" ] && unzip -q -o "$libjar" -d $T/classes; done
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither <id name=".."/> in values, a format on android: attrs, nor android:lStar
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e '/<attr name="android:lStar"\s*\/>/d' {} +
      find "$dir/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --extra-packages "$extra" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_
# androidx.core reads R.styleable.ColorStateListItem_android_lStar (tinted widgets such as
# SwitchCompat); with android:lStar stripped above, point it at the library's own lStar attr
find $T/generated-sources/r -name R.java -exec sed -i -E \
  's#^(\s*public static final int ColorStateListItem_)lStar = ([0-9]+);#&\n\1android_lStar = \2;#' {} +
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/libgba.so stubs/native/*.c
