package com.zalletia.belnenex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belnenex.ContextApp;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * In-test box for the players: the far end of the socket ContextApp holds. It records each command
 * (name line, argument lines, blank line) and answers the two queries the players read themselves,
 * getPlayingInfo ("duration position volume max playing") and getCurrentPos.
 */
class PlayerPeer {
    final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    volatile String playingInfo = "180000 65000 7 15 1";
    volatile int position = 65000;
    private final Socket peer;

    /** Connects the app to this peer, as ConnectionTask leaves it after a connect. */
    PlayerPeer() throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Socket client = new Socket("127.0.0.1", server.getLocalPort());
        peer = server.accept();
        server.close();
        ((ContextApp) RuntimeEnvironment.getApplication())
                .setConnection(client, "127.0.0.1", "Box", server.getLocalPort());
        Thread thread = new Thread(this::serve, "player-peer");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        StringBuilder pending = new StringBuilder();
        byte[] buffer = new byte[1024];
        try {
            InputStream in = peer.getInputStream();
            for (int n; (n = in.read(buffer)) > 0; ) {
                pending.append(new String(buffer, 0, n, "UTF-8"));
                for (int end; (end = pending.indexOf("\r\n\r\n")) >= 0; pending.delete(0, end + 4)) {
                    String command = pending.substring(0, end);
                    if (command.contains("getPlayingInfo")) {
                        peer.getOutputStream().write(playingInfo.getBytes());
                    } else if (command.contains("getCurrentPos")) {
                        peer.getOutputStream().write(String.valueOf(position).getBytes());
                    } else {
                        commands.add(command);
                    }
                }
            }
        } catch (IOException e) {
            // the app closed the connection
        }
    }

    /**
     * Runs the MsgPassService starts made so far, as Android would, and the main looper, until
     * this peer receives the command (other commands are passed over).
     */
    void expect(String command) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            deliver();
            String received = commands.poll(50, TimeUnit.MILLISECONDS);
            if (command.equals(received)) {
                return;
            }
        }
        fail("not received: " + command);
    }

    /** Runs the main looper until the condition holds (the players' polls post to it). */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void deliver() {
        TestBox.deliverCommands(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
