package com.tallafen.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * TarjetaSd — escritura sobre microSD con Storage Access Framework.
 *
 *   1. `elegir()` abre el selector del sistema para elegir una carpeta y pide
 *      permiso persistente de lectura+escritura sobre ella.
 *   2. `escribir({ uri, nombre, data })` graba el archivo (data en base64) a partir
 *      de ese permiso, sin ningún diálogo más.
 *
 * Devuelve el SHA-256 del archivo ya escrito, releído desde la propia tarjeta,
 * para que el usuario compruebe que el contenido es el esperado.
 */
@CapacitorPlugin(name = "TarjetaSd")
public class TarjetaSdPlugin extends Plugin {

    // ————— selector —————

    @PluginMethod
    public void abrirAjustes(PluginCall call) {
        // NEW_TASK lets the settings screen start from a non-Activity context; if no activity
        // handles the action, the call is rejected instead of throwing.
        try {
            Intent ajustes = new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
            ajustes.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(ajustes);
            call.resolve();
        } catch (Exception e) {
            call.reject("No se pudo abrir Ajustes: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void elegir(PluginCall call) {
        // These flags ask the picker for read, write and subtree access to the chosen folder; the
        // answer arrives in alElegir.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        startActivityForResult(call, intent, "alElegir");
    }

    @ActivityCallback
    private void alElegir(PluginCall call, ActivityResult result) {
        // Without a pending call there is nothing to resolve or reject.
        if (call == null) return;

        // Back, a missing intent and an intent without a URI all count as cancellation, rejected
        // with code CANCELADO.
        if (result.getResultCode() != Activity.RESULT_OK
                || result.getData() == null
                || result.getData().getData() == null) {
            call.reject("cancelado", "CANCELADO");
            return;
        }

        Uri uri = result.getData().getData();
        try {
            // Only the read and write bits go into the persisted grant. Persisting keeps access
            // across restarts, which lets escribir work later without another dialog.
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
            getContext().getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (Exception ignored) {
            // Si no se puede persistir el permiso, se sigue con el que concedió el selector.
        }

        JSObject out = new JSObject();
        out.put("uri", uri.toString());
        call.resolve(out);
    }

    // ————— escritura —————

    @PluginMethod
    public void escribir(PluginCall call) {
        String treeUriStr = call.getString("uri");
        String nombre    = call.getString("nombre");
        String b64       = call.getString("data");

        // All three are checked here, before the thread starts, so the worker never sees a null.
        if (treeUriStr == null || nombre == null || b64 == null) {
            call.reject("uri, nombre y data requeridos");
            return;
        }

        Uri tree = Uri.parse(treeUriStr);

        // capture PluginCall so we can resolve/reject from the worker thread
        new Thread(
                new Runnable() {
                    public final void run() {
                        escribir(b64, tree, nombre, call);
                    }
                },
                "TarjetaSd-escribir").start();
    }

    private void escribir(String b64, Uri tree, String nombre, PluginCall call) {
        try {
            ContentResolver cr = getContext().getContentResolver();
            // Invalid base64 throws IllegalArgumentException, which is caught below and rejected
            // before anything is created on the card.
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);

            // Crea el documento nuevo a partir del treeUri (papá en la tarjeta). Si ya hay un
            // archivo con el mismo nombre, el nuevo lleva otro hasta quedar escrito.
            String parentDocId = DocumentsContract.getTreeDocumentId(tree);
            // The parent is the tree root itself, so the file lands directly in the chosen folder.
            Uri parent = DocumentsContract.buildDocumentUriUsingTree(tree, parentDocId);
            Uri docUri = DocumentsContract.createDocument(cr, parent, "application/octet-stream", nombre);
            if (docUri == null) {
                call.reject("No se pudo crear el archivo en la tarjeta.");
                return;
            }

            // The stream is closed before any old file is touched, so a failed write leaves the
            // earlier file in place.
            try (OutputStream out = cr.openOutputStream(docUri, "w")) {
                if (out == null) {
                    throw new Exception("sin flujo de escritura");
                }
                out.write(bytes);
                out.flush();
            }

            // Ya escrito el nuevo, borra el que tenía el mismo nombre y le da ese nombre al nuevo.
            boolean reemplazado = false;
            for (String[] hijo : hijos(tree)) {
                // The id check keeps the new document out of the delete: when no earlier file
                // existed, the new one already has nombre and would match.
                if (nombre.equals(hijo[1]) && !hijo[0].equals(DocumentsContract.getDocumentId(docUri))) {
                    Uri viejo = DocumentsContract.buildDocumentUriUsingTree(tree, hijo[0]);
                    // Every match is deleted, not just the first; reemplazado is true if at least
                    // one deletion succeeded.
                    reemplazado |= DocumentsContract.deleteDocument(cr, viejo);
                }
            }
            // Rename only after a deletion. If nothing was deleted, either the name was free and
            // the new file already has it, or the old file still holds it.
            if (reemplazado) {
                Uri renombrado = DocumentsContract.renameDocument(cr, docUri, nombre);
                // The provider may return a different URI after renaming and the old one may stop
                // resolving, so the returned one replaces it when present.
                if (renombrado != null) docUri = renombrado;
            }

            // Verifica hash releyendo desde la tarjeta (no desde el cliente).
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long leidos = 0;
            // A null stream leaves the digest of zero bytes and leidos at 0, which the caller can
            // compare with the expected size.
            try (InputStream in = cr.openInputStream(docUri)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while (in != null && (n = in.read(buf)) > 0) {
                    md.update(buf, 0, n);
                    leidos += n;
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md.digest()) {
                // Each byte becomes two lowercase hex digits, e.g. 0x0a gives "0a", so the SHA-256
                // string has 64 characters.
                hex.append(String.format("%02x", b));
            }

            // The name is read back because the file keeps a provider-chosen name when the old
            // file could not be deleted or the rename failed.
            String nombreReal = nombre;
            try (Cursor c = cr.query(docUri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) nombreReal = c.getString(0);
            }

            JSObject out = new JSObject();
            out.put("bytes", leidos);
            out.put("sha256", hex.toString());
            out.put("nombre", nombreReal);
            call.resolve(out);

        } catch (Exception e) {
            call.reject("escribir: " + e.getMessage(), e);
        }
    }

    // ————— limpieza —————

    /**
     * Vacía el árbol elegido: borra los hijos inmediatos del árbol. Rechaza el
     * árbol si está en la memoria interna del teléfono.
     */
    @PluginMethod
    public void vaciar(PluginCall call) {
        String treeUriStr = call.getString("uri");
        if (treeUriStr == null) {
            call.reject("uri requerido");
            return;
        }
        Uri tree = Uri.parse(treeUriStr);
        // A tree on the primary volume is refused before anything is deleted; every other volume
        // id is treated as a card.
        if ("primary".equalsIgnoreCase(volumenDe(tree))) {
            call.reject("No es una tarjeta: es la memoria del teléfono.", "INTERNA");
            return;
        }

        // capture PluginCall so we can resolve/reject from the worker thread
        new Thread(
                new Runnable() {
                    public final void run() {
                        vaciar(tree, call);
                    }
                },
                "TarjetaSd-vaciar").start();
    }

    private void vaciar(Uri tree, PluginCall call) {
        try {
            ContentResolver cr = getContext().getContentResolver();
            int borrados = 0;
            // Only immediate children are listed; borrados counts those the provider reports as
            // deleted. An exception stops the loop, and what was already deleted stays deleted.
            for (String[] hijo : hijos(tree)) {
                Uri doc = DocumentsContract.buildDocumentUriUsingTree(tree, hijo[0]);
                if (DocumentsContract.deleteDocument(cr, doc)) borrados++;
            }
            JSObject out = new JSObject();
            out.put("borrados", borrados);
            call.resolve(out);
        } catch (Exception e) {
            call.reject("vaciar: " + e.getMessage(), e);
        }
    }

    // ————— sistema de archivos —————

    /** Describe el árbol elegido: volumen, sistema de archivos, tamaño total y archivos. */
    @PluginMethod
    public void info(PluginCall call) {
        String treeUriStr = call.getString("uri");
        if (treeUriStr == null) {
            call.reject("uri requerido");
            return;
        }
        Uri tree = Uri.parse(treeUriStr);

        try {
            String volumenId = volumenDe(tree);
            JSObject out = new JSObject();
            // La interna y la SD se distinguen por el volumen que declara el árbol.
            out.put("interna", "primary".equalsIgnoreCase(volumenId));
            out.put("raiz", esRaiz(tree));

            String ruta = rutaDelVolumen(volumenId);
            String fs = sistemaDeArchivos(ruta);
            // fs is the empty string when no mount line matches, which makes fat32 false.
            out.put("fs", fs);
            // vfat, sdfat y msdos se cuentan como FAT32.
            out.put("fat32", fs.equals("vfat") || fs.equals("sdfat") || fs.equals("msdos"));

            long total = 0;
            try {
                // If the path cannot be queried, total stays 0 instead of failing the whole call.
                total = new StatFs(ruta).getTotalBytes();
            } catch (Exception ignored) {}
            out.put("total", total);

            JSONArray archivos = new JSArray();
            // Names only, in the order the provider returns them.
            for (String[] hijo : hijos(tree)) archivos.put(hijo[1]);
            out.put("archivos", archivos);

            call.resolve(out);
        } catch (Exception e) {
            call.reject("info: " + e.getMessage(), e);
        }
    }

    /** True si el árbol es la raíz del volumen y no una carpeta cualquiera dentro. */
    private static boolean esRaiz(Uri tree) {
        // SAF identifica los documentos como "<volumen>:<ruta>". La raíz es "<volumen>:".
        String docId = DocumentsContract.getTreeDocumentId(tree);
        // For example "primary:" is a root, "primary:Download" is not.
        return docId.endsWith(":");
    }

    /** Volumen al que apunta un árbol SAF; "primary" es la memoria del teléfono. */
    private static String volumenDe(Uri tree) {
        String docId = DocumentsContract.getTreeDocumentId(tree);
        int sep = docId.indexOf(':');
        // For example "primary:Download" gives "primary"; an id without a colon is returned whole.
        return sep >= 0 ? docId.substring(0, sep) : docId;
    }

    /**
     * Ruta real desde donde se puede preguntar por el sistema de archivos y el tamaño.
     * Desde API 30 la busca en StorageManager por el UUID del volumen ("primary" es el
     * volumen primario); si no la encuentra, usa "/storage/<volumen>".
     */
    private String rutaDelVolumen(String volumenId) {
        StorageManager sm = (StorageManager) getContext().getSystemService(Context.STORAGE_SERVICE);
        if (sm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            for (StorageVolume vol : sm.getStorageVolumes()) {
                // A card matches by UUID; the id "primary" instead matches the volume that reports
                // isPrimary.
                boolean es = volumenId.equalsIgnoreCase(vol.getUuid()) || "primary".equalsIgnoreCase(volumenId) && vol.isPrimary();
                // getDirectory is null for a volume that is not mounted; such a volume is skipped.
                if (es && vol.getDirectory() != null) {
                    return vol.getDirectory().getAbsolutePath();
                }
            }
        }
        // Also the path used below API 30, e.g. "/storage/1234-ABCD".
        return "/storage/" + volumenId;
    }

    /**
     * Tipo de sistema de archivos según /proc/mounts: el de la última línea cuyo punto
     * de montaje coincide con la ruta o termina en su último componente, sin contar las
     * capas FUSE/sdcardfs sobre la tarjeta si hay un montaje real. Cadena vacía si no hay ninguna.
     */
    private static String sistemaDeArchivos(String ruta) {
        String mejorFs = "";
        try (BufferedReader br = new BufferedReader(new FileReader("/proc/mounts"))) {
            String linea;
            while ((linea = br.readLine()) != null) {
                // Fields are device, mount point and type first, separated by single spaces.
                String[] p = linea.split(" ");
                // Matching the last path component also catches the underlying mount, e.g.
                // "/mnt/media_rw/1234-ABCD" for ruta "/storage/1234-ABCD".
                if (p.length >= 3 && (p[1].equals(ruta) || p[1].endsWith("/" + new File(ruta).getName()))) {
                    boolean capa = p[2].startsWith("fuse") || p[2].equals("sdcardfs");
                    // A real filesystem overwrites any earlier pick, so the last one wins; a FUSE
                    // or sdcardfs layer is taken only while nothing has been picked yet.
                    if (!capa || mejorFs.isEmpty()) mejorFs = p[2];
                }
            }
        } catch (Exception ignored) {}
        // Stays empty if /proc/mounts cannot be read or nothing matched.
        return mejorFs;
    }

    // ————— helpers —————

    /** Lista [docId, nombre] de los hijos inmediatos del árbol. */
    private List<String[]> hijos(Uri tree) {
        List<String[]> out = new ArrayList<>();
        String parentDocId = DocumentsContract.getTreeDocumentId(tree);
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentDocId);
        ContentResolver cr = getContext().getContentResolver();
        String[] proj = { DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                           DocumentsContract.Document.COLUMN_DISPLAY_NAME };
        // A null cursor yields an empty list. Indexes 0 and 1 follow the order of proj.
        try (Cursor c = cr.query(children, proj, null, null, null)) {
            while (c != null && c.moveToNext()) {
                out.add(new String[]{ c.getString(0), c.getString(1) });
            }
        }
        return out;
    }
}
