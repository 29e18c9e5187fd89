// Suplente de la tarjeta SD del teléfono: el proveedor de documentos de almacenamiento externo
// (com.android.externalstorage.documents) sobre una carpeta, con su volumen extraíble en StorageManager
// y su tamaño en StatFs. Los documentos se llaman como en Android: "<volumen>:<ruta>".
package suplentes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

public class ProveedorSd extends DocumentsProvider {

    public static final String AUTORIDAD = "com.android.externalstorage.documents";
    public static final String VOLUMEN = "1A2B-3C4D";
    private static final String[] COLUMNAS_RAIZ = { Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS };
    private static final String[] COLUMNAS = { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE, Document.COLUMN_FLAGS, Document.COLUMN_LAST_MODIFIED };

    static File raiz;

    /** Inserta la tarjeta: una carpeta nueva de bloques de 4 KiB, su volumen y el proveedor de documentos. */
    public static File insertar(int bloques) throws IOException {
        raiz = Files.createTempDirectory("tarjeta-sd").toFile();
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTORIDAD;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(ProveedorSd.class).create(info);
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder(VOLUMEN, raiz, "Tarjeta SD",
                UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).setIsPrimary(false).setIsRemovable(true).setFsUuid(VOLUMEN).build());
        ShadowStatFs.registerStats(raiz, bloques, bloques, bloques);
        return raiz;
    }

    private static File archivo(String docId) throws FileNotFoundException {
        if (raiz == null || !docId.startsWith(VOLUMEN + ":")) throw new FileNotFoundException(docId);
        return new File(raiz, docId.substring(VOLUMEN.length() + 1));
    }

    private static String docId(File f) {
        return VOLUMEN + ":" + raiz.toPath().relativize(f.toPath());
    }

    private static void fila(MatrixCursor c, File f) {
        // Every file that is not a directory is reported as application/octet-stream in this stub,
        // unlike Android's external storage provider, which takes the MIME type from the file's
        // extension. The flags here also leave out FLAG_SUPPORTS_RENAME, which that provider sets
        // on writable documents, even though renameDocument below does rename.
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, docId(f))
                .add(Document.COLUMN_DISPLAY_NAME, f.equals(raiz) ? VOLUMEN : f.getName())
                .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, f.length())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE
                        | (f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : 0))
                .add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public Cursor queryRoots(String[] proyeccion) {
        MatrixCursor c = new MatrixCursor(proyeccion != null ? proyeccion : COLUMNAS_RAIZ);
        c.newRow().add(Root.COLUMN_ROOT_ID, VOLUMEN).add(Root.COLUMN_DOCUMENT_ID, VOLUMEN + ":")
                .add(Root.COLUMN_TITLE, "Tarjeta SD").add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD);
        return c;
    }

    @Override
    public Cursor queryDocument(String docId, String[] proyeccion) throws FileNotFoundException {
        File f = archivo(docId);
        if (!f.exists()) throw new FileNotFoundException(docId);
        MatrixCursor c = new MatrixCursor(proyeccion != null ? proyeccion : COLUMNAS);
        fila(c, f);
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String padreId, String[] proyeccion, String orden) throws FileNotFoundException {
        MatrixCursor c = new MatrixCursor(proyeccion != null ? proyeccion : COLUMNAS);
        File[] hijos = archivo(padreId).listFiles();
        if (hijos != null) for (File f : hijos) fila(c, f);
        return c;
    }

    @Override
    public ParcelFileDescriptor openDocument(String docId, String modo, CancellationSignal senal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(archivo(docId), ParcelFileDescriptor.parseMode(modo));
    }

    @Override
    public String createDocument(String padreId, String mime, String nombre) throws FileNotFoundException {
        File dir = archivo(padreId);
        File f = new File(dir, nombre);
        for (int i = 1; f.exists(); i++) f = new File(dir, nombre.replaceFirst("(\\.[^.]*)?$", " (" + i + ")$1"));
        try {
            if (Document.MIME_TYPE_DIR.equals(mime) ? !f.mkdir() : !f.createNewFile()) throw new FileNotFoundException(nombre);
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return docId(f);
    }

    @Override
    public String renameDocument(String docId, String nombre) throws FileNotFoundException {
        File f = archivo(docId);
        File nuevo = new File(f.getParentFile(), nombre);
        if (nuevo.exists() || !f.renameTo(nuevo)) throw new FileNotFoundException(nombre);
        return docId(nuevo);
    }

    @Override
    public void deleteDocument(String docId) throws FileNotFoundException {
        File f = archivo(docId);
        File[] hijos = f.listFiles();
        if (hijos != null) for (File h : hijos) deleteDocument(docId(h));
        if (!f.delete()) throw new FileNotFoundException(docId);
    }

    @Override
    public boolean isChildDocument(String padreId, String docId) {
        return docId.startsWith(padreId.endsWith(":") ? padreId : padreId + "/");
    }
}
