package com.tallafen.app;

import android.net.Uri;

import com.getcapacitor.Plugin;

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
                ((CompartirAppPlugin) plugin).copiarEnHilo((Uri) arg, ((Uri) arg).getLastPathSegment(), flag);
                break;
        }
    }
}
