package com.belnenex;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.zalletia.belnenex.service.HeartBeatServer;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

import unnamed.PlaybackState;
import unnamed.StorageConfig;

/**
 * Holds the control connection to the device and the state the screens share. Setting a socket
 * starts HeartBeatServer, which watches it; clearing it stops that service.
 */
public class ContextApp extends Application {
    private volatile Socket socket;
    private String deviceIp = "";
    private String deviceName = "";
    private int devicePort;
    private int speakerPort;
    private int webServerPort;
    private File currentFile;
    private String serialNumber;
    private String serverFeatures;

    @Override
    public void onCreate() {
        super.onCreate();
        // From API 30 the cache lives in the app's own external folder; below that at the root of
        // external storage.
        File root = Build.VERSION.SDK_INT >= 30 ? getExternalFilesDir(null)
                : Environment.getExternalStorageDirectory();
        StorageConfig.storageRoot = root.getAbsolutePath();
        File save = new File(root, "save");
        save.mkdirs();
        StorageConfig.saveDirectory = save.getAbsolutePath();
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * Keeps the connection with the device's name; see setSocket.
     */
    public void setConnection(Socket socket, String ip, String name, int port) {
        this.deviceName = name;
        setSocket(socket, ip, port);
    }

    /**
     * A non-null socket (re)starts the heartbeat with a fresh failure count; null stops it.
     */
    public void setSocket(Socket socket, String ip, int port) {
        this.socket = socket;
        this.deviceIp = ip;
        this.devicePort = port;
        Intent heartBeat = new Intent(this, HeartBeatServer.class);
        if (socket != null) {
            PlaybackState.heartBeatFailures = 0;
            startService(heartBeat);
        } else {
            stopService(heartBeat);
        }
    }

    /**
     * Closes the held socket, if any, and clears it.
     */
    public void cancelConnection() {
        Socket old = socket;
        if (old != null) {
            try {
                old.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setSocket(null, "", 0);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setSpeakerPort(int speakerPort) {
        this.speakerPort = speakerPort;
    }

    /**
     * Port of the phone's web server, which auth tells the device.
     */
    public void setWebServerPort(int port) {
        this.webServerPort = port;
    }

    public int getHttpPort() {
        return webServerPort;
    }

    /**
     * The file being cast.
     */
    public void setCurrentFile(File file) {
        this.currentFile = file;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setServerFeatures(String serverFeatures) {
        this.serverFeatures = serverFeatures;
    }

    /**
     * Where discovery probes go: the setting "discovery_address", by default the broadcast
     * address.
     */
    public String getDiscoveryAddress() {
        return getSharedPreferences("com.belnenex.sharedpreference", Context.MODE_PRIVATE)
                .getString("discovery_address", "255.255.255.255");
    }
}
