/*
 * Models a discovered device in one of two forms: a LAN box built from a discovery reply (name,
 * ip, ports, sn), or a Wi-Fi access point built from a ScanResult, with isAp set and the SSID as
 * its name. score starts at 10 and is reset to 10 whenever the box replies again. Parcelling
 * carries only name, ip, port, speakerPort and sn, and rebuilds the device through the string
 * constructor.
 */
package com.zalletia.belnenex.model;

import android.net.wifi.ScanResult;
import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Device implements Parcelable {
    public static final String TAG = "Device";
    public String name;
    public String ip;
    public int port;
    public int speakerPort;//语音播放的端口
    public String sn;
    public String connectedWifiMac;
    public boolean isAp;
    public boolean unReg;
    public ScanResult scanResult;
    /**
     * Set to 10 at construction or reset; decrementScore lowers it.
     */
    int score;

    public Device() {
    }

    public Device(ScanResult scanResult) {
        this.scanResult = scanResult;
        isAp = true;
        score = 10;
        this.name = scanResult.SSID;
    }

    public Device(String name, String ip, String port, String speakerPort, String sn) {
        init(name, ip, port, speakerPort, sn);
    }

    public Device(String name, String ip, String port, String speakerPort, String sn, String wifi) {
        this.connectedWifiMac = wifi;
        init(name, ip, port, speakerPort, sn);
    }

    /**
     * Ports arrive as text. A non-numeric or null value prints the stack trace and leaves the
     * field at 0, so "6000" gives 6000 but "abc" gives 0.
     */
    private void init(String name, String ip, String port, String speakerPort,
                      String sn) {
        this.name = name;
        this.ip = ip;
        isAp = false;
        score = 10;
        this.sn = sn;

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
     * Copies only name, ip, isAp, port, sn and speakerPort; connectedWifiMac, unReg, scanResult
     * and score keep their own values.
     */
    public void copyFrom(Device device) {
        name = device.name;
        ip = device.ip;
        isAp = device.isAp;
        port = device.port;
        sn = device.sn;
        speakerPort = device.speakerPort;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void decrementScore() {
        // The test reads the value from before the decrement.
        if (score-- < 0)
            score = 0;
    }

    public void resetScore() {
        score = 10;
    }

    public int getScore() {
        return score;
    }


    public boolean isUnReg() {
        return unReg;
    }


    public void setUnReg(boolean unReg) {
        this.unReg = unReg;
    }


    @Override
    public String toString() {
        return "Device [" + "  name=" + name
                + ", ip=" + ip + ", port=" + port + ", speakerPort="
                + speakerPort + ", mSF=" + sn + ", connected_wifi_mac=" + connectedWifiMac
                + ", isAp=" + isAp + ", sr=" + scanResult + ", score=" + score
                + "]";
    }


    public void writeToParcel(Parcel dest, int flag) {
        dest.writeString(name);
        dest.writeString(ip);
        dest.writeInt(port);
        dest.writeInt(speakerPort);
        dest.writeString(sn);
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        public Device createFromParcel(Parcel in) {
            // The ints are turned back into strings so that init parses them again. The result has
            // isAp false, score 10, and no Wi-Fi MAC or scan result.
            return new Device(in.readString(), in.readString(), String.valueOf(in.readInt()),
                    String.valueOf(in.readInt()), in.readString());
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
