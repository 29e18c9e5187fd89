// Suplente de compilación: el SystemForegroundService de WorkManager con el campo ofuscado f (su NotificationManager).
package androidx.work.impl.foreground;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SystemForegroundService extends Service {
   public NotificationManager f;

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
}
