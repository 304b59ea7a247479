#!/bin/bash
# Android build steps called by pom.xml.
#   res:    unpack target/aar/*/*.aar (copied there by maven-dependency-plugin): classes into
#           target/classes (test-scope AARs into target/test-classes), res fixed for aapt v1; then aapt
#           makes target/resources.ap_ and R.java, plus an R class for every library package.
#   native: gcc stubs/native/*.c into target/native/libstonepass_android.so (skipped without .c files).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target APP=kr.ac.dit.smartcampus

res() {
  local ap=$T/resources.ap_ gen=$T/generated-sources/r
  local in=(pom.xml .ci/android-build.sh src/main/AndroidManifest.xml src/main/res src/main/assets)
  if [ -f $ap ] && [ -z "$(find "${in[@]}" -newer $ap 2>/dev/null | head -1)" ]; then return; fi
  rm -rf $T/aarx $gen $ap
  mkdir -p $T/aarx $gen $T/classes $T/test-classes
  local args=() pkgs=() aar d out j
  [ -d src/main/res ] && args+=(-S src/main/res)
  [ -d src/main/assets ] && args+=(-A src/main/assets)
  for aar in $T/aar/*/*.aar; do
    d=$T/aarx/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    out=$T/classes; [[ $aar == */test/* ]] && out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -q -o "$j" -d $out; done
    [[ $aar == */test/* ]] && continue
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    # aapt v1 cannot read some aapt2-era XML: rewrite <id name=x/>, format= on android: attrs, forward @id refs.
    find "$d/res" -name '*.xml' -exec perl -pi -e '
      s{<id name=("[^"]*")\s*/>}{<item type="id" name=$1/>}g;
      s{(<attr name="android:[^"]*")\s+format="[^"]*"}{$1}g;
      s{<attr format="[^"]*" name="android:}{<attr name="android:}g;
      s{"\@id/}{"\@+id/}g unless $ARGV =~ m{/values[^/]*/};' {} +
    args+=(-S "$d/res")
  done
  rm -rf $T/classes/META-INF $T/test-classes/META-INF
  aapt package -f -m --auto-add-overlay --no-version-vectors --custom-package $APP \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${args[@]}" -J $gen -F $ap.tmp
  # Library R classes inherit the app's (made non-final) nested classes, so they see the same final ids.
  local r=$gen/${APP//.//}/R.java p c
  sed -i 's/public static final class/public static class/' "$r"
  for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
    [ "$p" = $APP ] && continue
    mkdir -p "$gen/${p//.//}"
    { echo "package $p; public final class R {"
      for c in $(sed -n 's/.*public static class \([a-z]*\).*/\1/p' "$r"); do
        echo "  public static class $c extends $APP.R.$c {}"
      done
      echo "}"; } > "$gen/${p//.//}/R.java"
  done
  mv $ap.tmp $ap
}

native() {
  local src=(stubs/native/*.c) jh=${JAVA_HOME:-}
  [ -f "${src[0]}" ] || return 0
  [ -f "$jh/include/jni.h" ] || jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p $T/native
  gcc -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o $T/native/libstonepass_android.so "${src[@]}"
}

"$1"
