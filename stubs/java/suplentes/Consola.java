// Arranque de la app (la orden del README): MainActivity bajo Robolectric con los suplentes de stubs/;
// lee llamadas de la capa web por la entrada estándar, un objeto JSON por línea
// ({"pluginId":…,"methodName":…,"options":{…}}), y escribe cada respuesta y evento, uno por línea.
package suplentes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Consola {

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Consola.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void sesion() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        System.out.println("# TallaFen Wallet arrancada: una llamada JSON por línea");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linea;
        while ((linea = in.readLine()) != null) {
            if (linea.isBlank()) continue;
            try {
                String id = app.enviar(linea);
                // addListener queda abierto: sus respuestas son los eventos que vendrán.
                if (!"addListener".equals(new JSONObject(linea).optString("methodName"))) app.esperar(id, 120000);
            } catch (Exception e) {
                System.out.println("# línea no válida: " + e.getMessage());
            }
            app.esperar(300);
            imprimir(app);
        }
        app.esperar(1000);
        imprimir(app);
    }

    private static void imprimir(Anfitrion app) throws Exception {
        for (JSONObject m : app.nuevos()) System.out.println(m);
        System.out.flush();
    }
}
