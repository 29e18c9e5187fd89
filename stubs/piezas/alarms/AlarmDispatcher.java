// Suplente de compilación: el despachador de alarmas de WorkManager (SystemAlarmDispatcher) con el nombre que usa ServiceDispatcher.
package alarms;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class AlarmDispatcher {
   public final List<Intent> intents = new ArrayList<>();

   public boolean add(Intent intent, int startId) {
      intent.putExtra("KEY_START_ID", startId);
      return intents.add(intent);
   }
}
