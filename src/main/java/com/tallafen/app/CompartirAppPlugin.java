/*
 * Lets the web layer hand the installed APK to another phone in three ways: a system share sheet
 * backed by a content provider, a copy into Downloads or a user-picked document, and a small HTTP
 * server on port 8080, optionally on a local-only hotspot. Each route starts the work and resolves
 * at once; the JavaScript side then polls progreso, progresoGuardar or estado, which read volatile
 * fields and counters that background threads update. arrancarServidor starts the server, whose
 * accept loop hands each socket to a six-thread pool, and cerrarZona tears it down and also
 * releases the hotspot reservation. Hotspot startup runs iniciarZona, then the permission check,
 * abrirZona and StartedCallback.onStarted, and ends in replyWithServer, which reports the SSID,
 * passphrase and URL.
 */
package com.tallafen.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Comparte el APK instalado sin Google Play: con el selector del sistema,
 * guardándolo como archivo o sirviéndolo por HTTP en una zona WiFi local.
 */
@CapacitorPlugin(
    name = "CompartirApp",
    permissions = {
        @Permission(alias = "cercanos", strings = { "android.permission.NEARBY_WIFI_DEVICES" }),
        @Permission(alias = "ubicacion", strings = { Manifest.permission.ACCESS_FINE_LOCATION })
    }
)
public class CompartirAppPlugin extends Plugin {

    // The one port used both to bind the server and to build every returned URL; if another
    // process holds it, new ServerSocket throws and the calling method rejects.
    private static final int PUERTO = 8080;

    // Non-null and not closed means the server is running; estado and arrancarServidor test
    // exactly that, and cerrarZona sets it back to null.
    private ServerSocket servidor;
    // Worker pool for connections, created together with servidor and shut down together with it.
    private ExecutorService hilos;
    // Set by StartedCallback.onStarted and kept so cerrarZona can close it, which releases the
    // local-only hotspot.
    private WifiManager.LocalOnlyHotspotReservation reserva;

    /** Contadores de las descargas servidas por HTTP. */
    private final AtomicInteger descargas = new AtomicInteger();
    // Written by worker threads while they serve the APK and read by estado; it is reset to 0 at
    // the start of each download and grows by each chunk written.
    private volatile long zonaEnviados = 0;
    // Size of the last APK served; it stays zero until the first download, and until then estado
    // falls back to the file length.
    private volatile long zonaTotal = 0;
    // Downloads currently streaming; raised after the response header is written and lowered in a
    // finally block, so an aborted transfer still brings it down.
    private final AtomicInteger zonaActivas = new AtomicInteger();

    // Reports version, size in bytes, signing fingerprint and file name; version and fingerprint
    // become empty strings when their lookups fail.
    @PluginMethod
    public void info(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("version", version());
        ret.put("bytes", apk().length());
        ret.put("huella", huella());
        ret.put("nombre", nombreApk());
        // Con splits, el APK base solo no se puede compartir.
        String[] splits = getContext().getApplicationInfo().splitSourceDirs;
        // An app installed as split APKs has extra entries here; the base file alone would not
        // install, so sharing is turned off.
        boolean separado = splits != null && splits.length > 0;
        boolean directo = esSaborDirecto();
        ret.put("canal", directo ? "directo" : "play");
        // Shareable only when both hold: a single APK and the flavor that requests the install
        // permission; any other build reports the "play" channel and false.
        ret.put("compartible", !separado && directo);
        call.resolve(ret);
    }

    // versionName from the package manager; it also forms part of the file name, so a failed
    // lookup yields a name ending in "-v.apk".
    private String version() {
        try {
            return getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (Exception e) { return ""; }
    }

    /** El sabor directo es el que pide REQUEST_INSTALL_PACKAGES en el manifiesto. */
    private boolean esSaborDirecto() {
        // Any lookup error is swallowed and counts as not direct.
        try {
            PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(),
                                PackageManager.GET_PERMISSIONS);
            String[] perms = pi.requestedPermissions;
            if (perms != null) {
                for (String p : perms)
                    if ("android.permission.REQUEST_INSTALL_PACKAGES".equals(p))
                        return true;
            }
        } catch (Exception ignora) { }
        return false;
    }

    /** Comparte el .apk con el selector del sistema, servido por el provider propio. */
    @PluginMethod
    public void compartir(PluginCall call) {
        // Resolves as soon as the chooser is launched, not when the receiving app finishes
        // reading; transfer progress is polled separately through progreso.
        try {
            EnvioApkProvider.reiniciar();
            // The authority is the package name plus ".envioapk" (for package com.tallafen.app,
            // "com.tallafen.app.envioapk"); it has to match the provider's declared authority or
            // the receiver cannot open the URI.
            String auth = getContext().getPackageName() + ".envioapk";
            Uri uri = Uri.parse("content://" + auth + "/" + nombreApk());
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("application/vnd.android.package-archive");
            send.putExtra(Intent.EXTRA_STREAM, uri);
            // The read grant lets the chosen app open the content URI without any storage
            // permission of its own; it is set on both the inner intent and the chooser.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(send, "TallaFen Wallet");
            // NEW_TASK lets startActivity succeed even when the context is not an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                           | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(chooser);
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo compartir: " + e.getMessage());
        }
    }

    /** Progreso de la entrega por el provider (lo alimenta el ContentProvider). */
    @PluginMethod
    public void progreso(PluginCall call) {
        JSObject ret = new JSObject();
        // Prefers the provider's own total once it is positive; before that, the APK's length on
        // disk.
        long total = EnvioApkProvider.total > 0
            ? EnvioApkProvider.total : apk().length();
        ret.put("total", total);
        // Clamped into the range 0 to total, so an overshooting counter still gives a usable
        // value: with total 5,000,000 and 5,200,000 read, it reports 5,000,000.
        ret.put("enviados", Math.max(0L,
            Math.min(total, EnvioApkProvider.leidos())));
        // abierto is reported as true for any positive count; aperturas is passed through
        // unchanged.
        ret.put("abierto", EnvioApkProvider.abierto > 0);
        ret.put("aperturas", EnvioApkProvider.aperturas);
        call.resolve(ret);
    }

    /** Guardar el .apk como ARCHIVO en Descargas (sin compartir). */
    @PluginMethod
    public void guardar(PluginCall call) {
        // On Android 10 and later the file goes through MediaStore Downloads and needs no storage
        // permission; older versions fall through to the document picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Only one copy may run at a time because every progress field is shared; a second
            // call while copiando is true is rejected.
            if (copiando) { call.reject("Ya se está guardando."); return; }
            try {
                android.content.ContentResolver cr = getContext().getContentResolver();
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, nombreApk());
                v.put(MediaStore.Downloads.MIME_TYPE,
                      "application/vnd.android.package-archive");
                v.put(MediaStore.Downloads.RELATIVE_PATH,
                      Environment.DIRECTORY_DOWNLOADS);
                // IS_PENDING 1 keeps the entry hidden from other apps until copiarEnHilo clears it
                // after the last byte is written.
                v.put(MediaStore.Downloads.IS_PENDING, 1);
                Uri uri = cr.insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                // insert returns null when the provider refuses the entry; nothing exists then, so
                // there is nothing to clean up.
                if (uri == null) {
                    call.reject("No se pudo crear el archivo en Descargas.");
                    return;
                }
                // Passing true makes the copy thread clear IS_PENDING when done; resolve returns
                // before any bytes are copied.
                copiarEnHilo(uri, "Descargas/" + nombreApk(), true);
                call.resolve();
            } catch (Exception e) {
                call.reject("No se pudo guardar: " + e.getMessage());
            }
            // This return keeps the Android 10+ path from also opening the picker below.
            return;
        }
        guardarEn(call);   // antes de Android 10: SAF deja elegir la carpeta
    }

    /** Progreso del guardado (en bytes). */
    @PluginMethod
    public void progresoGuardar(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("copiando", copiando);
        ret.put("listo", copiaLista);
        ret.put("hecho", copiaHecha);
        // Falls back to the APK length until the first copy sets copiaTotal.
        ret.put("total", copiaTotal > 0 ? copiaTotal : apk().length());
        ret.put("ruta", copiaRuta);
        ret.put("error", copiaError);
        call.resolve(ret);
    }

    // Opens the system "create document" picker so the user picks the folder and name, with
    // nombreApk prefilled; guardar also lands here below Android 10.
    @PluginMethod
    public void guardarEn(PluginCall call) {
        if (copiando) { call.reject("Ya se está guardando."); return; }
        Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("application/vnd.android.package-archive");
        i.putExtra(Intent.EXTRA_TITLE, nombreApk());
        startActivityForResult(call, i, "alElegirDestino");
    }

    @ActivityCallback
    private void alElegirDestino(PluginCall call, ActivityResult r) {
        // A null call means the original PluginCall is no longer available, so there is nothing to
        // answer.
        if (call == null) return;
        // Cancel, back, or a result carrying no URI all reject with "cancelado".
        if (r.getResultCode() != android.app.Activity.RESULT_OK
            || r.getData() == null || r.getData().getData() == null) {
            call.reject("cancelado"); return;
        }
        android.net.Uri dest = r.getData().getData();
        // The URL-decoded last path segment only labels the destination in progresoGuardar; it
        // falls back to the APK name when the URI has no segments.
        String nombre = Uri.decode(dest.getLastPathSegment() == null
            ? nombreApk() : dest.getLastPathSegment());
        // false because a picked document has no IS_PENDING flag to clear.
        copiarEnHilo(dest, nombre, false);
        call.resolve();
    }

    /** Estado del guardado en curso. */
    private volatile boolean copiando = false;
    // True only after a copy finished without an exception; reset at the start of each copy.
    private volatile boolean copiaLista = false;
    private volatile String copiaRuta = "";
    // Empty while there is no error; otherwise the exception message, or "error" when the
    // exception has none.
    private volatile String copiaError = "";
    // Written only by the copy thread; volatile so polling readers see fresh values.
    private volatile long copiaHecha = 0;
    private volatile long copiaTotal = 0;

    /** Copia el APK al destino en un hilo propio, contando bytes. */
    void copiarEnHilo(Uri dest, String rutaAmigable, boolean cerrarPendiente) {
        // State is set on the calling thread before the worker starts, so a poll right after
        // resolve already sees copiando true and the old counters cleared.
        copiando = true; copiaLista = false; copiaError = "";
        copiaRuta = rutaAmigable; copiaHecha = 0; copiaTotal = apk().length();
        new Thread(() -> {
            ContentResolver cr = getContext().getContentResolver();
            try (InputStream in = new FileInputStream(apk());
                 OutputStream out = cr.openOutputStream(dest, "w")) {
                if (out == null) throw new Exception("no se pudo escribir");
                // Chunks of 262,144 bytes; copiaHecha grows by the bytes actually read, so a
                // 600,000-byte APK moves it to 262,144, 524,288 and then 600,000.
                byte[] buf = new byte[262144];
                int n;
                while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); copiaHecha += n; }
                out.flush();
                // Publishes the MediaStore entry only after the flush, so other apps never see a
                // partly written APK.
                if (cerrarPendiente && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues done = new ContentValues();
                    done.put(MediaStore.Downloads.IS_PENDING, 0);
                    cr.update(dest, done, null, null);
                }
                // Set only after IS_PENDING is cleared, so a reader that sees true finds the file
                // already published.
                copiaLista = true;
            } catch (Exception e) {
                copiaError = e.getMessage() == null ? "error" : e.getMessage();
                // A failed copy removes the destination, either the pending MediaStore row or the
                // picked document, and ignores errors from that delete.
                try { cr.delete(dest, null, null); } catch (Exception ignora) { }
            } finally { copiando = false; }
        }, "guardar-apk").start();
    }

    /** ¿Lo bajó alguien? */
    @PluginMethod
    public void estado(PluginCall call) {
        JSObject ret = new JSObject();
        // Active means the server socket exists and is open, independent of whether a hotspot
        // reservation is held.
        ret.put("activo", servidor != null && !servidor.isClosed());
        ret.put("descargas", descargas.get());
        // Clamped at zero before it is reported.
        int activas = Math.max(0, zonaActivas.get());
        ret.put("activas", activas);
        // Bytes servidos de la descarga más reciente.
        ret.put("enviados", zonaEnviados);
        ret.put("total", zonaTotal > 0 ? zonaTotal : apk().length());
        call.resolve(ret);
    }

    /** Abre la red aislada y devuelve el enlace que habrá que teclear. */
    @PluginMethod
    public void iniciarZona(PluginCall call) {
        // Android 13 and later need NEARBY_WIFI_DEVICES for a local-only hotspot; older versions
        // need fine location. The aliases match the @Permission entries on the class.
        String permiso = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "cercanos" : "ubicacion";
        if (getPermissionState(permiso) != PermissionState.GRANTED) {
            // The call is kept and resumed in permisoZona once the user answers.
            requestPermissionForAlias(permiso, call, "permisoZona");
            return;
        }
        abrirZona(call);
    }

    /** Solo el servidor, SIN red aislada: el receptor usa la WiFi común. */
    @PluginMethod
    public void soloServidor(PluginCall call) {
        // Runs the same server on the phone's current network instead of a hotspot; the URL comes
        // from the lenient ipDeZona and is empty when no private IPv4 turns up, while the server
        // stays running.
        try {
            arrancarServidor();
            String ip = ipDeZona();
            JSObject ret = new JSObject();
            ret.put("url", ip != null ? "http://" + ip + ":" + PUERTO + "/" : "");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("No se pudo abrir el servidor: " + e.getMessage());
        }
    }

    @PermissionCallback
    private void permisoZona(PluginCall call) {
        // Recomputes the alias the same way iniciarZona did, so the check matches the permission
        // that was requested.
        String permiso = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "cercanos" : "ubicacion";
        if (getPermissionState(permiso) != PermissionState.GRANTED) {
            call.reject("sinPermiso"); return;
        }
        abrirZona(call);
    }

    /** Cierra el servidor y la zona. */
    @PluginMethod
    public void detener(PluginCall call) {
        // Each step in cerrarZona checks for null, so calling this with nothing open still just
        // resolves.
        cerrarZona();
        call.resolve();
    }

    // Releases the port and the hotspot when the plugin is destroyed, so neither outlives the
    // bridge.
    @Override
    public void handleOnDestroy() { cerrarZona(); }

    // ---------------------------------------------------------------------
    // Servidor

    private synchronized void arrancarServidor() throws IOException {
        // A second start while running does nothing; synchronized with cerrarZona so a start and a
        // stop cannot interleave on these fields.
        if (servidor != null && !servidor.isClosed()) return;
        // Binds port 8080 on all local addresses, so the server answers on the hotspot, the shared
        // WiFi or any other interface.
        servidor = new ServerSocket(PUERTO);
        // At most six connections are handled at once; further accepted sockets wait in the pool's
        // queue.
        hilos = Executors.newFixedThreadPool(6);
        // Local copies tie the accept loop to this socket and pool even after cerrarZona sets the
        // fields to null or a later start replaces them.
        ServerSocket sv = servidor;
        ExecutorService ex = hilos;
        new Thread(() -> acceptLoop(sv, ex), "compartir-app").start();
    }

    // Runs until the socket is closed; close makes accept throw, and any exception ends the loop.
    private void acceptLoop(ServerSocket sv, ExecutorService ex) {
        while (!sv.isClosed()) {
            try {
                Socket c = sv.accept();
                // Submitting to a pool that has been shut down throws, which also ends the loop.
                ex.submit(() -> atender(c));
            } catch (Exception e) { break; }
        }
    }

    private void atender(Socket s) {
        try (Socket c = s) {
            // Acota toda la lectura/escritura de esta conexión.
            c.setSoTimeout(15000);
            // A read that waits longer than 15 s throws SocketTimeoutException, which the outer
            // catch swallows while try-with-resources closes the socket.
            InputStream in = c.getInputStream();
            // Línea de pedido, con el mismo tope de 16 KB que las cabeceras.
            StringBuilder linea = new StringBuilder();
            // The request line is read one byte at a time up to the first '\n'; the trailing '\r'
            // stays in the builder and trim removes it below.
            int b;
            while (linea.length() <= 16384 && (b = in.read()) != -1 && b != '\n') linea.append((char) b);
            // Cabeceras: se descartan hasta la línea vacía (tope de 16 KB).
            StringBuilder cabeceras = new StringBuilder();
            // previo holds the last byte that was not '\r', so "\r\n\r\n" and "\n\n" both end the
            // headers; the header text itself is never used.
            int previo = -1;
            while ((b = in.read()) != -1) {
                if (b == '\r') continue;
                if (b == '\n') {
                    if (previo == '\n') break;
                    previo = '\n';
                    continue;
                }
                cabeceras.append((char) b);
                if (cabeceras.length() > 16384) break;
                previo = b;
            }
            // For "GET /x.apk HTTP/1.1" the split puts the path at index 1; a request line without
            // a space falls back to "/".
            String[] partes = linea.toString().trim().split(" ");
            String ruta = partes.length > 1 ? partes[1] : "/";

            OutputStream out = c.getOutputStream();

            // Descarga del .apk.
            if (ruta.startsWith("/TallaFen") && ruta.endsWith(".apk")) {
                // Any path with this prefix and the ".apk" suffix serves the installed APK, so a
                // link with an older version in its name still works; the link that pagina builds
                // always matches because nombreApk has that form.
                File a = apk();
                // Content-Length is the file size and the connection closes after the body, so the
                // client knows where the file ends.
                String encabezado = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: application/vnd.android.package-archive\r\n" +
                    "Content-Length: " + a.length() + "\r\n" +
                    "Content-Disposition: attachment; filename=\"" + nombreApk() + "\"\r\n" +
                    "Connection: close\r\n\r\n";
                out.write(encabezado.getBytes(StandardCharsets.UTF_8));
                // A transfer counts as active only once the headers are sent; descargas rises only
                // when the whole file is written without an exception.
                zonaActivas.incrementAndGet();
                zonaTotal = a.length();
                zonaEnviados = 0;
                try (InputStream fa = new FileInputStream(a)) {
                    // Chunks of 64 KiB; zonaEnviados grows per chunk, and estado reports it.
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = fa.read(buf)) > 0) { out.write(buf, 0, n); zonaEnviados += n; }
                    descargas.incrementAndGet();
                } finally { zonaActivas.decrementAndGet(); }
            } else if (ruta.equals("/") || ruta.startsWith("/?") || ruta.equals("/index.html")) {
                // The page is rebuilt on every request, so version and fingerprint are always
                // current; "/?anything" gets it too, and no-store makes a reload fetch it again.
                byte[] html = pagina().getBytes(StandardCharsets.UTF_8);
                out.write(("HTTP/1.1 200 OK\r\n" +
                    "Content-Type: text/html; charset=utf-8\r\n" +
                    "Content-Length: " + html.length + "\r\n" +
                    "Cache-Control: no-store\r\n" +
                    "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(html);
            } else {
                // Every other path gets an empty 404.
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                    .getBytes(StandardCharsets.UTF_8));
            }
            // Vacía y cierra la salida, con una pausa antes de cerrar el socket.
            out.flush();
            // Half-closing the output marks the end of the response, and the 300 ms pause gives
            // the client time to read it before the socket is fully closed.
            try { c.shutdownOutput(); } catch (Exception imposible) { }
            try { Thread.sleep(300); } catch (InterruptedException imposible) { }
        } catch (Exception ignora) { }
    }

    // Closes the server socket first, then the pool (shutdownNow interrupts workers, which cuts
    // off transfers in progress), then the hotspot reservation; each step tolerates null or an
    // already closed resource.
    private synchronized void cerrarZona() {
        // Cerrar el socket es lo que despierta a accept() y desarma el bucle.
        try { if (servidor != null) servidor.close(); } catch (Exception ignora) { }
        servidor = null;
        if (hilos != null) { hilos.shutdownNow(); hilos = null; }
        try { if (reserva != null) reserva.close(); } catch (Exception ignora) { }
        reserva = null;
    }

    // ---------------------------------------------------------------------
    // Zona

    private void abrirZona(PluginCall call) {
        // startLocalOnlyHotspot exists only from Android 8.0 (API 26); earlier versions reject
        // with "sinZona".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            call.reject("sinZona"); return;
        }
        // Drops any previous server and reservation first, so repeated calls neither stack
        // hotspots nor keep the old port busy.
        cerrarZona();
        try {
            WifiManager wm = (WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            // Callbacks arrive on the main looper; the callback object carries the call so it can
            // resolve or reject later.
            wm.startLocalOnlyHotspot(new StartedCallback(this, call), new Handler(Looper.getMainLooper()));
        } catch (Exception e) {
            call.reject("zonaFallo:" + e.getMessage());
        }
    }

    /** La IP de la zona, sondeada hasta 40 veces cada 250 ms; si no aparece,
     *  se recurre a ipDeZona(). */
    private String esperarIp() {
        // 40 tries of 250 ms cap the wait at about 10 s; an interrupt stops early and goes
        // straight to the fallback.
        String ip = null;
        for (int i = 0; i < 40 && ip == null; i++) {
            ip = ipDeZonaEstricta();
            if (ip == null) {
                try { Thread.sleep(250); } catch (InterruptedException e) { break; }
            }
        }
        // The fallback is the lenient search, which can still return null.
        return ip != null ? ip : ipDeZona();
    }

    /** IPv4 privada del hotspot: primero las interfaces ap/swlan/softap, luego
     *  wlan/wifi; nunca la IP que tiene este teléfono como cliente WiFi. */
    private String ipDeZonaEstricta() {
        // The client-side address is excluded, so only an address of another interface can be
        // returned.
        String elCliente = ipCliente();
        String h = null;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                String n = nif.getName().toLowerCase(Locale.ROOT);
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    // Only IPv4 site-local addresses count: 10/8, 172.16/12 and 192.168/16.
                    if (!(a instanceof Inet4Address) || !a.isSiteLocalAddress()) continue;
                    String s = a.getHostAddress();
                    if (s == null || s.equals(elCliente)) continue;   // la IP de cliente WiFi no sirve
                    // Interfaces propias del hotspot:
                    if (n.startsWith("ap") || n.startsWith("swlan")
                            || n.startsWith("softap")) return s;
                    // Only the first wlan/wifi match is kept; a later ap, swlan or softap match
                    // still wins because it returns at once.
                    if (h == null && (n.startsWith("wlan") || n.startsWith("wifi"))) h = s;
                }
            }
        } catch (Exception ignora) { }
        return h;       // la primera wlan/wifi, o null si no hay ninguna
    }

    /** La IP de este teléfono como cliente de la WiFi conectada. */
    private String ipCliente() {
        try {
            // getConnectionInfo gives the address as an int with the first octet in the lowest
            // byte.
            WifiInfo w = ((WifiManager) getContext().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            int v = w.getIpAddress();
            // 0 means not connected as a client; the null this returns lets every address through
            // in ipDeZonaEstricta.
            if (v == 0) return null;
            // Lowest byte first: 0x0101A8C0 becomes 192.168.1.1.
            return (v & 0xff) + "." + ((v >> 8) & 0xff) + "."
                   + ((v >> 16) & 0xff) + "." + ((v >> 24) & 0xff);
        } catch (Exception e) { return null; }
    }

    /** Como ipDeZonaEstricta(), pero si no encuentra nada acepta cualquier IPv4
     *  privada de una interfaz wlan/ap/swlan. */
    private String ipDeZona() {
        // The second pass skips no client address and looks only at wlan, ap and swlan interfaces,
        // returning the first site-local IPv4 it finds.
        String s = ipDeZonaEstricta();
        if (s != null) return s;
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                String n = nif.getName().toLowerCase(Locale.ROOT);
                if (!(n.startsWith("wlan") || n.startsWith("ap")
                    || n.startsWith("swlan"))) continue;
                for (InetAddress a : Collections.list(nif.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress())
                        return a.getHostAddress();
                }
            }
        } catch (Exception ignora) { }
        return null;
    }

    // ---------------------------------------------------------------------
    // Apk de este teléfono + su identidad de firma

    private File apk() { return new File(getContext().getApplicationInfo().sourceDir); }

    /** Copia el APK a la caché, vaciando antes la carpeta "compartir". */
    private File copiaEnCache() throws IOException {
        File dir = new File(getContext().getCacheDir(), "compartir");
        if (!dir.exists()) dir.mkdirs();
        File[] viejos = dir.listFiles() != null ? dir.listFiles() : new File[0];
        for (File f : viejos) f.delete();
        File destino = new File(dir, nombreApk());
        try (InputStream in = new FileInputStream(apk());
             OutputStream out = new FileOutputStream(destino)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
        return destino;
    }

    /** Nombre del archivo .apk que se entrega. */
    private String nombreApk() { return "TallaFen-Wallet-v" + version() + ".apk"; }


    /** SHA-256 del certificado de firma: la prueba de que llegó lo mismo. */
    private String huella() {
        // Hashes only the first signer's certificate: on Android 9 and later the current signers
        // of the APK contents, earlier the legacy signatures array.
        try {
            PackageManager pm = getContext().getPackageManager();
            String pkg = getContext().getPackageName();
            Signature[] firmas;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                firmas = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo.getApkContentsSigners();
            } else {
                @SuppressWarnings("deprecation")
                Signature[] f = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures;
                firmas = f;
            }
            // SHA-256 yields 32 bytes, so the result is 64 lowercase hex characters (byte 0x0a
            // becomes "0a"); any failure, including an empty signer array, returns "".
            byte[] der = MessageDigest.getInstance("SHA-256").digest(firmas[0].toByteArray());
            StringBuilder sb = new StringBuilder();
            for (byte b : der) sb.append(String.format(Locale.ROOT, "%02x", b));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }

    /** La página que ve el receptor al abrir el enlace. */
    private String pagina() {
        String hu = huella();
        // Shows only the first 16 hex characters in two groups of 8 followed by an ellipsis; a
        // shorter or empty fingerprint is shown whole.
        String corta = hu.length() >= 16
            ? hu.substring(0, 8) + " " + hu.substring(8, 16) + " …" : hu;
        // Whole mebibytes rounded down with a minimum of 1: a 5.5 MiB APK shows 5, a 700 KB one
        // shows 1.
        long mb = Math.max(1, apk().length() / (1024 * 1024));
        // The download link is relative, so it works with whichever IP address the receiver typed.
        return "<!doctype html><html lang=\"es\"><head><meta charset=\"utf-8\">" +
            "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">" +
            "<title>TallaFen Wallet</title>" +
            "<style>body{margin:0;background:#07080b;color:#eee;font:16px/1.5 -apple-system,Roboto,sans-serif;" +
            "padding:24px 18px;text-align:center}h1{color:#e8c85a;font-size:24px;margin:8px 0 4px}" +
            ".v{color:#8a8d96;font-size:14px}a.b{display:block;margin:22px auto;max-width:360px;padding:16px;" +
            "border-radius:14px;background:#e8c85a;color:#0a0a0f;font-weight:800;text-decoration:none;font-size:18px}" +
            ".c{max-width:420px;margin:14px auto;padding:14px;border-radius:12px;border:1px solid #2a2d35;" +
            "background:#101218;text-align:left;font-size:14px}code{color:#e8c85a;font-size:15px;word-break:break-all}" +
            "ol{padding-left:20px;margin:6px 0}.i{color:#9aa0aa;font-size:13px}</style></head><body>" +
            "<div style=\"font-size:46px\">₿</div><h1>TallaFen Wallet</h1>" +
            "<div class=\"v\">v" + version() + " · " + mb + " MB · Android</div>" +
            "<a class=\"b\" href=\"/" + nombreApk() + "\">⬇️ Descargar / Download</a>" +
            "<div class=\"c\"><b>Instalar</b><ol><li>Abre el archivo descargado.</li>" +
            "<li>Si Android lo pide, permite «instalar apps de esta fuente».</li>" +
            "<li>Toca <b>Instalar</b>.</li></ol>" +
            "<span class=\"i\">Open the downloaded file → allow installing from this source → Install.</span></div>" +
            "<div class=\"c\"><b>🔐 Huella de firma / Signing fingerprint</b><br>" +
            "<code>" + corta + "</code><br>" +
            "<span class=\"i\">Debe coincidir con la que muestra quien te la comparte. " +
            "Si no coincide, NO la instales.</span></div>" +
            "<div class=\"c\"><b>¿iPhone?</b> Apple sólo permite instalarla desde la App Store: " +
            "búscala como «TallaFen Wallet» cuando tengas internet.</div>" +
            "</body></html>";
    }

    /**
     * Callback del hotspot local de CompartirAppPlugin: al arrancar, abre el servidor y
     * devuelve al JS el ssid, la clave y la URL (puerto 8080) para el otro celular.
     */
    static class StartedCallback extends WifiManager.LocalOnlyHotspotCallback {

        /**
         * Reference to the plugin so onStarted and onStopped can write its reserva field and
         * replyWithServer can start the server.
         */
        final CompartirAppPlugin plugin;
        /**
         * The pending call from iniciarZona, answered by replyWithServer or by onFailed.
         */
        final PluginCall call;

        public StartedCallback(CompartirAppPlugin plugin, PluginCall call) {
            this.plugin = plugin;
            this.call = call;
        }

        static void runOnStarted(StartedCallback callback, String ssid, String clave, PluginCall call) {
            callback.replyWithServer(ssid, clave, call);
        }

        /**
         * Starts the server, then waits for the hotspot address; the URL is empty when no IP is
         * found, while the SSID and passphrase are still returned.
         */
        private void replyWithServer(String ssid, String clave, PluginCall call) {
            try {
                plugin.arrancarServidor();
                String ip = plugin.esperarIp();
                JSObject ret = new JSObject();
                ret.put("ssid", ssid);
                ret.put("clave", clave);
                ret.put("url", ip != null ? "http://" + ip + ":" + PUERTO + "/" : "");
                call.resolve(ret);
            } catch (Exception e) {
                call.reject("No se pudo abrir el servidor: " + e.getMessage());
            }
        }

        @Override
        public void onStarted(android.net.wifi.WifiManager.LocalOnlyHotspotReservation reservation) {
            // Stored before anything else, so cerrarZona can release the hotspot even if the
            // server later fails to start.
            plugin.reserva = reservation;
            String ssid = "";
            String clave = "";
            // Android 11 and later expose SoftApConfiguration; older versions expose a
            // WifiConfiguration that may be null. A missing SSID or passphrase is sent as an empty
            // string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                SoftApConfiguration cfg = reservation.getSoftApConfiguration();
                if (cfg.getSsid() != null) ssid = cfg.getSsid();
                if (cfg.getPassphrase() != null) clave = cfg.getPassphrase();
            } else {
                WifiConfiguration cfg = reservation.getWifiConfiguration();
                if (cfg != null) {
                    if (cfg.SSID != null) ssid = cfg.SSID;
                    if (cfg.preSharedKey != null) clave = cfg.preSharedKey;
                }
            }
            // Final copies for the lambda below; the reply runs on a new thread because esperarIp
            // can sleep for about 10 s, which would stall the main looper these callbacks run on.
            final String fssid = ssid;
            final String fclave = clave;
            // El servidor se abre fuera del hilo del callback.
            new Thread(() -> replyWithServer(fssid, fclave, call)).start();
        }

        @Override
        public void onStopped() {
            // Cleared when the system stops the hotspot, so cerrarZona does not close a
            // reservation that has already been released.
            plugin.reserva = null;
        }

        @Override
        public void onFailed(int reason) {
            // The numeric reason is passed to JavaScript unchanged after the "zonaFallo:" prefix.
            call.reject("zonaFallo:" + reason);
        }
    }
}
