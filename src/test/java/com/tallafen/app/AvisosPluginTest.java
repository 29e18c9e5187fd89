/*
 * Robolectric tests for the Avisos plugin. configurar stores its options in the bp_avisos
 * preferences, then schedules or cancels the feedback-avisos work. apagar cancels that work only
 * once no herencia entries remain. visto only moves its seen markers forward. A route in the
 * launching intent is handed out once, and of two quick new intents only the later route is
 * announced to the listener.
 */
package com.tallafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import suplentes.Anfitrion;
import suplentes.Planificador;

@RunWith(RobolectricTestRunner.class)
public class AvisosPluginTest {

    /**
     * Unique work name that the tests look up through the scheduler helper.
     */
    private static final String TRABAJO = "feedback-avisos";

    private static boolean activo(Anfitrion app, String opciones) throws Exception {
        return app.llamar("Avisos", "configurar", opciones).getJSONObject("data").getBoolean("activo");
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bp_avisos", Context.MODE_PRIVATE);
    }

    @Test
    public void configurarProgramaElTrabajoConRedYLoCancelaSinCuentaNiHerencia() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        // With an id and token, the work is scheduled with a connected-network constraint and the
        // token is stored.
        assertTrue(activo(app, "{\"id\":\"c1\",\"token\":\"t1\"}"));
        WorkInfo w = Planificador.trabajo(TRABAJO);
        assertNotNull(w);
        assertEquals(NetworkType.CONNECTED, w.getConstraints().getRequiredNetworkType());
        assertEquals("t1", prefs().getString("token", null));

        // Empty id and token switch avisos off, cancel the work and remove the stored id.
        assertFalse(activo(app, "{\"id\":\"\",\"token\":\"\"}"));
        assertNull(Planificador.trabajo(TRABAJO));
        assertNull(prefs().getString("id", null));
    }

    @Test
    public void apagarNoCancelaMientrasHayHerencia() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        // herencia is a JSON array held as a string; while it has entries, apagar leaves the work
        // scheduled.
        assertTrue(activo(app, "{\"herencia\":\"[\\\"h1\\\"]\"}"));
        app.llamar("Avisos", "apagar", "{}");
        assertNotNull(Planificador.trabajo(TRABAJO));

        // Once herencia is emptied, apagar cancels the work even with an admin key present.
        assertTrue(activo(app, "{\"herencia\":\"\",\"admin\":\"clave\"}"));
        app.llamar("Avisos", "apagar", "{}");
        assertNull(Planificador.trabajo(TRABAJO));
    }

    @Test
    public void vistoSoloAvanzaLosMarcadores() throws Exception {
        Anfitrion app = Anfitrion.arrancar();
        app.llamar("Avisos", "visto", "{\"fecha\":\"2026-05-01\",\"fechaAdmin\":\"2026-04-01\"}");
        // The second call carries older values for both markers, so each keeps the value from the
        // first call.
        app.llamar("Avisos", "visto", "{\"fecha\":\"2026-01-01\",\"fechaAdmin\":\"2026-03-01\"}");
        assertEquals("2026-05-01", prefs().getString("visto_cliente", null));
        assertEquals("2026-04-01", prefs().getString("visto_admin", null));
        assertTrue(prefs().getBoolean("cliente_sembrado", false));
        // An older visto passed through configurar also leaves the client marker where it was.
        activo(app, "{\"visto\":\"2026-02-01\"}");
        assertEquals("2026-05-01", prefs().getString("visto_cliente", null));
    }

    @Test
    public void abiertaDesdeUnAvisoDaLaRutaUnaVezYUnIntentNuevoLaAnuncia() throws Exception {
        Intent aviso = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("bp_ruta", "/feedback");
        Anfitrion app = Anfitrion.arrancar(aviso);
        assertEquals("/feedback", app.llamar("Avisos", "rutaPendiente", "{}").getJSONObject("data").getString("ruta"));
        // The route is consumed by the first call, so the second reply has no ruta key.
        assertFalse(app.llamar("Avisos", "rutaPendiente", "{}").getJSONObject("data").has("ruta"));

        app.enviar("{\"callbackId\":\"abrir\",\"pluginId\":\"Avisos\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"abrir\"}}");
        app.bombear();
        app.controlador.newIntent(new Intent().putExtra("bp_ruta", "/otra"));
        app.controlador.newIntent(new Intent().putExtra("bp_ruta", "/wallet/herencia"));
        app.esperar(100);
        int abiertos = 0;
        for (JSONObject m : app.mensajes()) {
            if (!"abrir".equals(m.optString("callbackId"))) continue;
            assertEquals("/wallet/herencia", m.getJSONObject("data").getString("ruta"));
            abiertos++;
        }
        // Two new intents arrive back to back, yet only one abrir event is delivered, and it
        // carries the later route.
        assertEquals(1, abiertos);
    }
}
