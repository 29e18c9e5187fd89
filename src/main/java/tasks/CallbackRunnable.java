/*
 * Packages one deferred action as a kind code, a target object and an int, so that it can be
 * posted and run later. run() switches on kind and casts target to the type that branch expects.
 * Kind 0 cancels the notification whose id is value. Kind 1 visits a copied list of emoji init
 * callbacks. Kind 2 smooth-scrolls a RecyclerView to position value. Any other kind reports value
 * as a typeface request failure. The cast in each branch fails with ClassCastException if the kind
 * does not match the target.
 */
package tasks;

import android.util.Log;

import androidx.emoji2.text.EmojiCompat.InitCallback;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.impl.foreground.SystemForegroundService;

import callbacks.CallbackHolder;

import checks.Checks;

import com.google.android.material.datepicker.m_2;

import fonts.FontCallback;

import java.util.ArrayList;
import java.util.List;

import layout.ScrollLayout;

public final class CallbackRunnable implements Runnable {
   // selects which task run() performs
   public final int kind;
   /**
    * Its type depends on kind: a foreground service, a callback list, a wrapper holding a
    * RecyclerView, or a callback holder.
    */
   public final Object target;
   /**
    * A notification id, a callback state, a scroll position or a failure reason, depending on
    * kind.
    */
   public final int value;

   public CallbackRunnable(Object target, int value, int kind) {
      this.kind = kind;
      this.target = target;
      this.value = value;
   }

   /**
    * Fixes kind at 1 and copies the list, so later changes to the caller's list do not change
    * which callbacks run; the null check must come first because new ArrayList throws on null.
    */
   public CallbackRunnable(List callbacks, int state, Throwable error) {
      this.kind = 1;
      Checks.requireNonNull("initCallbacks cannot be null", callbacks);
      this.target = new ArrayList<>(callbacks);
      this.value = state;
   }

   @Override
   public final void run() {
      switch (this.kind) {
      case 0:
         ((SystemForegroundService) this.target).f.cancel(this.value);
         return;
      case 1:
         {
            ArrayList callbacks = (ArrayList) this.target;
            int size = callbacks.size();
            int state = this.value;
            int i = 0;
            // only state 1 notifies the callbacks; otherwise each one is merely touched
            if (state != 1) {
               for (; i < size; i++) {
                  ((InitCallback) callbacks.get(i)).getClass();
               }
            } else {
               for (; i < size; i++) {
                  ((InitCallback) callbacks.get(i)).onInitialized();
               }
            }
            return;
         }
      case 2:
         {
            RecyclerView recycler = ((m_2) this.target).i;
            // The scroll runs only when this flag is false.
            if (!recycler.v) {
               ScrollLayout layout = recycler.m;
               // With no layout manager the request is logged and dropped rather than thrown.
               if (layout == null) {
                  Log.e("RecyclerView",
                        "Cannot smooth scroll without a LayoutManager set. Call setLayoutManager with a non-null argument.");
               } else {
                  layout.smoothScrollToPosition(recycler, this.value);
               }
            }
            return;
         }
      default:
         {
            FontCallback callback = (FontCallback) ((CallbackHolder) this.target).callback;
            // A null callback in the holder silently drops the failure report.
            if (callback != null) {
               callback.onTypefaceRequestFailed(this.value);
            }
            return;
         }
      }
   }
}
