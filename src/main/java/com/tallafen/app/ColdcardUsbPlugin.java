/*
 * Lets the web layer talk to a Coldcard over USB HID on Android: connect finds the first attached
 * device with the Coldcard vendor ID, gets USB permission if needed through a one-shot broadcast
 * receiver, then opens the device and claims an HID interface. The open connection, the claimed
 * interface and the two interrupt endpoints live in instance fields shared by write, read and
 * closeAll, so write and read only work after a successful connect and before disconnect or
 * destroy. Each write sends one 64-byte report, and each read returns at most one 64-byte report
 * as base64. listDevices and isAvailable only inspect devices and never open them.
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
import android.os.Build;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge USB HID para la Coldcard en Android.
 *
 * Usa el API USB nativo de Android vía android.hardware.usb: busca la Coldcard por su
 * VID en UsbManager.getDeviceList(), reclama su interfaz HID (clase 3) y le manda
 * reportes HID de 64 bytes. Si el dispositivo no tiene permiso, se pide y la respuesta
 * se recibe en un BroadcastReceiver, con PendingIntent.FLAG_MUTABLE en Android 12+.
 * La conexión y el claim/endpoints se mantienen abiertos entre llamadas de write.
 */
@CapacitorPlugin(name = "ColdcardUsb")
public class ColdcardUsbPlugin extends Plugin {

    /**
     * Private broadcast action whose only job is to carry the permission answer back to the
     * receiver registered in connect.
     */
    private static final String ACTION_USB_PERMISSION = "com.tallafen.app.USB_PERMISSION";

    // IDs conocidos de Coldcard (hex 0xd13e / 0xcc10).
    private static final int CKCC_VID = 0xd13e;
    private static final int CKCC_PID = 0xcc10;

    /**
     * Non-null only between a successful openDevice and the next closeAll; write and read test
     * this field to decide whether a device is connected.
     */
    private UsbDeviceConnection connection;
    private UsbInterface claimedIface;
    private UsbEndpoint epIn;
    /**
     * When this is null, write falls back to an HID SET_REPORT control transfer instead of an
     * interrupt transfer.
     */
    private UsbEndpoint epOut; // puede ser null si la Coldcard no tiene endpoint OUT propio

    /**
     * Matches on vendor ID alone and returns the first such device in the map's iteration order,
     * or null when nothing matches or the USB service is missing.
     */
    private UsbDevice findColdcard() {
        UsbManager um = manager();
        if (um == null) return null;
        for (UsbDevice d : um.getDeviceList().values()) {
            if (d.getVendorId() == CKCC_VID) {
                return d;
            }
        }
        return null;
    }

    /**
     * findColdcard and listDevices treat a null result as having no devices.
     */
    private UsbManager manager() {
        return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    }

    /** Abre el device (ya con permiso), busca la interfaz HID y reclama los endpoints. */
    private void openDevice(UsbDevice dev, PluginCall call) {
        try {
            UsbDeviceConnection conn = manager().openDevice(dev);
            if (conn == null) {
                call.reject("No se pudo abrir la Coldcard (openDevice null).");
                return;
            }
            // Scans interfaces in order and keeps the first HID-class one that has an interrupt IN
            // endpoint; if an interface lists several interrupt endpoints in one direction, the
            // last one listed wins.
            UsbInterface hidIface = null;
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int i = 0; i < dev.getInterfaceCount(); i++) {
                UsbInterface iface = dev.getInterface(i);
                if (iface.getInterfaceClass() != UsbConstants.USB_CLASS_HID) continue;
                UsbEndpoint foundIn = null;
                UsbEndpoint foundOut = null;
                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    UsbEndpoint ep = iface.getEndpoint(j);
                    // Endpoints that are not interrupt endpoints are ignored, because HID reports
                    // travel over interrupt endpoints.
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) foundIn = ep;
                    else foundOut = ep;
                }
                // An interface with no IN endpoint is skipped because read needs one, while a
                // missing OUT endpoint is allowed.
                if (foundIn != null) {
                    hidIface = iface;
                    in = foundIn;
                    out = foundOut;
                    break;
                }
            }
            // On each failure the connection opened above is closed, and the fields stay null from
            // the closeAll in connect, so a failed connect leaves the plugin disconnected.
            if (hidIface == null || in == null) {
                conn.close();
                call.reject("La Coldcard no expuso una interfaz HID con endpoint de entrada.");
                return;
            }
            // Passing true forces the claim and detaches any kernel driver bound to the interface.
            if (!conn.claimInterface(hidIface, true)) {
                conn.close();
                call.reject("No se pudo reclamar la interfaz HID de la Coldcard.");
                return;
            }
            // The fields are assigned only after the claim succeeds, so write and read never see a
            // half-opened device.
            this.connection = conn;
            this.claimedIface = hidIface;
            this.epIn = in;
            this.epOut = out;

            JSObject ret = new JSObject();
            ret.put("connected", true);
            // Tells the caller whether writes will use the interrupt OUT endpoint or the
            // control-transfer fallback.
            ret.put("hasOutEndpoint", out != null);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("connect failed: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void connect(PluginCall call) {
        closeAll(); // la conexión anterior se suelta antes de abrir otra
        final UsbDevice dev = findColdcard();
        if (dev == null) {
            call.reject("No se encontró una Coldcard conectada por USB.");
            return;
        }
        UsbManager um = manager();
        // With permission already granted, the device opens and the call resolves right away;
        // otherwise the call stays pending until the permission broadcast arrives.
        if (um.hasPermission(dev)) {
            openDevice(dev, call);
            return;
        }

        // Sin permiso: pedirlo con un PendingIntent y esperar la respuesta.
        final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                try {
                    // The receiver unregisters itself on the first matching broadcast, so each
                    // connect handles a single permission answer.
                    context.unregisterReceiver(this);
                } catch (Exception ignored) {}
                // A missing extra counts as denied.
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) {
                    openDevice(dev, call);
                } else {
                    call.reject("Permiso USB denegado para la Coldcard.");
                }
            }
        };

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        int flags = 0;
        // From Android 12 a PendingIntent must declare its mutability; it is mutable here so the
        // system can add the device and the granted flag to the broadcast intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_MUTABLE;
        }
        // The form that takes RECEIVER_NOT_EXPORTED exists from Android 13 and stops other apps
        // from delivering this action to the receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(receiver, filter);
        }

        try {
            // Setting the package makes the broadcast explicit, so only this app receives it.
            Intent permIntent = new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName());
            PendingIntent pending = PendingIntent.getBroadcast(getContext(), 0, permIntent, flags);
            um.requestPermission(dev, pending);
        } catch (Exception e) {
            // If the request cannot be made, the receiver is removed here, because no broadcast
            // will arrive to remove it.
            try { getContext().unregisterReceiver(receiver); } catch (Exception ignored) {}
            call.reject("No se pudo pedir el permiso USB: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void write(PluginCall call) {
        if (connection == null) { call.reject("No conectado."); return; }
        String b64 = call.getString("data");
        if (b64 == null) { call.reject("data requerido (base64)."); return; }
        byte[] data = Base64.decode(b64, Base64.DEFAULT);

        // Reportes de 64 bytes exactos (rellenados con ceros).
        byte[] packet = new byte[64];
        // Example: 10 decoded bytes fill packet[0..9] and packet[10..63] stay zero; input longer
        // than 64 bytes is cut to its first 64, and a full 64 bytes are requested either way.
        System.arraycopy(data, 0, packet, 0, Math.min(data.length, 64));

        try {
            int sent;
            if (epOut != null) {
                // bulkTransfer also drives interrupt endpoints on Android, with a 3000 ms timeout.
                sent = connection.bulkTransfer(epOut, packet, packet.length, 3000);
            } else {
                // HID SET_REPORT fallback: the request type is host-to-device, class and interface
                // recipient, the request is 0x09, wValue 0x0200 puts report type 2 (Output) in the
                // high byte and report ID 0 in the low byte, and wIndex addresses the claimed
                // interface.
                sent = connection.controlTransfer(
                    UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01, // SET_REPORT
                    0x09, (2 << 8) | 0, claimedIface.getId(), packet, packet.length, 3000);
            }
            // A negative count means the transfer failed or timed out; a zero or short count still
            // resolves with that count.
            if (sent < 0) {
                call.reject("write falló (bulkTransfer " + sent + ")");
                return;
            }
            JSObject ret = new JSObject();
            ret.put("written", sent);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("write error: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void read(PluginCall call) {
        if (connection == null) { call.reject("No conectado."); return; }
        // Waits 5000 ms by default, and a timeout gives a negative length that rejects below.
        int timeoutMs = call.getInt("timeoutMs", 5000);
        byte[] buf = new byte[64];
        try {
            // Reads a single report from the interrupt IN endpoint into a 64-byte buffer.
            int len = connection.bulkTransfer(epIn, buf, buf.length, timeoutMs);
            if (len < 0) {
                call.reject("read timeout/err (" + len + ")");
                return;
            }
            // Copies only the bytes received, so the reply carries exactly len bytes and not the
            // whole buffer.
            byte[] exact = new byte[len];
            System.arraycopy(buf, 0, exact, 0, len);
            JSObject ret = new JSObject();
            ret.put("data", Base64.encodeToString(exact, Base64.NO_WRAP));
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("read error: " + e.getMessage(), e);
        }
    }

    /**
     * Releases the interface before closing the connection, each step in its own try so a failing
     * release still lets close run, then clears all four fields; it also works when nothing is
     * open.
     */
    private void closeAll() {
        try {
            if (connection != null && claimedIface != null) connection.releaseInterface(claimedIface);
        } catch (Exception ignored) {}
        try {
            if (connection != null) connection.close();
        } catch (Exception ignored) {}
        connection = null;
        claimedIface = null;
        epIn = null;
        epOut = null;
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        closeAll();
        call.resolve();
    }

    /**
     * Releases the USB device when the plugin's host is destroyed.
     */
    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        closeAll();
    }

    /**
     * Lista TODO dispositivo USB conectado (no solo la Coldcard) con su vid/pid,
     * nombre/producto, un resumen de interfaces y si la app tiene permiso para usarlo.
     */
    @PluginMethod
    public void listDevices(PluginCall call) {
        // Covers every attached device, not just Coldcards, whether or not the app has permission
        // for it.
        com.getcapacitor.JSArray lista = new com.getcapacitor.JSArray();
        UsbManager um = manager();
        if (um != null) {
            for (UsbDevice d : um.getDeviceList().values()) {
                JSObject o = new JSObject();
                // Example: vendor ID 4660 formats as 0x1234.
                o.put("vid", String.format("0x%04x", d.getVendorId()));
                o.put("pid", String.format("0x%04x", d.getProductId()));
                o.put("name", d.getDeviceName());
                // Getters seguros (pueden lanzar si falta permiso):
                try { o.put("product", d.getProductName()); } catch (Exception ignored) {}
                // Resumen de interfaces/endpoints: una pista de qué dispositivo es.
                com.getcapacitor.JSArray ifaces = new com.getcapacitor.JSArray();
                // Each interface becomes one summary string such as "cls=3 int=2 in=1 out=1"; only
                // interrupt endpoints are counted, so in plus out equals int.
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    UsbInterface f = d.getInterface(i);
                    int in = 0, out = 0, interrupt = 0;
                    for (int j = 0; j < f.getEndpointCount(); j++) {
                        UsbEndpoint ep = f.getEndpoint(j);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                            interrupt++;
                            if (ep.getDirection() == UsbConstants.USB_DIR_IN) in++; else out++;
                        }
                    }
                    ifaces.put("cls=" + f.getInterfaceClass() + " int=" + interrupt + " in=" + in + " out=" + out);
                }
                o.put("interfaces", ifaces);
                o.put("hasPermission", um.hasPermission(d));
                lista.put(o);
            }
        }
        JSObject ret = new JSObject();
        ret.put("devices", lista);
        call.resolve(ret);
    }

    /** ¿Hay una Coldcard (VID conocido) enchufada y visible? No pide permiso ni abre nada. */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        // Uses the same vendor-ID-only match as connect.
        ret.put("available", findColdcard() != null);
        call.resolve(ret);
    }
}
