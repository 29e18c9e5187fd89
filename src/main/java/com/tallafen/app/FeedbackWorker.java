/*
 * Background WorkManager job that polls a feedback service and an inheritance service and posts
 * notifications for anything newer than the markers kept in a private preferences file. Each of
 * the three checks is skipped when its stored credential or data is missing. A "seen" marker is
 * written right after each notice, so if a later step throws and the job returns retry, notices
 * already posted are not repeated. Tapping a notification opens MainActivity with a route extra.
 */
package com.tallafen.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Avisos en segundo plano, por notificación:
 *
 *  1. Cliente:  respuesta nueva en su buzón (por id+token). Aviso solo si llegó una
 *     respuesta nueva DESPUÉS de un primer sembrado (así el historial no dispara avisos).
 *  2. Admin:    idea nueva sin leer (clave en la cabecera X-Admin).
 *  3. Herencia: avisos pendientes de las regs guardadas, en su propio canal.
 */
public class FeedbackWorker extends Worker {
    /**
     * Preferences file holding the client id and token, the admin key, the saved records, custom
     * titles and all the seen markers.
     */
    static final String PREFS = "bp_avisos";
    /**
     * Channel ids. crearCanal creates them on API 26 and later before each notice.
     */
    static final String CANAL = "feedback";
    static final String CANAL_HERENCIA = "herencia";

    private static final String API = "https://zafiro.example/feedback/api";

    // Canal propio de la herencia (separado del de feedback)
    private static final String API_HERENCIA = "https://zafiro.example/herencia/api";

    public FeedbackWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            // ── 1. Cliente ──────────────────────────────────────────────
            String id = p.getString("id", null);
            String token = p.getString("token", null);
            if (id != null && token != null) {
                // Id and token are URL-encoded so characters such as & or + cannot break the query
                // string.
                JSONObject r = pedir(API + "?a=novedades&id=" + enc(id) + "&token=" + enc(token), null);
                if (r != null) {
                    JSONObject ult = r.optJSONObject("ultimo");
                    if (ult != null) {
                        String fecha = ult.optString("fecha", "");
                        String visto = p.getString("visto_cliente", "");
                        // fecha values are compared as strings, so "newer" means lexicographically
                        // greater; an empty marker makes any non-empty fecha count as new.
                        if (!fecha.isEmpty() && fecha.compareTo(visto) > 0) {
                            boolean yaVisto = p.getBoolean("cliente_sembrado", false);
                            // On the very first match (no marker, not seeded) nothing is shown and
                            // only the marker is stored, so existing history is silent; e.g. run 1
                            // stores fecha A quietly, and a run that later sees a greater fecha B
                            // notifies.
                            if (!visto.isEmpty() || yaVisto) {
                                avisar(ctx, 1001,
                                        p.getString("titulo_cliente", "💬 Zafiro te respondió"),
                                        ult.optString("texto", ""));
                            }
                            // Marker and seeded flag are saved whether or not a notice was shown;
                            // apply writes asynchronously.
                            p.edit().putString("visto_cliente", fecha)
                                    .putBoolean("cliente_sembrado", true).apply();
                        }
                    }
                }
            }
            // ── 2. Admin ────────────────────────────────────────────────
            String clave = p.getString("admin", null);
            if (clave != null) {
                // The admin key travels as a request header rather than in the query string.
                JSONObject r = pedir(API + "?a=admin_novedades", clave);
                if (r != null) {
                    JSONObject ult = r.optJSONObject("ultimo");
                    int abiertos = r.optInt("sin_leer", 0);
                    // Nothing is shown or marked while the server reports zero unread items, so
                    // the marker stays at its older value until unread items appear.
                    if (ult != null && abiertos > 0) {
                        String fecha = ult.optString("fecha", "");
                        String visto = p.getString("visto_admin", "");
                        if (!fecha.isEmpty() && fecha.compareTo(visto) > 0) {
                            String nick = ult.optString("nick", "Satoshi");
                            avisar(ctx, 1002,
                                    p.getString("titulo_admin", "💡 Idea nueva") + " · " + nick,
                                    ult.optString("texto", ""));
                            p.edit().putString("visto_admin", fecha).apply();
                        }
                    }
                }
            }
            // ── 3. Herencia (canal separado) ────────────────────────────
            revisarHerencia(ctx, p);
            // Success only after all three checks; an exception anywhere above makes WorkManager
            // rerun the whole job later.
            return Result.success();
        } catch (Exception e) {
            // Sin red o el canal cayó: se reintenta más tarde.
            return Result.retry();
        }
    }

    /**
     * Manda las regs guardadas y recibe los avisos pendientes. Cada aviso trae un
     * contador (n): por cada uno nuevo se notifica y se guarda el último n avisado.
     */
    private static void revisarHerencia(Context ctx, SharedPreferences p) throws IOException, JSONException {
        String regs = p.getString("herencia", null);
        // A stored value of two characters or fewer, such as "[]", is treated as nothing saved.
        if (regs == null || regs.length() <= 2) return; // nada guardado
        JSONObject cuerpo = new JSONObject();
        // The stored text must parse as a JSON array, otherwise JSONException propagates and the
        // job is retried.
        cuerpo.put("regs", new org.json.JSONArray(regs));
        JSONObject r = pedirPost(API_HERENCIA + "?a=pendientes", cuerpo.toString());
        // A non-200 answer gives null and ends the check without touching the markers.
        org.json.JSONArray avisos = r != null ? r.optJSONArray("avisos") : null;
        if (avisos == null) return;
        org.json.JSONObject vistos = new org.json.JSONObject(p.getString("her_vistos", "{}"));
        boolean cambio = false;
        for (int i = 0; i < avisos.length(); i++) {
            JSONObject a = avisos.getJSONObject(i);
            String heredero = a.optString("id", "");
            int n = a.optInt("n", 0);
            // vistos maps each heir id to the highest n already notified, with 0 when absent, so
            // only n of 1 or more that exceeds it is shown.
            if (heredero.isEmpty() || n <= vistos.optInt(heredero, 0)) continue; // ya leído
            // Id is 2000 + (hash low 10 bits, 0..1023) × 16 + n mod 16, range 2000..18383; e.g.
            // low bits 5 and n 18 give 2000+80+2 = 2082, and n 34 for the same heir would reuse
            // 2082 and replace it.
            avisar(ctx, 2000 + (heredero.hashCode() & 0x3ff) * 16 + (n % 16),
                    a.optString("titulo", ""), a.optString("texto", ""),
                    "/wallet/herencia", CANAL_HERENCIA);
            vistos.put(heredero, n);
            cambio = true;
        }
        // Each stored n only grows, and the map is rewritten only when something changed.
        if (cambio) p.edit().putString("her_vistos", vistos.toString()).apply();
    }

    public static void crearCanal(Context ctx) {
        // Channels exist only from API 26; on older versions NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = ctx.getSystemService(NotificationManager.class);
            // Canal del feedback
            if (nm != null && nm.getNotificationChannel(CANAL) == null) {
                NotificationChannel c = new NotificationChannel(CANAL, "Avisos", NotificationManager.IMPORTANCE_DEFAULT);
                c.setDescription("Respuestas a tus mensajes e ideas nuevas");
                nm.createNotificationChannel(c);
            }
            // Canal de la herencia
            if (nm != null && nm.getNotificationChannel(CANAL_HERENCIA) == null) {
                // Inheritance notices use high importance, above the default importance of the
                // feedback channel.
                NotificationChannel c = new NotificationChannel(CANAL_HERENCIA, "Herencia", NotificationManager.IMPORTANCE_HIGH);
                c.setDescription("Avisos de la herencia");
                nm.createNotificationChannel(c);
            }
        }
    }

    /** Aviso en el canal de feedback; al tocarlo abre la ruta /feedback. */
    private static void avisar(Context ctx, int id, String titulo, String texto) {
        avisar(ctx, id, titulo, texto, "/feedback", CANAL);
    }

    private static void avisar(Context ctx, int id, String titulo, String texto, String ruta, String canal) {
        crearCanal(ctx);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and hands it this intent instead
        // of stacking a new one.
        Intent i = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("bp_ruta", ruta);
        // Using the notification id as request code keeps one PendingIntent per notice; with a
        // shared code, FLAG_UPDATE_CURRENT would overwrite the route extra of earlier ones.
        android.app.PendingIntent pi = android.app.PendingIntent.getActivity(ctx, id, i,
                android.app.PendingIntent.FLAG_IMMUTABLE | android.app.PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, canal)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(titulo)
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setAutoCancel(true)
                .setContentIntent(pi);
        try {
            // Posting with an id already shown replaces that notification.
            NotificationManagerCompat.from(ctx).notify(id, b.build());
        } catch (SecurityException ignored) {
            // Sin permiso de notificaciones: no se avisa.
        }
    }

    private static String enc(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * GET helper: parsed JSON for HTTP 200, null for any other status; network and parse errors
     * are thrown up to doWork, which then retries.
     */
    private static JSONObject pedir(String urlStr, String clave) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", "Zafiro-Avisos/1.0");
        if (clave != null) c.setRequestProperty("X-Admin", clave);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) bos.write(b, 0, n);
                return new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including the early null return.
            c.disconnect();
        }
    }

    /** POST con cuerpo JSON. */
    private static JSONObject pedirPost(String urlStr, String cuerpo) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(urlStr).openConnection();
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("User-Agent", "Zafiro-Avisos/1.0");
        try {
            // The body is written before getResponseCode, which is the call that sends the request
            // and waits for the status.
            c.getOutputStream().write(cuerpo.getBytes(StandardCharsets.UTF_8));
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                int n;
                while ((n = in.read(b)) > 0) bos.write(b, 0, n);
                return new JSONObject(new String(bos.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            c.disconnect();
        }
    }
}
