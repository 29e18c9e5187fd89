package androidx.appcompat.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/** Registro de un receptor propio (no exportado) en Android 13+. */
public final class ReceiverRegistrar {

    public static void register(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        // Only this app and the system can deliver broadcasts to this receiver. The flag needs
        // Android 13 or later.
        ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }
}
