#!/usr/bin/env bash
# Build step for what Maven does not do with Android libraries (run by pom.xml, arguments: the project folder and its build folder):
# puts the classes.jar of each AAR on the class path, links the app's resources with exoplayer-ui's
# through Debian's aapt, checks that every id keeps the number R.java gives it, and tells
# Robolectric where the linked resources are.
set -euo pipefail
B=$1
T=$2

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/gen" "$T/exo-ui"
unjar() { # aar, destination
  unzip -qo -p "$1" classes.jar > "$T/aar-classes.jar" 2>/dev/null || return 0
  unzip -qo "$T/aar-classes.jar" -x 'META-INF/*' -d "$2" 2>/dev/null || true
}
for a in "$T"/aars/main/*.aar; do unjar "$a" "$T/classes"; done
for a in "$T"/aars/test/*.aar; do unjar "$a" "$T/test-classes"; done
unzip -qo "$T"/aars/main/exoplayer-ui-*.aar 'res/*' -d "$T/exo-ui"

aapt package -f -m -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" -S "$T/exo-ui/res" \
  --auto-add-overlay --extra-packages com.google.android.exoplayer2.ui -A "$B/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/gen"
javac -nowarn -d "$T/classes" "$T/gen/com/google/android/exoplayer2/ui/R.java"

# The committed R.java is the app's R; aapt's must give each of its names the same number.
ids() { grep -o 'class [a-z]*\|int [A-Za-z0-9_]* *= *0x[0-9a-f]*' "$1" | sed 's/int //;s/ *= */=/' \
  | awk '/^class/{c=$2;next}{print c"."$0}' | sort; }
comm -23 <(ids "$B/src/main/java/com/c/launcher/R.java") <(ids "$T/gen/com/c/launcher/R.java") > "$T/id-mismatch.txt"
if [ -s "$T/id-mismatch.txt" ]; then echo "aapt gave other numbers to:"; cat "$T/id-mismatch.txt"; exit 1; fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_assets=$B/src/main/assets
android_custom_package=com.c.launcher
PROPS
