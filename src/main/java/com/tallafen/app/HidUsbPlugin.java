/*
 * Capacitor plugin that gives the web layer one USB HID device, chosen by lists of vendor and
 * product ids. connect finds the device, asks for permission through a broadcast when it has none,
 * then claims the first HID interface that has an interrupt IN endpoint and starts a reader
 * thread. The reader pushes every incoming report into a queue; read takes the next one or times
 * out, and write sends one 64-byte report. connection, claimedIface, the endpoints and the queue
 * are shared by the plugin thread, the reader and the read threads, and closeAll stops the reader
 * before releasing the device.
 */
package com.tallafen.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Base64;

import androidx.appcompat.app.ReceiverRegistrar;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Acceso por USB host a un aparato HID: permiso, conexión y lectura/escritura de
 * tramas de 64 bytes. Los datos viajan en base64.
 */
@CapacitorPlugin(name = "HidUsb")
public class HidUsbPlugin extends Plugin {

    /**
     * Action of the permission broadcast; the intent is also limited to this package.
     */
    private static final String ACTION_USB_PERMISSION = "com.tallafen.app.HID_USB_PERMISSION";

    /**
     * Null while disconnected; write and read reject with CLOSED in that case.
     */
    private UsbDeviceConnection connection;
    private UsbInterface claimedIface;
    private UsbEndpoint epIn, epOut;

    // Tramas recibidas por el hilo lector, en orden de llegada.
    private final LinkedBlockingQueue<byte[]> llegados = new LinkedBlockingQueue<>();
    /**
     * Besides holding the thread, this field tells the loop whether it is still the current
     * reader; closeAll sets it to null to stop it.
     */
    private volatile Thread lector;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        // A missing array becomes empty and a non-integer entry becomes -1.
        int[] vids = ints(call.getArray("vids"));
        int[] pids = ints(call.getArray("pids"));
        JSObject ret = new JSObject();
        // Reports only whether a matching device is attached, not whether permission is held.
        ret.put("available", buscar(vids, pids) != null);
        call.resolve(ret);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        // Drops any earlier connection, its reader and its queued reports before looking again.
        closeAll(); // siempre partir de cero
        // An empty vids list never matches, so the call rejects with NO_DEVICE.
        UsbDevice dev = buscar(ints(call.getArray("vids")), ints(call.getArray("pids")));
        if (dev == null) {
            call.reject("No se encontró el aparato conectado por USB.", "NO_DEVICE");
            return;
        }
        UsbManager um = manager();
        // With permission already granted the device is opened on this thread and the call settles
        // at once.
        if (um.hasPermission(dev)) {
            openDevice(dev, call);
            return;
        }
        // Primera vez: pedir permiso. El broadcast vuelve cuando el usuario contesta.
        BroadcastReceiver rcv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                // One-shot: the receiver removes itself on the first matching broadcast.
                try { ctx.unregisterReceiver(this); } catch (Exception ignored) {}
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    openDevice(dev, call);
                } else {
                    call.reject("Permiso USB denegado.", "DENIED");
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // Below API 31 no flag is needed, since pending intents are mutable there by default.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE : 0; // el extra permission tiene que poder rellenarse
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverRegistrar.register(getContext(), rcv, filter);
        } else {
            getContext().registerReceiver(rcv, filter);
        }
        try {
            // setPackage makes the permission broadcast reach only this app.
            Intent permIntent = new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName());
            PendingIntent pending = PendingIntent.getBroadcast(getContext(), 0, permIntent, flags);
            um.requestPermission(dev, pending);
        } catch (Exception e) {
            // Without this the receiver would stay registered with no broadcast ever coming.
            try { getContext().unregisterReceiver(rcv); } catch (Exception ignored) {}
            call.reject("No se pudo pedir el permiso USB: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        closeAll();
        call.resolve();
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        closeAll();
    }

    @PluginMethod
    public void write(PluginCall call) {
        if (connection == null) {
            call.reject("No conectado.", "CLOSED");
            return;
        }
        String b64 = call.getString("data");
        if (b64 == null) {
            call.reject("data requerido (base64).");
            return;
        }
        final byte[] payload = Base64.decode(b64, Base64.DEFAULT);
        // Informe de 64 bytes, relleno con ceros.
        final byte[] wire = new byte[64];
        // Longer payloads are cut to 64 bytes and shorter ones padded; e.g. 10 bytes fill
        // positions 0..9 and 10..63 stay zero.
        System.arraycopy(payload, 0, wire, 0, Math.min(payload.length, wire.length));
        try {
            UsbEndpoint epOut = this.epOut;
            int n;
            if (epOut != null) {
                // Three-second timeout; the result is the byte count sent or a negative value on
                // failure.
                n = connection.bulkTransfer(epOut, wire, wire.length, 3000);
            } else {
                // Sin endpoint OUT: SET_REPORT (informe de salida) por el endpoint 0
                n = connection.controlTransfer(0x21, 0x09, 0x200, claimedIface.getId(), wire, wire.length, 3000);
            }
            if (n < 0) {
                call.reject("write falló (" + n + ")");
                return;
            }
            JSObject ret = new JSObject();
            ret.put("written", n);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("write error: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void read(PluginCall call) {
        if (connection == null) {
            call.reject("No conectado.", "CLOSED");
            return;
        }
        // Defaults to 1000 ms when timeoutMs is absent.
        final int timeoutMs = call.getInt("timeoutMs", 1000);
        // Bloqueante hasta timeoutMs: correrlo fuera del hilo UI.
        new Thread(() -> readOnce(timeoutMs, call), "HidUsb-read").start();
    }

    // ── internals ─────────────────────────────────────────────────────────

    private UsbManager manager() {
        return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns the first match in the device map's iteration order, which is not defined.
     */
    private UsbDevice buscar(int[] vids, int[] pids) {
        UsbManager um = manager();
        if (um == null) return null;
        for (UsbDevice d : um.getDeviceList().values()) {
            if (!contiene(vids, d.getVendorId())) continue;
            // sin pids, basta con el vendor
            if (pids.length > 0 && !contiene(pids, d.getProductId())) continue;
            return d;
        }
        return null;
    }

    private void openDevice(UsbDevice dev, PluginCall call) {
        try {
            UsbManager um = manager();
            UsbDeviceConnection conn = um.openDevice(dev);
            if (conn == null) {
                call.reject("No se pudo abrir el aparato (openDevice null).");
                return;
            }
            // Primera interfaz HID (clase 3) con un endpoint interrupt IN.
            UsbInterface iface = null;
            UsbEndpoint in = null, out = null;
            // Stops at the first HID interface that has an interrupt IN endpoint; HID interfaces
            // without one are skipped.
            for (int i = 0; i < dev.getInterfaceCount() && iface == null; i++) {
                UsbInterface ui = dev.getInterface(i);
                if (ui.getInterfaceClass() != UsbConstants.USB_CLASS_HID) continue;
                UsbEndpoint ei = null, eo = null;
                for (int e = 0; e < ui.getEndpointCount(); e++) {
                    UsbEndpoint ep = ui.getEndpoint(e);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                        // If an interface has several interrupt endpoints in one direction, the
                        // last one found is used.
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) ei = ep;
                        else eo = ep;
                    }
                }
                // out may stay null, in which case write falls back to a control transfer.
                if (ei != null) { iface = ui; in = ei; out = eo; }
            }
            if (iface == null) {
                conn.close();
                call.reject("El aparato no expuso una interfaz HID de datos.");
                return;
            }
            // force=true lets the claim detach a kernel driver bound to the interface.
            if (!conn.claimInterface(iface, true)) {
                conn.close();
                call.reject("No se pudo reclamar la interfaz USB.");
                return;
            }
            // Fields are set only after a successful claim, so any failure above leaves the plugin
            // disconnected.
            this.connection = conn;
            this.claimedIface = iface;
            this.epIn = in;
            this.epOut = out;
            // Must follow the assignment of connection, because the reader loop runs only while
            // connection equals conn.
            arrancarLector(conn, in);
            JSObject ret = new JSObject();
            ret.put("connected", true);
            ret.put("vid", dev.getVendorId());
            ret.put("pid", dev.getProductId());
            // Product name lookup may fail, so it is optional in the reply.
            try { ret.put("product", dev.getProductName()); } catch (Exception ignored) {}
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("connect failed: " + e.getMessage(), e);
        }
    }

    /** Hilo lector: una UsbRequest en vuelo a la vez, esperada sin timeout; cada trama IN
     *  recibida va a la cola en orden. Los timeouts los pone quien llama a read. */
    private void arrancarLector(UsbDeviceConnection conn, UsbEndpoint in) {
        // Reports queued by an earlier connection are dropped before the new reader starts.
        llegados.clear();
        (lector = new Thread(() -> readLoop(conn, in), "HidUsb-lector")).start();
    }

    private void readLoop(UsbDeviceConnection conn, UsbEndpoint in) {
        UsbRequest req = new UsbRequest();
        // If the request cannot be set up the thread exits and every read times out with "".
        if (!req.initialize(conn, in)) return;
        ByteBuffer buf = ByteBuffer.allocate(64);
        try {
            // Ends once closeAll clears lector or connection is replaced or cleared.
            while (Thread.currentThread() == lector && connection == conn) {
                buf.clear();
                if (!req.queue(buf)) break; // el dispositivo se fue
                // No timeout here; closeAll closes the connection, which ends the wait with null
                // or an exception.
                UsbRequest done = conn.requestWait(); // bloquea hasta que llegue una trama
                if (done == null) break; // desconexión
                if (done != req) continue; // por seguridad (no debería pasar)
                // After completion the position equals the bytes received, e.g. 64 for a full
                // report.
                int n = buf.position();
                if (n <= 0) continue;
                byte[] out = new byte[n];
                // Rewinds so the copy starts at byte 0 whatever the position.
                buf.rewind();
                buf.get(out, 0, n);
                // The queue is unbounded, so offer never fails and reports pile up when nobody
                // reads.
                llegados.offer(out);
            }
        } catch (Exception ignored) {
            // cierre de la conexión: sale del bucle
        } finally {
            try { req.close(); } catch (Exception ignored) {}
        }
    }

    private void readOnce(int timeoutMs, PluginCall call) {
        try {
            // Espera hasta la próxima trama o el timeout; sin trama devuelve "".
            byte[] pkt = llegados.poll(timeoutMs, TimeUnit.MILLISECONDS);
            JSObject ret = new JSObject();
            // NO_WRAP keeps the base64 free of line breaks.
            ret.put("data", pkt == null ? "" : Base64.encodeToString(pkt, Base64.NO_WRAP));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("read error: " + e.getMessage(), e);
        }
    }

    private void closeAll() {
        // parar el hilo lector ANTES de soltar la conexión y el claim
        Thread t = lector;
        lector = null;
        // Clearing lector before interrupting lets the loop see that it is no longer current on
        // its next check.
        if (t != null) t.interrupt();
        llegados.clear();
        try {
            // The interface is released before the connection is closed, in that order.
            if (connection != null && claimedIface != null) connection.releaseInterface(claimedIface);
        } catch (Exception ignored) {}
        try { if (connection != null) connection.close(); } catch (Exception ignored) {}
        connection = null;
        claimedIface = null;
        epIn = null;
        epOut = null;
    }

    private static boolean contiene(int[] a, int v) {
        for (int x : a) if (x == v) return true;
        return false;
    }

    private static int[] ints(JSArray arr) {
        if (arr == null) return new int[0];
        int len = arr.length();
        int[] out = new int[len];
        for (int i = 0; i < len; i++) {
            // -1 stands for a bad entry and never equals a USB id, which is 0..65535.
            try { out[i] = arr.getInt(i); } catch (JSONException e) { out[i] = -1; }
        }
        return out;
    }
}
