/*
 * Finds devices on the local network by UDP broadcast, lists them, and either returns the chosen
 * one to the calling screen or, when opened with a VIEW or SEND intent, connects to it and
 * forwards the shared file or link. onCreate starts a background thread that repeats runScan about
 * once a second while scanRequested is set; onResume sets that flag, and onPause and a list click
 * clear it. Each pass fills devices and foundIps and posts FOUND_DEVICE, and the handler copies
 * devices into displayedDevices for the adapter and auto-selects a lone device. For share
 * launches, onResume posts a delayed bind of the web server service, and then a saved device or a
 * click starts connectToDevice, whose thread opens the socket, sends auth with the server's port,
 * saves the device and calls handleShareIntent. The finishing flag, set by finish, stops every
 * loop.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appotronics.appofly.R;
import com.zalletia.belnenex.service.MsgPassService;
import com.zalletia.push.FileInfoUtil;
import com.belnenex.ContextApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import unnamed.AppLog;
import unnamed.AppUpdater;
import unnamed.ToastHelper;

@SuppressLint("HandlerLeak")
public class FindDeviceActivity extends ListActivity {
    /**
     * True between onResume and onPause.
     */
    public static boolean resumed;
    private final static String TAG = "finddevices";
    /**
     * Message codes for handler; MSG_RETURN_DEVICE further down belongs to the same set.
     */
    private static final int FOUND_DEVICE = 0;
    private static final int SHOW_FILE_DOES_NOT_EXIST_MESSAGE = 4;
    private static final int MSG_BIND_WEB_SERVER_DELAY = 5;
    private static final int MSG_NO_DEVICES = 6;
    /**
     * onCreate clears this; while it is true, the FOUND_DEVICE handler does not auto-select a
     * single found device.
     */
    public static boolean skipAutoSelect;
    private TextView emptyView;
    private ImageButton refreshButton;
    private ProgressBar progressBar;
    private LinearLayout backLayout;
    private ImageButton backButton;
    /**
     * Set from the web server service's binder in conn; volatile because the connect thread polls
     * it while the bind may still be pending.
     */
    private volatile IHttpServer httpServer;
    private WifiManager wifiManager;
    private TextView messageView;
    private String belneNexUrl;
    private Thread connectThread;
    private ContextApp app;
    /**
     * The scan thread checks this once a second; onResume sets it, while onPause, stopScan and a
     * list click clear it, and discoverDevices sets it when it gives up.
     */
    private volatile boolean scanRequested;
    private String devicePrefix;
    /**
     * isViewAction and isSendAction come from the launching intent's action in parseIntent;
     * isReconnect comes from the isReconnect extra and makes a click connect directly and finish.
     */
    private boolean isViewAction, isSendAction, isReconnect, isResanControl;
    /**
     * The launching intent, stored by parseIntent only when it has an action; handleShareIntent
     * reads its type, data and extras.
     */
    private Intent intent;
    /**
     * Set by finish; the scan thread and both receive loops check it and stop. Nothing resets it,
     * so once the activity finishes the scan thread ends for good.
     */
    private volatile boolean finishing;
    private final static int MSG_RETURN_DEVICE = 3;
    private DatagramSocket broadcastSocket;
    /**
     * IPs that already have a DeviceInfo, so repeated replies within and across scans add no
     * duplicates; dropping an aged-out device also removes its IP so it can be found again.
     */
    private List<String> foundIps = new CopyOnWriteArrayList<String>();
    /**
     * Working list filled on the scan thread and copied into displayedDevices by the handler on
     * the main thread; copy-on-write lists let both threads iterate without locking.
     */
    private List<DeviceInfo> devices = new CopyOnWriteArrayList<DeviceInfo>();
    /**
     * The adapter's backing list; list clicks index into it by position.
     */
    private List<DeviceInfo> displayedDevices = new CopyOnWriteArrayList<DeviceInfo>();
    private final Lock lock = new ReentrantLock();

    /**
     * One found device, either from a Wi-Fi scan result or from a UDP discovery reply; ttl starts
     * at 10, drops by one each scan pass and resets when the device answers.
     */
    private class DeviceInfo {
        ScanResult scanResult;
        String name;
        String ip;
        int port, speakerPort;
        int ttl;
        String serialNumber;
        boolean fromWifiScan;

        DeviceInfo(ScanResult scanResult) {
            this.scanResult = scanResult;
            fromWifiScan = true;
            ttl = 10;
        }

        /**
         * Builds a device from a discovery reply or from saved settings; a port or speaker port
         * that does not parse is logged and stays 0.
         */
        DeviceInfo(String name, String ip, String port, String speakerPort, String serialNumber) {
            this.name = name;
            this.ip = ip;
            this.fromWifiScan = false;
            this.ttl = 10;
            this.serialNumber = serialNumber;
            try {
                this.port = Integer.valueOf(port);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            try {
                this.speakerPort = Integer.valueOf(speakerPort);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        /**
         * Floors the TTL at -1. runScan drops a device at 5, so it never gets that low there.
         */
        public void decreaseTtl() {
            if (ttl-- < 0) {
                ttl = 0;
            }
        }

        public void resetTtl() {
            ttl = 10;
        }

        public int getTtl() {
            return ttl;
        }

    }

    /**
     * Shows SSID and BSSID for Wi-Fi scan entries and name and IP for the rest. It holds the same
     * list instance as displayedDevices, so notifyDataSetChanged after the handler refills that
     * list is enough to refresh the rows.
     */
    private class DeviceListAdapter extends BaseAdapter {

        private List<DeviceInfo> adapterData;
        private LayoutInflater mLayoutInflater;

        DeviceListAdapter(List<DeviceInfo> adapterData) {
            this.adapterData = adapterData;
            mLayoutInflater = LayoutInflater.from(FindDeviceActivity.this);
        }

        @Override
        public int getCount() {
            return adapterData.size();
        }

        @Override
        public Object getItem(int position) {
            return adapterData.get(position);
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each row view inflates and looks up its two text views only once; a recycled row
            // gets its holder back from the tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.box_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.text1);
                holder.ip = (TextView) convertView.findViewById(R.id.text2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceInfo item = adapterData.get(position);
            if (item.fromWifiScan) {
                holder.name.setText(item.scanResult.SSID);
                holder.ip.setText(item.scanResult.BSSID);
            } else {
                holder.name.setText(item.name);
                holder.ip.setText(item.ip);
            }

            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView ip;
        }
    }

    private DeviceListAdapter adapter;

    /**
     * Only the connect path uses the binder; onServiceDisconnected leaves httpServer as it was.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            httpServer = IHttpServer.Stub.asInterface(service);
        }
    };

    @SuppressLint("InlinedApi")
    private String getPathFromUri(Uri mFileUri, String mimeType) {
        String filePath = "";
        Cursor cursor = null;
        int index = 0;
        try {
            if (mimeType.startsWith("image")) {
                String[] proj = {MediaStore.Images.Media.DATA};
                cursor = getContentResolver().query(mFileUri, proj, null, null, null);

                index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

                AppLog.debug("column_index==" + index);
                cursor.moveToFirst();
                filePath = cursor.getString(index);
            } else if (mimeType.startsWith("audio")) {
                String[] proj = {MediaStore.Audio.Media.DATA};
                cursor = getContentResolver().query(mFileUri, proj, null, null, null);
                index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(index);
            } else if (mimeType.startsWith("text") || mimeType.startsWith("application")) {
                filePath = mFileUri.getPath();
            } else if (mimeType.startsWith("video")) {
                String[] proj = {MediaStore.Video.Media.DATA};
                cursor = getContentResolver().query(mFileUri, proj, null, null, null);
                index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                cursor.moveToFirst();
                filePath = cursor.getString(index);
            }

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (cursor != null) {
                cursor.close();
            }
            filePath = "";
        }

        return filePath;
    }

    /**
     * Tells the device this phone's external storage root, the local HTTP port and a mode; for
     * port 8080 and mode onelong the text is auth, CRLF, then the storage root followed by "8080
     * onelong", then two CRLFs.
     */
    private void sendAuth(int port, String mode) {
        final String cmd = "auth" + "\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath()
                + " " + port + " " + mode + "\r\n\r\n";

        sendCommand(cmd);

    }

    @SuppressLint("NewApi")
    private void saveDeviceConfig(DeviceInfo deviceinfo) {
        SharedPreferences.Editor editor = getSharedPreferences("com.belnenex.sharedpreference", Context.MODE_PRIVATE).edit();
        editor.putBoolean("device_config", true).apply();
        editor.putString("device_name", deviceinfo.name).apply();
        editor.putString("device_ip", deviceinfo.ip).apply();
        editor.putInt("device_port", deviceinfo.port).apply();
        editor.putInt("device_speaker_port", deviceinfo.speakerPort).apply();

    }

    /**
     * Asks the device to open the file by its URL-encoded absolute path and a MIME type derived
     * from that path.
     */
    private void sendOpenFile(File file) {
        String path = file.getAbsolutePath();
        final String cmd = "Openfile" + "\r\n"
                + "Open " + URLHelper.encodePath(path) + " " + FileInfoUtil.getMimeType(path)
                + "\r\n\r\n";
        sendCommand(cmd);
    }

    /**
     * Broadcasts the 50-byte discovery request to UDP port 48689. The big-endian int fields at
     * offsets 0, 4, 8 and 16 are zero, and the field at 12 holds the magic's length, which is 13
     * for FindECloudBox. The magic's bytes fill offsets 20 to 32, and the remaining bytes stay
     * zero.
     */
    private void sendDiscoveryPacket(DatagramSocket socket,
                                     InetAddress broadcastAddress) throws IOException {
        final String magic = "FindECloudBox";
        byte[] magicbytes = magic.getBytes();
        byte[] head = new byte[50];
        writeInt(head, 0, 0);
        writeInt(head, 4, 0);
        writeInt(head, 8, 0);
        writeInt(head, 12, magicbytes.length);
        writeInt(head, 16, 0);
        System.arraycopy(magicbytes, 0, head, 20, magicbytes.length);
        DatagramPacket packet = new DatagramPacket(head, head.length,
                broadcastAddress, 48689);
        socket.send(packet);
    }

    /**
     * Writes data big-endian into four bytes starting at index, so 13 becomes 00 00 00 0D; index
     * is a local copy, so the caller's offset does not change.
     */
    private static void writeInt(byte[] head, int index, int data) {
        head[index++] = (byte) ((data >> 24) & 0xFF);
        head[index++] = (byte) ((data >> 16) & 0xFF);
        head[index++] = (byte) ((data >> 8) & 0xFF);
        head[index++] = (byte) ((data >> 0) & 0xFF);
    }

    private void connectToDevice(final DeviceInfo deviceinfo) {
        // A share connects once: the saved device and the scan's auto-pick may both ask.
        if (connectThread != null) {
            return;
        }

        try {
            connectThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Socket socket = new Socket(InetAddress.getByName(deviceinfo.ip), deviceinfo.port);
                        app.setSocket(socket, deviceinfo.ip, deviceinfo.port);
                        // The web server bind started with this thread may still be pending.
                        long start = System.currentTimeMillis();
                        while (httpServer == null && System.currentTimeMillis() - start < 2000L) {
                            Thread.sleep(50L);
                        }
                        // If the bind has not completed within the 2 second wait, httpServer is
                        // still null here, and the resulting exception is caught below.
                        int httpPort = httpServer.getPort();
                        AppLog.debug("httpPort sent to server--" + httpPort + " ,deviceinfo.port--" + deviceinfo.port);
                        sendAuth(httpPort, "onelong");

                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception ex) {
                        AppLog.error("FindDeviceActivity updateDevicePortAndShareFile catch err>>>");
                        ex.printStackTrace();
                    } finally {
                        // This runs whether or not the socket opened, so the device is saved and
                        // the share is handled even after a connect failure.
                        saveDeviceConfig(deviceinfo);

                        handleShareIntent();

                    }

                }
            });
            connectThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean isValidUrl(String url) {


        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String checkUrl = url;
        if (url.contains("http://") || url.contains("https://")) {
            checkUrl = url.substring(url.indexOf("http"));
        }
        try {
            new URL(checkUrl);
            return true;
        } catch (MalformedURLException e) {
            AppLog.debug("is not valid url--------");
            return false;

        }

    }

    /**
     * Every command to the device is sent as a MsgPassService start intent, with the text in the
     * command extra.
     */
    private void sendCommand(String s) {
        Intent intent = new Intent(this, MsgPassService.class);
        intent.putExtra("command", s);
        startService(intent);
    }

    /**
     * This applies only to VIEW and SEND launches. The web server service is started as well as
     * bound, so it keeps running after unbind. The saved device is tried right away, because
     * connectToDevice waits for the binding itself.
     */
    private void bindWebServer() {

        if (isViewAction || isSendAction) {
            AppLog.debug("findDeviceActivity going to bind servide");

            Intent intentService = new Intent(
                    "com.zalletia.belnenex.intent.WEBSERVER");
            intentService
                    .setAction("com.zalletia.belnenex.intent.WEBSERVER");
            intentService.setPackage(getPackageName());
            startService(intentService);
            bindService(intentService, conn, Context.BIND_AUTO_CREATE);
            loadSavedDevice();
        }


    }

    /**
     * The URL goes between an OpenLink line and a blank line, the same framing that the other
     * commands use.
     */
    private void sendOpenLink(String url) {

        String cmd = "OpenLink\r\n" + url + "\r\n\r\n";
        sendCommand(cmd);

    }

    /**
     * Reconnects to the last device saved by saveDeviceConfig, if any. Ports are stored as ints
     * and turned back into strings for the DeviceInfo constructor, so a missing port reads as 0.
     */
    private void loadSavedDevice() {
        SharedPreferences sharedPreferences = getSharedPreferences("com.belnenex.sharedpreference", Context.MODE_PRIVATE);
        boolean isDeviceExist = sharedPreferences.getBoolean("device_config", false);
        if (isDeviceExist) {

            String port = String.valueOf(sharedPreferences.getInt("device_port", 0));
            String ip = sharedPreferences.getString("device_ip", "");
            String speakport = String.valueOf(sharedPreferences.getInt("device_speaker_port", 0));
            String deviceName = sharedPreferences.getString("device_name", "");
            AppLog.debug("deviceName===" + deviceName + "  ,speakPort--" + speakport + " port--" + port + " ,ip==" + ip);
            if (!TextUtils.isEmpty(ip) && !TextUtils.isEmpty(deviceName) && !TextUtils.isEmpty(port) && !TextUtils.isEmpty(speakport)) {
                DeviceInfo info = new DeviceInfo(deviceName, ip, port, speakport, deviceName);
                AppLog.debug("info.ip=" + info.ip + "  ,port--" + info.port);
                connectToDevice(info);
            }

        }

    }

    /**
     * This runs again on every resume. With no action, both flags stay false and the screen only
     * picks a device for its caller.
     */
    private void parseIntent() {
        isViewAction = false;
        isSendAction = false;
        AppLog.debug("getIntent---" + getIntent());
        if (getIntent().getAction() != null) {
            intent = getIntent();
            isViewAction = intent.getAction().equals(Intent.ACTION_VIEW);
            isSendAction = intent.getAction().equals(Intent.ACTION_SEND);
        }
    }

    /**
     * Runs on the connect thread after the connect attempt. It turns the shared or viewed content
     * into a file, tells the device to open it, starts the matching control screen and finishes.
     * Each early return also calls finish first.
     */
    private void handleShareIntent() {
        File file = null;
        String filepath;
        Uri mFileUri;
        String type = intent.getType();
        if (isSendAction) {

            AppLog.debug("before get parcelable extra-------------------" + intent.toString() + " , text--" + intent.getStringExtra(Intent.EXTRA_TEXT));
            // Shared text that parses as a URL is opened as a link instead of a file: the part
            // isValidUrl checked, from "http" on when the text holds such a link.
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (type.equals("text/plain") && isValidUrl(text)) {
                sendOpenLink(text.contains("http://") || text.contains("https://")
                        ? text.substring(text.indexOf("http")) : text);
                finish();
                return;
            }

            mFileUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (mFileUri == null) {
                finish();
                return;
            }
            AppLog.debug("mFileUri---" + mFileUri.toString() + " , file type==" + type);
            // Paths under /storage or /mnt are taken as file paths directly; other URIs are
            // resolved through MediaStore.
            if (mFileUri.getPath().startsWith("/storage") || mFileUri.getPath().startsWith("/mnt")) {
                filepath = mFileUri.getPath();
            } else {
                filepath = getPathFromUri(mFileUri, type);
            }

            if (!TextUtils.isEmpty(filepath)) {
                file = new File(filepath);
                AppLog.debug("mFileUri---" + mFileUri.toString() + " ,filepath==" + filepath);
            }


        } else {
            // For VIEW launches only /storage paths are taken directly, not /mnt ones.
            if (intent.getData().getPath().startsWith("/storage")) {
                filepath = intent.getData().getPath();
            } else {
                filepath = getPathFromUri(intent.getData(), type);
            }
            AppLog.debug(" ,file path==" + filepath);
            if (!TextUtils.isEmpty(filepath)) {

                file = new File(filepath);
            }

        }
        // Reports a missing file through the handler, because this code runs on the connect thread
        // and the toast has to be shown on the main thread.
        if (file == null || !file.exists() || file.getParent() == null) {
            handler.sendEmptyMessage(SHOW_FILE_DOES_NOT_EXIST_MESSAGE);
            finish();
            return;
        }
        // Starts the cache service for the file's directory; setAction replaces the action given
        // to the constructor, so the second action string and this package select the service.
        Intent intentService = new Intent(
                "com.zalletia.belnenex.intent.CACHE_480X320");
        intentService.setAction("com.zalletia.eshareclientz.intent.CACHE_480X320");
        intentService.setPackage(getPackageName());
        intentService.putExtra("dir", file.getParent());
        startService(intentService);

        // Only non-image files get an Openfile command here.
        if (!type.contains("image")) {
            sendOpenFile(file);
        }
        app.setCurrentFile(file);
        Intent intent = null;

        // Video and audio open RemotePlayer and images open ImageControl, both with
        // needCloseSocket set to true; other types just finish after the open command.
        if (type.contains("video") || type.contains("audio")) {


            intent = new Intent(this, RemotePlayer.class);

            intent.putExtra("needCloseSocket", true);
            startActivity(intent);


        } else if (type.contains("image")) {
            AppLog.debug("going to open ImageControl.class");
            intent = new Intent(this, ImageControl.class);
            intent.putExtra("needCloseSocket", true);
            startActivity(intent);

        }
        finish();
    }


    /**
     * The back area and the back button both cancel and exit, as the Back key does, and the list
     * is bound to displayedDevices.
     */
    private void initViews() {
        refreshButton = (ImageButton) findViewById(R.id.refresh);
        backLayout = (LinearLayout) findViewById(R.id.ll_deviceback);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndExit();
            }
        });
        backButton = (ImageButton) findViewById(R.id.device_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelAndExit();
            }
        });

        adapter = new DeviceListAdapter(displayedDevices);
        setListAdapter(adapter);
    }

    private boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Cancels any connection held by app and reports RESULT_CANCELED to the caller before
     * finishing.
     */
    private void cancelAndExit() {
        app.cancelConnection();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Looks for the first device that answers and returns it to the caller through
     * MSG_RETURN_DEVICE. Binding port 48689 is retried every 500 ms, and on the seventh failure it
     * gives up and sets scanRequested so the scan thread takes over.
     */
    private void discoverDevices() {
        foundIps.clear();
        devices.clear();

        DatagramSocket socket = null;
        boolean created = false;
        int portNumber = 48689;
        int retryCount = 0;
        while (!created) {
            try {
                socket = new DatagramSocket(portNumber);
                socket.setReuseAddress(true);
                created = true;
            } catch (SocketException e) {
                try {
                    Thread.sleep(500);
                    if (retryCount > 5) {
                        scanRequested = true;
                        return;
                    }
                    retryCount++;
                } catch (Exception e1) {
                }
            }
        }

        InetAddress broadcastAddress;
        try {
            broadcastAddress = InetAddress.getByName(app.getDiscoveryAddress());
            sendDiscoveryPacket(socket, broadcastAddress);
            socket.setBroadcast(true);
            socket.setSoTimeout(200);
        } catch (Exception e) {
            Log.i(TAG, "startConnectWifi send failed!");
            return;
        }
        // Each 200 ms timeout rebroadcasts the request; after six rebroadcasts, the seventh
        // timeout closes the socket and hands over to the scan thread.
        retryCount = 0;
        while (true) {
            if (finishing)
                break;
            byte[] recvPacket = new byte[1024];
            DatagramPacket packet = new DatagramPacket(recvPacket,
                    recvPacket.length);
            try {
                socket.receive(packet);
                String packetString = new String(packet.getData(), 0,
                        packet.getLength());
                // Replies have the form ECloudBox:name:port:speakerPort, and an optional sixth
                // field is taken as the serial; when it is missing, sn=0x0000 is used and the
                // fifth field is skipped.
                if (packetString.startsWith("ECloudBox")) {
                    String hostIp = packet.getAddress().getHostAddress();
                    if (foundIps.contains(hostIp)) {
                        continue;
                    }
                    String[] fields = packetString.split(":");
                    Message msg = new Message();
                    msg.what = MSG_RETURN_DEVICE;
                    DeviceInfo deviceinfo = null;
                    deviceinfo = new DeviceInfo(fields[1], hostIp,
                            fields[2], fields[3],
                            (fields.length > 5 ? fields[5] : "sn=0x0000"));
                    msg.obj = deviceinfo;
                    handler.sendMessage(msg);

                    socket.disconnect();
                    socket.close();

                    break;
                }
            } catch (SocketTimeoutException e) {
                if (retryCount > 5) {
                    socket.disconnect();
                    socket.close();
                    scanRequested = true;
                    break;
                } else {
                    try {
                        sendDiscoveryPacket(socket, broadcastAddress);
                    } catch (Exception e1) {

                    }
                    retryCount++;
                    continue;
                }
            } catch (IOException e) {
                continue;
            }
        }
        socket.close();
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose. Yes opens Wi-Fi settings. Cancel
     * keeps the screen only if Wi-Fi is on by then, and otherwise exits. The dialog is not shown
     * once the activity is finishing.
     */
    private void showWifiUnavailableDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setIcon(R.drawable.dialog_warning)
                .setTitle(R.string.tips)
                .setMessage(R.string.network_unavailable)
                .setCancelable(false)
                .setPositiveButton(
                        R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                startActivity(new Intent(
                                        Settings.ACTION_WIFI_SETTINGS));
                            }
                        });

        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isWifiEnabled()) {
                            dialog.dismiss();
                        } else {
                            cancelAndExit();
                        }
                    }
                });
        AlertDialog alertDialog = builder.create();
        if ( !isFinishing()){
            alertDialog.show();
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * TYPE_SYSTEM_ALERT places the dialog above other apps' windows, and the platform requires the
     * system alert window permission for that window type.
     */
    public ProgressDialog createProgressDialog(String content) {
        ProgressDialog progressdialog = new ProgressDialog(this);
        Window dialogWindow = progressdialog.getWindow();
        dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        progressdialog.setMessage(getString(R.string.connecting));
        progressdialog.setIndeterminate(false);
        progressdialog.setCancelable(true);
        return progressdialog;
    }


    /**
     * Started once, from onCreate. The thread wakes every second and runs a scan while
     * scanRequested is set, so each pass takes at least about 1.5 s: one 500 ms receive timeout
     * plus the sleep. The thread exits once finishing is set.
     */
    void startScanThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    if (finishing) {
                        break;
                    }
                    if (scanRequested) {
                        // Scans are serialized on the monitor of the lock object.
                        synchronized (lock) {
                            runScan();
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    public void stopScan() {
        broadcastSocket.disconnect();
        broadcastSocket.close();
        scanRequested = false;
    }

    /**
     * One scan pass. It binds the first free UDP port from 48689 upward, broadcasts one request,
     * and collects replies until 500 ms pass with none. It then drops the Wi-Fi scan entries, ages
     * the remaining devices and posts FOUND_DEVICE.
     */
    public void runScan() {
        DatagramSocket socket = null;
        boolean created = false;
        int portNumber = 48689;
        while (!created) {
            try {
                socket = new DatagramSocket(portNumber);
                socket.setReuseAddress(true);
                created = true;
            } catch (SocketException e) {
                portNumber++;
            }
        }
        InetAddress broadcastAddress;
        boolean init = true;
        try {
            broadcastAddress = InetAddress.getByName(app.getDiscoveryAddress());
            sendDiscoveryPacket(socket, broadcastAddress);
            socket.setBroadcast(true);
            socket.setSoTimeout(500);
        } catch (Exception e) {
            AppLog.error("failed//////////");
            init = false;
        }
        // If setup failed, the pass still ages every device, so after four such passes all devices
        // are gone.
        if (init) {
            while (true) {
                if (finishing)
                    break;
                byte[] recvPacket = new byte[1024];
                DatagramPacket packet = new DatagramPacket(recvPacket,
                        recvPacket.length);
                try {
                    socket.receive(packet);
                    String packetString = new String(packet.getData(), 0,
                            packet.getLength());
                    if (packetString.startsWith("ECloudBox")) {
                        String hostIp = packet.getAddress().getHostAddress();
                        if (!foundIps.contains(hostIp)) {
                            String[] fields = packetString.split(":");
                            DeviceInfo deviceinfo = null;
                            deviceinfo = new DeviceInfo(fields[1], hostIp,
                                    fields[2], fields[3],
                                    (fields.length > 5 ? fields[5]
                                            : "sn=0x0000"));
                            devices.add(deviceinfo);
                            foundIps.add(hostIp);
                        }
                        // A reply refreshes the matching entry, whether new or already known, to a
                        // TTL of 10 before the aging below.
                        for (DeviceInfo item : devices) {
                            if (item.ip.equalsIgnoreCase(hostIp))
                                item.resetTtl();
                        }
                    }
                } catch (Exception ignored) {
                    break;
                }
            }
        }

        try {
            socket.disconnect();
            socket.close();
        } catch (Exception e1) {
        }
        // Wi-Fi scan entries are removed on every pass rather than aged.
        for (int i = devices.size() - 1; i >= 0; i--) {
            if (devices.get(i).fromWifiScan) {
                devices.remove(i);
            }
        }

        // Each pass lowers every remaining device's TTL by one, and a reply resets it to 10 first.
        // A device that keeps answering ends each pass at 9. A silent one goes 8, 7, 6, 5 and
        // is dropped on its fourth silent pass. Removing while iterating is allowed because the
        // CopyOnWriteArrayList iterator walks a snapshot.
        for (DeviceInfo item : devices) {
            item.decreaseTtl();
            if (item.getTtl() <= 5) {
                foundIps.remove(item.ip);
                devices.remove(item);
            }
        }
        handler.sendEmptyMessage(FOUND_DEVICE);
    }

    /**
     * Sets finishing before the platform's finish, so the background loops stop even when finish
     * is called from the connect thread.
     */
    @Override
    public void finish() {
        finishing = true;
        AppLog.debug("FindDeviceActivity is finishing>>>>>>>");
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        skipAutoSelect = false;
        setContentView(R.layout.boxlist);
        setTitle(R.string.find_device);
        // Allows network calls on the main thread, which the reconnect path of onListItemClick
        // makes when it opens its socket.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                .permitNetwork().build();
        StrictMode.setThreadPolicy(threadPolicy);

        // On any failure belneNexUrl and devicePrefix stay null.
        try {
            InputStream is = getResources().openRawResource(R.raw.update);
            ParseUpdateXmlService service = ParseUpdateXmlService
                    .getInstance(is);
            belneNexUrl = service.getBelneNexURL();
            devicePrefix = service.getDevicePrefix();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        app = (ContextApp) getApplication();
        emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        isReconnect = getIntent().getBooleanExtra("isReconnect", false);
        isResanControl = getIntent().getBooleanExtra("isResancontrol", false);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        initViews();
        startScanThread();
        // Shows the empty view after 10 seconds unless a FOUND_DEVICE with at least one device
        // cancels it first. It is posted only here, so after onStop clears it, this timer does not
        // come back.
        handler.sendEmptyMessageDelayed(MSG_NO_DEVICES,10000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.find_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        AppLog.debug("ondestory>>>>>>>>>>");
        // The service is bound only for VIEW and SEND launches, 300 ms after resume; unbinding
        // before that bind has happened throws, and the exception is caught here.
        if (isViewAction || isSendAction) {
            try {
                if (conn != null) {
                    AppLog.debug("FindDeviceActivity going to unbind service>>>>>>");
                    unbindService(conn);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        if (broadcastSocket != null) {
            AppLog.debug("FindDeviceActivity close datagramsocket>>>>");
            stopScan();
        }
        super.onDestroy();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                cancelAndExit();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // The handler also calls this with null views to auto-pick a lone device, which works
        // because only position is used. A click stops further scans before it connects.
        final DeviceInfo deviceinfo = displayedDevices.get(position);
        app.setSerialNumber(deviceinfo.serialNumber);
        scanRequested = false;

        // Reconnect mode opens the socket here on the main thread and sends auth only when app
        // already knows an HTTP port; if this fails, execution falls through to the branches
        // below.
        if (isReconnect) {

            try {
                DeviceInfo info = displayedDevices.get(position);
                Socket socket = new Socket(
                        InetAddress.getByName(info.ip), info.port);
                app.setSocket(socket, info.ip, info.port);
                if (app.getHttpPort() != 0) {
                    sendAuth(app.getHttpPort(), "onelong");
                }
                saveDeviceConfig(info);

                finish();
                return;
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }


        // Share launches connect and forward the content; any other launch hands the device back
        // to the caller as MainActivity extras with RESULT_OK.
        if (isViewAction || isSendAction) {
            connectToDevice(displayedDevices.get(position));

        } else {
            Intent intent = new Intent(this, MainActivity.class);
            DeviceInfo info = displayedDevices.get(position);
            intent.putExtra("deviceIp", info.ip);
            intent.putExtra("devicePort", info.port);
            intent.putExtra("deviceName", info.name);
            intent.putExtra("speakerPort", info.speakerPort);
            setResult(RESULT_OK, intent);
            finish();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.upload) {

            Intent in = new Intent(FindDeviceActivity.this, UploadActivity.class);
            in.putExtra("port", String.valueOf(app.getHttpPort()));
            startActivity(in);

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Empties both lists and posts FOUND_DEVICE so the list shows nothing, then stops scanning
     * until onResume sets scanRequested again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        foundIps.clear();
        devices.clear();
        handler.sendEmptyMessage(FOUND_DEVICE);
        scanRequested = false;
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);


    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();


        scanRequested = true;
        resumed = true;
        wifiManager = (WifiManager) getApplicationContext().getSystemService(
                Context.WIFI_SERVICE);
        parseIntent();
        WifiInfo connectionInfo;
        if (!(isViewAction || isSendAction)) {
            connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo == null || connectionInfo.getBSSID() == null) {

                ToastHelper.makeText(FindDeviceActivity.this, getResources().getString(R.string.status), Toast.LENGTH_SHORT).show();
            }
        }
        if (!isWifiEnabled()) {
            showWifiUnavailableDialog();
        } else {

            handler.sendEmptyMessageDelayed(MSG_BIND_WEB_SERVER_DELAY, 300);
            if (!TextUtils.isEmpty(belneNexUrl)) {
                AppUpdater updater = new AppUpdater(this, belneNexUrl,
                        "com.zalletia.belnenex");
                updater.checkForUpdate();

            }
        }


    }

    @Override
    protected void onStop() {
        super.onStop();

        // Drops every pending message, including the delayed bind and the no-devices timer;
        // onResume posts the bind again.
        handler.removeCallbacksAndMessages(null);

    }

    /**
     * Created on the main thread, so this handler is how the scan and connect threads reach the
     * UI.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FOUND_DEVICE: {
                    displayedDevices.clear();
                    displayedDevices.addAll(devices);
                    // Cancels the 10 second empty-view timer as soon as anything is found.
                    if (displayedDevices.size() >= 1) {
                        Log.d("belnenex", "remove message 6");
                        emptyView.setVisibility(View.GONE);
                        handler.removeMessages(MSG_NO_DEVICES);
                    }
                    adapter.notifyDataSetChanged();
                    String action = getIntent().getAction();


                    // The com.zalletia.IP_VIEW action only lists devices and never auto-picks one.
                    if (action != null && "com.zalletia.IP_VIEW".equals(action)) {
                        return;
                    }

                    // A single found device is picked automatically unless skipAutoSelect is set
                    // or reconnect mode is on.
                    if (displayedDevices.size() == 1 && !skipAutoSelect && !isReconnect) {
                        onListItemClick(null, null, 0, 0);
                    }
                    break;
                }

                case MSG_RETURN_DEVICE:
                    // Result of discoverDevices: the first device to reply goes back to the caller
                    // in the same way a plain list click does.
                    DeviceInfo info = (DeviceInfo) msg.obj;
                    Intent localIntent = new Intent(FindDeviceActivity.this,
                            MainActivity.class);
                    localIntent.putExtra("deviceIp", info.ip);
                    localIntent.putExtra("devicePort", info.port);
                    localIntent.putExtra("deviceName", info.name);
                    localIntent.putExtra("speakerPort", info.speakerPort);
                    setResult(RESULT_OK, localIntent);
                    finish();
                    break;
                case SHOW_FILE_DOES_NOT_EXIST_MESSAGE:
                    Toast.makeText(
                            FindDeviceActivity.this,
                            getResources().getString(R.string.file_path_not_available),
                            Toast.LENGTH_LONG).show();
                    break;
                case MSG_BIND_WEB_SERVER_DELAY:

                    bindWebServer();

                    break;

                case MSG_NO_DEVICES:

                    emptyView.setVisibility(View.VISIBLE);

                    break;

                default:
                    break;
            }
        }
    };

}
