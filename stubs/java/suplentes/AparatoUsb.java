// Suplente de un aparato USB (aquí no hay ninguno enchufado): lo que el aparato contesta a nivel USB.
// El host escribe en su endpoint OUT (recibir) y lee de su endpoint IN los paquetes que el aparato responde.
// Eco es un aparato HID que devuelve cada informe que se le escribe (Coldcard, Trezor o un HID cualquiera).
package suplentes;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

public abstract class AparatoUsb {

    static final Map<String, AparatoUsb> enchufados = new ConcurrentHashMap<>();
    /** Paquete IN que hace fallar la transferencia, como un endpoint atascado (STALL). */
    static final byte[] ATASCO = new byte[0];
    private static int siguiente = 2;

    public final UsbDevice dispositivo;
    private final LinkedBlockingDeque<byte[]> paraElHost = new LinkedBlockingDeque<>();
    /** El host esperó un paquete desde el hilo principal (en el teléfono, la app se congela mientras tanto). */
    public volatile boolean esperadoEnHiloPrincipal;

    protected AparatoUsb(int vid, int pid, String producto, int clase, int subclase, int protocolo, int tipoEndpoints) {
        UsbEndpoint in = new UsbEndpoint(0x81, tipoEndpoints, 64, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, tipoEndpoints, 64, 1);
        UsbInterface itfc = new UsbInterface(0, 0, producto, clase, subclase, protocolo);
        itfc.setEndpoints(new Parcelable[]{ in, out });
        UsbConfiguration conf = new UsbConfiguration(1, producto, 0x80, 50);
        conf.setInterfaces(new Parcelable[]{ itfc });
        String serie = String.format("%08x", vid << 16 | pid);
        IUsbSerialReader lectorSerie = new IUsbSerialReader.Stub() {
            @Override public String getSerial(String paquete) { return serie; }
        };
        dispositivo = new UsbDevice.Builder("/dev/bus/usb/001/" + String.format("%03d", siguiente++), vid, pid, 0, 0, 0,
                "TallaFen", producto, "1.00", new UsbConfiguration[]{ conf }, serie, false, false, false, false, false)
                .build(lectorSerie);
    }

    /** El host escribió estos bytes en el endpoint OUT. */
    protected abstract void recibir(byte[] datos);

    /** Deja un paquete para que el host lo lea por el endpoint IN. */
    protected void responder(byte[] paquete) {
        paraElHost.offer(paquete);
    }

    /** El host lee hasta largo bytes del próximo paquete IN; -1 si no llega ninguno en timeoutMs (0: sin límite). */
    int leer(byte[] buf, int largo, long timeoutMs) throws InterruptedException {
        if (Looper.getMainLooper().isCurrentThread()) esperadoEnHiloPrincipal = true;
        byte[] p = paraElHost.poll(timeoutMs > 0 ? timeoutMs : Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        if (p == null || p == ATASCO) return -1;
        int n = Math.min(largo, p.length);
        System.arraycopy(p, 0, buf, 0, n);
        if (n < p.length) paraElHost.offerFirst(Arrays.copyOfRange(p, n, p.length));
        return n;
    }

    /** Lo enchufa al teléfono; con permiso si el usuario ya se lo dio antes a la app. */
    public <T extends AparatoUsb> T enchufar(boolean conPermiso) {
        enchufados.put(dispositivo.getDeviceName(), this);
        UsbManager um = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(um).addOrUpdateUsbDevice(dispositivo, conPermiso);
        @SuppressWarnings("unchecked") T yo = (T) this;
        return yo;
    }

    public static Eco coldcard() {
        return new Eco(0xd13e, 0xcc10, "Coldcard", UsbConstants.USB_CLASS_HID);
    }

    public static Eco trezor(boolean bootloader) {
        return new Eco(0x1209, bootloader ? 0x53c0 : 0x53c1, "Trezor", UsbConstants.USB_CLASS_VENDOR_SPEC);
    }

    public static Eco hid(int vid, int pid) {
        return new Eco(vid, pid, "HID", UsbConstants.USB_CLASS_HID);
    }

    /** Aparato de informes de 64 bytes que contesta cada informe con uno que lo trae de vuelta. */
    public static final class Eco extends AparatoUsb {
        Eco(int vid, int pid, String producto, int clase) {
            super(vid, pid, producto, clase, 0, 0, UsbConstants.USB_ENDPOINT_XFER_INT);
        }

        @Override protected void recibir(byte[] informe) {
            responder(informe.clone());
        }
    }
}
