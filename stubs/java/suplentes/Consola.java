// Arranque de la app (la orden del README): MainActivity bajo Robolectric con los suplentes de stubs/;
// lee llamadas de la capa web por la entrada estándar, un objeto JSON por línea
// ({"pluginId":…,"methodName":…,"options":{…}}), y escribe cada respuesta y evento, uno por línea.
// Las líneas {"suplente":…} son lo que el usuario hace fuera de la app (p. ej. negar el permiso USB).
package suplentes;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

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
        // Aparatos enchufados sin permiso: la app lo pide y el diálogo suplente contesta.
        AparatoUsb.coldcard().enchufar(false);
        AparatoUsb.trezor(false).enchufar(false);
        AparatoUsb.hid(0x2b24, 0x0002).enchufar(false);
        new LectorSd(8192).enchufar(false);
        System.out.println("# USB: Coldcard, Trezor, HID 0x2b24:0x0002 y un lector SD de 4 MiB");
        System.out.println("# tarjeta SD " + ProveedorSd.VOLUMEN + " en " + ProveedorSd.insertar(1 << 18));
        byte[] imagen = new byte[1 << 20];
        new Random().nextBytes(imagen);
        System.out.println("# imagen para SdCrudo.grabar: url=" + new ServidorDescargas().poner("/imagen-sd.img", imagen)
                + " sha256=" + sha256(imagen));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linea;
        while ((linea = in.readLine()) != null) {
            if (linea.isBlank()) continue;
            try {
                JSONObject orden = new JSONObject(linea);
                if (orden.has("suplente")) {
                    suplente(orden);
                    continue;
                }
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

    /**
     * Lo que el usuario hace fuera de la app: {"suplente":"permisoUsb","conceder":false} (diálogo de permiso USB),
     * {"suplente":"permisos","conceder":false} (permisos de Android), {"suplente":"selector","cancelar":true}.
     */
    private static void suplente(JSONObject orden) throws Exception {
        switch (orden.getString("suplente")) {
            case "permisoUsb":
                ShadowUsbManagerAparatos.concederPermiso = orden.getBoolean("conceder");
                break;
            case "permisos":
                Selectores.concederPermisos = orden.getBoolean("conceder");
                break;
            case "selector":
                Selectores.cancelar = orden.getBoolean("cancelar");
                break;
            default:
                System.out.println("# suplente desconocido: " + orden.getString("suplente"));
                return;
        }
        System.out.println("# hecho: " + orden);
    }

    private static String sha256(byte[] datos) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(datos)) s.append(String.format("%02x", b));
        return s.toString();
    }

    private static void imprimir(Anfitrion app) throws Exception {
        for (JSONObject m : app.nuevos()) System.out.println(m);
        System.out.flush();
    }
}
