/*
 * Promotes a service to the foreground with a given service type, and logs a warning instead of
 * throwing when the system refuses the start.
 */
package tasks;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.Service;
import android.util.Log;

public abstract class ForegroundCompatApi31 {
   // Android 12+: el sistema puede negar el primer plano desde segundo plano
   public static void startForeground(Service service, int id, Notification notification, int type) {
      try {
         service.startForeground(id, notification, type);
      } catch (ForegroundServiceStartNotAllowedException e) {
         // The refusal is only logged, so the caller carries on and the service is left without
         // foreground status.
         Log.w("ForegroundCompat", "Unable to start foreground service", e);
      }
   }
}
