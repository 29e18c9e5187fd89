package com.tallafen.app;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * ApkUpdater: descarga el APK de actualización (url + sha256 los pasa el
 * shell) en caché interna y lanza el instalador del sistema. Requisito:
 * "Instalar apps desconocidas" concedido a la app; en Android 8+
 * openInstallSettings abre directo esa pantalla para esta app.
 */
@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {

    @PluginMethod
    public void downloadAndInstall(final PluginCall call) {
        final String urlStr = call.getString("url");
        final String sha256Esperado = call.getString("sha256");
        if (!urlPermitida(urlStr)) {
            // Contrato con el shell: motivo + código.
            call.reject("urlAjena: url no permitida", "urlAjena");
            return;
        }
        // Download, hashing and package parsing run on a new thread because blocking network I/O
        // on the main thread throws NetworkOnMainThreadException. Every outcome settles the call
        // from this thread.
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                File archivo = null;
                try {
                    File dir = new File(getContext().getCacheDir(), "updates");
                    if (!dir.exists()) dir.mkdirs();
                    archivo = new File(dir, "update.apk");
                    if (archivo.exists()) archivo.delete();

                    // Se acepta SOLO https y hosts de la allowlist. Los
                    // redirects se siguen A MANO, re-validando cada destino
                    // contra la misma allowlist, para que un servidor
                    // comprometido no pueda sacarnos a un host ajeno
                    // —el sha256 valida el ARCHIVO, no ADÓNDE conecta el
                    // updater.
                    long total = -1;
                    URL aBajar = new URL(urlStr);
                    HttpURLConnection conn = null;
                    // This loop opens at most six connections: the first request plus five
                    // redirects. When redirigs has reached 5, one more redirect is rejected.
                    for (int redirigs = 0; ; redirigs++) {
                        // Re-validar CADA salto (incl. el primero, por
                        // consistencia): solo https (proto), sin user-info /
                        // puerto ajeno, y host en allowlist.
                        if (!urlPermitida(aBajar.toString())) {
                            call.reject("urlAjena: url no permitida", "urlAjena");
                            return;
                        }
                        HttpURLConnection c = (HttpURLConnection) aBajar.openConnection();
                        // Automatic redirects are off so that urlPermitida checks each Location
                        // before it is opened. With them on, the connection could reach a host
                        // outside the list before any check.
                        c.setInstanceFollowRedirects(false);
                        c.setConnectTimeout(30000);
                        // The read timeout applies to each read, not to the whole download.
                        c.setReadTimeout(120000);
                        c.connect();
                        int code = c.getResponseCode();
                        if (code == HttpURLConnection.HTTP_MOVED_PERM
                            || code == HttpURLConnection.HTTP_MOVED_TEMP
                            || code == HttpURLConnection.HTTP_SEE_OTHER
                            || code == 307 || code == 308) {
                            String loc = c.getHeaderField("Location");
                            c.disconnect();
                            // A redirect with no Location header is rejected with the same
                            // urlAjena code as a disallowed host.
                            if (loc == null || redirigs >= 5) {
                                call.reject("urlAjena: redirección no válida", "urlAjena");
                                return;
                            }
                            // Location is resolved against the current URL. A relative value like
                            // "/v2/app.apk" keeps the current host and is still checked at the top
                            // of the loop.
                            aBajar = new URL(aBajar, loc);
                            continue;
                        }
                        // Only 200 proceeds. Any other status, including other 2xx codes such as
                        // 206, is rejected as httpError.
                        if (code != HttpURLConnection.HTTP_OK) {
                            c.disconnect();
                            call.reject("HTTP " + code, "httpError");
                            return;
                        }
                        conn = c;
                        break;
                    }
                    // conn is non-null here because the loop only ends by break after assigning
                    // it, or by return. getContentLengthLong returns -1 when the header is absent.
                    total = conn.getContentLengthLong();

                    long bajados = 0;
                    int ultimoPct = -1;
                    try (InputStream in = conn.getInputStream();
                         OutputStream out = new FileOutputStream(archivo)) {
                        byte[] buf = new byte[65536];
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            out.write(buf, 0, n);
                            bajados += n;
                            // With no known length, no progress events are sent.
                            if (total > 0) {
                                // The product is computed in long, so large files do not overflow
                                // int. An event is sent only when the whole percent changes. For
                                // example, a 50,000,000-byte file needs at least about 763 reads
                                // of 64 KiB but sends at most 101 events.
                                int pct = (int) (bajados * 100 / total);
                                if (pct != ultimoPct) {
                                    ultimoPct = pct;
                                    JSObject ev = new JSObject();
                                    ev.put("pct", pct);
                                    notifyListeners("apkProgress", ev);
                                }
                            }
                        }
                    } finally {
                        conn.disconnect();
                    }

                    // Una respuesta truncada (Content-Length declarado vs
                    // bytes realmente leídos) se rechaza como descarga
                    // incompleta, no se instala. Si no hay Content-Length
                    // (chunked), sha256+firma son el respaldo.
                    if (total > 0 && bajados != total) {
                        archivo.delete();
                        call.reject("descarga incompleta", "descargaIncompleta");
                        return;
                    }

                    // Verificación sha256 (si vino) Y coherencia del APK
                    // ANTES de instalar: mismo paquete, versión mayor e
                    // igual firmante. El instalador del SISTEMA también lo
                    // exige; esto falla antes, con diagnóstico útil. El
                    // archivo inválido se borra.
                    String problema = problemaDelApk(archivo, sha256Esperado);
                    if (problema != null) {
                        archivo.delete();
                        boolean noMasNuevo =
                            NO_MAS_NUEVO.equals(problema);
                        // Contrato con el shell: el código separa "versión
                        // no más nueva" ("apkNoMasNuevo") de cualquier otro
                        // motivo ("apkAjeno"). El mensaje lleva el detalle.
                        String codigo = noMasNuevo ? "apkNoMasNuevo" : "apkAjeno";
                        call.reject(noMasNuevo ? "apkNoMasNuevo: " + problema
                                               : "apkAjeno: " + problema, codigo);
                        return;
                    }

                    // Todo verificó: recién ahora se ofrece al instalador.
                    Uri uri = FileProvider.getUriForFile(
                        getContext(), getContext().getPackageName() + ".fileprovider", archivo);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(uri, "application/vnd.android.package-archive");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    getContext().startActivity(i);
                    // Resolving means the system installer was started, not that the update was
                    // installed.
                    call.resolve();
                } catch (Exception e) {
                    // Any exception removes the partial file. This reject carries only a message,
                    // with no code.
                    if (archivo != null && archivo.exists()) archivo.delete();
                    call.reject("descarga falló: " + e.getMessage());
                }
            }
        }).start();
    }

    /** Hosts permitidos al descargar un update. El sha256 valida el archivo,
     *  pero NO adónde conecta el updater: un servidor comprometido no debe
     *  poder redirigir a un host ajeno. */
    private static final java.util.List<String> HOSTS_PERMITIDOS = java.util.Arrays.asList(
        "descargas-app.example", "app-origen.example", "cdn.app-origen.example");

    /** URL de update válida: https (protocolo EXACTO), SIN user-info
     *  (autoridad camuflada), SIN puerto explícito salvo 443, y con host
     *  EXACTO en la allowlist (no basta startsWith: blinda subdominios
     *  ajenos). Se aplica a la URL de entrada y a cada redirect. */
    private static boolean urlPermitida(String u) {
        if (u == null) return false;
        try {
            URL parsed = new URL(u);
            if (!"https".equalsIgnoreCase(parsed.getProtocol())) return false;
            if (parsed.getUserInfo() != null) return false;
            int port = parsed.getPort();
            if (port != -1 && port != 443) return false;
            // Lowercasing uses Locale.ROOT so case variants of a listed host match under every
            // device locale. A Turkish locale, for instance, would lower "I" to a dotless i.
            String host = parsed.getHost() == null
                ? "" : parsed.getHost().toLowerCase(java.util.Locale.ROOT);
            return HOSTS_PERMITIDOS.contains(host);
        } catch (Exception e) { return false; }
    }

    /** Motivo de rechazo cuando el APK no es más nuevo que el instalado. */
    private static final String NO_MAS_NUEVO = "versi\u00f3n no m\u00e1s nueva";

    /**
     * Verifica el APK descargado ANTES de instalar. El hash viaja por el
     * mismo canal que el archivo, así que por sí solo NO autentica el
     * ORIGEN (defensa en profundidad): el sha256 se cumple si vino
     * declarado; y el archivo es un update legítimo = mismo paquete que
     * esta app, versión MAYOR, y MISMO firmante. Android ya exige mismo
     * paquete + firma en el instalador del sistema; comprobar esto ANTES
     * convierte fallos opacos del sistema en rechazos claros. Devuelve el
     * motivo del rechazo o null si el APK es válido. */
    @SuppressWarnings("deprecation") // getPackageInfo: mismo call ya usado en supported()
    private String problemaDelApk(File apk, String sha256Esperado)
            throws PackageManager.NameNotFoundException, IOException,
                   NoSuchAlgorithmException {
        // An absent or blank sha256 skips only the hash comparison. The package, version and
        // signer checks always run.
        if (sha256Esperado != null && !sha256Esperado.trim().isEmpty()) {
            String esperado = sha256Esperado.trim();
            // The comparison ignores case because hex() always produces lowercase while the
            // expected value may be uppercase.
            if (!esperado.equalsIgnoreCase(sha256DeArchivo(apk))) {
                return "sha256 distinto";
            }
        }

        PackageManager pm = getContext().getPackageManager();
        String propio = getContext().getPackageName();
        // On 28+ both flags are requested so that signingInfo and the legacy signatures array are
        // both filled, and certificados merges them.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
            : PackageManager.GET_SIGNATURES;
        PackageInfo archivo =
            pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // getPackageArchiveInfo returns null when the file cannot be parsed as an APK.
        if (archivo == null) return "no se pudo leer el APK";
        if (!propio.equals(archivo.packageName)) {
            return "otro paquete (" + archivo.packageName + ")";
        }
        PackageInfo instalado = pm.getPackageInfo(propio, flags);
        // An equal versionCode is also rejected, so reinstalling the same build reports
        // NO_MAS_NUEVO.
        if (versionCode(archivo) <= versionCode(instalado)) {
            return NO_MAS_NUEVO;
        }
        java.util.Set<String> inst = certificados(instalado);
        java.util.Set<String> arch = certificados(archivo);
        // An empty set on either side rejects the APK. Otherwise one shared certificate
        // fingerprint is enough to accept it.
        if (inst.isEmpty() || arch.isEmpty()
                || java.util.Collections.disjoint(inst, arch)) {
            return "firmado con otra llave";
        }
        return null;
    }

    /** Versión del paquete: longVersionCode completo en 28+. */
    @SuppressWarnings("deprecation")
    private static long versionCode(PackageInfo pi) {
        // Below 28 only the int versionCode exists. getLongVersionCode also carries
        // versionCodeMajor in its high 32 bits.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? pi.getLongVersionCode() : pi.versionCode;
    }

    /** Huellas SHA-256 de los certificados firmantes: los de signingInfo
     *  en 28+ (firmantes del contenido o historial de firma) más las
     *  firmas clásicas. */
    private static java.util.Set<String> certificados(PackageInfo pi)
            throws NoSuchAlgorithmException {
        java.util.Set<String> out = new java.util.HashSet<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && pi.signingInfo != null) {
            // With several signers only the current content signers are taken. With a single
            // signer the history includes earlier keys after rotation, so old and new packages can
            // still share a fingerprint.
            android.content.pm.Signature[] sigs = pi.signingInfo
                .hasMultipleSigners()
                ? pi.signingInfo.getApkContentsSigners()
                : pi.signingInfo.getSigningCertificateHistory();
            if (sigs != null) {
                for (android.content.pm.Signature s : sigs) {
                    out.add(hex(sha256(s.toByteArray())));
                }
            }
        }
        // The legacy array is always added. The HashSet drops fingerprints it shares with the set
        // above.
        if (pi.signatures != null) {
            for (android.content.pm.Signature s : pi.signatures) {
                out.add(hex(sha256(s.toByteArray())));
            }
        }
        return out;
    }

    private static byte[] sha256(byte[] b) throws NoSuchAlgorithmException {
        return MessageDigest.getInstance("SHA-256").digest(b);
    }

    private static String sha256DeArchivo(File f)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[65536];
            int n;
            while ((n = in.read(b)) > 0) md.update(b, 0, n);
        }
        return hex(md.digest());
    }

    /**
     * Each byte becomes two lowercase hex digits. %02x prints a negative byte unsigned, so -1
     * becomes "ff" and a 32-byte digest becomes 64 characters.
     */
    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
        return sb.toString();
    }

    @PluginMethod
    public void canInstall(PluginCall call) {
        // Below Android 8 there is no per-app install permission, so allowed stays true.
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                allowed = getContext().getPackageManager().canRequestPackageInstalls();
            } catch (Throwable t) {
                call.reject("sinPermiso");
                return;
            }
        }
        JSObject ret = new JSObject(); ret.put("allowed", allowed); call.resolve(ret);
    }

    @PluginMethod
    public void supported(PluginCall call) {
        boolean supported = false;
        try {
            android.content.pm.PackageInfo pi = getContext().getPackageManager()
                .getPackageInfo(getContext().getPackageName(), PackageManager.GET_PERMISSIONS);
            // This reports only whether REQUEST_INSTALL_PACKAGES is declared in the manifest, not
            // whether the user granted installs.
            if (pi.requestedPermissions != null) for (String p : pi.requestedPermissions)
                if ("android.permission.REQUEST_INSTALL_PACKAGES".equals(p)) { supported = true; break; }
        } catch (Exception ignored) { }
        JSObject ret = new JSObject(); ret.put("supported", supported); call.resolve(ret);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        // Below Android 8 no screen opens, and the call still resolves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + getContext().getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(i);
        }
        call.resolve();
    }
}
