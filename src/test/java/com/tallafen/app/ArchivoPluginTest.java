/*
 * Robolectric tests for the Archivo plugin. Sharing writes base64 content to a file behind the
 * app's FileProvider and sends it through a chooser, or straight to one package. Calls with no
 * data, or with no app to receive them, are rejected. Saving goes to the Downloads collection,
 * where reemplazar overwrites the existing entry instead of adding another.
 */
package com.tallafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import suplentes.Anfitrion;

@RunWith(RobolectricTestRunner.class)
public class ArchivoPluginTest {

    /**
     * Uses the default charset; the test strings are ASCII, so these bytes match the getBytes
     * comparisons below.
     */
    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes());
    }

    /**
     * Reads every byte behind a content URI through the app's resolver and closes the stream.
     */
    private static byte[] leer(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void compartePorFileProviderConSelectorODirectoAlPaquete() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        // With no paquete the send intent is wrapped in a chooser, and the given name sets both
        // the PDF type and the compartir/r.pdf path.
        JSONObject r = app.llamar("Archivo", "compartir", "{\"base64\":\"" + b64("%PDF-1") + "\",\"nombre\":\"r.pdf\"}");
        assertTrue(r.toString(), r.getBoolean("success"));
        Intent selector = shadowOf(app.actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("application/pdf", envio.getType());
        Uri uri = envio.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.tallafen.app.fileprovider/compartir/r.pdf", uri.toString());
        assertArrayEquals("%PDF-1".getBytes(), leer(uri));

        // With paquete set, the send intent is started directly and carries that package, with no
        // chooser.
        app.llamar("Archivo", "compartir", "{\"base64\":\"" + b64("x") + "\",\"paquete\":\"org.telegram.messenger\"}");
        Intent directo = shadowOf(app.actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, directo.getAction());
        assertEquals("org.telegram.messenger", directo.getPackage());
    }

    @Test
    public void sinAppQueLoRecibaOSinDatosRechaza() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        // With checkActivities on, starting an activity that nothing handles fails, which the
        // plugin reports as sinApp.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("sinApp", app.llamar("Archivo", "compartir", "{\"base64\":\"" + b64("x") + "\",\"paquete\":\"org.telegram.messenger\"}")
                .getJSONObject("error").getString("message"));
        // An empty options object is rejected with "sin datos" by both compartir and
        // guardarDescargas.
        assertEquals("sin datos", app.llamar("Archivo", "compartir", "{}").getJSONObject("error").getString("message"));
        assertEquals("sin datos", app.llamar("Archivo", "guardarDescargas", "{}").getJSONObject("error").getString("message"));
    }

    @Test
    public void guardaEnDescargasYConReemplazarSobreescribeElMismo() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        assertFalse(app.llamar("Archivo", "existe", "{\"nombre\":\"respaldo.pdf\"}").getJSONObject("data").getBoolean("existe"));
        JSONObject r = app.llamar("Archivo", "guardarDescargas", "{\"base64\":\"" + b64("uno") + "\"}").getJSONObject("data");
        // With no nombre given, the file is saved as respaldo.pdf under Download.
        assertEquals("Download/respaldo.pdf", r.getString("ruta"));
        JSONObject e = app.llamar("Archivo", "existe", "{\"nombre\":\"respaldo.pdf\"}").getJSONObject("data");
        assertTrue(e.getBoolean("sabe"));
        assertTrue(e.getBoolean("existe"));

        app.llamar("Archivo", "guardarDescargas", "{\"base64\":\"" + b64("dos") + "\",\"reemplazar\":true}");
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor c = cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{ MediaStore.Downloads._ID },
                MediaStore.Downloads.DISPLAY_NAME + "=?", new String[]{ "respaldo.pdf" }, null)) {
            // Exactly one row named respaldo.pdf remains, and it holds the second content, so
            // reemplazar overwrote the entry instead of adding a copy.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertArrayEquals("dos".getBytes(), leer(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0))));
        }
    }
}
