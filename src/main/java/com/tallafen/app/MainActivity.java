/*
 * Starts the app as a Capacitor bridge activity, with the app's own plugin classes registered on
 * the bridge before the base setup runs.
 */
package com.tallafen.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** Arranque de la app: la actividad de Capacitor con los plugins propios registrados. */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Every registerPlugin call sits before super.onCreate, where the bridge is set up from
        // the plugins registered so far.
        registerPlugin(ApkUpdaterPlugin.class);
        registerPlugin(ArchivoPlugin.class);
        registerPlugin(AvisosPlugin.class);
        registerPlugin(ColdcardUsbPlugin.class);
        registerPlugin(CompartirAppPlugin.class);
        registerPlugin(ElectrumPlugin.class);
        registerPlugin(HidUsbPlugin.class);
        registerPlugin(SdCrudoPlugin.class);
        registerPlugin(TarjetaSdPlugin.class);
        registerPlugin(TrezorUsbPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
