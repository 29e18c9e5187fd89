package androidx.appcompat.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/** Ayudantes de Android 8+/13+: los canales de avisos de FeedbackWorker y el registro del receptor USB. */
public final class c_2 {

    /** Canal "feedback" (FeedbackWorker.CANAL), o null si aún no existe. */
    public static NotificationChannel d(NotificationManager nm) {
        return nm.getNotificationChannel("feedback");
    }

    public static NotificationChannel c() {
        return new NotificationChannel("feedback", "Avisos", NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static void n(NotificationChannel c) {
        c.setDescription("Respuestas a tus mensajes e ideas nuevas");
    }

    /** Canal "herencia" (FeedbackWorker.CANAL_HERENCIA), o null si aún no existe. */
    public static NotificationChannel A(NotificationManager nm) {
        return nm.getNotificationChannel("herencia");
    }

    public static NotificationChannel z() {
        return new NotificationChannel("herencia", "Herencia", NotificationManager.IMPORTANCE_HIGH);
    }

    public static void B(NotificationChannel c) {
        c.setDescription("Avisos de la herencia");
    }

    public static void t(Context ctx, BroadcastReceiver receiver, IntentFilter filter) {
        ReceiverRegistrar.register(ctx, receiver, filter);
    }
}
