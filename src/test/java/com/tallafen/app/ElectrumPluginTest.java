/*
 * Robolectric tests for the Electrum plugin against a local server that offers a TCP port and a
 * TLS port. Each test registers message and close listeners, connects, and sends one JSON-RPC
 * line. The checks cover the events tagged with the connection id and the close notice. They also
 * cover the errors for missing arguments, unknown ids, refused ports and a certificate that does
 * not match the host.
 */
package com.tallafen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import suplentes.Anfitrion;
import suplentes.ServidorElectrum;

@RunWith(RobolectricTestRunner.class)
public class ElectrumPluginTest {

    private ServidorElectrum servidor;
    private Anfitrion app;

    @Before
    public void arrancar() throws Exception {
        servidor = new ServidorElectrum();
        app = Anfitrion.arrancar();
        // The callbackIds msg and fin let eventos tell message events apart from close events.
        app.enviar("{\"callbackId\":\"msg\",\"pluginId\":\"Electrum\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"message\"}}");
        app.enviar("{\"callbackId\":\"fin\",\"pluginId\":\"Electrum\",\"methodName\":\"addListener\",\"options\":{\"eventName\":\"close\"}}");
    }

    @After
    public void parar() throws Exception {
        servidor.parar();
    }

    /** Los datos de los eventos que llegaron por el listener callbackId. */
    private List<JSONObject> eventos(String callbackId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Collects, in arrival order, the data of every recorded message with that callbackId.
        for (JSONObject m : app.mensajes()) if (callbackId.equals(m.optString("callbackId"))) out.add(m.getJSONObject("data"));
        return out;
    }

    private List<JSONObject> esperarEventos(String callbackId, int cuantos) throws Exception {
        // Polls up to 500 times at 10 ms, about five seconds, then returns whatever arrived, so a
        // caller's get(0) fails if nothing came.
        for (int i = 0; i < 500 && eventos(callbackId).size() < cuantos; i++) app.esperar(10);
        return eventos(callbackId);
    }

    private String conectar(int puerto, boolean tls) throws Exception {
        JSONObject r = app.llamar("Electrum", "connect", new JSONObject().put("host", "127.0.0.1").put("port", puerto).put("tls", tls).toString());
        assertTrue(r.toString(), r.getBoolean("success"));
        // The returned id is the key that send, close and every event use for this connection.
        return r.getJSONObject("data").getString("id");
    }

    @Test
    public void conectaPorTcpMandaUnaLineaRecibeSuRespuestaYElCierre() throws Exception {
        String id = conectar(servidor.tcp.getLocalPort(), false);
        assertTrue(app.llamar("Electrum", "send", new JSONObject().put("id", id)
                .put("line", "{\"id\":7,\"method\":\"server.version\",\"params\":[\"TallaFen\",\"1.4\"]}").toString()).getBoolean("success"));
        // The reply arrives as a message event holding the connection id and the raw line, which
        // is parsed to check id 7 and the second result element.
        JSONObject ev = esperarEventos("msg", 1).get(0);
        assertEquals(id, ev.getString("id"));
        assertEquals(7, new JSONObject(ev.getString("line")).getInt("id"));
        assertEquals("1.4", new JSONObject(ev.getString("line")).getJSONArray("result").getString(1));

        servidor.cerrarClientes();
        JSONObject cierre = esperarEventos("fin", 1).get(0);
        assertEquals(id, cierre.getString("id"));
        // A close from the server side gives a close event without error, and the id is dropped,
        // so a later send reports no such connection.
        assertFalse(cierre.has("error"));
        assertEquals("no such connection: " + id, app.llamar("Electrum", "send",
                new JSONObject().put("id", id).put("line", "{}").toString()).getJSONObject("error").getString("message"));
    }

    @Test
    public void conectaPorTlsYCerrarDesdeLaAppAvisaElCierre() throws Exception {
        String id = conectar(servidor.tls.getLocalPort(), true);
        app.llamar("Electrum", "send", new JSONObject().put("id", id).put("line", "{\"id\":\"p\",\"method\":\"server.ping\"}").toString());
        assertEquals("p", new JSONObject(esperarEventos("msg", 1).get(0).getString("line")).getString("id"));
        // Closing from the app also produces a close event for the same id.
        assertTrue(app.llamar("Electrum", "close", new JSONObject().put("id", id).toString()).getBoolean("success"));
        assertEquals(id, esperarEventos("fin", 1).get(0).getString("id"));

        // Un certificado de confianza, pero de otros hosts: no es el servidor pedido.
        JSONObject r = app.llamar("Electrum", "connect", new JSONObject().put("host", "otro.example")
                .put("port", servidor.tls.getLocalPort()).put("tls", true).toString());
        assertFalse(r.toString(), r.getBoolean("success"));
        // A failed TLS connect is reported with the same "connect failed: " prefix as a refused
        // TCP connect.
        assertTrue(r.getJSONObject("error").getString("message").startsWith("connect failed: "));
    }

    @Test
    public void rechazaSinHostOPuertoIdDesconocidoYConexionRechazada() throws Exception {
        assertEquals("host and port are required", app.llamar("Electrum", "connect", "{\"host\":\"127.0.0.1\"}").getJSONObject("error").getString("message"));
        assertEquals("no such connection: x", app.llamar("Electrum", "send", "{\"id\":\"x\",\"line\":\"{}\"}").getJSONObject("error").getString("message"));
        // The argument checks run before the id lookup: missing port or missing line each get
        // their own message.
        assertEquals("id and line are required", app.llamar("Electrum", "send", "{\"id\":\"x\"}").getJSONObject("error").getString("message"));
        int cerrado;
        // Binds a free ephemeral port and closes it at once, giving a port that most likely has no
        // listener, so the connect is refused.
        try (ServerSocket s = new ServerSocket(0)) { cerrado = s.getLocalPort(); }
        JSONObject r = app.llamar("Electrum", "connect", new JSONObject().put("host", "127.0.0.1").put("port", cerrado).put("tls", false).toString());
        assertTrue(r.toString(), r.getJSONObject("error").getString("message").startsWith("connect failed: "));
    }
}
