// Suplente de la zona WiFi local (LocalOnlyHotspot): startLocalOnlyHotspot la "enciende" con un ssid y una
// clave nuevos y avisa onStarted con la reserva; cerrar la reserva la apaga.
package suplentes;

import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * startLocalOnlyHotspot always starts the hotspot, builds a fresh ssid and WPA2 passphrase on each
 * call, publishes them in encendida and delivers the reservation through onStarted;
 * stopLocalOnlyHotspot and the resetter clear encendida. Unlike Android, this stub never calls
 * onFailed, even when the hotspot could not start.
 */
@Implements(WifiManager.class)
public class ShadowWifiZona extends ShadowWifiManager {

    @RealObject WifiManager wifi;
    public static volatile SoftApConfiguration encendida;

    @Implementation
    protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
        SecureRandom azar = new SecureRandom();
        StringBuilder clave = new StringBuilder();
        for (int i = 0; i < 12; i++) clave.append("abcdefghijkmnpqrstuvwxyz23456789".charAt(azar.nextInt(32)));
        SoftApConfiguration cfg = new SoftApConfiguration.Builder()
                .setSsid("AndroidShare_" + (1000 + azar.nextInt(9000)))
                .setPassphrase(clave.toString(), SoftApConfiguration.SECURITY_TYPE_WPA2_PSK)
                .build();
        encendida = cfg;
        WifiManager.LocalOnlyHotspotReservation reserva = wifi.new LocalOnlyHotspotReservation(cfg);
        (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.onStarted(reserva));
    }

    @Implementation
    protected void stopLocalOnlyHotspot() {
        encendida = null;
    }

    @Resetter
    public static void reiniciar() {
        encendida = null;
    }
}
