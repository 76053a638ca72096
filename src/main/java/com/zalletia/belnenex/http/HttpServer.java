/*
 * Serves files from a root directory over TCP. start binds a ServerSocket at the first free port
 * from 8888 upward, then runs an accept loop on a cached thread pool that hands each client socket
 * and rootDir to a ClientHandler. The pool is static, so a later start on any instance shuts down
 * the tasks of the earlier one. stop clears running and closes the socket, which makes the blocked
 * accept throw and ends the loop.
 */
package com.zalletia.belnenex.http;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpServer {

    /**
     * start overwrites this value, so getPort gives the bound port only after start.
     */
    private int port = 5454;
    private ServerSocket serverSocket;
    private volatile boolean running;
    private static ExecutorService executor;
    private Context context;
    private File rootDir;

    public HttpServer(Context context) {
        this.context = context;
    }

    public void start(final File rootDir) {
        this.rootDir = rootDir;
        if (executor != null)
            executor.shutdownNow();
        executor = Executors.newCachedThreadPool();
        port = 8888;
        boolean ok = false;
        while (!ok) {
            try {
                serverSocket = new ServerSocket(port);
                ok = true;
            } catch (IOException e) {
                // When a bind fails, for example because the port is in use, the next port is
                // tried: 8888, 8889, and so on.
                port++;
            }
        }

        running = true;

        Runnable r = new Runnable() {
            public void run() {
                try {
                    while (running) {
                        Socket socket = serverSocket.accept();
                        executor.execute(new ClientHandler(context, socket, HttpServer.this.rootDir));
                    }
                } catch (Exception e) {
                } finally {
                    running = false;
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        executor.execute(r);
    }

    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
    }

    public int getPort() {
        return port;
    }
}
