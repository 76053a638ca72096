/*
 * Writes command strings from started Intents to the app's current device socket. A pool of three
 * low-priority threads lets several commands be in flight at once, and the base class stops the
 * service after the last one is handled.
 */
package com.zalletia.belnenex.service;

import android.content.Intent;

import com.belnenex.ContextApp;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class MsgPassService extends ConcurrentIntentService {

    private static final int MAX_RETRIES = 2;
    private static final int BUFFER_LIMIT = 20;
    private static final int MAX_CONNECT_TRIES = 3;
    private static final int THREAD_POOL_SIZE = 3;
    private ContextApp app;

    public MsgPassService() {
        //创建多线程处理池，其大小为3
        super(Executors.newFixedThreadPool(THREAD_POOL_SIZE, new ThreadFactory() {
            //Thread Factory创建其线程池时如何创建线程
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(Thread.MIN_PRIORITY);
                t.setName("msgPas");
                return t;
            }
        }));
        // If this yields null, onHandleIntent fetches the application again.
        app = (ContextApp) getApplication();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        //intent中取出命令内容
        String cmd = intent.getStringExtra("command");
        if (app == null) app = (ContextApp) getApplication();
        Socket socket = app.getSocket();
        // Without a socket the command is dropped, and write failures are only printed.
        if (socket != null) {
            try {
                //将命令以字节形式写入到Socket outputStream中
                socket.getOutputStream().write(cmd.getBytes());
                socket.getOutputStream().flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
