/*
 * Runs a loopback command peer for Robolectric tests: a daemon thread accepts one connection at a
 * time, appends everything it reads to received, and replies to getFeatures or CheckACK chunks
 * while answering is true. deliverCommands stands in for Android starting MsgPassService. await
 * takes turns idling the main looper, delivering those commands and checking received, so one test
 * thread can drive both the app and this box.
 */
package com.zalletia.belnenex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalletia.belnenex.service.MsgPassService;

import org.robolectric.Robolectric;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * In-test box on loopback: takes command connections one after another, keeps what it reads, and
 * answers CheckACK and getFeatures while answering is on.
 */
public class TestBox implements Closeable {
    public final ServerSocket server;
    /**
     * StringBuffer because the serve thread appends while the test thread reads it in await.
     */
    public final StringBuffer received = new StringBuffer();
    public volatile boolean answering = true;
    /**
     * Both flags cross between the test and serve threads; closedByApp turns true once a
     * connection reaches end of stream, but not on an I/O error.
     */
    public volatile boolean closedByApp;

    public TestBox() throws IOException {
        // Port 0 lets the system pick a free port, read back through port(); backlog 5, bound to
        // loopback only.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve);
        // Daemon, so a box left unclosed does not keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve() {
        // accept throws once close() shuts the socket, the catch swallows it, and this check then
        // ends the loop.
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                byte[] buf = new byte[4096];
                int n;
                // read returns -1 when the app closes its side; a chunk may hold part of a command
                // or several, and each reply is decided per chunk.
                while ((n = in.read(buf)) > 0) {
                    String text = new String(buf, 0, n, "UTF-8");
                    // Read once per chunk, before the text is appended, so a test that sees this
                    // chunk in received and then turns answering off cannot change the reply to
                    // it.
                    boolean answer = answering;
                    received.append(text);
                    // getFeatures is checked first, so a chunk holding both names gets only the
                    // features reply.
                    if (answer && text.contains("getFeatures")) {
                        socket.getOutputStream().write("server_features:test".getBytes());
                    } else if (answer && text.contains("CheckACK")) {
                        socket.getOutputStream().write("ACK".getBytes());
                    }
                }
                closedByApp = true;
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Points the app's discovery probes (the discovery_address setting) at this machine.
     */
    public static void discoverOnLoopback(Context app) {
        app.getSharedPreferences("com.belnenex.sharedpreference", Context.MODE_PRIVATE).edit()
                .putString("discovery_address", "127.0.0.1").commit();
    }

    /**
     * Runs the commands queued for MsgPassService as Android would start it.
     */
    public static void deliverCommands(Application app) {
        Intent intent;
        // Robolectric records startService calls instead of running them; this drains that queue,
        // and intents for other components are taken off and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && MsgPassService.class.getName().equals(intent.getComponent().getClassName())) {
                // Each intent gets a fresh service instance, created and then started with flags 0
                // and start id 1.
                Robolectric.buildService(MsgPassService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Keeps the main looper and the command service going until the box has read text, or
     * millis pass.
     */
    public boolean await(Application app, String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Runs work posted to the main thread, which may queue service starts that the next
            // line then runs.
            shadowOf(Looper.getMainLooper()).idle();
            deliverCommands(app);
            if (received.toString().contains(text)) {
                return true;
            }
            // With millis 2000 this gives about 40 rounds before false is returned.
            Thread.sleep(50);
        }
        return false;
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
