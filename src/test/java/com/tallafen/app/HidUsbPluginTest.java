package com.tallafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import suplentes.AparatoUsb;
import suplentes.Anfitrion;
import suplentes.ShadowUsbManagerAparatos;

@RunWith(RobolectricTestRunner.class)
public class HidUsbPluginTest {

    @Test
    public void conectaPorVidEscribeYElLectorEntregaLaRespuesta() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        AparatoUsb.hid(0x2b24, 0x0002).enchufar(false);
        assertTrue(app.llamar("HidUsb", "isAvailable", "{\"vids\":[11044]}").getJSONObject("data").getBoolean("available"));
        assertFalse(app.llamar("HidUsb", "isAvailable", "{\"vids\":[11044],\"pids\":[3]}").getJSONObject("data").getBoolean("available"));

        JSONObject con = app.llamar("HidUsb", "connect", "{\"vids\":[11044],\"pids\":[2]}").getJSONObject("data");
        assertTrue(con.getBoolean("connected"));
        assertEquals(2, con.getInt("pid"));

        byte[] trama = { 0x3f, 0x23, 0x23, 0, 0 };
        assertEquals(64, app.llamar("HidUsb", "write", "{\"data\":\"" + Base64.getEncoder().encodeToString(trama) + "\"}")
                .getJSONObject("data").getInt("written"));
        byte[] leido = Base64.getDecoder().decode(app.llamar("HidUsb", "read", "{\"timeoutMs\":3000}").getJSONObject("data").getString("data"));
        assertArrayEquals(Arrays.copyOf(trama, 64), leido);
        // Nada en la cola: tras el timeout, cadena vacía.
        assertEquals("", app.llamar("HidUsb", "read", "{\"timeoutMs\":100}").getJSONObject("data").getString("data"));

        app.llamar("HidUsb", "disconnect", "{}");
        assertEquals("CLOSED", app.llamar("HidUsb", "read", "{}").getJSONObject("error").getString("code"));
    }

    @Test
    public void sinAparatoPermisoNegadoOSinDatosRechaza() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        assertEquals("NO_DEVICE", app.llamar("HidUsb", "connect", "{\"vids\":[11044]}").getJSONObject("error").getString("code"));
        assertEquals("CLOSED", app.llamar("HidUsb", "write", "{\"data\":\"AQ==\"}").getJSONObject("error").getString("code"));
        AparatoUsb.hid(0x2b24, 0x0002).enchufar(false);
        ShadowUsbManagerAparatos.concederPermiso = false;
        assertEquals("DENIED", app.llamar("HidUsb", "connect", "{\"vids\":[11044]}").getJSONObject("error").getString("code"));
        ShadowUsbManagerAparatos.concederPermiso = true;
        assertTrue(app.llamar("HidUsb", "connect", "{\"vids\":[11044]}").getBoolean("success"));
        assertEquals("data requerido (base64).", app.llamar("HidUsb", "write", "{}").getJSONObject("error").getString("message"));
    }
}
