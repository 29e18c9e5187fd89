// Suplente de Os.lseek: la posición real del descriptor (la de su FileChannel), como en un teléfono.
package suplentes;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Os.class)
public class ShadowOsPosicion {

    @Implementation
    protected static long lseek(FileDescriptor fd, long desplazamiento, int desde) throws ErrnoException {
        // Sin cerrar el flujo: cerrarlo cerraría el descriptor.
        FileChannel canal = new FileInputStream(fd).getChannel();
        try {
            long base = desde == OsConstants.SEEK_SET ? 0 : desde == OsConstants.SEEK_CUR ? canal.position() : canal.size();
            canal.position(base + desplazamiento);
            return canal.position();
        } catch (IOException e) {
            throw new ErrnoException("lseek", OsConstants.EBADF);
        }
    }

    @Implementation
    protected static long sysconf(int nombre) {
        // Gives -1 for every name; Android returns the named setting's value.
        return -1;
    }
}
