// Suplente de compilación: CordovaWebViewImpl con los campos ofuscados que lee ForegroundNotifier (d = carga en curso, c = CordovaInterface).
package org.apache.cordova;

public class CordovaWebViewImpl {
   public int d;
   public CordovaInterface c;
}
