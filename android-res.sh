#!/usr/bin/env bash
# What the Android Gradle plugin would do, for a Maven build. pom.xml runs it in generate-sources,
# from the project directory, after dependency:copy-dependencies has put every AAR of the
# dependency tree (all scopes) into target/aars. It
#  1. unpacks each AAR and puts its classes.jar (and libs/*.jar) contents into target/android/classes
#     (packed at the end as target/android/aar-classes.jar, which pom.xml puts on kotlinc's and
#     Surefire's class paths);
#  2. writes a merged manifest: src/main/AndroidManifest.xml plus the <application> children of
#     the AARs' manifests, same-named components joined into one as the manifest merger does;
#  3. compiles the AARs' res and src/main/res with aapt2 and links them against the API 29
#     framework-res.apk into target/android/resources.ap_;
#  4. writes R.java for the app (all symbols) and for each library package (the symbols its R.txt
#     names, with the app's final ids, as AGP does) into target/generated-sources/r and compiles
#     them into target/android/classes;
#  5. writes target/test-classes/com/android/tools/test_config.properties: Robolectric reads it
#     to find the merged manifest and the binary resources.
# Needs: apt-get install aapt android-framework-res (aapt2 is in the aapt package), unzip, perl.
set -euo pipefail

AAPT2=${AAPT2:-aapt2}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JAVAC=${JAVA_HOME:+$JAVA_HOME/bin/}javac
if ! command -v "$AAPT2" >/dev/null || [ ! -f "$FRAMEWORK_RES" ]; then
  echo "android-res.sh: needs $AAPT2 and $FRAMEWORK_RES: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
T=$PWD/target
OUT=$T/android
GEN=$T/generated-sources/r
rm -rf "$OUT" "$GEN"
CLS=$OUT/classes
mkdir -p "$OUT/aar" "$OUT/flat" "$GEN" "$CLS" "$T/test-classes/com/android/tools"

pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }

# 1. unpack the AARs; their classes go onto the class path
for aar in "$T"/aars/*.aar; do
  d=$OUT/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$CLS"; fi
  done
done

# 2. merged manifest; components declared by several libraries (Firebase's ComponentDiscoveryService)
#    become one element holding all their children
APP_PKG=$(pkg_of src/main/AndroidManifest.xml)
perl -0777 -ne 's/<!--.*?-->//gs; print "$1\n" if /<application\b[^>]*(?<!\/)>(.*?)<\/application>/s' \
  "$OUT"/aar/*/AndroidManifest.xml | sed "s/\${applicationId}/$APP_PKG/g" |
  perl -0777 -ne '
    my (%first, %body, @order);
    while (/(<(service|provider|activity|receiver)\b[^>]*?android:name="([^"]+)"[^>]*?(\/>|>(.*?)<\/\2>))/gs) {
      my ($el, $tag, $name, $inner) = ($1, $2, $3, defined $5 ? $5 : "");
      if (!exists $first{$name}) { push @order, $name; ($first{$name} = $el) =~ s/(\/>|>.*)$//s; $first{$name} .= ">"; $body{$name} = ""; $end{$name} = "</$tag>"; }
      $body{$name} .= $inner;
    }
    print "$first{$_}$body{$_}$end{$_}\n" for @order;' > "$OUT/lib-components.xml"
perl -0777 -pe 'BEGIN { open F, shift; $c = <F> } s/<\/application>/$c<\/application>/' \
  "$OUT/lib-components.xml" src/main/AndroidManifest.xml > "$OUT/AndroidManifest.xml"

# 3. resources. With aapt2 a later -R overlay wins. A library's R.txt lists its own and all its
#    dependencies' symbols, so ordering by its length puts each library after its dependencies.
LIBS=$(for d in "$OUT"/aar/*; do echo "$(cat "$d/R.txt" 2>/dev/null | wc -l) $d"; done | sort -n | cut -d' ' -f2)
OVERLAYS=()
for d in $LIBS; do
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -1)" ]; then
    "$AAPT2" compile --dir "$d/res" -o "$OUT/flat/$(basename "$d").zip"
    OVERLAYS+=(-R "$OUT/flat/$(basename "$d").zip")
  fi
done
"$AAPT2" compile --dir src/main/res -o "$OUT/flat/app.zip"
ASSETS=()
for a in src/main/assets "$OUT"/aar/*/assets; do if [ -d "$a" ]; then ASSETS+=(-A "$a"); fi; done
"$AAPT2" link -o "$OUT/resources.ap_" -I "$FRAMEWORK_RES" --manifest "$OUT/AndroidManifest.xml" \
  --auto-add-overlay "${OVERLAYS[@]}" -R "$OUT/flat/app.zip" "${ASSETS[@]}" \
  --java "$GEN" --output-text-symbols "$OUT/R.txt"

# 4. an R class for each library package, then compile all R classes
for d in $LIBS; do
  if [ -s "$d/R.txt" ]; then
    pkg=$(pkg_of "$d/AndroidManifest.xml")
    mkdir -p "$GEN/${pkg//.//}"
    awk -v pkg="$pkg" '
      NR == FNR { sym[$2 " " $3] = $0; next }          # the app R.txt: "int[] styleable Name { ids }"
      ($2 " " $3) in sym && !(($2 " " $3) in done) {   # a symbol this library uses
        done[$2 " " $3]; line = sym[$2 " " $3]
        sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", line)
        body[$2] = body[$2] "    public static " $1 " " $3 " = " line ";\n"
      }
      END {
        print "package " pkg ";\npublic final class R {"
        for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
        print "}"
      }' "$OUT/R.txt" "$d/R.txt" > "$GEN/${pkg//.//}/R.java"
  fi
done
"$JAVAC" -nowarn -encoding UTF-8 -cp "$CLS" -d "$CLS" $(find "$GEN" -name R.java)
# Not into target/classes: Kotlin's K1 front end cannot resolve nested classes (RecyclerView.Adapter,
# TabLayout.Tab, ...) that sit in its own output directory. A jar on the class path works.
(cd "$CLS" && "${JAVA_HOME:+$JAVA_HOME/bin/}jar" cf "$OUT/aar-classes.jar" .)

# 5. where Robolectric finds the manifest and the resources
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOT
rm -rf "$T/aars"   # copy-dependencies copies them again next time, so no stale version stays behind
