#!/usr/bin/env bash
# Builds the app's resources with Debian's aapt (v1): unzips the AARs that Maven copied to
# target/aar, puts their classes on the classpath (target/classes, or target/test-classes for
# test-scope AARs), rewrites their res for aapt v1 (fixres) and runs aapt once, writing
# target/resources.ap_ (with the AARs' assets) and R.java for the app and each library package.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
stamp=$T/aapt.stamp
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aar build-res.sh -newer "$stamp" 2>/dev/null | head -1)" ]; then
  echo "aapt: up to date"; exit 0
fi
rm -rf $T/aar-x $T/aar-res $T/assets $T/generated-sources/aapt
mkdir -p $T/aar-x $T/aar-res $T/assets $T/generated-sources/aapt $T/classes $T/test-classes

# Rewrites one AAR's res dir ($1) into $2 so that aapt v1 reads it.
fixres() {
  local src=$1 dst=$2
  cp -r "$src" "$dst"
  find "$dst" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
  find "$dst" -maxdepth 1 -type d -name '*-v3[0-9]' -exec rm -rf {} +
  local vals; vals=$(find "$dst" -path '*/values*/*.xml')
  [ -n "$vals" ] || vals=/dev/null
  # <id> tags (aapt2 only), android: attrs with a format, android:lStar (API 31).
  sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' \
    -e '/name="android:/s/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -E -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' $vals
  # <macro> definitions (aapt2 only): inline every @macro/x, then drop the definitions.
  local macros; macros=$({ grep -rhoE '<macro name="[^"]+">[^<]*</macro>' $vals || true; })
  if [ -n "$macros" ]; then
    local script=$T/macro.sed
    echo '/@macro\//{' > $script
    echo "$macros" | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1"|\2"|g;s|@macro/\1<|\2<|g#' >> $script
    echo '}' >> $script
    find "$dst" -name '*.xml' -exec sed -i -f $script {} +
    sed -i -E '/<macro name="[^"]+">[^<]*<\/macro>/d' $vals
  fi
  # Forward @id references in layouts and other non-values XML.
  { find "$dst" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r grep -l '"@id/' || true; } \
    | xargs -r sed -i 's#"@id/#"@+id/#g'
}

resdirs=(); pkgs=()
for scope in compile test; do
  [ -d $T/aar/$scope ] || continue
  for aar in $T/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar)
    x=$T/aar-x/$name
    unzip -q -o "$aar" -d "$x"
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
    done
    [ $scope = test ] && continue
    [ -d "$x/assets" ] && cp -r "$x/assets/." $T/assets/
    if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
      fixres "$x/res" $T/aar-res/$name
      resdirs+=(-S $T/aar-res/$name)
    fi
    if [ -s "$x/R.txt" ]; then
      pkgs+=("$(grep -o -m1 'package="[^"]*"' "$x/AndroidManifest.xml" | sed 's/package="//;s/"//')")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW \
  -S src/main/res "${resdirs[@]}" ${extra:+--extra-packages $extra} \
  -A $T/assets -J $T/generated-sources/aapt -F $T/resources.ap_
touch $stamp
