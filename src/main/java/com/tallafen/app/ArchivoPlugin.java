package com.tallafen.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Plugin "Archivo": comparte un archivo (p. ej. un PDF) con otra app del
 * teléfono vía FileProvider (content://) + ACTION_SEND, o lo guarda en
 * Descargas.
 */
@CapacitorPlugin(name = "Archivo")
public class ArchivoPlugin extends Plugin {

    /** Abre el archivo con la app del sistema. Si viene "paquete", fuerza
     *  esa aplicación (p. ej. Telegram); si no, muestra el selector del
     *  teléfono. */
    private void abrir(File archivo, String mime, String paquete, boolean selector) {
        Uri uri = FileProvider.getUriForFile(
            getContext(), getContext().getPackageName() + ".fileprovider", archivo);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mime);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        share.putExtra(Intent.EXTRA_TITLE, archivo.getName());
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // When a package is set, only that app can receive the intent. If it is not installed,
        // startActivity throws ActivityNotFoundException, which compartir maps to "sinApp".
        if (paquete != null) share.setPackage(paquete);
        Intent chooser = selector
            ? Intent.createChooser(share, archivo.getName())
            : share;
        // El chooser es un Intent nuevo: también necesita el permiso de
        // lectura del URI. Selector y "paquete" lo llevan por igual.
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Started from the activity, so no NEW_TASK flag is needed. getActivity() must be non-null
        // at this point.
        getActivity().startActivity(chooser);
    }

    /** Busca un archivo por nombre exacto dentro de Descargas vía MediaStore
     *  (API 29+, sin permisos "todos los archivos" —la app solo ve lo que ella
     *  creó). Devuelve su content:// o null. El comodín final de la ruta
     *  cubre también subcarpetas de Descargas. */
    private Uri buscarEnDescargas(android.content.ContentResolver cr, String prefijo) {
        // Below Q this always returns null, so reemplazar falls back to inserting a new entry.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        Uri coleccion = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        String[] proj = { android.provider.MediaStore.Downloads._ID };
        String sel = android.provider.MediaStore.Downloads.DISPLAY_NAME + "=? AND "
            + android.provider.MediaStore.Downloads.RELATIVE_PATH + " LIKE ?";
        // "Download%" matches the Downloads folder and any subfolder of it. If several rows share
        // the name, the first one returned is used.
        String[] args = { prefijo, android.os.Environment.DIRECTORY_DOWNLOADS + "%" };
        try (Cursor c = cr.query(coleccion, proj, sel, args, null)) {
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                return android.content.ContentUris.withAppendedId(coleccion, id);
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** ¿El archivo "nombre" ya está en Descargas? En Android < 29 (sin
     *  MediaStore) se responde sabe:false. No lee ni escribe nada: solo
     *  consulta si existe. */
    @PluginMethod
    public void existe(PluginCall call) {
        JSObject ret = new JSObject();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { ret.put("sabe", false); ret.put("existe", false); call.resolve(ret); return; }
        String nombre = call.getString("nombre", "");
        Uri uri = buscarEnDescargas(getContext().getContentResolver(), nombre);
        ret.put("sabe", true);
        ret.put("existe", uri != null);
        call.resolve(ret);
    }

    /** Guarda el archivo en Descargas (visible, sobrevive a la app).
     *  params: base64, nombre, mime, reemplazar. Sin permisos de
     *  almacenamiento por MediaStore (Android 10+). Resuelve {ruta}. */
    @PluginMethod
    public void guardarDescargas(PluginCall call) {
        String base64 = call.getString("base64");
        String nombre = call.getString("nombre", "respaldo.pdf");
        String mime = call.getString("mime", "application/pdf");
        if (base64 == null) { call.reject("sin datos"); return; }
        try {
            // Malformed base64 throws IllegalArgumentException, which reaches the outer catch as
            // "No se pudo guardar".
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Sin MediaStore: se queda en la carpeta privada y se ABRE.
                // La ruta devuelta queda vacía.
                File tmp = escribirTemporal(nombre, bytes);
                abrir(tmp, mime, null, true);
                JSObject ret = new JSObject(); ret.put("ruta", ""); call.resolve(ret); return;
            }
            ContentResolver cr = getContext().getContentResolver();
            // Si pide reemplazar, reusa el archivo existente del mismo nombre.
            boolean reemplazar = call.getBoolean("reemplazar", false);
            Uri existente = reemplazar ? buscarEnDescargas(cr, nombre) : null;
            Uri uri = null;
            boolean escrito = false;
            if (existente != null) {
                // mismo nombre → se sobreescribe; si no se puede, se crea uno nuevo
                try (OutputStream os = cr.openOutputStream(existente, "wt")) {
                    if (os != null) { os.write(bytes); escrito = true; }
                } catch (Exception ignored) {}
                // If the overwrite fails (null stream or exception), a new entry is inserted below
                // and the old file stays as it was.
                if (escrito) uri = existente;
            }
            if (!escrito) {
                ContentValues cv = new ContentValues();
                cv.put(android.provider.MediaStore.Downloads.DISPLAY_NAME, nombre);
                cv.put(android.provider.MediaStore.Downloads.MIME_TYPE, mime);
                cv.put(android.provider.MediaStore.Downloads.RELATIVE_PATH, android.os.Environment.DIRECTORY_DOWNLOADS);
                // On a name collision MediaStore may store a different name, e.g. "respaldo
                // (1).pdf". The query further down picks that name up.
                uri = cr.insert(android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri == null) { call.reject("No se pudo crear el archivo en Descargas."); return; }
                try (OutputStream os = cr.openOutputStream(uri)) {
                    if (os == null) { call.reject("No se pudo escribir en Descargas."); return; }
                    os.write(bytes);
                }
            }
            // Consulta DISPLAY_NAME del URI resultante: si el sistema renombró
            // por colisión, el nombre real se usa en la ruta devuelta.
            String nombreReal = nombre;
            try (Cursor c = cr.query(uri, new String[]{ android.provider.MediaStore.Downloads.DISPLAY_NAME }, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null) nombreReal = c.getString(0);
            } catch (Exception ignored) {}
            JSObject ret = new JSObject();
            // ruta is relative to shared storage, e.g. "Download/respaldo.pdf", not an absolute
            // path.
            ret.put("ruta", android.os.Environment.DIRECTORY_DOWNLOADS + "/" + nombreReal);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("No se pudo guardar: " + e.getMessage());
        }
    }

    private File escribirTemporal(String nombre, byte[] bytes) throws java.io.IOException {
        File dir = new File(getContext().getCacheDir(), "compartir");
        if (!dir.exists()) dir.mkdirs();
        File[] viejas = dir.listFiles();
        if (viejas != null) {
            // After this, only the file from the latest call stays in "compartir".
            for (File vieja : viejas) vieja.delete(); // regenera siempre
        }
        // Slashes and backslashes become "_", so "a/b.pdf" is written as "a_b.pdf" directly inside
        // the folder.
        File archivo = new File(dir, nombre.replaceAll("[/\\\\]", "_"));
        try (FileOutputStream fos = new FileOutputStream(archivo)) {
            fos.write(bytes);
        }
        return archivo;
    }

    /** Params: base64 (PDF), nombre, mime y, si se conoce el destino,
     *  "paquete" (p. ej. org.telegram.messenger): se envía directo a esa
     *  app, sin selector. Resuelve cuando se abrió (no cuando se eligió o
     *  se envió): "la app abrió" NO es "se mandó". Sin app →
     *  reject("sinApp"); el resto de fallos → "No se pudo compartir: …". */
    @PluginMethod
    public void compartir(PluginCall call) {
        String base64 = call.getString("base64");
        String nombre = call.getString("nombre", "respaldo.pdf");
        String mime = call.getString("mime", "application/pdf");
        String paquete = call.getString("paquete");   // opcional
        if (base64 == null) { call.reject("sin datos"); return; }
        try {
            // Sin "paquete" se muestra el selector; si ninguna app puede
            // recibirlo, salta ActivityNotFoundException.
            abrir(escribirTemporal(nombre, Base64.decode(base64, Base64.DEFAULT)),
                mime, paquete, paquete == null);
            // This resolves once the target activity is started. The app may still cancel or never
            // send.
            call.resolve();
        } catch (android.content.ActivityNotFoundException e) {
            call.reject("sinApp");
        } catch (Exception e) {
            call.reject("No se pudo compartir: " + e.getMessage());
        }
    }
}
