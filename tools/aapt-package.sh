#!/bin/sh
# Link the app's res and every AAR's res with aapt (v1) into one resource apk for Robolectric,
# and write R.java for each library package that has resources (same ids as the apk).
#   env: AAPT (aapt), FRAMEWORK_RES (framework-res.apk to link against), TARGET (target dir)
# Output: $TARGET/zenletra-res.apk (resources + src/main/assets), $TARGET/generated-sources/aapt/**/R.java, $TARGET/aapt/R.txt
set -eu
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
TARGET=${TARGET:-target}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
GEN=$TARGET/generated-sources/aapt
WORK=$TARGET/aapt
rm -rf "$GEN" "$WORK"; mkdir -p "$GEN" "$WORK/res"

# attr names the framework-res defines, for filter-res.sh
"$AAPT" dump resources "$FRAMEWORK_RES" | sed -n 's/.* android:attr\/\([A-Za-z0-9_]*\):.*/\1/p' | sort -u > "$WORK/framework-attrs.txt"

sargs=""; pkgs=""
for d in "$TARGET"/aar/*.aar.d "$TARGET"/test-aar/*.aar.d; do
  [ -d "$d" ] || continue
  name=$(basename "$d" .aar.d)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    # copy, then rewrite what aapt v1 cannot parse or the framework-res does not define (filter-res.sh)
    cp -r "$d/res" "$WORK/res/$name"
    sh tools/filter-res.sh "$WORK/res/$name" "$WORK/framework-attrs.txt"
    sargs="$sargs -S $WORK/res/$name"
  fi
  # a library whose code may reference its R: non-empty R.txt
  if [ -s "$d/R.txt" ] && [ "$pkg" != "$APP_PKG" ]; then
    case ":$pkgs:" in *":$pkg:"*) ;; *) pkgs="$pkgs:$pkg" ;; esac
  fi
done
pkgs=${pkgs#:}

set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res $sargs \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
  -I "$FRAMEWORK_RES" \
  --extra-packages "$pkgs" \
  --output-text-symbols "$WORK" \
  -J "$GEN" \
  -F "$TARGET/zenletra-res.apk"
set +x

# The app's R is hand-written (src/main/java): check that aapt gave exactly its ids, then drop aapt's copy.
APP_DIR=$(echo "$APP_PKG" | tr . /)
norm() { # "type name 0xid" lines from an R.java
  awk '/class [a-z]+ *\{/ {for(i=1;i<=NF;i++) if($i=="class") t=$(i+1)}
       /int [A-Za-z0-9_]+ *= *(0x7f|21)/ {l=$0; sub(/.*int /,"",l); sub(/;.*/,"",l); gsub(/ /,"",l); split(l,a,"=")
         v=tolower(a[2]); if (v !~ /^0x/) v=sprintf("0x%08x", v); print t, a[1], v}' "$1" | sort
}
norm "src/main/java/$APP_DIR/R.java" > "$WORK/R.hand.txt"
norm "$GEN/$APP_DIR/R.java" > "$WORK/R.aapt.txt"
missing=$(comm -23 "$WORK/R.hand.txt" "$WORK/R.aapt.txt")
if [ -n "$missing" ]; then
  echo "hand-written R ids that aapt did not assign:" >&2; echo "$missing" >&2; exit 1
fi
echo "app R check: $(wc -l < "$WORK/R.hand.txt") hand-written ids match aapt; app package also has $(grep -c . "$WORK/R.aapt.txt") merged ids"
rm "$GEN/$APP_DIR/R.java"
echo "library R classes: $(echo "$pkgs" | tr ':' '\n' | grep -c .) packages"
