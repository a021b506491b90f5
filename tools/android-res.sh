#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin before compiling):
# unpacks the AARs that maven-dependency-plugin copied (their classes into target/classes, the
# test-only ones into target/test-classes), links the app's res with theirs through Debian's aapt
# (apt-get install aapt android-framework-res) into target/resources.apk, compiles each library's
# R class, and writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/gen"
mkdir -p "$T/aar/x" "$T/gen" "$T/r-classes" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar) dir=$T/aar/x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  out=$T/classes
  [ -f "$T/aar/main/$name.aar" ] || out=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -f "$T/aar/main/$name.aar" ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    # Newer res syntax that this aapt (API 29) does not read: <id name> items, formats given
    # again on android: attributes, and @id/ references to ids declared further on.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="\(android:[^"]*\)" format="[^"]*"/<attr name="\1"/g' \
      -e 's/<attr format="[^"]*" name="\(android:[^"]*\)"/<attr name="\1"/g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# This aapt knows API 29: newer framework attributes that the libraries name come from a stub
# "android" package that is linked before framework-res.apk.
stub=$T/aar/android-stub
mkdir -p "$stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/values.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub/stub.apk"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$stub/stub.apk" -I "$FW" -J "$T/gen" --extra-packages "$extra" -F "$T/resources.apk" 2>&1 |
  { grep -vE 'ResourceType W|Package not found for resource #0101' || true; } # the stub's known gaps

# The app's own R class is src/main/java/fit/thycc/watch/R.java; the libraries' are compiled here.
rm -f "$T/gen/fit/thycc/watch/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=fit.thycc.watch
EOF
