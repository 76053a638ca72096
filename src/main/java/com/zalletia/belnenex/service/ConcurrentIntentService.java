/*
 * Runs each started Intent on the supplied Executor rather than on a single worker, and stops the
 * service once every started Intent has been handled. onStartCommand counts the pending Intents, a
 * worker calls onHandleIntent, and a message sent back to the handler lowers the count.
 */
package com.zalletia.belnenex.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.util.concurrent.Executor;

//实现多线程处理Intent数据
public abstract class ConcurrentIntentService extends Service {

    public static final String KEY_REQ_ID = "request_id";
    private final StopSelfHandler handler = new StopSelfHandler();
    private final Executor executor;
    private int pendingCount;

    public ConcurrentIntentService(Executor executor) {
        this.executor = executor;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(final Intent intent, int flags, int startId) {
        pendingCount += 1;
        executor.execute(new Runnable() {
            public void run() {
                try {
                    onHandleIntent(intent);
                } finally {
                    // Sending from finally lowers the count even when onHandleIntent throws, and
                    // the decrement runs on the handler's looper.
                    handler.sendMessage(Message.obtain(handler));
                }
            }
        });
        return START_NOT_STICKY;
    }

    //复写这个方法
    protected abstract void onHandleIntent(Intent intent);

    private class StopSelfHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // For example, three starts raise the count to 3, and stopSelf runs only when the
            // third task reports back.
            if (--pendingCount == 0) stopSelf();
        }
    }
}
