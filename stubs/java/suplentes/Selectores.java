// Suplente de los selectores y diálogos del sistema: contesta cada startActivityForResult de la app como
// lo haría el usuario (el árbol de la tarjeta SD en ACTION_OPEN_DOCUMENT_TREE, un documento nuevo en la
// tarjeta en ACTION_CREATE_DOCUMENT) y cada pedido de permisos de Android (concedido o negado).
package suplentes;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public final class Selectores {

    /** El usuario cierra el selector sin elegir. */
    public static volatile boolean cancelar = false;
    /** Lo que el usuario contesta en el diálogo de permisos. */
    public static volatile boolean concederPermisos = true;

    static void reiniciar() {
        cancelar = false;
        concederPermisos = true;
    }

    /** Contesta lo que la actividad haya pedido al sistema. */
    static void contestar(Activity actividad) {
        ShadowActivity sa = shadowOf(actividad);
        ShadowActivity.IntentForResult pedido = sa.getNextStartedActivityForResult();
        if (pedido == null) return;
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(pedido.intent.getAction())) {
            String[] permisos = pedido.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] resultados = new int[permisos.length];
            Arrays.fill(resultados, concederPermisos ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            if (concederPermisos) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permisos);
            sa.receiveResult(pedido.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permisos)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, resultados));
            return;
        }
        Uri elegido = cancelar ? null : elegir(pedido.intent);
        // The result carries only the chosen URI, with no FLAG_GRANT_* URI permission flags. The
        // system picker sets those flags on the Intent it returns.
        sa.receiveResult(pedido.intent, elegido != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                elegido != null ? new Intent().setData(elegido) : null);
    }

    private static Uri elegir(Intent pedido) {
        String raiz = ProveedorSd.VOLUMEN + ":";
        if (ProveedorSd.raiz == null) return null; // sin tarjeta no hay nada que elegir
        switch (String.valueOf(pedido.getAction())) {
            case Intent.ACTION_OPEN_DOCUMENT_TREE:
                return DocumentsContract.buildTreeDocumentUri(ProveedorSd.AUTORIDAD, raiz);
            case Intent.ACTION_CREATE_DOCUMENT:
                try {
                    return DocumentsContract.createDocument(RuntimeEnvironment.getApplication().getContentResolver(),
                            DocumentsContract.buildDocumentUri(ProveedorSd.AUTORIDAD, raiz),
                            pedido.getType(), pedido.getStringExtra(Intent.EXTRA_TITLE));
                } catch (Exception e) {
                    return null;
                }
            default:
                return null;
        }
    }
}
