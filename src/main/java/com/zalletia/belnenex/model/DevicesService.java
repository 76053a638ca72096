/*
 * Bound Android service that discovers devices and connects to one. A background thread runs a
 * pass each second while a scan is requested. Each pass broadcasts a UDP discovery packet,
 * collects replies until a one-second receive timeout, adds suitable "NBCAST-" access points from
 * the Wi-Fi scan, and posts the list to the search listener. A pass clears scanRequested once any
 * device is listed, and resetSearch sets it again. ConnectTask replaces the application's socket
 * and sends a greeting and an auth message over it.
 */
package com.zalletia.belnenex.model;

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

import com.belnenex.ContextApp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AppLog;

public class DevicesService extends Service
{

    private Thread scanThread;
    private volatile boolean stopped;
    private WifiManager wifiManager;
    private final Lock lock = new ReentrantLock();
    /**
     * Holds the IPs that have already produced a device, so repeated replies add no duplicates
     * until resetSearch clears it.
     */
    private List<String> foundAddresses = new CopyOnWriteArrayList<>();
    /**
     * The scan thread writes this list while the listener receives the same reference on the main
     * thread; copy-on-write lets both iterate without ConcurrentModificationException.
     */
    private List<Device> devices = new CopyOnWriteArrayList<>();
    private IBinder binder;
    private DeviceSearchResultListener searchListener;
    private DeviceActionListener actionListener;
    /**
     * Created with the service on the main thread, so the listener callbacks that findDevices
     * posts run there.
     */
    private Handler handler = new Handler();
    private ContextApp app;

    /**
     * Sends "auth", then a line holding the external storage path, instanceId and function
     * separated by spaces, and ends with a blank line. For example, 8889 and "onelong" give
     * "<path> 8889 onelong". Does nothing without a connection and swallows write errors.
     */
    private void sendAuth(int instanceId, String function)
    {
        Socket localSocket = app.getSocket();
        if (localSocket != null)
        {

            try
            {
                StringBuilder localStringBuilder = new StringBuilder();
                String str = localStringBuilder.append("auth").append("\r\n").append(Environment.getExternalStorageDirectory().getAbsolutePath()).append(" ").append(instanceId).append(" ").append(function).append("\r\n\r\n").toString();
                localSocket.getOutputStream().write(str.getBytes());
                app.getSocket().getOutputStream().flush();
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return;
            }
        }
    }

    private void sendDiscoveryPacket(DatagramSocket socket, InetAddress addr)
            throws IOException {
        // Builds a 50-byte packet. Five big-endian ints sit at offsets 0, 4, 8, 12 and 16; only
        // the one at 12 is non-zero, holding the payload length 13. The payload follows from
        // offset 20, and bytes 33 to 49 stay zero.
        byte[] payload = "FindECloudBox".getBytes();
        byte[] packet = new byte[50];
        int index = 0;
        writeInt(packet, index, 0);
        writeInt(packet, index += 4, 0);
        writeInt(packet, index += 4, 0);
        writeInt(packet, index += 4, payload.length);
        writeInt(packet, index += 4, 0);
        System.arraycopy(payload, 0, packet, index += 4, payload.length);
        DatagramPacket dp = new DatagramPacket(packet, packet.length, addr, 48689);
        socket.send(dp);
    }

    // Writes a big-endian 32-bit integer at the given offset
    private static void writeInt(byte[] buf, int off, int value)
    {
        // For example, value 13 at offset 12 gives bytes 0, 0, 0, 13 at offsets 12 to 15.
        buf[(off++)] = ((byte)(0xFF & value >> 24));
        buf[(off++)] = ((byte)(0xFF & value >> 16));
        buf[(off++)] = ((byte)(0xFF & value >> 8));
        buf[(off++)] = ((byte)(0xFF & value >> 0));
    }


    private void sayHello()
    {
        Socket socket = app.getSocket();
        if(socket  != null)
        {
            try
            {
                StringBuilder str = new StringBuilder();
                // Uses "BelneNexClient" when the device model is null; a blank line ends the
                // message.
                String desc = str.append("sayHello").append("\r\n").append(Build.MODEL !=null ? Build.MODEL : "BelneNexClient").append("\r\n\r\n").toString();
                socket.getOutputStream().write(desc.getBytes());
                app.getSocket().getOutputStream().flush();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }



    /**
     * Set at start and by resetSearch, and cleared when a pass lists any device; while it is false
     * the loop only sleeps.
     */
    private volatile boolean scanRequested;

    void startScanLoop() {
        scanRequested = true;
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // stopped ends the loop. onUnbind also interrupts the thread so a sleep wakes
                // early; the caught interruption then falls through to the stopped check.
                while (!stopped) {
                    if (scanRequested) {
                        synchronized (lock) {
                            findDevices();
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        scanThread.start();
    }

    /**
     * A single pass blocks for at least the one-second receive timeout, so it must run off the
     * main thread.
     */
    public void findDevices() {
        int port = 48689;
        DatagramSocket socket = null;
        boolean ok = false;
        // Starts at 48689 and moves up one port after each SocketException until a bind succeeds.
        while (!ok) {
            try {
                socket = new DatagramSocket(port);
                socket.setReuseAddress(true);
                ok = true;
            } catch (SocketException e) {
                port++;
            }
        }

        boolean sendOk = true;
        try {
            InetAddress broadcastAddress = InetAddress
                    .getByName(app.getDiscoveryAddress());
            sendDiscoveryPacket(socket, broadcastAddress);
            socket.setBroadcast(true);
            // With this timeout, receive throws once replies stop for a second, and the catch
            // below ends the collecting loop. This timeout is the normal end of a pass.
            socket.setSoTimeout(1000);
        } catch (Exception localException) {
            sendOk = false;
            Log.i("sam", "finddevices send data failed");
        }

        if (sendOk) {
            try {
                while (!stopped) {
                    byte[] receiveData = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(receiveData,
                            receiveData.length);
                    socket.receive(packet);
                    // check packets
                    String txt = new String(packet.getData(), 0,
                            packet.getLength());
                    AppLog.log("receive " + txt + packet.getAddress());
                    // Fields split on ':' give the name at index 1, the port at 2, the speaker
                    // port at 3, and the sn at 5 when present. For example,
                    // "ECloudBox:Hall:6000:6001" gets the default sn.
                    if (txt.startsWith("ECloudBox")) {
                        String ip = packet.getAddress().getHostAddress();
                        if (!foundAddresses.contains(ip)) {
                            String[] params = txt.split(":");
                            Device device = new Device(params[1], ip,
                                    params[2], params[3], params.length > 5 ? params[5]
                                    : "sn=0x0000");
                            devices.add(device);

                            if (txt.indexOf(":unreg") > 0) {
                                device.setUnReg(true);
                            }

                            foundAddresses.add(ip);
                        }
                        // Every reply, new or repeated, resets the score of the devices with that
                        // IP to 10.
                        for (Device d : devices) {
                            if (d.ip.equalsIgnoreCase(ip)) {
                                d.resetScore();
                            }
                        }
                    }

                }
            } catch (Exception localException) {
            }
        }

        try
        {
            socket.disconnect();
            socket.close();
        }
        catch (Exception localException)
        {
        }
        // Walks backwards so a removal does not shift entries not yet visited. Access-point
        // entries are dropped on each pass because the Wi-Fi scan below re-adds the current ones;
        // nameless entries are dropped too.
        int i = devices.size() - 1;
        while (i >= 0)
        {
            Device localDevice = devices.get(i);
            if ((localDevice.isAp) || (localDevice.name.length() < 1))
                devices.remove(i);
            i--;
        }
        // startScan only requests a scan. getScanResults returns the latest results the system
        // holds, which may come from an earlier scan.
        wifiManager.startScan();
        List<ScanResult> scanResults = wifiManager.getScanResults();
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (scanResults != null)
        {
            for (ScanResult sr : scanResults)
            {
                if ((wifiInfo == null) || (wifiInfo.getBSSID() == null)
                        || (!wifiInfo.getBSSID().equals(sr.BSSID))) {
                    boolean alreadyListed = false;
                    for (Device d : devices)
                    {
                        if (d.name != null) {
                            // The case-insensitive name match keeps an SSID that is already listed
                            // from being added twice.
                            if (d.name.equalsIgnoreCase(sr.SSID)) {
                                alreadyListed = true;
                                break;
                            }
                        }
                    }
                    if (sr.SSID.startsWith("NBCAST-")
                            && !alreadyListed)
                    {
                        int frequency = sr.frequency;
                        // Frequencies from 5150 to 5825 MHz are skipped; for example, 2437 is
                        // added and 5180 is not.
                        if ((frequency >= 5150) && (frequency <= 5825)) // 5G
                        {
                            continue;
                        }

                        Device device = new Device(sr);
                        devices.add(device);
                    }
                }
            }
        }


        if (searchListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Passes the live list rather than a copy, so later passes change what the
                    // listener holds.
                    searchListener.onDevicesFound(DevicesService.this.devices);
                }
            });
        }
        if (devices.size() > 0) {
            //停止扫描
            scanRequested = false;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both wifiManager and app must be set before startScanLoop, because the scan thread uses
        // them.
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        app = (ContextApp) getApplication();
        startScanLoop();
        binder = new DeviceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e("alexchen", "stop the serachdevice service");
        if (!stopped) {
            stopped = true;
            scanThread.interrupt();
        }
        stopSelf();
        return false;
    }

    public class DeviceBinder extends Binder {
        /**
         * Clearing both lists lets the next pass rediscover every device, including ones seen
         * before.
         */
        public void resetSearch() {
            devices.clear();
            foundAddresses.clear();
            scanRequested = true;
        }

        public void connect(Device device, DeviceActionListener listener) {
            // The listener lives in one shared field, so a second connect replaces the listener of
            // any task still running.
            actionListener = listener;
            new ConnectTask().execute(new Device[]{device});
        }

        public void setOnResultListener(DeviceSearchResultListener listener) {
            searchListener = listener;
        }
    }

    class ConnectTask extends AsyncTask<Device, Void, Integer> {
        @Override
        protected Integer doInBackground(Device... params) {
            // Tears down the old connection first. Each close has its own try, so a failure in one
            // still lets the others run.
            Device device = params[0];
            Socket localSocket = app.getSocket();
            if(localSocket != null)
            {
                try
                {
                    localSocket.getOutputStream().close();
                }
                catch (Exception e) {
                }
                try
                {
                    localSocket.getInputStream().close();
                }
                catch (Exception e)
                {
                }
                try
                {
                    localSocket.close();
                }
                catch (Exception e)
                {
                }
            }
            boolean result = false;
            // Makes up to four attempts, each waiting one second and then connecting with a
            // one-second timeout. An empty ip skips every attempt and yields 0.
            for(int i=0; i<=3; i++)
            {
                if (isCancelled())
                    break;
                if (TextUtils.isEmpty(device.ip))
                    continue;
                try
                {
                    Thread.sleep(1000);
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(InetAddress.getByName(device.ip),
                            device.port), 1000);
                    socket.setSoTimeout(500);
                    // Must come before sayHello and sendAuth, which write through app.getSocket().
                    app.setConnection(socket, device.ip,
                            device.name,
                            device.port);
                    sayHello();
                    app.setSpeakerPort(device.speakerPort);
                    int id =  app.getHttpPort();
                    sendAuth(id, "onelong");
                    result = true;
                    break;
                }
                catch(Exception e)
                {
                    Log.e("ecloud","the exception is:"+e.getMessage());
                }
            }
            return result ? 1 : 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread after doInBackground and gives one success or failure
            // callback, unless the task was cancelled.
            if (result == 0) {
                if (actionListener != null)
                    actionListener.onConnectFailed();
            } else {
                if (actionListener != null)
                    actionListener.onConnectSuccess();
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (actionListener != null)
                actionListener.onConnectStart();
        }
    }

}
