/*
 * Robolectric tests for the USB device plugin, run against a fake device. Listing reports the
 * vendor and product ids, one summary per interface, and the permission state. Connecting asks for
 * permission, a write sends a 64-byte report, and reading returns the echo. Error messages are
 * checked for no device, denied permission, missing data and writing after a disconnect.
 */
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
public class ColdcardUsbPluginTest {

    @Test
    public void pidePermisoConectaEscribeLeeYDesconecta() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        AparatoUsb.coldcard().enchufar(false);
        // Once a matching device is plugged in, isAvailable is true and listDevices reports
        // hasPermission false until connect asks for it.
        assertTrue(app.llamar("ColdcardUsb", "isAvailable", "{}").getJSONObject("data").getBoolean("available"));
        JSONObject aparato = app.llamar("ColdcardUsb", "listDevices", "{}").getJSONObject("data").getJSONArray("devices").getJSONObject(0);
        assertEquals("0xd13e", aparato.getString("vid"));
        assertEquals("0xcc10", aparato.getString("pid"));
        // Each interface is summarised as one string giving its class, endpoint count and in and
        // out endpoint counts.
        assertEquals("cls=3 int=2 in=1 out=1", aparato.getJSONArray("interfaces").getString(0));
        assertFalse(aparato.getBoolean("hasPermission"));

        JSONObject con = app.llamar("ColdcardUsb", "connect", "{}");
        assertTrue(con.toString(), con.getJSONObject("data").getBoolean("connected"));
        assertTrue(con.getJSONObject("data").getBoolean("hasOutEndpoint"));

        byte[] informe = { 1, 2, 3, 4, 5 };
        JSONObject w = app.llamar("ColdcardUsb", "write", "{\"data\":\"" + Base64.getEncoder().encodeToString(informe) + "\"}");
        // A 5-byte payload goes out as a full 64-byte report, and the read-back equals the payload
        // followed by 59 zero bytes, as Arrays.copyOf pads it.
        assertEquals(64, w.getJSONObject("data").getInt("written"));
        byte[] leido = Base64.getDecoder().decode(app.llamar("ColdcardUsb", "read", "{}").getJSONObject("data").getString("data"));
        assertArrayEquals(Arrays.copyOf(informe, 64), leido);

        assertTrue(app.llamar("ColdcardUsb", "disconnect", "{}").getBoolean("success"));
        // After disconnect the plugin holds no connection, so write fails with "No conectado.".
        assertEquals("No conectado.", app.llamar("ColdcardUsb", "write", "{\"data\":\"AQ==\"}").getJSONObject("error").getString("message"));
    }

    @Test
    public void sinAparatoPermisoNegadoOSinDatosRechaza() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        assertFalse(app.llamar("ColdcardUsb", "isAvailable", "{}").getJSONObject("data").getBoolean("available"));
        assertEquals("No se encontró una Coldcard conectada por USB.",
                app.llamar("ColdcardUsb", "connect", "{}").getJSONObject("error").getString("message"));

        AparatoUsb.coldcard().enchufar(false);
        // The flag is static on the shadow and keeps its value across calls, so it is set back to
        // true before the successful connect below.
        ShadowUsbManagerAparatos.concederPermiso = false;
        assertEquals("Permiso USB denegado para la Coldcard.",
                app.llamar("ColdcardUsb", "connect", "{}").getJSONObject("error").getString("message"));

        ShadowUsbManagerAparatos.concederPermiso = true;
        assertTrue(app.llamar("ColdcardUsb", "connect", "{}").getBoolean("success"));
        // write without a data field is rejected even while connected.
        assertEquals("data requerido (base64).", app.llamar("ColdcardUsb", "write", "{}").getJSONObject("error").getString("message"));
    }
}
