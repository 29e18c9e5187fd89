package com.tallafen.app;

import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.plugin.SystemBars;

public final class PluginRunnable implements Runnable {
    public final int kind;
    public final Plugin plugin;
    public final Comparable arg;
    public final boolean flag;

    public PluginRunnable(Plugin plug, Comparable arg2, boolean nav, int kindId) {
        kind = kindId;
        plugin = plug;
        arg = arg2;
        flag = nav;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                CompartirAppPlugin.copyApkToUri((CompartirAppPlugin) plugin, (Uri) arg, flag);
                break;
            default:
                SystemBars.d((SystemBars) plugin, (String) arg, flag);
                break;
        }
    }
}
