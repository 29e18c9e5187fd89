// Suplente de UsbDeviceConnection: las transferencias van al AparatoUsb suplente en vez de a un aparato real.
package suplentes;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class ShadowConexionUsb {

    AparatoUsb aparato;
    volatile boolean cerrada;
    /** La UsbRequest IN en vuelo (la que espera requestWait). */
    volatile ShadowPeticionUsb enVuelo;

    @Implementation
    protected boolean claimInterface(UsbInterface itfc, boolean forzar) {
        // Succeeds for any interface while a device is set and the connection is open; forzar is
        // ignored.
        return aparato != null && !cerrada;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface itfc) {
        return !cerrada;
    }

    @Implementation
    protected void close() {
        cerrada = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int largo, int timeout) {
        if (cerrada || aparato == null) return -1;
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            aparato.recibir(Arrays.copyOf(buf, largo));
            return largo;
        }
        try {
            return aparato.leer(buf, largo, timeout);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    @Implementation
    protected int controlTransfer(int tipo, int peticion, int valor, int indice, byte[] buf, int largo, int timeout) {
        if (cerrada || aparato == null) return -1;
        // SET_REPORT de clase: un informe de salida por el endpoint 0
        if (tipo == (UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01) && peticion == 0x09 && buf != null) {
            aparato.recibir(Arrays.copyOf(buf, largo));
            return largo;
        }
        // Any other request returns 0 and reaches no device, unlike Android, which sends it to the
        // device.
        return 0; // peticiones estándar (CLEAR_FEATURE…): aceptadas, sin datos
    }

    /** Espera a que el aparato conteste la UsbRequest en vuelo; null si se cierra o se interrumpe. */
    @Implementation
    protected UsbRequest requestWait() {
        ShadowPeticionUsb p = enVuelo;
        byte[] buf = new byte[p == null ? 0 : p.buffer.remaining()];
        try {
            while (p != null && !cerrada) {
                int n = aparato.leer(buf, buf.length, 100);
                if (n >= 0) {
                    p.buffer.put(buf, 0, n);
                    enVuelo = null;
                    return p.real;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }
}
