#!/usr/bin/env bash
# Android resources for a Maven build (run by exec-maven-plugin at generate-sources, from the project root):
#  - compiles src/main/res + AndroidManifest.xml and the res/ of every AAR (src/main/resources, the compose
#    resources, go in as assets, where the compose fonts are read from) on the test class path with aapt
#    into target/android/resources.ap_ (what Robolectric loads: test_config.properties, "binary" resources);
#  - writes the R classes (the app's, and one per AAR package with that AAR's own symbols from its R.txt,
#    all with the ids of that one resource table) and compiles them into target/classes.
# The AAR files come from the Maven extension in .mvn/aar: each X.jar made from an AAR has X.aar beside it.
# usage: android-res.sh <test class path> [build folder]
set -euo pipefail
cp="$1"
target=${2:-target}
out=$target/android
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest=src/main/AndroidManifest.xml
pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
mkdir -p "$out"
printf '%s\n' "$cp" > "$out/classpath.new"
if [ -f "$out/stamp" ] && cmp -s "$out/classpath.new" "$out/classpath" \
   && [ -z "$(find src/main/res src/main/resources "$manifest" "$0" -newer "$out/stamp" 2>/dev/null | head -1)" ] \
   && [ -f "$target/classes/${pkg//.//}/R.class" ]; then exit 0; fi
command -v aapt >/dev/null || { echo "android-res.sh: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
rm -rf "$out/aar" "$out/gen" "$out/r"; mkdir -p "$out/aar" "$out/gen" "$out/r" "$target/classes"

libres=()
declare -A symbols   # AAR package -> its R.txt files
IFS=: read -ra jars <<< "$cp"
for jar in "${jars[@]}"; do
  aar="${jar%.jar}.aar"
  [ -f "$aar" ] || continue
  d="$out/aar/$(basename "${aar%.aar}")-$(printf '%s' "$aar" | md5sum | cut -c1-8)"
  mkdir -p "$d"
  unzip -qo "$aar" 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  # aapt 1 knows <item type="id">, not aapt 2's <id> shorthand
  [ -d "$d/res" ] && grep -rlZ --include='*.xml' '<id ' "$d/res" | xargs -0r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' || true
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && libres+=("$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -s "$d/R.txt" ] && [ -n "$p" ] && symbols[$p]+=" $d/R.txt"
done

# Attributes newer than the framework-res that aapt compiles against (API 29), e.g. android:lStar (31):
# a declare-styleable keeps a same-named app attribute (so R.styleable.X_android_lStar exists), uses go.
[ -s "$out/framework-attrs.txt" ] || aapt dump resources "$framework" | sed -n 's#.* android:attr/\([A-Za-z_]*\):.*#\1#p' | sort -u > "$out/framework-attrs.txt"
for x in $(grep -rhoE '(attr|item) name="android:[A-Za-z_]+"|android:[A-Za-z_]+="' "${libres[@]}" 2>/dev/null \
           | sed -E 's/.*android:([A-Za-z_]+).*/\1/' | sort -u | comm -23 - "$out/framework-attrs.txt"); do
  echo "android-res.sh: android:$x is newer than $framework: rewritten" >&2
  grep -rlZ "android:$x\b" "${libres[@]}" | xargs -0r sed -i -E \
    -e "s#<attr name=\"android:$x\"[[:space:]]*/>#<attr name=\"android_$x\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>#g" \
    -e "s#[[:space:]]android:$x=\"[^\"]*\"##g" -e "/<item name=\"android:$x\">.*<\/item>/d"
done

res_args=(-S src/main/res); for d in "${libres[@]}"; do res_args+=(-S "$d"); done
aapt package -f --auto-add-overlay --no-crunch --min-sdk-version 24 --target-sdk-version 35 \
  -M "$manifest" -I "$framework" "${res_args[@]}" -A src/main/resources -F "$out/resources.ap_" -J "$out/gen" --output-text-symbols "$out"

# R.txt lines -> R.java (final ints for the app, plain static fields for libraries like AGP does)
to_java() { # package modifier
  awk -v pkg="$1" -v mod="$2" '
    { t = $2; n = $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
      if (!(t in seen)) { seen[t] = 1; order[++k] = t }
      body[t] = body[t] "    public static " mod $1 " " n " = " v ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i = 1; i <= k; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }'
}
if [ ! -f "src/main/java/${pkg//.//}/R.java" ]; then   # a checked-in R.java of the app wins
  mkdir -p "$out/r/${pkg//.//}"
  to_java "$pkg" "final " < "$out/R.txt" > "$out/r/${pkg//.//}/R.java"
fi
for p in "${!symbols[@]}"; do
  [ "$p" != "$pkg" ] || continue
  mkdir -p "$out/r/${p//.//}"
  # the library's own symbols (its R.txt), with the ids of the one table aapt made
  cat ${symbols[$p]} | awk 'NR == FNR { want[$2 " " $3] = 1; next } ($2 " " $3) in want' - "$out/R.txt" \
    | to_java "$p" "" > "$out/r/${p//.//}/R.java"
done
find "$out/r" -name R.java > "$out/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$target/classes" @"$out/r-sources.txt"

# Robolectric reads this from the test class path (as written by the Android Gradle plugin)
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(readlink -f "$out")/resources.ap_
android_merged_manifest=$PWD/$manifest
android_custom_package=$pkg
PROPS
mv "$out/classpath.new" "$out/classpath"; touch "$out/stamp"
echo "android-res.sh: $(grep -c . "$out/R.txt") symbols, $(( $(wc -l < "$out/r-sources.txt") )) R classes, ${#libres[@]} AAR res folders"
