#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, links the resources with Debian's aapt (aapt1),
# writes Robolectric's test_config.properties and copies the sources in the build.
# Arguments: project dir, target dir, [source files left out of the build, relative to src/main/java]
set -e
BASE="$1"; T="$2"; shift 2
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aars" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android"

# 1. each AAR: unpack it once; its classes go to target/classes (test-only AARs to target/test-classes)
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar); dir="$T/aars/$name"
  if [ -f "$T/aar/main/$name.aar" ]; then out="$T/classes"; else out="$T/test-classes"; fi
  if [ ! -f "$dir/.pronto" ] || [ ! -f "$out/.aar-$name" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; fi
    done
    # aapt1 knows no newer syntax: three rewrites of the library's own resources
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
        -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
    fi
    touch "$dir/.pronto" "$out/.aar-$name"
  fi
done

# 2. aapt: the app's resources first, then each AAR's; R for the app and each library package
S_ARGS=(-S "$BASE/src/main/res"); PKGS="com.selleria.camera"
for aar in "$T"/aar/main/*.aar; do
  dir="$T/aars/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && S_ARGS+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PKGS="$PKGS:$pkg"
  fi
done
[ -d "$BASE/src/main/assets" ] && S_ARGS+=(-A "$BASE/src/main/assets")
rm -rf "$T/generated-sources/r" "$T/android/resources.ap_"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" "${S_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/android/resources.ap_" \
  --extra-packages "$PKGS" 2>&1 | grep -v '^warning\|^$' || true
[ -f "$T/android/resources.ap_" ] || { echo "aapt falhou"; exit 1; }

# 3. Robolectric reads these three keys
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=br.com.bratevan.abitrigo2019
PROPS

# 4. the sources in the build: src/main/java and stubs/java, less the files named in the pom
rm -rf "$T/fontes"; mkdir -p "$T/fontes"
cp -r "$BASE/src/main/java/." "$T/fontes/"
[ -d "$BASE/stubs/java" ] && cp -r "$BASE/stubs/java/." "$T/fontes/"
for f in $*; do rm -rf "$T/fontes/"$f; done
exit 0
