#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths, and runs Debian's aapt.
# usage: android-prep.sh <project basedir> <build dir>
set -euo pipefail
base=$1; out=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() {  # <dir of .aar files> <unpack root> <classes dir>
  local src=$1 root=$2 classes=$3
  mkdir -p "$root" "$classes"
  for f in "$src"/*.aar; do
    [ -e "$f" ] || continue
    local d="$root/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$j" ]; then unzip -qo "$j" -d "$classes" -x 'META-INF/*' >/dev/null || true; fi
      done
      # aapt 1 (Debian) knows no <id name="x"/> in values (aapt 2 syntax, lifecycle 2.3+/savedstate 1.1+): rewrite
      if [ -d "$d/res" ]; then
        grep -rlZ --include='*.xml' '<id name=' "$d/res" | xargs -0 -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
      fi
      touch "$d"
    fi
  done
}
# classes of every AAR (test-only ones such as androidx.test:monitor too) into target/classes,
# not target/test-classes: that is kotlinc's -d for tests
unpack "$out/aar-files/all" "$out/aar" "$out/classes"

# R.java for the app package and for every AAR package that has resources, plus the binary resource APK
# the app's R also under ir.nordetor.biyab.Activity (BuildConfig's application id; ShowPlaceActivity and two more
# use it) and the maker's libraries com.talrafen.listtools (its row layout) and com.talrafen.commontools (its message), with the same ids
S=(-S "$base/src/main/res"); pkgs=(ir.nordetor.biyab.Activity com.talrafen.listtools com.talrafen.commontools)
for f in "$out"/aar-files/main/*.aar; do      # resources of runtime-scope AARs only
  d="$out/aar/$(basename "$f" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "${d%/}/res")
    pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${S[@]}" -I "$framework" \
  -J "$out/generated-sources/r" ${extra:+--extra-packages "$extra"} \
  -F "$out/resources.ap_"
