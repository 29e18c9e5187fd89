/*
 * Finds a Trezor attached over USB host by vendor and product id, gets USB permission through a
 * private broadcast, then opens the device and claims an interface that has interrupt IN and OUT
 * endpoints. The open connection, the claimed interface and both endpoints are kept in fields
 * shared by write, read and disconnect. Calls must go connect first, then write and read in single
 * 64-byte reports, then disconnect; write and read reject while no connection is held. closeAll
 * resets all four fields; it runs at the start of every connect, on disconnect and when the plugin
 * is destroyed. listDevices reports every attached device without filtering, for diagnosis.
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

import androidx.appcompat.app.ReceiverRegistrar;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

@CapacitorPlugin(name = "TrezorUsb")
public class TrezorUsbPlugin extends Plugin {

    /**
     * findTrezor accepts this vendor id only together with one of the two product ids below.
     */
    private static final int    TREZOR_VID        = 0x1209;
    private static final int    TREZOR_PID        = 0x53c1;   // firmware
    private static final int    TREZOR_PID_BOOT   = 0x53c0;   // bootloader
    // Con este VID se acepta cualquier PID.
    private static final int    TREZOR1_VID       = 0x534c;
    /**
     * The same string builds the PendingIntent and the receiver's filter, so the two must stay
     * equal for the permission result to arrive.
     */
    private static final String ACTION_USB_PERMISSION = "com.tallafen.app.TREZOR_USB_PERMISSION";

    /**
     * Null means not connected, and write and read check it first; it is set only after a
     * successful claim and cleared by closeAll.
     */
    private UsbDeviceConnection connection;
    private UsbInterface        claimedIface;
    /**
     * Set by openDevice together with connection, and cleared together with it by closeAll.
     */
    private UsbEndpoint         epIn;
    private UsbEndpoint         epOut;

    private UsbManager manager() {
        return (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns the first match in the device map's iteration order, so with several matching
     * devices the choice is not fixed. Returns null when there is no UsbManager or no match.
     */
    private UsbDevice findTrezor() {
        UsbManager m = manager();
        if (m == null) return null;
        for (UsbDevice d : m.getDeviceList().values()) {
            int vid = d.getVendorId(), pid = d.getProductId();
            if ((vid == TREZOR_VID && (pid == TREZOR_PID || pid == TREZOR_PID_BOOT)) ||
                vid == TREZOR1_VID) {
                return d;
            }
        }
        return null;
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject r = new JSObject();
        r.put("available", findTrezor() != null);
        call.resolve(r);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        closeAll(); // la conexión anterior se suelta antes de abrir otra
        final UsbDevice dev = findTrezor();
        if (dev == null) {
            call.reject("No se encontró una Trezor conectada por USB."); return;
        }
        UsbManager m = manager();
        // When permission is already granted, the device is opened right away and the call settles
        // inside openDevice.
        if (m.hasPermission(dev)) {
            openDevice(dev, call); return;
        }
        // Pedir permiso
        BroadcastReceiver recv = new BroadcastReceiver() {
            // The receiver unregisters itself before acting, so only the first matching broadcast
            // is handled. The call stays pending until that broadcast arrives.
            @Override public void onReceive(Context ctx, Intent intent) {
                if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    try { ctx.unregisterReceiver(this); } catch (Exception ig) {}
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        openDevice(dev, call);
                    } else {
                        call.reject("Permiso USB denegado para la Trezor.");
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From API 31 a PendingIntent must declare its mutability. It is made mutable so that the
        // system can add EXTRA_PERMISSION_GRANTED to it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverRegistrar.register(getContext(), recv, filter);
        } else {
            getContext().registerReceiver(recv, filter);
        }
        try {
            // setPackage makes the broadcast explicit to this app's package, so it reaches the
            // receiver registered above.
            Intent perm = new Intent(ACTION_USB_PERMISSION).setPackage(getContext().getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(getContext(), 0, perm, flags);
            m.requestPermission(dev, pi);
        } catch (Exception e) {
            // If the request throws, the receiver is removed so that it does not linger, and the
            // call is rejected.
            try { getContext().unregisterReceiver(recv); } catch (Exception ig) {}
            call.reject("No se pudo pedir el permiso USB: " + e.getMessage(), e);
        }
    }

    /**
     * Stores the connection, interface and endpoints in the fields only after the claim succeeds.
     * Each failure closes the freshly opened connection and rejects the call.
     */
    private void openDevice(UsbDevice dev, PluginCall call) {
        try {
            UsbManager m = manager();
            UsbDeviceConnection conn = m.openDevice(dev);
            if (conn == null) { call.reject("No se pudo abrir la Trezor (openDevice null)."); return; }

            // Buscar la interfaz con endpoints de interrupción IN/OUT.
            // Prefiere la clase vendor (0xFF) y, si no hay, HID (0x03).
            final int[] ifaceClassPrefs = { UsbConstants.USB_CLASS_VENDOR_SPEC, UsbConstants.USB_CLASS_HID };
            UsbInterface iface = null;
            UsbEndpoint in = null, out = null;
            outer:
            for (int iClass : ifaceClassPrefs) {
                for (int i = 0; i < dev.getInterfaceCount(); i++) {
                    UsbInterface inter = dev.getInterface(i);
                    if (inter.getInterfaceClass() != iClass) continue;
                    UsbEndpoint candIn = null, candOut = null;
                    for (int e = 0; e < inter.getEndpointCount(); e++) {
                        UsbEndpoint ep = inter.getEndpoint(e);
                        if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) continue;
                        // When an interface has several interrupt endpoints in one direction, the
                        // last one seen is kept.
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) candIn = ep;
                        else candOut = ep;
                    }
                    if (candIn != null && candOut != null) {
                        iface = inter; in = candIn; out = candOut;
                        break outer;
                    }
                }
            }
            if (iface == null) {
                conn.close();
                call.reject("La Trezor no expuso una interfaz de datos con endpoints de entrada y salida.");
                return;
            }
            // Passing force=true detaches any kernel driver bound to the interface, such as an HID
            // driver, so this app can claim it.
            if (!conn.claimInterface(iface, true)) {
                conn.close();
                call.reject("No se pudo reclamar la interfaz USB de la Trezor.");
                return;
            }

            connection   = conn;
            claimedIface = iface;
            epIn         = in;
            epOut        = out;

            JSObject r = new JSObject();
            r.put("connected", true);
            // True only for the bootloader product id; a device matched through the other vendor
            // id always reports false.
            r.put("bootloader", dev.getProductId() == TREZOR_PID_BOOT);
            r.put("vid", dev.getVendorId());
            call.resolve(r);

        } catch (Exception e) {
            call.reject("connect failed: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void write(PluginCall call) {
        if (connection == null) { call.reject("No conectado."); return; }
        String b64 = call.getString("data");
        if (b64 == null) { call.reject("data requerido (base64)."); return; }
        // The data is cut or zero-padded to one 64-byte report. Ten bytes of input send those 10
        // bytes followed by 54 zeros, and 100 bytes send only the first 64.
        byte[] data = Base64.decode(b64, Base64.DEFAULT);
        byte[] buf = new byte[64];
        System.arraycopy(data, 0, buf, 0, Math.min(data.length, 64));
        try {
            int n;
            if (epOut != null) {
                // Endpoint de salida por interrupción.
                n = connection.bulkTransfer(epOut, buf, 64, 3000);
            } else {
                // Sin endpoint de salida: SET_REPORT (informe de salida)
                // por el endpoint de control.
                n = connection.controlTransfer(0x21, 0x09, 0x200,
                                               claimedIface.getId(), buf, 64, 3000);
            }
            // A negative count means the transfer failed or timed out after 3000 ms; otherwise the
            // number of bytes sent is returned to JS.
            if (n < 0) { call.reject("write falló (bulkTransfer " + n + ")"); return; }
            JSObject r = new JSObject(); r.put("written", n);
            call.resolve(r);
        } catch (Exception e) { call.reject("write error: " + e.getMessage(), e); }
    }

    @PluginMethod
    public void read(PluginCall call) {
        if (connection == null) { call.reject("No conectado."); return; }
        // The timeout defaults to 5000 ms, and one call reads at most one 64-byte report.
        int timeout = call.getInt("timeoutMs", 5000);
        byte[] buf = new byte[64];
        try {
            int n = connection.bulkTransfer(epIn, buf, 64, timeout);
            if (n < 0) { call.reject("read timeout/err (" + n + ")"); return; }
            // Only the n bytes actually received are returned, as base64 without line breaks; n of
            // 0 gives empty data.
            byte[] trimmed = new byte[n];
            System.arraycopy(buf, 0, trimmed, 0, n);
            JSObject r = new JSObject();
            r.put("data", Base64.encodeToString(trimmed, Base64.NO_WRAP));
            call.resolve(r);
        } catch (Exception e) { call.reject("read error: " + e.getMessage(), e); }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Resolves in every case, even if nothing was connected.
        closeAll();
        call.resolve();
    }

    // Diagnóstico: lista todo lo que el USB Host de Android ve conectado,
    // sin filtrar por VID/PID.
    @PluginMethod
    public void listDevices(PluginCall call) {
        JSONArray arr = new JSArray();
        UsbManager m = manager();
        if (m != null) {
            for (UsbDevice d : m.getDeviceList().values()) {
                JSObject o = new JSObject();
                o.put("vid", String.format("0x%04x", d.getVendorId()));
                o.put("pid", String.format("0x%04x", d.getProductId()));
                o.put("name", d.getDeviceName());
                // A failure here only drops the product field; the rest of the entry is still
                // reported.
                try { o.put("product", d.getProductName()); } catch (Exception ig) {}
                JSONArray ifaces = new JSArray();
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    UsbInterface inter = d.getInterface(i);
                    int intCount = 0, inCount = 0, outCount = 0;
                    for (int e = 0; e < inter.getEndpointCount(); e++) {
                        UsbEndpoint ep = inter.getEndpoint(e);
                        if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_INT) continue;
                        intCount++;
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) inCount++;
                        else outCount++;
                    }
                    // Each interface becomes a text summary, for example cls=3 int=2 in=1 out=1.
                    // Only interrupt endpoints are counted.
                    ifaces.put("cls=" + inter.getInterfaceClass()
                        + " int=" + intCount + " in=" + inCount + " out=" + outCount);
                }
                o.put("interfaces", ifaces);
                o.put("hasPermission", m.hasPermission(d));
                arr.put(o);
            }
        }
        JSObject r = new JSObject(); r.put("devices", arr);
        call.resolve(r);
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        // Releases the device when the plugin is destroyed, so the interface claim does not
        // outlive the plugin.
        closeAll();
    }

    private void closeAll() {
        // The interface is released before the connection closes. Each step swallows its own
        // error, so the fields below are still reset.
        try { if (connection != null && claimedIface != null) connection.releaseInterface(claimedIface); } catch (Exception ig) {}
        try { if (connection != null) connection.close(); } catch (Exception ig) {}
        connection = null; claimedIface = null; epIn = null; epOut = null;
    }
}
