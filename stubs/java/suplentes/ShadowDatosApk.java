// Suplente de la lectura de un APK para verificar su firma (MemoryMappedFileDataSource): Android mapea el
// archivo en memoria, lo que aquí no se puede; se leen los mismos bytes con un FileChannel.
package suplentes;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
public class ShadowDatosApk {

    @RealObject Object fuente;

    @Implementation
    protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digestor, long desde, int largo)
            throws IOException {
        FileDescriptor fd = ReflectionHelpers.getField(fuente, "mFd");
        long inicio = ReflectionHelpers.<Long>getField(fuente, "mFilePosition") + desde;
        // Sin cerrar el flujo: cerrarlo cerraría el descriptor del APK.
        FileChannel canal = new FileInputStream(fd).getChannel();
        ByteBuffer datos = ByteBuffer.allocate(largo);
        while (datos.hasRemaining()) {
            if (canal.read(datos, inicio + datos.position()) < 0) throw new EOFException();
        }
        datos.flip();
        ReflectionHelpers.callInstanceMethod(digestor, "consume", ClassParameter.from(ByteBuffer.class, datos));
    }
}
