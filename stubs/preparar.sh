#!/usr/bin/env bash
# Materiales de los suplentes (lo llama pom.xml en generate-test-resources), en target/suplentes:
# las llaves de firma, el APK instalado de la app y los APK de actualización (aapt + apksigner de Debian);
# el certificado TLS de los servidores suplentes, el almacén de confianza que lo acepta y el archivo hosts
# que lleva a esta máquina los hosts fijos que nombra el código, y otro.example, que el certificado no nombra
# (lo leen las opciones de la JVM en pom.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
S=target/suplentes
mkdir -p $S/apk
FW=/usr/share/android-framework-res/framework-res.apk
for k in app otra; do
  [ -f $S/$k.p12 ] || keytool -genkeypair -keystore $S/$k.p12 -storetype PKCS12 -storepass suplente -alias $k \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$k" >/dev/null 2>&1
done
HOSTS="descargas-app.example app-origen.example cdn.app-origen.example zafiro.example ajeno.example"
if [ ! -f $S/servidor.p12 ]; then
  san=dns:localhost,ip:127.0.0.1
  for h in $HOSTS; do san+=,dns:$h; done
  keytool -genkeypair -keystore $S/servidor.p12 -storetype PKCS12 -storepass suplente -alias servidor \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=servidores suplentes" -ext "SAN=$san" >/dev/null 2>&1
  keytool -exportcert -keystore $S/servidor.p12 -storepass suplente -alias servidor -file $S/servidor.cer >/dev/null 2>&1
  rm -f $S/confianza.p12
  keytool -importcert -noprompt -keystore $S/confianza.p12 -storetype PKCS12 -storepass suplente -alias servidor \
    -file $S/servidor.cer >/dev/null 2>&1
fi
echo "127.0.0.1 localhost $HOSTS otro.example" > $S/hosts
# apk NOMBRE PAQUETE VERSIONCODE LLAVE
apk() {
  local d=$S/apk/$1
  mkdir -p "$d"
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s" android:versionName="1.0.%s"/>\n' \
    "$2" "$3" "$3" > "$d/AndroidManifest.xml"
  aapt package -f -M "$d/AndroidManifest.xml" -I $FW -F "$d/sin-firma.apk"
  apksigner sign --ks $S/$4.p12 --ks-pass pass:suplente --ks-key-alias $4 --v4-signing-enabled false \
    --out $S/$1.apk "$d/sin-firma.apk"
}
apk instalada com.tallafen.app 1 app
apk tallafen-v2 com.tallafen.app 2 app
apk tallafen-v2-otra-llave com.tallafen.app 2 otra
apk otra-app-v2 com.ejemplo.otra 2 app
