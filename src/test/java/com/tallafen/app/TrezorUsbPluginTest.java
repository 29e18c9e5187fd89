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
public class TrezorUsbPluginTest {

    @Test
    public void conPermisoConectaEnBootloaderEscribeLeeYDesconecta() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        AparatoUsb.trezor(true).enchufar(true);
        assertTrue(app.llamar("TrezorUsb", "isAvailable", "{}").getJSONObject("data").getBoolean("available"));
        JSONObject aparato = app.llamar("TrezorUsb", "listDevices", "{}").getJSONObject("data").getJSONArray("devices").getJSONObject(0);
        assertEquals("0x53c0", aparato.getString("pid"));
        assertEquals("cls=255 int=2 in=1 out=1", aparato.getJSONArray("interfaces").getString(0));

        JSONObject con = app.llamar("TrezorUsb", "connect", "{}").getJSONObject("data");
        assertTrue(con.getBoolean("bootloader"));
        assertEquals(0x1209, con.getInt("vid"));

        byte[] informe = "?##trezor".getBytes();
        app.llamar("TrezorUsb", "write", "{\"data\":\"" + Base64.getEncoder().encodeToString(informe) + "\"}");
        byte[] leido = Base64.getDecoder().decode(app.llamar("TrezorUsb", "read", "{\"timeoutMs\":2000}").getJSONObject("data").getString("data"));
        assertArrayEquals(Arrays.copyOf(informe, 64), leido);

        app.llamar("TrezorUsb", "disconnect", "{}");
        assertFalse(app.llamar("TrezorUsb", "read", "{}").getBoolean("success"));
    }

    @Test
    public void elPermisoPedidoSeConcedeOSeNiega() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        AparatoUsb.trezor(false).enchufar(false);
        ShadowUsbManagerAparatos.concederPermiso = false;
        assertEquals("Permiso USB denegado para la Trezor.",
                app.llamar("TrezorUsb", "connect", "{}").getJSONObject("error").getString("message"));
        ShadowUsbManagerAparatos.concederPermiso = true;
        assertFalse(app.llamar("TrezorUsb", "connect", "{}").getJSONObject("data").getBoolean("bootloader"));
    }
}
