#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that Maven copied into target/aars and
# target/test-aars onto the class paths, then runs aapt over the app's and the AARs' resources,
# writing R for the app, for "app" and for each library package, and the resource package
# target/app.ap_ that Robolectric loads.
set -euo pipefail
t=target
framework_res=$1
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
unpack() {
  for a in $t/$1/*.aar; do
    d=${a%.aar}
    rm -rf "$d"; unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d $t/$2 -x 'META-INF/*'
    done
    # aapt 1 does not know the <id name=".."/> shorthand
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") */>#<item type="id" name=\1/>#g' {} +
  done
  return 0
}
unpack aars classes
unpack test-aars test-classes
res=()
pkgs=app
for d in $t/aars/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework_res" -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/app.ap_
