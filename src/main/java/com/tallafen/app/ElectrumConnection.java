package com.tallafen.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Una conexión a un servidor Electrum: TCP (o TLS con la fábrica de sockets de la
 * plataforma), una línea JSON por mensaje. Un hilo lector entrega cada línea recibida
 * y avisa una sola vez del cierre.
 */
public class ElectrumConnection {

    /**
     * Both callbacks run on the reader thread. onClose comes after the last onLine, once the
     * socket is already closed.
     */
    public interface Listener {
        void onLine(String line);
        void onClose(String error);
    }

    private final Socket socket;
    private final Listener listener;
    private final OutputStream salida;

    public ElectrumConnection(String host, int port, boolean tls, int timeoutMs, Listener listener) throws IOException {
        this.listener = listener;
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            if (tls) {
                // TLS wraps the socket that is already connected, so the timeout applies to TCP
                // only. With autoClose true, closing the TLS socket also closes the plain one.
                s = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, host, port, true);
                SSLParameters p = ((SSLSocket) s).getSSLParameters();
                p.setEndpointIdentificationAlgorithm("HTTPS"); // el certificado tiene que ser de este host
                ((SSLSocket) s).setSSLParameters(p);
                ((SSLSocket) s).startHandshake();
            }
        } catch (IOException e) {
            // Closes whichever socket is current, plain or wrapped, so a failed connect or
            // handshake leaves nothing open.
            s.close();
            throw e;
        }
        socket = s;
        salida = s.getOutputStream();
    }

    /** Arranca el hilo lector. */
    public void start() {
        new Thread(this::leer, "Electrum-lector").start();
    }

    private void leer() {
        String error = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String linea;
            while ((linea = in.readLine()) != null) listener.onLine(linea);
        } catch (IOException e) {
            // A read error after our own close() is expected. It is reported as null, so closing
            // from the app gives onClose no error.
            if (!socket.isClosed()) error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        close();
        listener.onClose(error);
    }

    /** Manda una línea (se le agrega el salto). */
    public synchronized void send(String line) throws IOException {
        // Synchronized so lines sent from several threads don't interleave. A line that already
        // holds a newline reaches the server as two messages.
        salida.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        salida.flush();
    }

    public void close() {
        try { socket.close(); } catch (IOException ignored) {}
    }
}
