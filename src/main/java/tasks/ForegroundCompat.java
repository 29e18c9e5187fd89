/*
 * Calls the startForeground overload that takes a service type; ForegroundNotifier uses it only on
 * API 29 and 30.
 */
package tasks;

import android.app.Notification;
import android.app.Service;

public abstract class ForegroundCompat {
   public static void startForeground(Service service, int id, Notification notification, int type) {
      service.startForeground(id, notification, type);
   }
}
