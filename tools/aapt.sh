#!/usr/bin/env bash
# Runs in generate-resources (exec-maven-plugin): merged manifest, target/resources.ap_ (app + all AAR res),
# library R classes (aapt --extra-packages), Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
B=${1:-$PWD/target}; GEN=$B/generated-sources/aapt; FW=/usr/share/android-framework-res/framework-res.apk
[ -f .android/res-dirs.txt ] || { echo "ERROR: run ./bootstrap.sh first" >&2; exit 1; }
command -v aapt >/dev/null && [ -f $FW ] || { echo "ERROR: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$GEN" "$B/android" "$B/resources.ap_"; mkdir -p "$GEN" "$B/android/assets" "$B/test-classes/com/android/tools" "$B/tmp"

# merged manifest = app manifest + <activity> elements of test-scope AAR manifests (ui-test-manifest's ComponentActivity)
acts=$(awk '$1=="test"{print $2}' .android/manifests.txt | xargs -r perl -0ne 'print "        $1\n" while m{(<activity\b[^>]*?/>|<activity\b[^>]*>.*?</activity>)}sg')
awk -v r="$acts" '/<\/application>/{print r} {print}' src/main/AndroidManifest.xml > "$B/android/AndroidManifest.xml"
# aapt's copy: the API 29 framework-res knows no foregroundServiceType="systemExempted" (API 34); Robolectric reads the full one
mkdir -p "$B/android/aapt"; perl -pe 's/\s*android:foregroundServiceType="[^"]*"//' "$B/android/AndroidManifest.xml" > "$B/android/aapt/AndroidManifest.xml"

args=(-S src/main/res); for d in $(awk '{print $2}' .android/res-dirs.txt); do args+=(-S "$d"); done
pkgs=$(awk '{print $2}' .android/packages.txt | sort -u | paste -sd:)
aapt package -f --auto-add-overlay --no-version-vectors -M "$B/android/aapt/AndroidManifest.xml" "${args[@]}" -I $FW \
     -F "$B/resources.ap_" -m -J "$GEN" --extra-packages "$pkgs" 2>&1 | grep -v '^ResourceType W' || true
[ -f "$B/resources.ap_" ] || { echo "ERROR: aapt failed" >&2; exit 1; }
# the app's R is hand-written (src/main/java/dev/linker/android/R.java); keep aapt's only for comparison
mv "$GEN/dev/linker/android/R.java" "$B/android/R.aapt.java"

cat > "$B/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$B/resources.ap_
android_merged_manifest=$B/android/AndroidManifest.xml
android_merged_assets=$B/android/assets
android_custom_package=dev.linker.android
P
echo "[aapt] $(unzip -l "$B/resources.ap_" | tail -1 | awk '{print $2}') files in resources.ap_, $(find "$GEN" -name R.java | wc -l) library R classes"
