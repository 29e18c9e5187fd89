#!/usr/bin/env bash
# Recursos de la app con el aapt de Debian (lo llama pom.xml en generate-sources): desempaca cada AAR,
# pone su classes.jar donde lo ven javac y surefire, compila los res de la app, de los AAR y de Capacitor
# en target/recursos.ap_ (con los assets de Capacitor) y escribe las clases R y la configuración de Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/lstar/res/values
res=()
paquetes=com.getcapacitor.android
for a in $T/aar/*.aar $T/aar-pruebas/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  destino=$T/classes
  [[ $a == */aar-pruebas/* ]] && destino=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$destino"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 10 no acepta <id name="x"/> en values: <item name="x" type="id"/> es lo mismo.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item name="\1" type="id"/>|g' {} +
    res+=(-S "$d/res")
    paquetes+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
# android:lStar (API 31) falta en el framework-res de Debian: un apk mínimo del paquete android lo declara con su id real.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/lstar.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk
{ aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S $CAP/res \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar/lstar.apk \
  -J $T/generated-sources/r --extra-packages "$paquetes" -A $CAP/assets -F $T/recursos.ap_ \
  2>&1 1>&3 | { grep -v 'is beyond type entryCount' || true; } >&2; } 3>&1
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.tallafen.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/recursos.ap_" > $T/test-classes/com/android/tools/test_config.properties
