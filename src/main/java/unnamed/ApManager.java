package unnamed;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Joins Wi-Fi networks and opens the phone's hotspot through WifiManager. Both report through a
 * Callback on the main thread: onStart at once, then onSuccess when the state is reached or
 * onFailed at the timeout.
 */
public class ApManager {
    /**
     * How often the state is checked while waiting.
     */
    private static final int CHECK_INTERVAL = 500;

    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onStart();

        void onFailed();

        void onSuccess();
    }

    /**
     * Tells whether the state being waited for has been reached.
     */
    private interface Condition {
        boolean isMet();
    }

    public ApManager(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The hotspot state is a hidden WifiManager method; where it cannot be called the hotspot
     * counts as off.
     */
    public boolean isApEnabled() {
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Throwable e) {
            return false;
        }
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    /**
     * Joins the network named ssid (with or without quotes). With a password it is joined as a
     * WPA network; without one, the phone's saved configuration of that network is used, or it is
     * joined as an open network.
     */
    public void connectWifi(Context context, String ssid, String password, Callback callback, int timeoutMs) {
        final String name = unquote(ssid);
        handler.post(callback::onStart);
        int networkId = -1;
        if (password == null || password.isEmpty()) {
            networkId = findConfiguredNetwork(name);
        }
        if (networkId == -1) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + name + "\"";
            if (password == null || password.isEmpty()) {
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            } else {
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            }
            networkId = wifiManager.addNetwork(config);
        }
        if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            handler.post(callback::onFailed);
            return;
        }
        wifiManager.reconnect();
        waitFor(() -> {
            WifiInfo info = wifiManager.getConnectionInfo();
            return info != null && name.equals(unquote(info.getSSID()));
        }, SystemClock.uptimeMillis() + timeoutMs, callback);
    }

    /**
     * Opens the phone's hotspot with this name and password through the hidden setWifiApEnabled,
     * turning Wi-Fi off first as the hotspot needs.
     */
    public void openHotspot(Context context, String ssid, String password, int timeoutMs, Callback callback) {
        handler.post(callback::onStart);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = ssid;
        config.preSharedKey = password;
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        try {
            wifiManager.setWifiEnabled(false);
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled",
                    WifiConfiguration.class, boolean.class);
            method.invoke(wifiManager, config, true);
        } catch (Throwable e) {
            AppLog.error("openHotspot failed: " + e);
            handler.post(callback::onFailed);
            return;
        }
        waitFor(this::isApEnabled, SystemClock.uptimeMillis() + timeoutMs, callback);
    }

    private int findConfiguredNetwork(String name) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (name.equals(unquote(config.SSID))) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    private void waitFor(final Condition condition, final long deadline, final Callback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (condition.isMet()) {
                    callback.onSuccess();
                } else if (SystemClock.uptimeMillis() >= deadline) {
                    callback.onFailed();
                } else {
                    handler.postDelayed(this, CHECK_INTERVAL);
                }
            }
        });
    }

    private static String unquote(String ssid) {
        return ssid == null ? "" : ssid.replace("\"", "");
    }
}
