#!/usr/bin/env bash
# Unpacks the support library AARs, then runs Debian's aapt over src/main/res and the AARs' res:
# R for ru.cn.tw and the library packages, the resource apk, and Robolectric's test config.
set -euo pipefail
out=$1
top=$(cd "$(dirname "$0")/.." && pwd)
classes=$out/classes
tclasses=$out/test-aar-classes
mkdir -p "$classes" "$tclasses" "$out/aar"
res=(-S "$top/src/main/res")
# beside the AARs' packages: those whose R the app's own files import or name unqualified
packages=ru.dorvolio.bytefog.service:com.google.android.gms:ru.cn:ru.cn.dialog:ru.cn.draggableview:ru.cn.player:ru.cn.player.controller:ru.cn.utils
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  case ${name%%-*} in *.*) ;; *) continue ;; esac  # copies named without their group id are stale
  dir=$out/aar/$name
  case $name in *monitor-*|*espresso-*) dest=$tclasses ;; *) dest=$classes ;; esac
  if [ ! -e "$dir/.done" ] || [ ! -e "$dest/.$name" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    rm -rf "$dest/META-INF"
    touch "$dir/.done" "$dest/.$name"
  fi
  case $name in *monitor-*|*espresso-*|*coordinatorlayout-28*) continue ;; esac
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages=$packages:$pkg
done
gen=$out/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -M "$top/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" -F "$out/resources.ap_"
mkdir -p "$tclasses/com/android/tools"
cat > "$tclasses/com/android/tools/test_config.properties" <<CFG
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=ru.cn.tw
CFG
