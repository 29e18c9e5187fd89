/*
 * Runs one deferred action chosen by kind, using two objects and an int. Kind 0 posts a
 * notification with number as its id. Kind 1 sets a TextView's typeface, with number as the style.
 * Kind 2 forwards a navigation event to a custom-tab callback. Kind 3 calls C on a bottom sheet
 * behavior with a view and a state. Any other kind adds an intent to an alarm dispatcher. The
 * roles of primary and secondary change by kind, for example the service is secondary in kind 0
 * but the dispatcher is primary by default.
 */
package tasks;

import alarms.AlarmDispatcher;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.work.impl.foreground.SystemForegroundService;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import customtabs.TabCallback;
import customtabs.TabCallbackProxy;

public final class ServiceDispatcher implements Runnable {
   // selects which task run() performs
   public final int kind;
   public final Object primary;
   public final Object secondary;
   public final int number;

   public ServiceDispatcher(int number, int kind, Object primary, Object secondary) {
      this.kind = kind;
      this.primary = primary;
      this.secondary = secondary;
      this.number = number;
   }

   /**
    * Parameter order differs from the first constructor, but the fields are filled the same way;
    * callers pick kind.
    */
   public ServiceDispatcher(Object secondary, int number, Parcelable primary, int kind) {
      this.kind = kind;
      this.secondary = secondary;
      this.number = number;
      this.primary = primary;
   }

   /**
    * Fixes kind at 3, storing the view as primary and the state as number.
    */
   public ServiceDispatcher(BottomSheetBehavior behavior, View view, int state) {
      this.kind = 3;
      this.secondary = behavior;
      this.primary = view;
      this.number = state;
   }

   @Override
   public final void run() {
      switch (this.kind) {
      case 0:
         {
            // The service is taken from secondary and the Notification from primary.
            NotificationManager manager = ((SystemForegroundService) this.secondary).f;
            Notification notification = (Notification) this.primary;
            manager.notify(this.number, notification);
            return;
         }
      case 1:
         ((TextView) this.primary).setTypeface((Typeface) this.secondary, this.number);
         return;
      case 2:
         {
            TabCallback callback = ((TabCallbackProxy) this.secondary).callback;
            Bundle extras = (Bundle) this.primary;
            callback.onNavigationEvent(this.number, extras);
            return;
         }
      case 3:
         ((BottomSheetBehavior) this.secondary).C((View) this.primary, this.number, false);
         return;
      default:
         ((AlarmDispatcher) this.primary).add((Intent) this.secondary, this.number);
         return;
      }
   }
}
