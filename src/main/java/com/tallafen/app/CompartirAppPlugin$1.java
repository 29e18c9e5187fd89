package com.tallafen.app;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

/**
 * Callback del hotspot local de CompartirAppPlugin: al arrancar, abre el servidor y
 * devuelve al JS el ssid, la clave y la URL (puerto 8080) para el otro celular.
 */
class CompartirAppPlugin$1 extends WifiManager.LocalOnlyHotspotCallback {

    final CompartirAppPlugin plugin;
    final PluginCall call;

    public CompartirAppPlugin$1(CompartirAppPlugin plugin, PluginCall call) {
        this.plugin = plugin;
        this.call = call;
    }

    private void replyWithServer(String ssid, String clave, PluginCall call) {
        try {
            plugin.startServer();
            String ip = plugin.waitForIp();
            JSObject ret = new JSObject();
            ret.put("ssid", ssid);
            ret.put("clave", clave);
            ret.put("url", ip != null ? "http://" + ip + ":8080/" : "");
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("No se pudo abrir el servidor: " + e.getMessage());
        }
    }

    @Override
    public void onStarted(android.net.wifi.WifiManager.LocalOnlyHotspotReservation reservation) {
        plugin.setReserva(reservation);
        String ssid = "";
        String clave = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SoftApConfiguration cfg = reservation.getSoftApConfiguration();
            if (cfg.getSsid() != null) ssid = cfg.getSsid();
            if (cfg.getPassphrase() != null) clave = cfg.getPassphrase();
        } else {
            WifiConfiguration cfg = reservation.getWifiConfiguration();
            if (cfg != null) {
                if (cfg.SSID != null) ssid = cfg.SSID;
                if (cfg.preSharedKey != null) clave = cfg.preSharedKey;
            }
        }
        final String fssid = ssid;
        final String fclave = clave;
        // El servidor se abre fuera del hilo del callback.
        new Thread(() -> replyWithServer(fssid, fclave, call)).start();
    }

    @Override
    public void onFailed(int reason) {
        call.reject("zonaFallo:" + reason);
    }
}
