// Suplente del diálogo de permiso USB y del acceso a los aparatos suplentes: requestPermission contesta
// por el PendingIntent con EXTRA_PERMISSION_GRANTED (concedido o negado, como elija el usuario) y
// openDevice da una conexión que habla con el AparatoUsb enchufado.
package suplentes;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbManagerAparatos extends ShadowUsbManager {

    /** Lo que el usuario contesta en el diálogo de permiso. */
    public static volatile boolean concederPermiso = true;

    /**
     * Replies at once with no dialog; Android asks the user unless permission is already held.
     */
    @Implementation
    protected void requestPermission(UsbDevice dispositivo, PendingIntent pi) {
        boolean concede = concederPermiso;
        if (concede) grantPermission(dispositivo);
        Intent respuesta = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, dispositivo)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, concede);
        try {
            pi.send(RuntimeEnvironment.getApplication(), 0, respuesta);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice dispositivo) {
        UsbDeviceConnection conexion = super.openDevice(dispositivo);
        ((ShadowConexionUsb) Shadow.extract(conexion)).aparato = AparatoUsb.enchufados.get(dispositivo.getDeviceName());
        return conexion;
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        concederPermiso = true;
        AparatoUsb.enchufados.clear();
    }
}
