// Suplente del paso de ContentResolver a DocumentsProvider: Robolectric llama a la forma vieja de query,
// que DocumentsProvider no atiende; se pasa a la de Bundle, como hace Android desde la versión 8.
package suplentes;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowConsultaDocumentos {

    @RealObject DocumentsProvider proveedor;

    @Implementation
    protected Cursor query(Uri uri, String[] proyeccion, String seleccion, String[] args, String orden) {
        // Android's own five-argument form throws; this one forwards instead.
        return proveedor.query(uri, proyeccion, ContentResolver.createSqlQueryBundle(seleccion, args, orden), null);
    }
}
