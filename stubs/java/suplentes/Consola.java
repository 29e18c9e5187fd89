// Arranque de la app (la orden del README): MainActivity bajo Robolectric con los suplentes de stubs/;
// lee llamadas de la capa web por la entrada estándar, un objeto JSON por línea
// ({"pluginId":…,"methodName":…,"options":{…}}), y escribe cada respuesta y evento, uno por línea.
// Las líneas {"suplente":…} son lo que pasa fuera de la app (el usuario, los servidores, el sistema): ver suplente().
package suplentes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Consola {

    private Anfitrion app;
    private ApiZafiro zafiro;
    private ServidorElectrum electrum;
    private final Set<Notification> mostradas = Collections.newSetFromMap(new IdentityHashMap<>());
    /** El último ACTION_SEND que abrió la app, y lo que la app que lo recibió tiene abierto. */
    private Intent compartido;
    private InputStream recibido;

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Consola.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void sesion() throws Exception {
        app = Anfitrion.arrancar();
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
                + " sha256=" + Anfitrion.sha256(imagen));
        ServidorDescargas https = ServidorDescargas.https();
        byte[] v2 = Files.readAllBytes(new File(Anfitrion.materiales(), "tallafen-v2.apk").toPath());
        System.out.println("# actualización para ApkUpdater.downloadAndInstall: url=" + https.poner("/tallafen-v2.apk", v2)
                + " sha256=" + Anfitrion.sha256(v2));
        zafiro = new ApiZafiro(https, "clave-admin");
        System.out.println("# API de zafiro.example en 127.0.0.1:443; clave de admin: clave-admin");
        electrum = new ServidorElectrum();
        System.out.println("# Electrum en 127.0.0.1: tcp " + electrum.tcp.getLocalPort() + ", tls " + electrum.tls.getLocalPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String linea;
        while ((linea = in.readLine()) != null) {
            if (linea.isBlank()) continue;
            try {
                JSONObject orden = new JSONObject(linea);
                if (orden.has("suplente")) {
                    suplente(orden);
                } else {
                    String id = app.enviar(linea);
                    // addListener queda abierto: sus respuestas son los eventos que vendrán.
                    if (!"addListener".equals(orden.optString("methodName"))) app.esperar(id, 120000);
                }
            } catch (Exception e) {
                System.out.println("# línea no válida: " + e.getMessage());
            }
            app.esperar(300);
            imprimir();
        }
        app.esperar(1000);
        imprimir();
    }

    /**
     * Lo que pasa fuera de la app:
     * {"suplente":"permisoUsb","conceder":false}  el usuario contesta el diálogo de permiso USB;
     * {"suplente":"permisos","conceder":false}    el usuario contesta el diálogo de permisos de Android;
     * {"suplente":"selector","cancelar":true}     el usuario cierra los selectores sin elegir;
     * {"suplente":"respuesta","id":…,"token":…,"texto":…}  Zafiro contesta en el buzón de ese cliente;
     * {"suplente":"idea","texto":…,"nick":…}      llega una idea sin leer;
     * {"suplente":"herencia","id":…,"titulo":…,"texto":…}  un aviso nuevo para esa reg de herencia;
     * {"suplente":"avisos"}                       el sistema corre el trabajo de avisos (hay red, pasó el periodo);
     * {"suplente":"tocarAviso","ruta":…}          el usuario toca un aviso con la app abierta;
     * {"suplente":"recibir"}                      la app elegida en el último compartir abre lo compartido;
     * {"suplente":"electrumCierra"}               el servidor Electrum corta sus conexiones.
     */
    private void suplente(JSONObject orden) throws Exception {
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
            case "respuesta":
                zafiro.cliente(orden.getString("id"), orden.getString("token"));
                zafiro.responder(orden.getString("id"), orden.getString("texto"));
                break;
            case "idea":
                zafiro.idea(orden.getString("texto"), orden.optString("nick", "Satoshi"));
                break;
            case "herencia":
                zafiro.avisoHerencia(orden.getString("id"), orden.optString("titulo"), orden.optString("texto"));
                break;
            case "avisos":
                System.out.println("# trabajos corridos: " + Planificador.correr("feedback-avisos"));
                break;
            case "tocarAviso":
                app.controlador.newIntent(new Intent().putExtra("bp_ruta", orden.getString("ruta")));
                break;
            case "electrumCierra":
                electrum.cerrarClientes();
                break;
            case "recibir":
                if (compartido == null) {
                    System.out.println("# recibir: todavía no se compartió nada");
                    return;
                }
                recibir(compartido.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
                break;
            default:
                System.out.println("# suplente desconocido: " + orden.getString("suplente"));
                return;
        }
        System.out.println("# hecho: " + orden);
    }

    /** Como una app que recibe lo compartido: pregunta nombre y tamaño y lo lee hasta el final. */
    private void recibir(Uri uri) throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(uri, new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null, null, null)) {
            c.moveToFirst();
            System.out.print("# recibido " + uri + ": " + c.getString(0) + ", " + c.getLong(1) + " bytes");
        }
        // El flujo queda abierto hasta el próximo recibir: aquí cerrarlo cierra también el duplicado con el que
        // EnvioApkProvider mide lo leído (en el teléfono el duplicado sigue abierto).
        if (recibido != null) recibido.close();
        recibido = cr.openInputStream(uri);
        byte[] datos = recibido.readAllBytes();
        System.out.println("; leídos " + datos.length + " sha256=" + Anfitrion.sha256(datos));
    }

    /** Lo que abre un intent: su acción (la del de dentro en un selector), paquete, tipo, datos y contenido. */
    private static String describir(Intent i) {
        Intent dentro = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (dentro != null) return i.getAction() + " -> " + describir(dentro);
        StringBuilder s = new StringBuilder(String.valueOf(i.getAction()));
        for (Object parte : new Object[]{ i.getPackage(), i.getType(), i.getData(), i.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class) }) {
            if (parte != null) s.append(' ').append(parte);
        }
        return s.toString();
    }

    /** Escribe lo nuevo: respuestas y eventos de Capacitor, las pantallas que abrió la app y los avisos que puso en el teléfono. */
    private void imprimir() throws Exception {
        for (JSONObject m : app.nuevos()) System.out.println(m);
        Deque<Intent> abiertas = new ArrayDeque<>(); // Robolectric las da de la última a la primera
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) abiertas.push(i);
        for (Intent i : abiertas) {
            Intent enviado = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class); // el de dentro de un selector
            if (enviado == null) enviado = i;
            if (Intent.ACTION_SEND.equals(enviado.getAction())) compartido = enviado;
            System.out.println("# abre: " + describir(i));
        }
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            if (!mostradas.add(n)) continue;
            System.out.println("# aviso [" + n.getChannelId() + "] " + n.extras.getString(Notification.EXTRA_TITLE) + ": "
                    + n.extras.getString(Notification.EXTRA_TEXT) + " -> bp_ruta=" + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("bp_ruta"));
        }
        System.out.flush();
    }
}
