package com.tallafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import suplentes.Anfitrion;
import suplentes.ProveedorSd;
import suplentes.Selectores;

@RunWith(RobolectricTestRunner.class)
public class TarjetaSdPluginTest {

    @Test
    public void eligeLaTarjetaEscribeReemplazandoDescribeYVacia() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        File sd = ProveedorSd.insertar(8192);
        String uri = app.llamar("TarjetaSd", "elegir", "{}").getJSONObject("data").getString("uri");
        assertEquals("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A", uri);
        assertEquals(Uri.parse(uri), RuntimeEnvironment.getApplication().getContentResolver().getPersistedUriPermissions().get(0).getUri());

        Files.write(new File(sd, "semilla.txt").toPath(), "vieja".getBytes());
        byte[] datos = "palabras de la semilla".getBytes();
        JSONObject r = app.llamar("TarjetaSd", "escribir", new JSONObject().put("uri", uri).put("nombre", "semilla.txt")
                .put("data", Base64.getEncoder().encodeToString(datos)).toString());
        assertTrue(r.toString(), r.getBoolean("success"));
        r = r.getJSONObject("data");
        assertEquals(Anfitrion.sha256(datos), r.getString("sha256"));
        assertEquals(datos.length, r.getLong("bytes"));
        assertEquals("semilla.txt", r.getString("nombre"));
        assertArrayEquals(datos, Files.readAllBytes(new File(sd, "semilla.txt").toPath()));
        assertEquals(1, sd.list().length);

        JSONObject info = app.llamar("TarjetaSd", "info", new JSONObject().put("uri", uri).toString()).getJSONObject("data");
        assertFalse(info.getBoolean("interna"));
        assertTrue(info.getBoolean("raiz"));
        assertEquals("", info.getString("fs")); // la carpeta no es un montaje en /proc/mounts de esta máquina
        assertFalse(info.getBoolean("fat32"));
        assertEquals(8192L * 4096, info.getLong("total"));
        assertEquals("semilla.txt", info.getJSONArray("archivos").getString(0));

        assertEquals(1, app.llamar("TarjetaSd", "vaciar", new JSONObject().put("uri", uri).toString()).getJSONObject("data").getInt("borrados"));
        assertEquals(0, sd.list().length);

        assertTrue(app.llamar("TarjetaSd", "abrirAjustes", "{}").getBoolean("success"));
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void rechazaSelectorCanceladoMemoriaInternaYDatosQueFaltan() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        ProveedorSd.insertar(8192);
        Selectores.cancelar = true;
        assertEquals("CANCELADO", app.llamar("TarjetaSd", "elegir", "{}").getJSONObject("error").getString("code"));
        assertEquals("INTERNA", app.llamar("TarjetaSd", "vaciar",
                "{\"uri\":\"content://com.android.externalstorage.documents/tree/primary%3ADownload\"}").getJSONObject("error").getString("code"));
        assertEquals("uri, nombre y data requeridos", app.llamar("TarjetaSd", "escribir", "{\"nombre\":\"a\"}").getJSONObject("error").getString("message"));
        assertEquals("uri requerido", app.llamar("TarjetaSd", "info", "{}").getJSONObject("error").getString("message"));
        assertEquals("uri requerido", app.llamar("TarjetaSd", "vaciar", "{}").getJSONObject("error").getString("message"));
    }
}
