/*
 * Finds nearby devices in two ways and connects to a chosen one. A background thread calls
 * findDevices once a second while scanning is set. Each call collects boxes that answer a UDP
 * broadcast, then adds matching Wi-Fi access points, and posts the shared devices list to the
 * search listener on the main thread. Finding any device clears scanning until the binder's reset
 * sets it again. ConnectTask replaces the app's socket with one to the chosen device and sends
 * hello and auth commands on it.
 */
package com.zalletia.belnenex.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.zalletia.belnenex.model.Device;
import com.zalletia.belnenex.model.DeviceActionListener;
import com.zalletia.belnenex.model.DeviceSearchResultListener;
import com.belnenex.ContextApp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AppLog;

public class DevicesService extends Service {

    /**
     * Used only as a monitor, so findDevices runs from the search loop one call at a time.
     */
    private final Lock lock = new ReentrantLock();
    private DeviceActionListener actionListener;
    private IBinder binder;
    /**
     * Hosts already turned into devices by a broadcast reply, which keeps a host from being added
     * twice across calls. Copy-on-write lists let the main thread read devices while the search
     * thread changes it.
     */
    private List<String> foundAddresses = new CopyOnWriteArrayList<String>();
    private List<Device> devices = new CopyOnWriteArrayList<Device>();
    private WifiManager wifiManager;
    private DeviceSearchResultListener searchResultListener;
    private ContextApp app;
    private Handler mainHandler = new Handler();
    /**
     * stopRequested ends both the search loop and the receive loop. scanning only pauses the
     * findDevices calls.
     */
    private volatile boolean stopRequested;
    private volatile boolean scanning;
    private Thread searchThread;

    /**
     * Sends a command block: the command word, then a line holding the external storage path, the
     * code and the password separated by spaces, then a blank line. Nothing is sent without a
     * socket, and write failures are only printed.
     */
    private void sendAuth(int code, String pwd) {
        Socket s = app.getSocket();
        if (s != null) {
            try {
                String authCmd = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + code + " " + pwd + "\r\n\r\n";
                s.getOutputStream().write(authCmd.getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fixed 50-byte datagram. Five big-endian ints fill offsets 0–19 and are all zero
     * except the command length at offset 12. The command bytes start at offset 20 and the rest is
     * zero padding. For example, 13 command bytes fill offsets 20–32 and leave 33–49 zero.
     */
    private void sendFindRequest(DatagramSocket ns, InetAddress broadcastAddr) throws IOException {
        String cmd = "FindECloudBox";
        byte[] cmdbyte = cmd.getBytes();
        byte[] data = new byte[50];
        writeInt(data, 0, 0);
        writeInt(data, 4, 0);
        writeInt(data, 8, 0);
        writeInt(data, 12, cmdbyte.length);
        writeInt(data, 16, 0);
        System.arraycopy(cmdbyte, 0, data, 20, cmdbyte.length);
        DatagramPacket dgram = new DatagramPacket(data, data.length, broadcastAddr, 48689);
        ns.send(dgram);
    }

    /**
     * Writes value as four big-endian bytes. For example, 13 becomes 0, 0, 0, 13.
     */
    private static void writeInt(byte[] data, int index, int value) {
        data[index] = (byte) ((value >> 24) & 0xff);
        data[index + 1] = (byte) ((value >> 16) & 0xff);
        data[index + 2] = (byte) ((value >> 8) & 0xff);
        data[index + 3] = (byte) (value & 0xff);
    }

    private void sayHello() {
        Socket s = app.getSocket();
        if (s != null) {
            try {
                // Uses the device model, or a fixed name when the platform reports none.
                String helloCmd = "sayHello\r\n" + (Build.MODEL != null ? Build.MODEL : "BelneNexClient") + "\r\n\r\n";
                s.getOutputStream().write(helloCmd.getBytes());
                app.getSocket().getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //开启搜索线程，每秒搜索一次设备
    void startSearching() {
        scanning = true;
        searchThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!stopRequested) {
                    if (scanning) {
                        synchronized (lock) {
                            findDevices();
                        }

                    }
                    // An interrupted sleep is only printed; the loop then re-checks stopRequested,
                    // which onUnbind sets before interrupting, so the thread ends.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        searchThread.start();
    }

    public void findDevices() {
        //收集附近的Wi-Fi盒子
        DatagramSocket ns = null;
        int port = 48689;
        boolean bound;
        //循环创建DatagramSocket，端口被占用则递增
        retry:
        do {
            bound = false;
            try {
                // Binding starts at 48689 and moves to the next port after each SocketException,
                // so the loop ends only once a bind succeeds.
                ns = new DatagramSocket(port);
                ns.setReuseAddress(true);
                bound = true;
            } catch (SocketException ex) {
                port++;
                continue retry;
            }
        } while (!bound);
        boolean ok = true;
        try {
            //Broadcast通信
            InetAddress broadcastAddr = InetAddress.getByName(app.getDiscoveryAddress());
            //发送find请求
            sendFindRequest(ns, broadcastAddr);
            ns.setBroadcast(true);
            // Each receive waits at most 1000 ms. A timeout throws, which ends the receive loop
            // and with it this round of listening.
            ns.setSoTimeout(1000);
        } catch (Exception e) {
            ok = false;
            Log.i("devsearch", "finddevices send data failed");
        }
        if (ok) { //发送请求成功
            try {
                while (!stopRequested) {
                    byte[] buf = new byte[1024];
                    DatagramPacket dgram = new DatagramPacket(buf, buf.length);
                    ns.receive(dgram);
                    String data = new String(dgram.getData(), 0, dgram.getLength());
                    AppLog.debug("receive " + data + dgram.getAddress());
                    //响应来自ECloudBox设备
                    if (data.startsWith("ECloudBox516")) {
                        String host = dgram.getAddress().getHostAddress();
                        //foundAddresses用来收集不重复的IP地址
                        if (!foundAddresses.contains(host)) {
                            // For example, the reply "ECloudBox516:A:b:c" splits into four fields.
                            // Fields 1–3 go to the Device, and because there is no sixth field the
                            // serial defaults to "sn=0x0000".
                            String[] infos = data.split(":");
                            //字段不足的响应不作为设备记录
                            if (infos.length < 4) {
                                continue;
                            }
                            devices.add(new Device(infos[1], host, infos[2], infos[3],
                                    infos.length > 5 ? infos[5] : "sn=0x0000"));
                            foundAddresses.add(host);//记录该IP地址
                        }
                        //恢复该IP地址设备的分数
                        for (Device d : devices) {
                            // Every matching reply, new or repeated, resets the score of the
                            // devices at that host.
                            if (d.ip.equalsIgnoreCase(host)) {
                                d.resetScore();
                            }
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Reached whether or not the send worked, so the socket is closed after every round.
        try {
            //关闭通道
            ns.disconnect();
            ns.close();
        } catch (Exception e) {
        }
        // Walks backwards so that removing by index never skips the element that shifts down.
        for (int i = devices.size() - 1; i >= 0; i--) {
            Device d = devices.get(i);
            if (d.isAp || d.name.length() < 1) { //移除AP设备和无名设备
                devices.remove(i);
            }
        }

        //收集附近的AP
        wifiManager.startScan();
        // startScan only requests a new scan; the results read here are whatever the system
        // currently holds.
        List<ScanResult> scanResults = wifiManager.getScanResults();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (scanResults != null) {
            for (ScanResult r : scanResults) {
                //已经连接的AP，BSSID相同，就不新加到List
                if (wifiInfo == null || wifiInfo.getBSSID() == null ||
                        !wifiInfo.getBSSID().equals(r.BSSID)) {
                    boolean dupe = false;
                    for (Device d : devices) {
                        if (d.name != null && d.name.equalsIgnoreCase(r.SSID)) {
                            dupe = true;
                            break;
                        }
                    }
                    //只收集NBCAST-开头且不在5G频段的AP
                    if (r.SSID.startsWith("NBCAST-") && !dupe) {
                        int ch_freq = r.frequency;
                        // Frequencies are in MHz. For example, 2437 is kept, while 5180 lies
                        // inside 5150–5825 and is skipped.
                        if (ch_freq < 5150 || ch_freq > 5825) {
                            devices.add(new Device(r));
                        }
                    }
                }
            }
        }

        if (searchResultListener != null) {
            // The listener receives the live list, not a copy, and is called on the main thread.
            mainHandler.post(new Runnable() {
                public void run() {
                    searchResultListener.onDevicesFound(devices);
                }
            });
        }
        //devices.size() > 0就不继续扫描
        if (devices.size() > 0) {
            scanning = false;
        }
    }

    /**
     * Returns the shared live list, which keeps changing while searching goes on.
     */
    public List<Device> getDevices() {
        return devices;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        app = (ContextApp) getApplication();
        // Searching begins as soon as the service is created, before any client binds.
        startSearching();
        binder = new DeviceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("devsvc", "stop the serachdevice service");
        // The interrupt wakes the sleeping loop so it sees stopRequested at once. Returning false
        // means onRebind is not called.
        if (!stopRequested) {
            stopRequested = true;
            searchThread.interrupt();
        }
        stopSelf();
        return false;
    }

    //线程连接设备
    class ConnectTask extends AsyncTask<Device, Void, Integer> {

        @Override
        protected Integer doInBackground(Device... params) {
            Device d = params[0];
            // Each stream of the previous socket is closed in its own try, so one failure does not
            // prevent closing the rest.
            Socket oldSock = app.getSocket();
            if (oldSock != null) {
                try {
                    oldSock.getOutputStream().close();
                } catch (Exception e) {
                }
                try {
                    oldSock.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    oldSock.close();
                } catch (Exception e) {
                }
            }
            int ok = 0;
            // Makes up to four attempts (i = 0..3), each after a one-second wait. A device with no
            // IP skips every attempt, and the task reports 0.
            for (int i = 0; i <= 3 && !isCancelled(); i++) {
                //没有IP地址则跳过本次尝试
                if (TextUtils.isEmpty(d.ip))
                    continue;
                try {
                    Thread.sleep(1000);
                    //Socket连接指定设备
                    Socket s = new Socket();
                    SocketAddress remoteAddr = new InetSocketAddress(InetAddress.getByName(d.ip), d.port);
                    // The connect timeout is 1000 ms. The socket is stored in the app before hello
                    // and auth because both write through app.getSocket().
                    s.connect(remoteAddr, 1000);
                    //设置读取超时
                    s.setSoTimeout(500);
                    app.setConnection(s, d.ip, d.name, d.port);
                    sayHello();
                    app.setSpeakerPort(d.speakerPort);
                    // The app's HTTP port is sent as the auth code.
                    int authCode = app.getHttpPort();
                    sendAuth(authCode, "onelong");
                    ok = 1;
                    break;
                } catch (Exception e) {
                    Log.e("ecloud", "the exception is:" + e.getMessage());
                }
            }
            return ok == 1 ? 1 : 0;
        }

        /**
         * Runs on the main thread after the task finishes. The listener may be null.
         */
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                if (actionListener != null) actionListener.onConnectFailed();
            } else {
                if (actionListener != null) actionListener.onConnectSuccess();
            }
            super.onPostExecute(result);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            if (actionListener != null) actionListener.onConnectStart();
        }
    }

    public class DeviceBinder extends Binder {

        /**
         * Clearing foundAddresses as well lets earlier hosts be added again. Setting scanning
         * resumes findDevices on the search thread's next pass.
         */
        public void reset() {
            devices.clear();
            foundAddresses.clear();
            scanning = true;
        }

        /**
         * Each connect replaces the listener. A task that is still running reports to whichever
         * listener is current when it finishes.
         */
        public void connect(Device d, DeviceActionListener listener) {
            actionListener = listener;
            new ConnectTask().execute(d);
        }

        public DevicesService getService() {
            return DevicesService.this;
        }

        public void setOnResultListener(
                DeviceSearchResultListener listener) {
            searchResultListener = listener;
        }
    }
}
