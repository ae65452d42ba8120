#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs' classes onto the class path,
# makes R.java and the resource APK with Debian's aapt, writes Robolectric's test_config and
# compiles the native stand-ins in stubs/ (if any) with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native $t/aar-tmp

for aar in $t/aars/*.aar; do
  rm -rf $t/aar-tmp/*
  unzip -qo "$aar" classes.jar -d $t/aar-tmp 2>/dev/null || continue
  unzip -qo $t/aar-tmp/classes.jar -d $t/classes
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.ap_

root=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.zenlavik.fnmulticam
PROPS

shopt -s nullglob
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in stubs/native/*.c; do
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -o "$t/native/lib$name.so" "$c"
done
