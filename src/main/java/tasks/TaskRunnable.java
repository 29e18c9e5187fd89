package tasks;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.biometric.v_2;
import androidx.biometric.y_2;
import androidx.work.Worker;
import androidx.work.q_2;

import callbacks.CallbackHolder;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.google.android.material.behavior.SwipeDismissBehavior;

import constraints.ConstraintListener;

import contacts.Contact;
import contacts.ContactProjection;

import context.DefaultContext;

import coroutines.ErrorHandlers;
import coroutines.RunningJob;
import coroutines.TaskDispatcher;

import data.JobSpec;
import data.TaskQueue;

import dispatch.DispatchHelper;
import dispatch.LimitedQueue;

import drag.DragHelper;

import fonts.FontCallback;

import function.ValueConsumer;

import futures.CancelledMarker;
import futures.SettableResult;

import getcapacitor.community.contacts.ContactsPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import keys.SpecKeys;

import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue$EvalBridgeMode;
import org.apache.cordova.NativeToJsMessageQueue$LoadUrlBridgeMode;
import org.apache.cordova.NativeToJsMessageQueue$OnlineEventsBridgeMode;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.f0_2;
import org.apache.cordova.g0_2;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pending.PendingResult;

import scheduling.DelayedTracker;

import utils.ForegroundRunnable;
import utils.ForegroundUpdateTask;
import utils.ForegroundUpdater;
import utils.OrderedExecutor;

import views.ViewRegistry;

import workimpl.EngineHolder;
import workimpl.WorkProcessor;
import workimpl.WorkerRunner;

public final class TaskRunnable implements Runnable {
   // selects which task run() performs
   public final int kind;
   public final Object target;
   public Object arg;

   public TaskRunnable(int kind, Object target, Object arg) {
      this.kind = kind;
      this.target = target;
      this.arg = arg;
   }

   public TaskRunnable(Object arg, Object target, int kind, boolean unused) {
      this.kind = kind;
      this.arg = arg;
      this.target = target;
   }

   public TaskRunnable(SwipeDismissBehavior behavior, View view, boolean unused) {
      this.kind = 7;
      this.target = behavior;
      this.arg = view;
   }

   private final void runQueued() {
      try {
         int count = 0;
         while (true) {
            try {
               ((Runnable) this.arg).run();
            } catch (Throwable e) {
               ErrorHandlers.handle(e, DefaultContext.INSTANCE);
            }

            Runnable next = ((LimitedQueue) this.target).nextTask();
            if (next == null) {
               return;
            }

            this.arg = next;
            // after 16 tasks in a row, hand the rest back to the dispatcher if it asks for it
            if (++count >= 16) {
               LimitedQueue queue = (LimitedQueue) this.target;
               if (DispatchHelper.isDispatchNeeded(queue.dispatcher, queue)) {
                  LimitedQueue current = (LimitedQueue) this.target;
                  DispatchHelper.dispatch(current.dispatcher, current, this);
                  return;
               }
            }
         }
      } catch (Throwable e) {
         LimitedQueue queue = (LimitedQueue) this.target;
         synchronized (queue.lock) {
            LimitedQueue.runningWorkers.decrementAndGet(queue);
         }
         throw e;
      }
   }

   @Override
   public final void run() {
      int kind = this.kind;
      JobSpec spec = null;
      switch (kind) {
      case 0:
         {
            WorkProcessor processor = ((ForegroundDispatcher) this.target).workManager.processor;
            String workSpecId = (String) this.arg;
            Object processorLock;
            processorLock = processor.lock;
            synchronized (processorLock) {
               WorkerRunner runner = processor.getWorkerRunner(workSpecId);
               if (runner != null) {
                  spec = runner.spec;
               }
            }

            if (spec != null && spec.hasConstraints()) {
               Object dispatcherLock;
               dispatcherLock = ((ForegroundDispatcher) this.target).lock;
               synchronized (dispatcherLock) {
                  ((ForegroundDispatcher) this.target).specsById.put(SpecKeys.keyOf(spec), spec);
                  ForegroundDispatcher dispatcher = (ForegroundDispatcher) this.target;
                  RunningJob job = ConstraintListener.listen(dispatcher.constraintsTracker, spec,
                        (TaskDispatcher) ((TaskQueue) dispatcher.taskExecutor).dispatcher, dispatcher);
                  ((ForegroundDispatcher) this.target).jobsById.put(SpecKeys.keyOf(spec), job);
               }
            }
            return;
         }
      case 1:
         {
            y_2 state = ((androidx.biometric.p_2) this.target).c;
            if (state.e == null) {
               state.e = new v_2();
            }

            state.e.P((androidx.biometric.t_2) this.arg);
            return;
         }
      case 2:
         {
            SettableResult result = (SettableResult) this.arg;
            try {
               result.set(((Worker) this.target).getForegroundInfo());
            } catch (Throwable e) {
               result.setException(e);
            }
            return;
         }
      case 3:
         try {
            ((Runnable) this.target).run();
         } finally {
            synchronized (((OrderedExecutor) this.arg).lock) {
               ((OrderedExecutor) this.arg).scheduleNext();
            }
         }
         return;
      case 4:
         if (!(((ForegroundRunnable) this.target).future.value instanceof CancelledMarker)) {
            try {
               androidx.work.i_2 info = (androidx.work.i_2) ((SettableResult) this.arg).get();
               if (info == null) {
                  String message = "Worker was marked important (" + ((ForegroundRunnable) this.target).spec.className
                        + ") but did not provide ForegroundInfo";
                  throw new IllegalStateException(message);
               }

               androidx.work.s_2.d().a(ForegroundRunnable.TAG, "Updating notification for " + ((ForegroundRunnable) this.target).spec.className);
               ForegroundRunnable foreground = (ForegroundRunnable) this.target;
               SettableResult future = foreground.future;
               ForegroundUpdater updater = foreground.updater;
               Context context = foreground.context;
               UUID id = foreground.worker.getId();
               updater.getClass();
               SettableResult update = new SettableResult();
               updater.executor.execute(new ForegroundUpdateTask(updater, update, id, info, context));
               future.setFuture(update);
            } catch (Throwable e) {
               ((ForegroundRunnable) this.target).future.setException(e);
            }
         }
         return;
      case 5:
         {
            CallbackHolder holder = (CallbackHolder) this.arg;
            Typeface typeface = (Typeface) this.target;
            FontCallback callback = (FontCallback) holder.callback;
            if (callback != null) {
               callback.onTypefaceRetrieved(typeface);
            }
            return;
         }
      case 6:
         ((ValueConsumer) this.arg).accept(this.target);
         return;
      case 7:
         {
            DragHelper helper = ((SwipeDismissBehavior) this.target).a;
            if (helper != null && helper.continueSettling()) {
               View view = (View) this.arg;
               WeakHashMap animators = ViewRegistry.animators;
               view.postOnAnimation(this);
            }
            return;
         }
      case 8:
         ((PluginCall) ((TaskRunnable) this.target).arg).resolve((JSObject) this.arg);
         return;
      case 9:
         {
            PluginCall call = (PluginCall) this.arg;
            ContactsPlugin plugin = (ContactsPlugin) this.target;
            try {
               HashMap found = ContactsPlugin.c(plugin).getContacts(new ContactProjection(call.getObject("projection")));
               JSONArray array = new JSArray();
               for (Map.Entry entry : (Set<Map.Entry>) found.entrySet()) {
                  array.put(((Contact) entry.getValue()).toJson());
               }

               JSObject result = new JSObject();
               result.put("contacts", array);
               plugin.bridge.getActivity().runOnUiThread(new TaskRunnable(8, this, result));
            } catch (Exception e) {
               ContactsPlugin.d(plugin, call, e);
            }
            return;
         }
      case 10:
         {
            CordovaWebViewImpl webView = (CordovaWebViewImpl) this.target;
            webView.stopLoading();
            Log.e("CordovaWebViewImpl", "CordovaWebView: TIMEOUT ERROR!");
            JSONObject error = new JSONObject();

            try {
               error.put("errorCode", -6);
               error.put("description", "The connection to the server was unsuccessful.");
               error.put("url", (String) this.arg);
            } catch (JSONException e) {
               ;
            }

            webView.a.k("onReceivedError", error);
            return;
         }
      case 11:
         {
            String script = ((g0_2) this.arg).e();
            if (script != null) {
               ((NativeToJsMessageQueue$EvalBridgeMode) this.target).a.evaluateJavascript(script, null);
            }
            return;
         }
      case 12:
         {
            String script = ((g0_2) this.arg).e();
            if (script != null) {
               ((NativeToJsMessageQueue$LoadUrlBridgeMode) this.target).a.loadUrl("javascript:".concat(script), false);
            }
            return;
         }
      case 13:
         if (!((g0_2) this.arg).b.isEmpty()) {
            NativeToJsMessageQueue$OnlineEventsBridgeMode mode = (NativeToJsMessageQueue$OnlineEventsBridgeMode) this.target;
            mode.c = false;
            f0_2 engineRef = mode.a;
            boolean online = mode.b;
            WebView webView = ((SystemWebViewEngine) ((EngineHolder) engineRef).engine).a;
            if (webView != null) {
               webView.setNetworkAvailable(online);
            }
         }
         return;
      case 14:
         if (!(((WorkerRunner) this.target).future.value instanceof CancelledMarker)) {
            try {
               ((PendingResult) this.arg).get();
               androidx.work.s_2.d().a(WorkerRunner.TAG, "Starting work for " + ((WorkerRunner) this.target).spec.className);
               WorkerRunner runner = (WorkerRunner) this.target;
               runner.future.setFuture(runner.worker.startWork());
            } catch (Throwable e) {
               ((WorkerRunner) this.target).future.setException(e);
            }
         }
         return;
      case 15:
         {
            String description = (String) this.arg;
            WorkerRunner runner = (WorkerRunner) this.target;
            JobSpec runnerSpec = runner.spec;
            try {
               Exception failure;
               try {
                  q_2 result = (q_2) runner.future.get();
                  if (result == null) {
                     androidx.work.s_2.d().b(WorkerRunner.TAG, runnerSpec.className + " returned a null result. Treating it as a failure.");
                     return;
                  }

                  androidx.work.s_2.d().a(WorkerRunner.TAG, runnerSpec.className + " returned a " + result + ".");
                  runner.result = result;
                  return;
               } catch (CancellationException e) {
                  androidx.work.s_2 logger = androidx.work.s_2.d();
                  String tag = WorkerRunner.TAG;
                  String message = description + " was cancelled";
                  // only logged when the level allows info messages
                  if (logger.a <= 4) {
                     Log.i(tag, message, e);
                  }
                  return;
               } catch (InterruptedException e) {
                  failure = e;
               } catch (ExecutionException e) {
                  failure = e;
               }

               androidx.work.s_2.d().c(WorkerRunner.TAG, description + " failed because it threw an exception/error", failure);
            } finally {
               runner.onWorkFinished();
            }
            return;
         }
      case 16:
         this.runQueued();
         return;
      default:
         {
            androidx.work.s_2 logger = androidx.work.s_2.d();
            String tag = DelayedTracker.TAG;
            JobSpec scheduled = (JobSpec) this.arg;
            logger.a(tag, "Scheduling work " + scheduled.id);
            ((DelayedTracker) this.target).scheduler.schedule(scheduled);
            return;
         }
      }
   }
}
