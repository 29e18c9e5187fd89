package com.tallafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import suplentes.Anfitrion;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaYUnaLlamadaPorElPuenteTieneRespuesta() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        JSONObject r = app.llamar("Avisos", "rutaPendiente", "{}");
        assertTrue(r.toString(), r.getBoolean("success"));
        assertEquals("Avisos", r.getString("pluginId"));
    }
}
