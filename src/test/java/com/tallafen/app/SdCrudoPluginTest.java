package com.tallafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import suplentes.AparatoUsb;
import suplentes.Anfitrion;
import suplentes.LectorSd;
import suplentes.ServidorDescargas;

@RunWith(RobolectricTestRunner.class)
public class SdCrudoPluginTest {

    private ServidorDescargas servidor;
    private Anfitrion app;

    @Before
    public void arrancar() throws Exception {
        servidor = new ServidorDescargas();
        app = Anfitrion.arrancar();
    }

    @After
    public void parar() {
        servidor.parar();
    }

    private JSONObject grabar(byte[] imagen, String sha) throws Exception {
        return app.llamar("SdCrudo", "grabar", new JSONObject().put("url", servidor.poner("/sd.img", imagen)).put("sha256", sha).toString());
    }

    @Test
    public void buscaElLectorGrabaLaImagenYLaVerifica() throws Exception {
        LectorSd lector = new LectorSd(4096).enchufar(false);
        JSONObject info = app.llamar("SdCrudo", "buscar", "{}").getJSONObject("data");
        assertEquals("TallaFen Lector SD", info.getString("nombre"));
        assertEquals(4096, info.getLong("bloques"));
        assertEquals(512, info.getInt("tamBloque"));
        assertEquals(4096L * 512, info.getLong("bytes"));
        assertFalse(lector.esperadoEnHiloPrincipal); // el permiso llega al hilo principal; el lector se abre fuera de él

        app.enviar("{\"pluginId\":\"SdCrudo\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"sdProgreso\"}}");
        byte[] imagen = new byte[150_000]; // no es múltiplo del bloque: el último se rellena
        new Random(7).nextBytes(imagen);
        JSONObject r = grabar(imagen, Anfitrion.sha256(imagen)).getJSONObject("data");
        assertEquals(Anfitrion.sha256(imagen), r.getString("sha256"));
        assertTrue(r.getBoolean("verificado"));
        assertEquals(imagen.length, r.getLong("bytes"));
        assertArrayEquals(imagen, Arrays.copyOf(lector.tarjeta, imagen.length));

        List<String> fases = new ArrayList<>();
        for (JSONObject m : app.mensajes()) {
            if ("addListener".equals(m.optString("methodName"))) {
                JSONObject ev = m.getJSONObject("data");
                if (!fases.contains(ev.getString("fase"))) fases.add(ev.getString("fase"));
                assertTrue(ev.getDouble("fraccion") > 0 && ev.getDouble("fraccion") <= 1);
            }
        }
        assertEquals(Arrays.asList("bajando", "grabando", "verificando"), fases);
        assertTrue(app.llamar("SdCrudo", "cerrar", "{}").getBoolean("success"));
        assertEquals("SIN_LECTOR", grabar(imagen, Anfitrion.sha256(imagen)).getJSONObject("error").getString("code"));
    }

    @Test
    public void rechazaHashDistintoImagenQueNoCabeYDatosQueFaltan() throws Exception {
        assertEquals("SIN_LECTOR", app.llamar("SdCrudo", "buscar", "{}").getJSONObject("error").getString("code"));
        new LectorSd(16).enchufar(true);
        assertTrue(app.llamar("SdCrudo", "buscar", "{}").getBoolean("success"));
        byte[] imagen = new byte[16 * 512 + 1];
        assertEquals("hash", grabar(imagen, Anfitrion.sha256(new byte[1])).getJSONObject("error").getString("message"));
        assertEquals("La imagen no cabe en esta tarjeta.", grabar(imagen, Anfitrion.sha256(imagen)).getJSONObject("error").getString("message"));
        assertEquals("Faltan datos de la imagen.", app.llamar("SdCrudo", "grabar", "{\"sha256\":\"" + Anfitrion.sha256(imagen) + "\"}")
                .getJSONObject("error").getString("message"));
    }
}
