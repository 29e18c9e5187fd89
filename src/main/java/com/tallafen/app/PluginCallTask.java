/*
 * Wraps a deferred plugin action as a Runnable. The constructor fixes a kind code and the captured
 * arguments, and run dispatches on that code to one of three plugin methods.
 */
package com.tallafen.app;

import com.getcapacitor.PluginCall;

public final class PluginCallTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String text;
    public final PluginCall call;
    public final String text2;

    /**
     * Always sets kind 1, so run calls downloadAndInstall on the updater; that branch reads only
     * call.
     */
    public PluginCallTask(ApkUpdaterPlugin target, String text, PluginCall call, String text2) {
        kind = 1;
        this.target = target;
        this.text = text;
        this.call = call;
        this.text2 = text2;
    }

    public PluginCallTask(Object target, String text, String text2, PluginCall call, int kindId) {
        kind = kindId;
        this.target = target;
        this.text = text;
        this.text2 = text2;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CompartirAppPlugin.StartedCallback.runOnStarted((CompartirAppPlugin.StartedCallback) this.target, text, text2, call);
                break;
            case 1:
                ((ApkUpdaterPlugin) this.target).downloadAndInstall(call);
                break;
            // Any kind other than 0 or 1 lands here and casts target to SdCrudoPlugin.
            default:
                ((SdCrudoPlugin) this.target).grabar(call);
                break;
        }
    }
}
