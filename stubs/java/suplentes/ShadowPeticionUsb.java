// Suplente de UsbRequest: la petición IN queda en vuelo en la conexión suplente hasta que el aparato conteste.
package suplentes;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * queue hands its ByteBuffer to the ShadowConexionUsb extracted in initialize as that connection's
 * single in-flight request, which requestWait there fills; a second queue replaces the first,
 * unlike Android, which can keep several requests queued.
 */
@Implements(UsbRequest.class)
public class ShadowPeticionUsb {

    @RealObject UsbRequest real;
    private ShadowConexionUsb conexion;
    ByteBuffer buffer;

    @Implementation
    protected boolean initialize(UsbDeviceConnection c, UsbEndpoint ep) {
        conexion = Shadow.extract(c);
        return !conexion.cerrada;
    }

    @Implementation
    protected boolean queue(ByteBuffer b) {
        if (conexion == null || conexion.cerrada) return false;
        buffer = b;
        conexion.enVuelo = this;
        return true;
    }

    @Implementation
    protected void close() {
        if (conexion != null && conexion.enVuelo == this) conexion.enVuelo = null;
    }
}
