// Suplente de un servidor Electrum (uno de verdad indexa una cadena de bloques; este no): TCP y TLS (con el
// certificado de los suplentes), una línea JSON-RPC por mensaje. Contesta cada petición con una línea que lleva
// su id: server.version, server.ping y server.banner; cualquier otro método, el error "método desconocido".
package suplentes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each of the two listening sockets gets its own accept thread, and each client gets a thread that
 * answers line by line; clientes keeps the open sockets so that cerrarClientes and parar can cut
 * them.
 */
public final class ServidorElectrum {

    public final ServerSocket tcp;
    public final ServerSocket tls;
    private final List<Socket> clientes = new CopyOnWriteArrayList<>();

    public ServidorElectrum() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        tcp = new ServerSocket(0, 50, local);
        tls = ServidorDescargas.contextoTls().getServerSocketFactory().createServerSocket(0, 50, local);
        for (ServerSocket s : new ServerSocket[]{ tcp, tls }) new Thread(() -> aceptar(s), "electrum-suplente").start();
    }

    private void aceptar(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                clientes.add(c);
                new Thread(() -> atender(c), "electrum-cliente").start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void atender(Socket c) {
        try (Socket s = c) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String linea;
            while ((linea = in.readLine()) != null) {
                // Every line gets a reply, including requests with no id, whereas a JSON-RPC 2.0
                // server sends nothing back for such notifications.
                out.write((responder(linea) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // el cliente o cerrarClientes() cortó la conexión
        } finally {
            clientes.remove(c);
        }
    }

    private static String responder(String linea) {
        try {
            JSONObject pedido = new JSONObject(linea);
            JSONObject r = new JSONObject().put("jsonrpc", "2.0").put("id", pedido.opt("id"));
            JSONArray params = pedido.optJSONArray("params");
            switch (pedido.optString("method")) {
                case "server.version":
                    return r.put("result", new JSONArray().put("ElectrumSuplente 1.0")
                            .put(params != null && params.length() > 1 ? params.get(1) : "1.4")).toString();
                case "server.ping":
                    return r.put("result", JSONObject.NULL).toString();
                case "server.banner":
                    return r.put("result", "Servidor Electrum suplente: no indexa ninguna cadena.").toString();
                default:
                    return r.put("error", new JSONObject().put("code", -32601)
                            .put("message", "método desconocido: " + pedido.optString("method"))).toString();
            }
        } catch (JSONException e) {
            return "{\"jsonrpc\":\"2.0\",\"id\":null,\"error\":{\"code\":-32700,\"message\":\"JSON no válido\"}}";
        }
    }

    /** El servidor corta todas las conexiones abiertas. */
    public void cerrarClientes() throws IOException {
        for (Socket c : clientes) c.close();
    }

    public void parar() throws IOException {
        tcp.close();
        tls.close();
        cerrarClientes();
    }
}
