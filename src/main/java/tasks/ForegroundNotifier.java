/*
 * Runs one deferred action chosen by kind, using a target, two ints and an object payload. Kind 0
 * promotes a service to the foreground, choosing the call by SDK level. Kind 1 forwards a resize,
 * with both ints and the payload as a Bundle, to a custom-tab callback. Any other kind blocks the
 * thread running it for firstValue milliseconds, then may hand payload, a Runnable, to the
 * activity's UI thread. The meaning of each field depends on kind, so constructor arguments must
 * match the kind passed.
 */
package tasks;

import android.app.Notification;
import android.app.Service;
import android.os.Build;
import android.os.Bundle;

import androidx.work.impl.foreground.SystemForegroundService;

import customtabs.TabCallbackProxy;

import org.apache.cordova.CordovaWebViewImpl;

public final class ForegroundNotifier implements Runnable {
   // selects which task run() performs
   public final int kind;
   public final Object target;
   public final int firstValue;
   public final Object payload;
   public final int secondValue;

   public ForegroundNotifier(Object target, int firstValue, int secondValue, Object payload, int kind) {
      this.kind = kind;
      this.target = target;
      this.firstValue = firstValue;
      this.secondValue = secondValue;
      this.payload = payload;
   }

   /**
    * Fixes kind at 0, mapping id to firstValue, notification to payload and type to secondValue.
    */
   public ForegroundNotifier(SystemForegroundService service, int id, Notification notification, int type) {
      this.kind = 0;
      this.target = service;
      this.firstValue = id;
      this.payload = notification;
      this.secondValue = type;
   }

   @Override
   public final void run() {
      switch (this.kind) {
      case 0:
         {
            int type = this.secondValue;
            Notification notification = (Notification) this.payload;
            int id = this.firstValue;
            Service service = (SystemForegroundService) this.target;
            int sdk = Build.VERSION.SDK_INT;
            // For example, SDK 30 uses ForegroundCompat; SDK 31 and above use
            // ForegroundCompatApi31; below 29 the two-argument overload is the only one, so type
            // is dropped.
            if (sdk >= Build.VERSION_CODES.S) {
               ForegroundCompatApi31.startForeground(service, id, notification, type);
            } else if (sdk >= Build.VERSION_CODES.Q) {
               ForegroundCompat.startForeground(service, id, notification, type);
            } else {
               service.startForeground(id, notification);
            }
            return;
         }
      case 1:
         ((TabCallbackProxy) this.target).callback.onActivityResized(this.firstValue, this.secondValue, (Bundle) this.payload);
         return;
      default:
         {
            // waits for the timeout, then reports it unless loading has moved on
            try {
               synchronized (this) {
                  // A firstValue of 0 waits until notified with no timeout, and a negative value
                  // throws IllegalArgumentException, which this catch does not handle.
                  wait(this.firstValue);
               }
            } catch (InterruptedException e) {
               // An interrupt only ends the wait early; the check below still runs.
               e.printStackTrace();
            }

            CordovaWebViewImpl webView = (CordovaWebViewImpl) this.target;
            // For example, if secondValue is 3 but d now holds 4, nothing is posted; nothing is
            // posted either if getActivity() returns null.
            if (webView.d == this.secondValue && webView.c.getActivity() != null) {
               webView.c.getActivity().runOnUiThread((Runnable) this.payload);
            } else {
               webView.c.getActivity();
            }
            return;
         }
      }
   }
}
