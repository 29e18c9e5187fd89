package com.tallafen.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.TimeUnit;

/**
 * Avisos en segundo plano (Android). Con la app cerrada, un WorkManager (FeedbackWorker)
 * se ejecuta cada ~15 min con red disponible; si la app se abre desde un aviso, guarda
 * la ruta de la pantalla del aviso (ruta pendiente).
 *
 * Persiste en SharedPreferences:
 *   bp_avisos: id, token, admin, visto_cliente, visto_admin, titulo_cliente,
 *              titulo_admin, herencia, cliente_sembrado.
 */
@CapacitorPlugin(name = "Avisos")
public class AvisosPlugin extends Plugin {

    /**
     * Static, so the saved route is shared by every instance in the process. Only rutaPendiente
     * clears it.
     */
    private static final String RUTA_AVISO = "/feedback";
    private static final String RUTA_HERENCIA = "/wallet/herencia";
    private static String rutaGuardada = null;

    private SharedPreferences sp() {
        return getContext().getSharedPreferences("bp_avisos", Context.MODE_PRIVATE);
    }

    /** ¿Hay una herencia configurada (campo "herencia")? Activa la vigilancia. */
    private boolean hayHerencia() {
        String regs = sp().getString("herencia", null);
        // Values of 0 to 2 characters count as no inheritance set up.
        return regs != null && regs.length() > 2;
    }

    /** Lee la ruta del aviso del intent. Devuelve null si no hay extra (consumiéndolo). */
    private static String rutaDelAviso(android.content.Intent intent) {
        if (intent == null) return null;
        String ruta;
        try {
            ruta = intent.getStringExtra("bp_ruta");
            if (ruta == null) return null;
            // Removing the extra changes the intent itself, so a later getIntent() no longer sees
            // it.
            intent.removeExtra("bp_ruta"); // consumir para no reprocesar en cada resume
        } catch (RuntimeException e) {
            return null;
        }
        // Only these two exact routes are accepted. Any other value returns null, but the extra
        // has still been removed.
        if (RUTA_AVISO.equals(ruta)) return RUTA_AVISO;
        if (RUTA_HERENCIA.equals(ruta)) return RUTA_HERENCIA;
        return null;
    }

    @Override
    public void load() {
        // Si la app se abrió desde un aviso, guarda la ruta del aviso.
        android.app.Activity a = getActivity();
        String ruta = rutaDelAviso(a != null ? a.getIntent() : null);
        if (ruta != null) rutaGuardada = ruta;
    }

    @Override
    public void handleOnNewIntent(android.content.Intent intent) {
        super.handleOnNewIntent(intent);
        String ruta = rutaDelAviso(intent);
        if (ruta != null) {
            rutaGuardada = ruta;
            JSObject ev = new JSObject();
            ev.put("ruta", rutaGuardada);
            notifyListeners("abrir", ev);
        }
    }

    /** Configura la vigilancia y programa (o cancela) el WorkManager. */
    @PluginMethod
    public void configurar(PluginCall call) {
        SharedPreferences.Editor ed = sp().edit();
        String[] keys = {"id", "token", "admin", "herencia"};
        for (String k : keys) {
            // A key missing from the call leaves the stored value as it is. A key present with a
            // null or empty value deletes it.
            if (call.getData().has(k)) {
                String v = call.getString(k);
                if (v != null && !v.isEmpty()) ed.putString(k, v); else ed.remove(k);
            }
        }
        // Adopta el marcador de visto del JS solo si es mayor al guardado (solo avanza).
        String visto = call.getString("visto");
        // Plain string order, not numeric: "9" beats "10". An absent "visto" changes nothing.
        if (visto != null && visto.compareTo(sp().getString("visto_cliente", "")) > 0) {
            ed.putString("visto_cliente", visto).putBoolean("cliente_sembrado", true);
        }
        if (call.getString("tituloCliente") != null) ed.putString("titulo_cliente", call.getString("tituloCliente"));
        if (call.getString("tituloAdmin") != null) ed.putString("titulo_admin", call.getString("tituloAdmin"));
        ed.apply();
        FeedbackWorker.crearCanal(getContext());

        // These reads already see the edits above, because apply() updates the in-memory
        // preferences right away.
        boolean hayCuenta = sp().getString("id", null) != null
                || sp().getString("admin", null) != null;
        boolean hayAlgo = hayCuenta || hayHerencia();
        WorkManager wm = WorkManager.getInstance(getContext());
        if (hayAlgo) {
            Constraints restricciones = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build();
            PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                    FeedbackWorker.class, 15, TimeUnit.MINUTES).setConstraints(restricciones).build();
            // KEEP leaves an already queued job and its timer in place, so calling again does not
            // restart the 15-minute cycle. 15 minutes is the WorkManager minimum for periodic
            // work.
            wm.enqueueUniquePeriodicWork("feedback-avisos",
                    ExistingPeriodicWorkPolicy.KEEP, req);
        } else {
            wm.cancelUniqueWork("feedback-avisos");
        }
        JSObject ret = new JSObject();
        ret.put("activo", hayAlgo);
        call.resolve(ret);
    }

    /**
     * Ruta del aviso por el que se abrió la app ({ruta: "/feedback"|"/wallet/herencia"|null}).
     * Limpia al leer.
     */
    @PluginMethod
    public void rutaPendiente(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ruta", rutaGuardada);
        // Read once: a second call returns null until another alert opens the app.
        rutaGuardada = null;
        call.resolve(ret);
    }

    @PluginMethod
    public void apagar(PluginCall call) {
        // No cancela la vigilancia si aún queda herencia configurada.
        if (!hayHerencia()) WorkManager.getInstance(getContext()).cancelUniqueWork("feedback-avisos");
        call.resolve();
    }

    /** Marca como vistos los marcadores dados (para dejar de avisar de cambios ya vistos). */
    @PluginMethod
    public void visto(PluginCall call) {
        // Solo AVANZA el marcador (compareTo > 0); nunca lo retrocede.
        String v = call.getString("fecha", "");
        // The default "" is never greater than a stored value, so an absent "fecha" changes
        // nothing.
        if (v != null && v.compareTo(sp().getString("visto_cliente", "")) > 0)
            sp().edit().putString("visto_cliente", v).putBoolean("cliente_sembrado", true).apply();
        String va = call.getString("fechaAdmin");
        if (va != null && va.compareTo(sp().getString("visto_admin", "")) > 0)
            sp().edit().putString("visto_admin", va).apply();
        call.resolve();
    }
}
