/*
 * Keeps the device connection alive and tears it down when the link looks dead. Each start fetches
 * the server's features on a one-off thread and restarts a heartbeat thread, which sends a check
 * command every few seconds and counts failures in PlaybackState.heartBeatFailures. The disconnect
 * runs on the main handler when failures pass the limit, or when a lost network turns out to have
 * Wi-Fi off. It shows a notice, stops mirroring, posts an event, clears the app's socket and stops
 * the service. A network callback registered in onCreate feeds the Wi-Fi check and is removed in
 * onDestroy.
 */
package com.zalletia.belnenex.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.appotronics.appofly.R;
import com.zalletia.belnenex.model.EventCollections;
import com.belnenex.ContextApp;
import com.belnenex.mirror.MirrorConfig;

import java.io.IOException;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;

import unnamed.AppLog;
import unnamed.PlaybackState;
import unnamed.ToastHelper;

@SuppressLint("HandlerLeak")
public class HeartBeatServer extends Service {

    /**
     * A disconnect needs more than this many failures, so the count must reach 4.
     */
    private static final int MAX_FAILED_BEATS = 3;
    private static final int MSG_CHECK_WIFI = 0;
    public static volatile boolean running;
    /**
     * Starts true and is cleared by onStartCommand. Setting it ends the heartbeat loop.
     */
    private volatile boolean stopped = true;
    private ContextApp app;
    private volatile Thread heartBeatThread;
    private final int retryLimit = 1;
    /**
     * Message 0 checks Wi-Fi and message 1 disconnects; both run on the handler's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_WIFI:
                    // Only a disabled Wi-Fi radio leads to a disconnect. A lost network with Wi-Fi
                    // still enabled leaves the connection alone.
                    if (!isWifiOn()) {
                        handler.sendEmptyMessage(1);
                    }
                    break;
                case 1:  //连接断开
                    ToastHelper.makeText(HeartBeatServer.this, getResources().getString(R.string.disconnect_server), Toast.LENGTH_SHORT).show();
                    if (Build.VERSION.SDK_INT >= 21) {
                        sendBroadcast(new Intent(MirrorConfig.ACTION_STOP_MIRROR));
                    }
                    EventBus.getDefault().post(new EventCollections(EventCollections.defaultMark));
                    // A null socket makes the heartbeat loop skip its checks and makes
                    // MsgPassService drop commands. Setting stopped ends the loop.
                    app.setSocket(null, "", 0);
                    stopped = true;
                    HeartBeatServer.this.stopSelf();
                    break;
            }
        }
    };
    private ConnectivityManager connectivityManager;

    ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {

        }

        @Override
        public void onLost(Network network) {
            AppLog.debug("Network Lost");
            // The Wi-Fi check runs one second after the loss rather than inside the callback.
            handler.sendEmptyMessageDelayed(MSG_CHECK_WIFI, 1000);
        }
    };
    private int threadCounter = 0;

    private void sendAuth(int code, String pwd) {
        Socket s = app.getSocket();
        if (s != null) {
            try {
                String authCmd = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + code + " " + pwd + "\r\n\r\n";
                s.getOutputStream().write(authCmd.getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    //检查连接是否还存活
    private void checkAlive(Socket s) throws IOException {
        // Sends a check command and blocks on one read, bounded by the socket's read timeout. A
        // non-empty reply resets the shared failure count and an empty one adds to it. A timeout
        // or I/O error propagates to the caller, which counts it instead.
        s.getOutputStream().write("CheckACK\r\nlive\r\n\r\n".getBytes());
        s.getOutputStream().flush();
        byte[] result = new byte[1024];
        int resultLength = s.getInputStream().read(result);
        String data = new String(result, 0, resultLength);
        if (!TextUtils.isEmpty(data)) {
            //没有超时异常，说明正常连接，则心跳数清零
            //如网络断开则会进入catch
            PlaybackState.heartBeatFailures = 0;
        } else {
            //异常连接返回数据，心跳数+1
            PlaybackState.heartBeatFailures++;
        }
        // For example, three failed checks leave the count at 3; the fourth makes it 4 and queues
        // a disconnect.
        if (PlaybackState.heartBeatFailures > MAX_FAILED_BEATS) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Writes a heartbeat without waiting for a reply and resets the failure count once the write
     * succeeds.
     */
    private void sendHeartBeat(Socket s) throws IOException {
        //只发送心跳，不需要响应
        s.getOutputStream().write("HeartBeat\r\nlive\r\n\r\n".getBytes());
        s.getOutputStream().flush();
        //心跳数清零
        PlaybackState.heartBeatFailures = 0;
    }

    /**
     * Makes up to three tries with an 800 ms read timeout, which stays set on the socket for later
     * reads. For example, the reply "server_features:x,y" stores "x,y". Any other reply or an
     * error leads to another try, and after three failures nothing is stored.
     */
    private void fetchFeatures() {
        if (app.getSocket() == null) return;
        for (int i = 0; i < MAX_FAILED_BEATS; i++) {
            try {
                app.getSocket().setSoTimeout(800);
                String featuresCmd = "getFeatures\r\n" + (Build.MODEL != null ? Build.MODEL : "BelneNexClient") + "\r\n\r\n";
                app.getSocket().getOutputStream().write(featuresCmd.getBytes());
                app.getSocket().getOutputStream().flush();
                byte[] result = new byte[1024];
                int resultLength = app.getSocket().getInputStream().read(result);
                String data = new String(result, 0, resultLength);
                if (data.startsWith("server_features:")) {
                    app.setServerFeatures(data.replace("server_features:", ""));
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        registerNetworkCallback();
        super.onCreate();
    }


    /**
     * From API 24 the default network is tracked. Before that, any network with internet
     * capability is tracked, and from API 23 it must also be validated.
     */
    private void registerNetworkCallback() {
        connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkRequest networkRequest;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } else {
                NetworkRequest.Builder builder = new NetworkRequest.Builder();
                builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                }
                networkRequest = builder.build();
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
            }
        }
    }

    private boolean isWifiOn() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            return wifiManager.isWifiEnabled();
        }
        return false;
    }

    private void unregisterNetworkCallback() {
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    /**
     * Each call stops the previous heartbeat thread before starting a new one, so repeated starts
     * replace the thread instead of adding to it.
     */
    public void startHeartBeat() {
        stopHeartBeat();//干掉原先的心跳包线程
        heartBeatThread = new Thread(new Runnable() {
            @Override
            public void run() {
                long lastBeat = System.currentTimeMillis();
                Thread t = Thread.currentThread();
                // A replaced thread exits at its next check because heartBeatThread no longer
                // points to it. This holds even when an InterruptedException from sleep has
                // cleared its interrupt flag.
                while (!stopped && heartBeatThread == t && !t.isInterrupted()) {
                    try {
                        // Polls once a second, so successive checks are at least 3000 ms apart.
                        if (System.currentTimeMillis() - lastBeat >= 3000) {
                            lastBeat = System.currentTimeMillis();
                            if (app != null) {
                                Socket sock = app.getSocket();
                                if (sock != null) {
                                    try {
                                        checkAlive(sock);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        PlaybackState.heartBeatFailures++;
                                        if (PlaybackState.heartBeatFailures > MAX_FAILED_BEATS) {
                                            // Removing queued disconnects first stops failures
                                            // past the limit from stacking several disconnect
                                            // messages.
                                            handler.removeMessages(1);
                                            handler.sendEmptyMessage(1);
                                        }
                                    }
                                }
                            }
                        } else {
                            Thread.sleep(1000);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.debug("exception  heart beat");
                    }
                }
            }
        });
        heartBeatThread.setName("heart " + threadCounter++);
        heartBeatThread.start();
    }

    /**
     * The interrupt wakes a sleeping loop, and nulling the field makes that loop's identity check
     * fail.
     */
    public void stopHeartBeat() {
        if (heartBeatThread != null) {
            heartBeatThread.interrupt();
            heartBeatThread = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.info("heartBeat onStart");
        app = (ContextApp) getApplication();
        stopped = false;
        // fetchFeatures blocks on socket reads, so it runs on its own thread rather than the one
        // calling onStartCommand.
        new Thread(new Runnable() {
            @Override
            public void run() {
                fetchFeatures();
            }
        }).start();
        startHeartBeat();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        stopped = true;
        stopHeartBeat();
        unregisterNetworkCallback();
        // A queued Wi-Fi check or disconnect would otherwise clear whatever connection the app
        // then holds.
        handler.removeCallbacksAndMessages(null);
        AppLog.info("heart stop>>>>destroy");
        super.onDestroy();
    }

}
