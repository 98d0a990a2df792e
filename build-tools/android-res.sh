#!/bin/bash
# usage: android-res.sh <aar-dir> <work-dir> <classes-dir> <manifest> <res-dir> <assets-dir> <gen-dir> <apk-out>
set -euo pipefail
AARS=$1; WORK=$2; CLASSES=$3; MANIFEST=$4; RES=$5; ASSETS=$6; GEN=$7; APK=$8
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FRAMEWORK ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$WORK" "$GEN"; mkdir -p "$WORK" "$GEN" "$CLASSES" "$(dirname "$APK")"
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
SARGS=(); PKGS=()
x() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
for f in "$AARS"/*.aar; do
  n=$(basename "$f" .aar); d="$WORK/$n"; mkdir -p "$d"
  x "$f" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$CLASSES"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 knows no <id name=".."/>, no android: attrs re-declared with a format, no forward @id refs
    find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g'
    find "$d/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
    SARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && PKGS+=("$p")
  fi
done
rm -rf "$CLASSES/META-INF/MANIFEST.MF"
AARGS=(); [ -d "$ASSETS" ] && AARGS=(-A "$ASSETS")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -S "$RES" "${SARGS[@]}" "${AARGS[@]}" -I "$FRAMEWORK" -J "$GEN" -F "$APK"
# aapt -m writes <pkg>/Manifest.java when the manifest declares <permission>s; the app keeps its own Manifest.java
[ -f "$(dirname "$MANIFEST")/java/${APP_PKG//.//}/Manifest.java" ] && rm -f "$GEN/${APP_PKG//.//}/Manifest.java"
APPR="$GEN/${APP_PKG//.//}/R.java"
sed -i 's/public static final class /public static class /' "$APPR"
INNER=$(sed -n 's/.*public static class \([a-z_]*\) .*/\1/p' "$APPR")
for p in $(printf '%s\n' "${PKGS[@]}" | sort -u); do       # library R = subclasses of the app's R
  mkdir -p "$GEN/${p//.//}"
  { echo "package $p;"; echo "public final class R {"
    for c in $INNER; do echo "  public static class $c extends $APP_PKG.R.$c {}"; done
    echo "}"; } > "$GEN/${p//.//}/R.java"
done
