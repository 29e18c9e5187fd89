// Suplente de ParcelFileDescriptor.dup() como en el teléfono: el duplicado comparte la descripción de archivo
// abierta (y con ella la posición) del original. El de Robolectric vuelve a abrir el archivo.
package suplentes;

import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowDescriptorDuplicado extends ShadowParcelFileDescriptor {

    private FileDescriptor delOriginal;

    @Implementation
    @Override
    protected ParcelFileDescriptor dup() throws IOException {
        ParcelFileDescriptor duplicado = super.dup();
        ((ShadowDescriptorDuplicado) Shadow.extract(duplicado)).delOriginal = getFileDescriptor();
        return duplicado;
    }

    @Implementation
    @Override
    protected FileDescriptor getFileDescriptor() {
        // A duplicate hands out the original's FileDescriptor, while Android gives it its own.
        return delOriginal != null ? delOriginal : super.getFileDescriptor();
    }
}
