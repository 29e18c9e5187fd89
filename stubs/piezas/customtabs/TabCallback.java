// Suplente de compilación: CustomTabsCallback de Custom Tabs (sus dos avisos usados).
package customtabs;

import android.os.Bundle;

public class TabCallback {
   public void onNavigationEvent(int navigationEvent, Bundle extras) {
   }

   public void onActivityResized(int height, int width, Bundle extras) {
   }
}
