#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven puts no AAR on a class path, so each AAR's classes.jar
# is unpacked into target/classes (test-only ones into target/test-classes); then Debian's aapt
# compiles the manifest and resources, with media3-session's own, into the APK Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/target"
unpack() { unzip -qo -p "$1" classes.jar > classes.jar; unzip -qo classes.jar -d "$2" || true; rm classes.jar; }
for aar in aar/main/*.aar; do unpack "$aar" classes; done
for aar in aar/test/*.aar; do [ -e "aar/main/${aar##*/}" ] || unpack "$aar" test-classes; done
rm -rf res generated-sources/r && mkdir -p res/gen generated-sources/r/androidx/media3/session
libraries=()
for lib in media3-session media core; do
    unzip -qo aar/main/$lib-[0-9]*.aar 'res/*' -d res/$lib
    libraries+=(-S res/$lib/res)
done
# The framework that aapt links against is API 29, which has no android:lStar (API 31).
sed -i '/android:lStar/d' res/core/res/values/values.xml
aapt package -f -m --auto-add-overlay --extra-packages androidx.media3.session \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${libraries[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J res/gen -F resources.ap_
cp res/gen/androidx/media3/session/R.java generated-sources/r/androidx/media3/session/
