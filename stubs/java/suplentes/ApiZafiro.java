// Suplente de la API de zafiro.example (feedback y herencia), escrita a partir de lo que FeedbackWorker manda y lee.
// Guarda lo que se le pone (respuestas a clientes, ideas, avisos de herencia) y contesta desde ese estado:
//   GET  /feedback/api?a=novedades&id=…&token=…   -> {"ultimo":{fecha,texto}}  (la respuesta más nueva de ese cliente)
//   GET  /feedback/api?a=admin_novedades  X-Admin -> {"sin_leer":n,"ultimo":{fecha,texto,nick}} (la idea más nueva)
//   POST /herencia/api?a=pendientes {"regs":[…]}  -> {"avisos":[{id,n,titulo,texto}…]} (los de esas regs)
package suplentes;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiZafiro {

    private final String claveAdmin;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JSONObject> ultimaRespuesta = new HashMap<>();
    private final List<JSONObject> ideas = new ArrayList<>();
    private final Map<String, JSONObject> avisosHerencia = new HashMap<>();
    private long ultimaFecha;

    public ApiZafiro(ServidorDescargas servidor, String claveAdmin) {
        this.claveAdmin = claveAdmin;
        servidor.contexto("/feedback/api", this::feedback);
        servidor.contexto("/herencia/api", this::herencia);
    }

    /** Fechas ISO siempre crecientes: el orden de las cadenas es el de los hechos. */
    private String fecha() {
        ultimaFecha = Math.max(ultimaFecha + 1, System.currentTimeMillis());
        return Instant.ofEpochMilli(ultimaFecha).toString();
    }

    public synchronized void cliente(String id, String token) {
        tokens.put(id, token);
    }

    /** Zafiro contesta en el buzón del cliente. */
    public synchronized void responder(String id, String texto) throws JSONException {
        ultimaRespuesta.put(id, new JSONObject().put("fecha", fecha()).put("texto", texto));
    }

    /** Llega una idea nueva, sin leer. */
    public synchronized void idea(String texto, String nick) throws JSONException {
        ideas.add(new JSONObject().put("fecha", fecha()).put("texto", texto).put("nick", nick).put("leida", false));
    }

    /** Un aviso nuevo para la reg de herencia id: su contador n sube. */
    public synchronized void avisoHerencia(String id, String titulo, String texto) throws JSONException {
        JSONObject previo = avisosHerencia.get(id);
        int n = previo == null ? 1 : previo.getInt("n") + 1;
        avisosHerencia.put(id, new JSONObject().put("id", id).put("n", n).put("titulo", titulo).put("texto", texto));
    }

    private synchronized void feedback(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = parametros(ex.getRequestURI().getRawQuery());
            if ("novedades".equals(q.get("a"))) {
                String id = q.get("id");
                if (id == null || !tokens.containsKey(id) || !tokens.get(id).equals(q.get("token"))) {
                    contestar(ex, 403, new JSONObject().put("error", "token"));
                    return;
                }
                contestar(ex, 200, new JSONObject().putOpt("ultimo", ultimaRespuesta.get(id)));
            } else if ("admin_novedades".equals(q.get("a"))) {
                if (!claveAdmin.equals(ex.getRequestHeaders().getFirst("X-Admin"))) {
                    contestar(ex, 403, new JSONObject().put("error", "admin"));
                    return;
                }
                int sinLeer = 0;
                for (JSONObject i : ideas) if (!i.getBoolean("leida")) sinLeer++;
                JSONObject ultima = ideas.isEmpty() ? null : new JSONObject(ideas.get(ideas.size() - 1).toString());
                if (ultima != null) ultima.remove("leida");
                contestar(ex, 200, new JSONObject().put("sin_leer", sinLeer).putOpt("ultimo", ultima));
            } else {
                contestar(ex, 400, new JSONObject().put("error", "accion"));
            }
        } catch (JSONException e) {
            contestar(ex, 500, null);
        }
    }

    private synchronized void herencia(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod()) || !"pendientes".equals(parametros(ex.getRequestURI().getRawQuery()).get("a"))) {
                contestar(ex, 400, new JSONObject().put("error", "accion"));
                return;
            }
            JSONArray regs = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("regs");
            JSONArray avisos = new JSONArray();
            for (int i = 0; i < regs.length(); i++) {
                Object reg = regs.get(i);
                String id = reg instanceof JSONObject ? ((JSONObject) reg).optString("id") : String.valueOf(reg);
                if (avisosHerencia.containsKey(id)) avisos.put(avisosHerencia.get(id));
            }
            contestar(ex, 200, new JSONObject().put("avisos", avisos));
        } catch (JSONException e) {
            contestar(ex, 400, null);
        }
    }

    private static Map<String, String> parametros(String consulta) {
        Map<String, String> q = new HashMap<>();
        if (consulta == null) return q;
        for (String par : consulta.split("&")) {
            int igual = par.indexOf('=');
            q.put(URLDecoder.decode(igual < 0 ? par : par.substring(0, igual), StandardCharsets.UTF_8),
                    igual < 0 ? "" : URLDecoder.decode(par.substring(igual + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void contestar(HttpExchange ex, int codigo, JSONObject cuerpo) throws IOException {
        byte[] b = cuerpo == null ? new byte[0] : cuerpo.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(codigo, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
