// Suplente de la WebView (no hay motor web aquí): guarda cada script que Capacitor manda a la capa web,
// que es por donde llegan las respuestas y los eventos de los plugins.
package suplentes;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewGrabador extends ShadowWebView {

    static final List<String> guiones = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (guiones) { guiones.add(script); }
    }
}
