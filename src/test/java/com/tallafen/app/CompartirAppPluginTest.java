/*
 * Robolectric tests for sharing the installed app's own APK. info reports the version, size,
 * signer hash and share name, and compartir serves the APK through a content provider whose
 * progress counts the bytes read. guardar and guardarEn copy it in the background, to Downloads or
 * to a picked folder, and progresoGuardar is polled until the copy ends. A local HTTP server
 * serves a page and the APK, and the hotspot path asks for the nearby Wi‑Fi permission.
 */
package com.tallafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import suplentes.Anfitrion;
import suplentes.ProveedorSd;
import suplentes.Selectores;
import suplentes.ShadowWifiZona;

@RunWith(RobolectricTestRunner.class)
public class CompartirAppPluginTest {

    /**
     * Name under which the APK is offered, saved and served.
     */
    private static final String NOMBRE = "TallaFen-Wallet-v1.0.0.apk";

    private static byte[] apk() throws Exception {
        return Files.readAllBytes(new File(Anfitrion.materiales(), "instalada.apk").toPath());
    }

    /**
     * Polls until copiando is false and returns that final status; there is no limit, so a copy
     * that never ends hangs the test.
     */
    private static JSONObject esperarCopia(Anfitrion app) throws Exception {
        JSONObject p;
        do { p = app.llamar("CompartirApp", "progresoGuardar", "{}").getJSONObject("data"); } while (p.getBoolean("copiando"));
        return p;
    }

    /**
     * Opens a request to the plugin's local server on port 8080 of the loopback address.
     */
    private static HttpURLConnection pedir(String ruta) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:8080" + ruta).openConnection();
    }

    @Test
    public void infoDaVersionTamanoYHuellaDelFirmante() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        JSONObject info = app.llamar("CompartirApp", "info", "{}").getJSONObject("data");
        assertEquals("1.0.0", info.getString("version"));
        assertEquals(apk().length, info.getLong("bytes"));
        // huella is the SHA-256 of the "app" signing certificate, worked out here from the same
        // certificate material.
        assertEquals(Anfitrion.sha256(Anfitrion.certificado("app")), info.getString("huella"));
        assertEquals(NOMBRE, info.getString("nombre"));
        assertEquals("directo", info.getString("canal"));
        assertTrue(info.getBoolean("compartible"));
    }

    @Test
    public void compartirEntregaElApkPorElProveedorYProgresoCuentaLoLeido() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        assertTrue(app.llamar("CompartirApp", "compartir", "{}").getBoolean("success"));
        Intent selector = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Uri uri = ((Intent) selector.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI uses the separate envioapk authority rather than the FileProvider, with the
        // share name as its path.
        assertEquals("content://com.tallafen.app.envioapk/" + NOMBRE, uri.toString());

        // La app que lo recibe: pregunta nombre y tamaño, y lee una parte.
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            c.moveToFirst();
            // The receiving app learns a display name and the full APK size from the provider's
            // query.
            assertEquals("Zafiro-Wallet-v1.0.0.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk().length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (InputStream in = cr.openInputStream(uri)) {
            // With the stream still open after 1000 bytes, progreso reports 1000 sent out of the
            // full size, abierto true and one opening.
            assertEquals(1000, in.readNBytes(1000).length);
            JSONObject p = app.llamar("CompartirApp", "progreso", "{}").getJSONObject("data");
            assertEquals(1000, p.getLong("enviados"));
            assertEquals(apk().length, p.getLong("total"));
            assertTrue(p.getBoolean("abierto"));
            assertEquals(1, p.getInt("aperturas"));
        }
    }

    @Test
    public void guardarCopiaElApkADescargasYGuardarEnAlDocumentoElegido() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        assertTrue(app.llamar("CompartirApp", "guardar", "{}").getBoolean("success"));
        JSONObject p = esperarCopia(app);
        assertTrue(p.toString(), p.getBoolean("listo"));
        // A finished copy reports listo and the Descargas path, and IS_PENDING is back to 0, so
        // the entry is no longer pending.
        assertEquals("Descargas/" + NOMBRE, p.getString("ruta"));
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Downloads._ID, MediaStore.Downloads.IS_PENDING },
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{ NOMBRE }, null)) {
            c.moveToFirst();
            assertEquals(0, c.getInt(1));
            try (InputStream in = cr.openInputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0)))) {
                assertArrayEquals(apk(), in.readAllBytes());
            }
        }

        File sd = ProveedorSd.insertar(1 << 16);
        // guardarEn writes into the folder the picker hands back, here the inserted SD directory,
        // and the file must match the APK byte for byte.
        assertTrue(app.llamar("CompartirApp", "guardarEn", "{}").getBoolean("success"));
        assertTrue(esperarCopia(app).getBoolean("listo"));
        assertArrayEquals(apk(), Files.readAllBytes(new File(sd, NOMBRE).toPath()));

        Selectores.cancelar = true;
        // When the picker is cancelled, the call fails with "cancelado".
        assertEquals("cancelado", app.llamar("CompartirApp", "guardarEn", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void soloServidorSirveLaPaginaYElApkYCuentaLasDescargas() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        // The url comes back empty, yet the server still answers on the loopback address.
        assertEquals("", app.llamar("CompartirApp", "soloServidor", "{}").getJSONObject("data").getString("url"));
        try {
            HttpURLConnection pagina = pedir("/");
            assertEquals(200, pagina.getResponseCode());
            assertTrue(new String(pagina.getInputStream().readAllBytes(), "UTF-8").contains("href=\"/" + NOMBRE + "\""));
            HttpURLConnection descarga = pedir("/" + NOMBRE);
            assertArrayEquals(apk(), descarga.getInputStream().readAllBytes());
            // Unknown paths get 404, and the counters record only the one full APK download: 1
            // download, and enviados equal to the APK length.
            assertEquals(404, pedir("/otra").getResponseCode());
            JSONObject estado = app.llamar("CompartirApp", "estado", "{}").getJSONObject("data");
            assertTrue(estado.getBoolean("activo"));
            assertEquals(1, estado.getInt("descargas"));
            assertEquals(apk().length, estado.getLong("enviados"));
        } finally {
            // detener sits in finally so the server is stopped even when an assertion fails;
            // afterwards estado reports it inactive.
            app.llamar("CompartirApp", "detener", "{}");
        }
        assertFalse(app.llamar("CompartirApp", "estado", "{}").getJSONObject("data").getBoolean("activo"));
    }

    @Test
    public void iniciarZonaPidePermisoEnciendeLaZonaYDaSuSsidYClave() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        JSONObject zona = app.llamar("CompartirApp", "iniciarZona", "{}").getJSONObject("data");
        assertTrue(shadowOf(app.actividad).getLastRequestedPermission().requestedPermissions[0].endsWith("NEARBY_WIFI_DEVICES"));
        // The ssid and clave returned are those of the hotspot the shadow recorded as on, and
        // detener turns it off again.
        assertEquals(ShadowWifiZona.encendida.getSsid(), zona.getString("ssid"));
        assertEquals(ShadowWifiZona.encendida.getPassphrase(), zona.getString("clave"));
        assertEquals("", zona.getString("url")); // aquí no hay interfaz wlan ni ap
        assertTrue(app.llamar("CompartirApp", "estado", "{}").getJSONObject("data").getBoolean("activo"));
        app.llamar("CompartirApp", "detener", "{}");
        assertNull(ShadowWifiZona.encendida);
    }

    @Test
    public void iniciarZonaSinElPermisoRechaza() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        Selectores.concederPermisos = false;
        // With permissions refused, the call fails with sinPermiso and no hotspot is started.
        assertEquals("sinPermiso", app.llamar("CompartirApp", "iniciarZona", "{}").getJSONObject("error").getString("message"));
        assertNull(ShadowWifiZona.encendida);
    }
}
