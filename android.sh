#!/usr/bin/env bash
# The Android part of the build, run by Maven in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied to target/aar (classes onto the class path, res/ into aapt),
# merges the assets with the bundled WebJar libraries, makes R and the resource APK with aapt,
# and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r

res=() packages=()
for aar in $t/aar/*.aar; do
    x=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$x"
    case "$x" in *monitor-*|*espresso-*) out=$t/test-classes ;; *) out=$t/classes ;; esac
    [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$out"
    [ -d "$x/res" ] && res+=(-S "$x/res")
    if [ -s "$x/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
    fi
done

# the libraries that MainActivity.validLibraries names, under those names
cp -r src/main/assets $t/assets
lib=$t/assets/lib
w=META-INF/resources/webjars
unzip -p $t/webjars/jquery-3.3.1.jar $w/jquery/3.3.1/jquery.js > $lib/jquery.js
cp $lib/jquery.js $lib/jquery-3.3.1.js
unzip -p $t/webjars/jquery-3.3.1.jar $w/jquery/3.3.1/jquery.min.js > $lib/jquery-3.3.1.min.js
unzip -p $t/webjars/angularjs-1.7.5.jar $w/angularjs/1.7.5/angular.js > $lib/angular.js
unzip -p $t/webjars/angularjs-1.7.5.jar $w/angularjs/1.7.5/angular.min.js > $lib/angular-1.7.5.min.js
unzip -p $t/webjars/vue-2.5.17.jar $w/vue/2.5.17/dist/vue.js > $lib/vue.js
cp $lib/vue.js $lib/vue-2.5.17.js
unzip -p $t/webjars/vue-2.5.17.jar $w/vue/2.5.17/dist/vue.min.js > $lib/vue-2.5.17.min.js

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$extra" -F $t/resources.ap_

here=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_resource_apk=$here/$t/resources.ap_
android_merged_assets=$here/$t/assets
EOF
