#!/usr/bin/env bash
# Builds R and the resource package with Debian aapt. Called by Maven (exec-maven-plugin, phase generate-sources) from the project dir.
#   $1 = file with the ':'-separated list of resolved .aar files (dependency:build-classpath, Maven order)
# 1. makes sure aapt (v1) + API-29 framework-res + unzip are installed (apt-get, as root)
# 2. unpacks every AAR to target/aar/<name>/ and merges its classes.jar (+ libs/*.jar) into target/classes,
#    so the AAR classes are on Maven's compile and test classpath
# 3. runs aapt once: app res first, then every AAR's res as overlay, one R.java per library package
#    (same ids everywhere) into target/generated-sources/r, and the resource APK target/unitv.ap_
set -euo pipefail
AAR_LIST=$1
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.example.unitv
T=target

need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f "$FRAMEWORK" ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  echo "[aapt-build] apt-get install ${need[*]}" >&2
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  $SUDO apt-get update -qq >&2
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq --no-install-recommends "${need[@]}" >&2
fi

mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=(); assets=(); pkgs=()
for aar in $(tr ':' '\n' < "$AAR_LIST"); do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar); d="$T/aar/$name"
  if [ ! -f "$d/.unpacked" ]; then
    rm -rf "$d"; unzip -q -o "$aar" -d "$d"
    # aapt v1 does not know aapt2's short form <id name="x"/> (lifecycle, savedstate, ...)
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    touch "$d/.unpacked"
  fi
  stamp="$T/classes/META-INF/aar-stamps/$name"
  if [ ! -f "$stamp" ]; then
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
    done
    mkdir -p "${stamp%/*}"; touch "$stamp"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
  # each library with resources (non-empty R.txt) needs its own R class: androidx.appcompat.R, ...
  if [ -s "$d/R.txt" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
  fi
done
[ -d src/main/assets ] && assets=(-A src/main/assets "${assets[@]}")

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" \
  -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$extra" \
  -J "$T/generated-sources/r" \
  -F "$T/unitv.ap_"
echo "[aapt-build] $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) library R packages, $T/unitv.ap_ ($(stat -c %s "$T/unitv.ap_") bytes)"
