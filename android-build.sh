#!/usr/bin/env bash
# Run by Maven in generate-sources, after the dependencies are copied into target/aar and
# target/libs: unpacks the AARs' classes, packs the resources with Debian's aapt (R.java and
# target/resources.ap_), tells Robolectric where they are and writes the Kotlin compiler's arguments.
set -euo pipefail
cd "$(dirname "$0")"
root=$PWD
t=$root/target
rm -rf "$t/aar-x" "$t/aar-classes" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/aar-classes" "$t/assets" "$t/generated-sources/r" "$t/classes" \
    "$t/test-classes/com/android/tools"

res=()
packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    unzip -q -o "$aar" -d "$dir"
    # androidx.test's AARs serve Robolectric, so their classes go with the tests
    classes=$t/aar-classes
    [[ $name == androidx.* ]] && classes=$t/test-classes
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$t/assets/"
done
cp -r "$t/aar-classes/." "$t/classes/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -A "$t/assets" -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.cybemex.schoolbell
PROPS

# android-all's Kotlin module metadata is newer than this Kotlin compiler reads
zip -q -d "$t/libs/org.robolectric.android-all.jar" 'META-INF/*.kotlin_module' 2>/dev/null || [ $? -eq 12 ]

classpath=$(printf '%s:' "$t"/libs/*.jar)$t/aar-classes
cat > "$t/kotlinc.args" <<ARGS
-no-stdlib -no-reflect -jvm-target 1.8 -d "$t/classes" -classpath "$classpath"
-Xplugin="$t/kotlin-plugin/kotlin-android-extensions.jar"
-P plugin:org.jetbrains.kotlin.android:package=com.cybemex.schoolbell
-P "plugin:org.jetbrains.kotlin.android:variant=main;$root/src/main/res"
"$root/src/main/java" "$t/generated-sources/r" "$root/stubs"
ARGS
