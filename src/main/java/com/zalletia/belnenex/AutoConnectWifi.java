/*
 * Joins a Wi-Fi access point from a BSSID, password and network name, then watches system
 * broadcasts until the device is on that access point or the supplicant reports an error. connect
 * builds a WifiConfiguration, adds and enables it through WifiManager, shows the progress dialog,
 * registers the receiver and sets connecting. The receiver then reads the shared fields
 * wifiConfig, networkId and connecting. On a match it toasts the reported SSID when there is one,
 * unregisters itself and calls the Interceptor's onConnected. On a supplicant error it removes the
 * added network instead, and both outcomes clear connecting and dismiss the dialog.
 */
package com.zalletia.belnenex;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.Toast;

import com.appotronics.appofly.R;

import java.util.ArrayList;

public class AutoConnectWifi {

    private WifiManager wifiManager;
    private int networkId; // id of the network last added by connect
    /**
     * True from registration in connect until the receiver reaches success or a supplicant error;
     * the receiver reports neither outcome while it is false.
     */
    private boolean connecting;
    /**
     * May be null; it is notified only after the device reaches the requested BSSID.
     */
    private Interceptor interceptor;

    private String errorMessage;
    private String wifiPassword = "";
    private String connectedMessage;
    private IntentFilter intentFilter;
    private ProgressDialog progressDialog;
    private Context context;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The error extra is the failure signal; a supplicant state change without it, or
            // outside an attempt, returns before the dialog is dismissed.
            if (intent.getAction().equals(
                    WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)) {

                // only a supplicant error during our own connection attempt is handled
                if (!intent.hasExtra(WifiManager.EXTRA_SUPPLICANT_ERROR)
                        || !connecting) {
                    return;
                }
                Toast.makeText(AutoConnectWifi.this.context,
                        AutoConnectWifi.this.errorMessage,
                        Toast.LENGTH_SHORT).show();

                // Removes the network added for this attempt so a failed configuration is not left
                // saved; networkId holds the id from the latest addNetwork, including one made by
                // a retry.
                wifiManager.removeNetwork(networkId);
                AutoConnectWifi.this.context.unregisterReceiver(AutoConnectWifi.this.receiver);
                connecting = false;

            } else {

                intent.getStringExtra("reason");
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                // The Wi-Fi state is read fresh on every broadcast, whichever action arrived, so
                // the checks below use the current state rather than the intent's extras.
                NetworkInfo.State state = connectivityManager
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .getState();

                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (action
                        .equals(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION)) {

                    // A supplicant connection change while not yet connected re-adds and
                    // re-enables wifiConfig through enableConfiguration, which replaces networkId
                    // with the new id; this runs even when connecting is false.
                    if (NetworkInfo.State.CONNECTED != state) {
                        // retry with the configuration of the pending connection
                        enableConfiguration(wifiConfig);
                    }
                }

                // wait until connected to the requested access point
                if (NetworkInfo.State.CONNECTED != state || !connecting
                        || wifiInfo.getBSSID() == null
                        || !wifiInfo.getBSSID().equals(wifiConfig.BSSID)) {
                    // The BSSID is compared with String.equals against wifiConfig.BSSID, so the
                    // value given to connect must match the reported text exactly, letter case
                    // included; any mismatch keeps waiting.
                    return;
                }
                if (wifiInfo.getSSID() != null)
                    Toast.makeText(AutoConnectWifi.this.context, connectedMessage + wifiInfo.getSSID(), Toast.LENGTH_SHORT).show();
                // Unregistering and clearing connecting together keep onConnected from running
                // again for the same attempt.
                AutoConnectWifi.this.context.unregisterReceiver(receiver);
                connecting = false;
                if (interceptor != null) {
                    interceptor.onConnected();
                }
            }

            // Reached only after one of the two outcomes; each early return leaves the dialog
            // showing while the attempt is pending.
            dismissProgress();

        }

    };

	public AutoConnectWifi(Context context, ProgressDialog dialog) {
		super();
		this.context = context;
		progressDialog = dialog;
		// Both toast texts are read once here; the connected text is later followed directly by
		// the reported SSID.
		connectedMessage=this.context.getResources().getString(R.string.wificonnected);
		errorMessage=this.context.getResources().getString(R.string.connect_failed);
		connecting = false;

		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

	    // initialize the intent filter
	    this.intentFilter = new IntentFilter();
	    // WIFI_STATE_CHANGED and CONNECTIVITY_ACTION fall into the receiver's else branch and only
	    // trigger the state and BSSID check.
	    this.intentFilter
	    .addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
	    this.intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
	    this.intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	    this.intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	/**
	 * Scans from the last character to the first and returns false at the first character outside
	 * 0-9, A-F and a-f; an empty string returns true.
	 */
	private static boolean isHexWepKey(String string) {
		int i = string.length() - 1;

		while (i >= 0) {
			char c = string.charAt(i);

			if (((c < '0' || c > '9') && (c < 'A' || c > 'F'))
					&& (c < 'a' || c > 'f')) {
				return false;
			}
			--i;
		}
		return true;

	}

	/**
	 * Accepts only 10, 26 or 58 characters, all hexadecimal; e.g. "0123456789" passes, while a
	 * 13-character text key fails and is quoted by connect.
	 */
	private static boolean isValidWepKey(String string) {
		int i = string.length();
		if (i != 10 && i != 26 && i != 58) {
			return false;
		}
		return isHexWepKey(string);
	}

	/**
	 * Does nothing when the constructor received a null dialog.
	 */
	void dismissProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			Log.e("WifiConnect", "dissmiss the progress");
		}
	}

	/**
	 * Enables the network with disableOthers set to true, so the other saved networks are
	 * disabled. The id from addNetwork is stored back into the configuration and in networkId. A
	 * null argument is ignored.
	 */
	public void enableConfiguration(WifiConfiguration wifiConfiguration) {
		if (null != wifiConfiguration) {
			wifiConfiguration.networkId = this.wifiManager
					.addNetwork(wifiConfiguration);
			this.networkId = wifiConfiguration.networkId;
			this.wifiManager.enableNetwork(wifiConfiguration.networkId, true);

		}
	}

	/**
	 * Configuration of the latest connect call; the receiver compares its BSSID to recognise
	 * success and passes it to enableConfiguration on a retry.
	 */
	WifiConfiguration wifiConfig;

	/**
	 * Expects at least three entries: BSSID at index 0, password at 1 and network name at 2. The
	 * custom branch builds an open network and does not use the password; the other uses a WEP key
	 * when wep is true, otherwise a WPA pre-shared key.
	 */
	public void connect(ArrayList<String> arrayList, boolean isCustomAp,
			boolean wep) {
		
		String bssid = arrayList.get(0);
        wifiPassword = arrayList.get(1);
        String networkName = arrayList.get(2);
        
		if (isCustomAp) {
			wifiConfig = new WifiConfiguration();

			// setup the configuration
			wifiConfig.SSID = '"' + networkName + '"';
			wifiConfig.BSSID = bssid;
			wifiConfig.status = WifiConfiguration.Status.ENABLED;
			wifiConfig.priority = 1;
			wifiConfig.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.NONE);

			wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
			wifiConfig.allowedAuthAlgorithms
					.set(WifiConfiguration.AuthAlgorithm.OPEN);
			wifiConfig.allowedKeyManagement
					.set(WifiConfiguration.KeyMgmt.NONE);

			showProgress();

			// Adds and enables directly rather than through enableConfiguration, so only
			// this.networkId receives the new id here, not wifiConfig.networkId.
			this.networkId = this.wifiManager.addNetwork(wifiConfig);

			this.wifiManager.enableNetwork(networkId, true);

			// register to all broadcast messages that we may receive
			this.context.registerReceiver(receiver, intentFilter);
			connecting = true;

		} else {
			// create a new wifi configuration
			wifiConfig = new WifiConfiguration();

			// setup the configuration
			wifiConfig.SSID = '"' + networkName + '"';
			wifiConfig.BSSID = bssid;
			
			if (wep) {
				// A valid hex key is stored as is; anything else is wrapped in double quotes,
				// which WifiConfiguration reads as an ASCII key, e.g. abcde becomes "abcde".
				if (isValidWepKey(wifiPassword)) {
					Log.d("xxx", "HEX = True!");
					wifiConfig.wepKeys[0] = wifiPassword;
				} else {
					Log.d("xxx", "HEX = False!");
					wifiConfig.wepKeys[0] = '"' + wifiPassword + '"';
				}
				wifiConfig.wepTxKeyIndex = 0;
				wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);

				wifiConfig.allowedKeyManagement
						.set(WifiConfiguration.KeyMgmt.NONE);
				wifiConfig.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP40);
				wifiConfig.allowedGroupCiphers
						.set(WifiConfiguration.GroupCipher.WEP104);
				wifiConfig.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.OPEN);
				wifiConfig.allowedAuthAlgorithms
						.set(WifiConfiguration.AuthAlgorithm.SHARED);

				wifiConfig.priority = 1;
			} else {
				// A null password or one shorter than eight characters shows a toast and returns
				// before anything is added or registered, so no dialog appears and connecting
				// keeps its previous value.
				if (wifiPassword != null && wifiPassword.length() < 8 || wifiPassword == null) {
					Toast.makeText(this.context,
							this.context.getResources().getString(R.string.wifidisconnected3),
							Toast.LENGTH_SHORT).show();
					return;
				}
				wifiConfig.preSharedKey = '"' + wifiPassword + '"';

			}

			enableConfiguration(wifiConfig);

			this.context.registerReceiver(receiver, intentFilter);
			connecting = true;
			// Here the dialog is shown last, after registration; the custom branch shows it before
			// adding the network.
			showProgress();
		}

	}

	void showProgress() {
		if (progressDialog!=null&&!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	/**
	 * Callback set through setInterceptor; the receiver calls onConnected after a successful BSSID
	 * match.
	 */
	public static interface Interceptor{
		boolean shouldIntercept();
                boolean onConnected();
	}

	public void setInterceptor(Interceptor interceptor) {
		this.interceptor = interceptor;
	}

}
