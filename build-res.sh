#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase initialize) after dependency:copy-dependencies
# has put the AAR files into target/aar/main (compile+runtime) and target/aar/test (test-only).
#  1. unzips every AAR, and its classes.jar (+ libs/*.jar) into target/classes or target/test-classes
#  2. runs aapt over src/main/res + every AAR's res/ -> R.java (app + library packages) and resources.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric
#  0. copies src/main/java to target/src-main, less the pom's exclude list (files that do not compile yet)
# Usage: build-res.sh <basedir> <app package> <framework-res.apk> <extra R packages, : separated> <exclude globs>
set -euo pipefail
BASE=$(cd "$1" && pwd); PKG=$2; FRAMEWORK=$3; RPKGS=${4:-}; EXCLUDES=${5:-}
T=$BASE/target

rm -rf "$T/src-main"; mkdir -p "$T/src-main"
(cd "$BASE/src/main/java" && find . -type f -printf '%P\n') | while read -r f; do
  set -f; for pat in $EXCLUDES; do [[ $f == $pat ]] && continue 2; done
  mkdir -p "$T/src-main/$(dirname "$f")"; cp "$BASE/src/main/java/$f" "$T/src-main/$f"
done
GEN=$T/generated-sources/r
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "missing $FRAMEWORK: apt-get install android-framework-res" >&2; exit 1; }

x() { # x ZIP DESTDIR: unzip (fallback: jar)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

res_args=(); extra=()
for scope in main test; do
  [ "$scope" = main ] && classes=$T/classes || classes=$T/test-classes
  for aar in "$T"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    if [ "$scope" = test ] && [ -e "$T/aar/main/${aar##*/}" ]; then rm -f "$aar"; continue; fi
    rm -rf "$d"; x "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then x "$j" "$classes"; fi
    done
    rm -f "$classes/module-info.class"
    if [ -d "$d/res" ]; then
      # Debian's aapt/framework-res are API 29: drop qualifiers it cannot know (-v30 and up) and
      # API 31 attributes (android:lStar) that would fail the link.
      find "$d/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      { grep -rl 'lStar' "$d/res" || true; } | xargs -r sed -i -E '/<attr name="(android:)?lStar"[^>]*\/>/d; s/ (android|app):lStar="[^"]*"//g'
      # aapt1 refuses a format on a reference to a framework attr: <attr format="dimension" name="android:x"/>
      { grep -rlE '<attr [^>]*name="android:' "$d/res" || true; } | xargs -r sed -i -E 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g; s#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
      # aapt2-only shorthand <id name="x"/> -> <item type="id" name="x"/>
      { grep -rlE '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && [ "$p" != "$PKG" ] && extra+=("$p")
    fi
  done
done

rm -rf "$GEN"; mkdir -p "$GEN"
extra_csv=$(printf '%s\n' "${extra[@]}" ${RPKGS//:/ } | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res_args[@]}" \
  $( [ -d "$BASE/src/main/assets" ] && echo -A "$BASE/src/main/assets" ) \
  --custom-package "$PKG" --extra-packages "$extra_csv" \
  -J "$GEN" -F "$T/resources.ap_" 2> >(grep -v "^nothing matches overlay file" >&2)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
EOF
echo "build-res: $(find "$GEN" -name R.java | wc -l) R.java, $(ls -s "$T/resources.ap_" | cut -d' ' -f1)K resources.ap_, extra packages: $extra_csv"
