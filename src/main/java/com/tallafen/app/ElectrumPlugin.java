/*
 * Bridges the web layer to Electrum servers over TCP or TLS, keeping each open ElectrumConnection
 * in a concurrent map under a random UUID. connect resolves with that id from a background thread
 * once the connection has started. The connection's listener forwards each received line as a
 * "message" event and its end as a "close" event, then removes the entry. send and close look
 * connections up by id, and handleOnDestroy closes them all.
 */
package com.tallafen.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bridge Android del cliente Electrum (TCP/TLS). Cada conexión es un ElectrumConnection
 * identificado por un id. El cliente JS crea una conexión por connect() y recibe datos
 * vía el evento Capacitor "message"{id,line} y el cierre vía "close"{id,error}.
 */
@CapacitorPlugin(name = "Electrum")
public class ElectrumPlugin extends Plugin {

    /**
     * Concurrent because connect threads and the close listener write to it while plugin methods
     * read and remove entries.
     */
    private final Map<String, ElectrumConnection> connections = new ConcurrentHashMap<>();

    @PluginMethod
    public void connect(PluginCall call) {
        String host = call.getString("host");
        Integer port = call.getInt("port");
        // TLS defaults to on and the timeout to 15000 ms when the caller leaves them out.
        Boolean tls = call.getBoolean("tls", true);
        Integer timeoutMs = call.getInt("timeoutMs", 15000);
        if (host == null || port == null) { call.reject("host and port are required"); return; }

        // La conexión bloquea; corre fuera del hilo principal. call.resolve funciona
        // desde cualquier hilo.
        final String id = UUID.randomUUID().toString();
        // The id is created before the thread starts, so events and the resolve carry the same
        // value; connectYa later resolves or rejects the call.
        new Thread(() -> connectYa(call, id, host, port, tls, timeoutMs), "Electrum-connect").start();
    }

    @PluginMethod
    public void close(PluginCall call) {
        String id = call.getString("id");
        if (id == null) { call.reject("id is required"); return; }
        // Removing the entry first makes a later send with this id reject; an unknown id still
        // resolves.
        ElectrumConnection c = connections.remove(id);
        if (c != null) c.close();
        call.resolve();
    }

    @PluginMethod
    public void send(PluginCall call) {
        String id = call.getString("id");
        String line = call.getString("line");
        if (id == null || line == null) { call.reject("id and line are required"); return; }
        ElectrumConnection c = connections.get(id);
        if (c == null) { call.reject("no such connection: " + id); return; }
        try {
            c.send(line);
            call.resolve();
        } catch (Exception e) {
            call.reject("send failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void handleOnDestroy() {
        super.handleOnDestroy();
        for (ElectrumConnection c : connections.values()) c.close();
        connections.clear();
    }

    /** Hilo propio: conecta (puede bloquear) y registra la conexión. */
    private void connectYa(final PluginCall call, final String id, final String host,
                           final Integer port, final Boolean tls, final Integer timeoutMs) {
        try {
            // Boolean.TRUE.equals turns a null tls into plain TCP.
            ElectrumConnection conn = new ElectrumConnection(host, port, Boolean.TRUE.equals(tls),
                    timeoutMs, new ElectrumConnection.Listener() {
                        @Override public void onLine(String line) {
                            JSObject ev = new JSObject();
                            ev.put("id", id);
                            ev.put("line", line);
                            notifyListeners("message", ev);
                        }
                        @Override public void onClose(String err) {
                            JSObject ev = new JSObject();
                            ev.put("id", id);
                            if (err != null) ev.put("error", err);
                            notifyListeners("close", ev);
                            // Dropping the entry after the event makes later sends to a closed
                            // connection reject with "no such connection".
                            connections.remove(id);
                        }
                    });
            // Registered before start, so send, close and the close listener already know the id
            // once the connection runs.
            connections.put(id, conn);
            conn.start();

            JSObject ret = new JSObject();
            ret.put("id", id);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("connect failed: " + e.getMessage(), e);
        }
    }
}
