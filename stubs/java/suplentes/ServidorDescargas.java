// Suplente de los servidores de descargas: el de las actualizaciones (HTTPS en 127.0.0.1:443, con el certificado
// de los suplentes; los hosts fijos del código llegan aquí por el archivo hosts de la JVM) y el de las imágenes
// de SdCrudo (HTTP en un puerto libre). Sirve los archivos que se le ponen; una ruta también puede redirigir,
// contestar un código de error o declarar un Content-Length mayor que lo que manda.
package suplentes;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServidorDescargas {

    private static final class Respuesta {
        int codigo = 200;
        byte[] cuerpo = new byte[0];
        long largo;
        String destino;
    }

    private final HttpServer servidor;
    private final String base;
    private final Map<String, Respuesta> rutas = new ConcurrentHashMap<>();

    /** HTTP en un puerto libre de 127.0.0.1. */
    public ServidorDescargas() throws IOException {
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), null);
    }

    private ServidorDescargas(HttpServer servidor, String base) {
        this.servidor = servidor;
        this.base = base != null ? base : "http://127.0.0.1:" + servidor.getAddress().getPort();
        servidor.createContext("/", this::atender);
        servidor.start();
    }

    /** HTTPS en 127.0.0.1:443 para los hosts de las actualizaciones y de la API de zafiro.example. */
    public static ServidorDescargas https() throws Exception {
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(contextoTls()));
        return new ServidorDescargas(s, "https://descargas-app.example");
    }

    /** El contexto TLS con el certificado de los servidores suplentes (stubs/preparar.sh). */
    static SSLContext contextoTls() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(Anfitrion.materiales(), "servidor.p12"))) {
            ks.load(in, "suplente".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "suplente".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return tls;
    }

    /** Atiende también otra ruta base con su propio manejador (la API de zafiro.example). */
    void contexto(String ruta, HttpHandler manejador) {
        servidor.createContext(ruta, manejador);
    }

    /** Publica datos en la ruta dada y devuelve su URL. */
    public String poner(String ruta, byte[] datos) {
        Respuesta r = new Respuesta();
        r.cuerpo = datos;
        r.largo = datos.length;
        rutas.put(ruta, r);
        return base + ruta;
    }

    /** La ruta redirige (302) a destino. */
    public String redirigir(String ruta, String destino) {
        Respuesta r = new Respuesta();
        r.codigo = 302;
        r.destino = destino;
        rutas.put(ruta, r);
        return base + ruta;
    }

    /** La ruta contesta ese código de error. */
    public String fallar(String ruta, int codigo) {
        Respuesta r = new Respuesta();
        r.codigo = codigo;
        rutas.put(ruta, r);
        return base + ruta;
    }

    /** La ruta declara largoDeclarado bytes pero manda solo datos y cierra. */
    public String cortar(String ruta, byte[] datos, long largoDeclarado) {
        String url = poner(ruta, datos);
        rutas.get(ruta).largo = largoDeclarado;
        return url;
    }

    public void parar() {
        servidor.stop(0);
    }

    private void atender(HttpExchange ex) throws IOException {
        Respuesta r = rutas.get(ex.getRequestURI().getPath());
        try {
            if (r == null) {
                ex.sendResponseHeaders(404, -1);
            } else if (r.destino != null) {
                ex.getResponseHeaders().add("Location", r.destino);
                ex.sendResponseHeaders(r.codigo, -1);
            } else if (r.codigo != 200) {
                ex.sendResponseHeaders(r.codigo, -1);
            } else {
                ex.sendResponseHeaders(200, r.largo);
                OutputStream out = ex.getResponseBody();
                out.write(Arrays.copyOf(r.cuerpo, (int) Math.min(r.cuerpo.length, r.largo)));
                out.flush();
            }
        } finally {
            ex.close(); // en cortar() faltan bytes de los declarados: cierra la conexión
        }
    }
}
