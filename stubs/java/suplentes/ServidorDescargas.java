// Suplente de un servidor de descargas (las imágenes de SdCrudo): sirve por HTTP, en 127.0.0.1, los archivos que se le ponen.
package suplentes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServidorDescargas {

    private final HttpServer servidor;
    private final Map<String, byte[]> archivos = new ConcurrentHashMap<>();

    public ServidorDescargas() throws IOException {
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    /** Publica datos en la ruta dada y devuelve su URL. */
    public String poner(String ruta, byte[] datos) {
        archivos.put(ruta, datos);
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + ruta;
    }

    public void parar() {
        servidor.stop(0);
    }

    private void atender(HttpExchange ex) throws IOException {
        byte[] datos = archivos.get(ex.getRequestURI().getPath());
        if (datos == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, datos.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(datos); }
        }
        ex.close();
    }
}
