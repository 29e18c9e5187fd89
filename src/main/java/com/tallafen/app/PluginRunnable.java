/*
 * Runnable that holds a plugin, one argument and a flag; kind 0 runs CompartirAppPlugin's threaded
 * copy, using the argument as a Uri and its last path segment as the name.
 */
package com.tallafen.app;

import android.net.Uri;

import com.getcapacitor.Plugin;

public final class PluginRunnable implements Runnable {
    public final int kind;
    public final Plugin plugin;
    public final Comparable arg;
    public final boolean flag;

    public PluginRunnable(Plugin plugin, Comparable arg, boolean flag, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.arg = arg;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Any kind other than 0 does nothing.
        switch (kind) {
            case 0:
                ((CompartirAppPlugin) plugin).copiarEnHilo((Uri) arg, ((Uri) arg).getLastPathSegment(), flag);
                break;
        }
    }
}
