/*
 * Lists nearby Wi-Fi networks and helps a device join the one the user picks, then finds that
 * device on the new network and returns its address to the caller. getAvailableAPs fills itemList
 * and scanResults from the latest scan, and WifiListAdapter draws those rows. A tap leads through
 * connectSelected to connectWifiAndSend. On a worker thread, that method writes a ControlWifi
 * command to the application's socket, then posts ConnectWifiTask to the main thread so the phone
 * joins the same network through ApManager. After a successful join, or after falling back to the
 * previous network, searchDevicesWithDialog runs UDP discovery. A match sets RESULT_OK with the
 * device's IP and ports; the volatile stopped flag, set in onDestroy, ends that search early.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.appotronics.appofly.R;
import com.zalletia.belnenex.service.HeartBeatServer;
import com.belnenex.ContextApp;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import unnamed.ApManager;
import unnamed.AppLog;
import unnamed.LoadingDialog;

public class AutoConnectWifiActivity extends Activity{
	
	/**
	 * Caches a row's child views in the view's tag, so a recycled row skips findViewById.
	 */
	class WifiItemViewHolder {
		ImageView lockIcon;
		ImageView connectIcon;
		TextView nameText;
	}
	
	/**
	 * Reads itemList directly. Each row is a map with the keys Id, Name, BSSID, level,
	 * capabilites, Type and Button, built in getAvailableAPs, so these key spellings must stay in
	 * step with that method.
	 */
	private class WifiListAdapter extends BaseAdapter {
		public int getCount() {
			return itemList.size();
		}

		public Object getItem(int position) {
			return itemList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when the ListView passes one; otherwise it inflates listitem and
		 * stores a new holder. It then binds signal level, name and lock state, and replaces the
		 * row's click listener, since a recycled view may show a different position.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view=null;
			WifiItemViewHolder holder = null;

			if (convertView == null) {
				holder = new WifiItemViewHolder();
				LayoutInflater inflater = (LayoutInflater) getApplicationContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(R.layout.listitem, null);
				holder.lockIcon = (ImageView) view.findViewById(R.id.lock);
				holder.connectIcon = (ImageView) view
						.findViewById(R.id.connect);
				holder.nameText = (TextView) view.findViewById(R.id.name);

				view.setTag(holder);

			} else {
				view = convertView;
				holder = (WifiItemViewHolder) view.getTag();
			}

			// The level value was stored as the raw RSSI Integer, so a round trip through toString
			// and parseInt recovers it.
			int level = Integer.parseInt(itemList.get(position).get("level")
					.toString());
			String security = itemList.get(position).get("capabilites")
					.toString();//安全认证

			holder.connectIcon.setImageLevel(getSignalLevel(level));//设置信号强度
			holder.connectIcon.setImageResource(R.drawable.wifi_signal_open);
			holder.lockIcon.setImageResource(R.drawable.wifi_signal);
			holder.nameText.setText(itemList.get(position).get("Name").toString());//设置wifi设备名称
			
			// Encryption is detected by substring, so "[WPA2-PSK-CCMP][ESS]" counts as encrypted
			// and "[ESS]" does not; the chosen state array drives the lock drawable's appearance.
			boolean encryption = security.contains("WEP")||security.contains("WPA");
			holder.lockIcon.setImageState(
					(encryption ? stateEncryptedAttrs : emptyStateAttrs), true);
			
			// The tapped row is matched back to a ScanResult by BSSID in the last stored scan. If
			// several entries share that BSSID, the last one wins. If none is found, the tap does
			// nothing.
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					String BSSID = itemList.get(position).get("BSSID").toString();
					String SSID = itemList.get(position).get("Name").toString();
					String password=getPreference(SSID);
					ScanResult myresult = null;
					for (ScanResult sc : scanResults) {
						if (sc.BSSID.equals(BSSID)) {
							myresult = sc;
						}
					}
					if (myresult == null) {
						return;
					}
					// Type holds a drawable id chosen in getAvailableAPs, so comparing it with
					// wifi_open identifies open networks. These connect with a null password,
					// which connectWifiAndSend replaces with any password stored for the SSID.
					if (itemList.get(position).get("Type").equals(R.drawable.wifi_open)) {
						connectSelected(myresult, null);
					} else {
						// A password saved under this SSID lets the user reuse or delete it;
						// otherwise a password prompt is built.
						if(password!=null){
							showAlreadyConfiguredDialog(myresult,password);	
						} else {
							AlertDialog.Builder dialog = new AlertDialog.Builder(AutoConnectWifiActivity.this);
							dialog.setTitle(itemList.get(position).get("Name").toString());
							dialog.setMessage(enterPasswordText);
							final EditText et = new EditText(AutoConnectWifiActivity.this);
							et.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
							dialog.setView(et);
							final ScanResult result = myresult;
							dialog.setPositiveButton(connectButtonText,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											Editable value = et.getText();
											connectSelected(result, value.toString());
											dialog.dismiss();
										}
									});
							dialog.setNegativeButton(cancelButtonText,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.cancel();
										}
									});
							dialog.show();
						}
					}
				}
			});
			return view;
		}
	}
	
	/**
	 * Rows shown by the adapter. The list is cleared and refilled on each refresh, then the
	 * adapter is notified.
	 */
	private ArrayList<HashMap<String, ?>> itemList = new ArrayList<HashMap<String, ?>>();
	private ListView listView;
	private TextView statusText;
	private LinearLayout wifiBackLayout;
	private WifiListAdapter adapter;
	private WifiManager wifiManager;
	/**
	 * Snapshot from the last getAvailableAPs call. Row clicks search it, so a tap after a rescan
	 * matches against the newer results.
	 */
	private List<ScanResult> scanResults;
	/**
	 * Reassigned for every row added, so after a refresh it refers only to the last row built.
	 */
	private HashMap<String, Object> currentItemMap = new HashMap<String, Object>();
	private boolean searching;
	/**
	 * Written on the main thread in onDestroy and read by discoverDevice on an AsyncTask worker
	 * thread; volatile makes the write visible to that loop.
	 */
	private volatile boolean stopped; 
	private boolean connected;
	public boolean reconnecting = false;
	private ScanResult selectedResult;// 选中的WiFi信息(ssid,bssid...)
	private String selectedPassword="";//选中的Wifi信息密码
	private String connectedSsidLabel;
	private String connectedBssidLabel;
	private String statusLabel;
	private String wifiConnectedLabel;
	private String connectButtonText;
	private String enterPasswordText;
	private String cancelButtonText;
	private String alreadyConfiguredText;
	private String deleteButtonText;
	private int pendingRetries;
	/**
	 * Created during field initialisation on the thread that builds the activity, so posted
	 * runnables run on the UI thread even when they are posted from background threads.
	 */
	private Handler mainHandler = new Handler();
	private ContextApp app;
	private ProgressDialog progressDialog;
	private LoadingDialog loadingDialog;
	private Context self;
	/**
	 * Drawable state sets passed to setImageState: one marks a network as encrypted, the empty one
	 * clears that state.
	 */
	private static final int[] stateEncryptedAttrs = new int[] { R.attr.state_encrypted };
	private static final int[] emptyStateAttrs = new int[0];
	
	
	ApManager apManager;
	WifiConfiguration wifiConfig;
	private final String defaultHotspotSsid = "CloudCast-AP";
	private final String defaultHotspotPassword = "12345678";
	/**
	 * SSID prefix that startHotspot waits for in scan results.
	 */
	private final String deviceSsidPrefix = "SMT";
	
	
	
	
	/**
	 * Returns a cancelable indeterminate-off dialog without showing it; the caller must call show.
	 */
	public ProgressDialog createProgressDialog(String message) {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setIndeterminate(false);
		dialog.setCancelable(true);
		return dialog;
	}
	
	/**
	 * Blocks the calling thread, so it must not run on the UI thread. It polls the cached scan
	 * results and asks for a new scan after each pass. Quotes are stripped from both sides, so
	 * with prefix "SMT" a result "\"SMT_01\"" returns "SMT_01". If nothing matches before the
	 * timeout, it returns "". An exception on any single entry only skips that entry.
	 */
	public String waitForSsid(String ssidPrefix, int timeoutMillis) {
		long startTime = System.currentTimeMillis();
		while (System.currentTimeMillis() - startTime < timeoutMillis) {
			List<ScanResult> scanResults = wifiManager.getScanResults();
			if (scanResults != null) {
				for (ScanResult result : scanResults) {  
					try {
						String ssid = result.SSID.replace("\"", "");
						if (ssid.startsWith(ssidPrefix.replace("\"", ""))) {
							return ssid;
						}  
					} catch (Exception e) {
					}
				}
			}
			wifiManager.startScan();
			
		}
		return "";
	}
	
	/**
	 * Broadcasts discovery packets and waits for the box with this app's device name to answer.
	 */
	private boolean discoverDevice() {
		// Binds UDP port 48689, retrying every 500 ms. Because retry++ > 5 tests the old value,
		// the seventh failed bind returns false, about 3.5 s in.
		DatagramSocket datagramSocket = null;
		boolean created = false;
		InetAddress address = null;
		int retry = 0;
		do {
			try {
				datagramSocket = new DatagramSocket(48689);
				datagramSocket.setReuseAddress(true);
				created = true;
			} catch (SocketException socketexception) {
				try {
					Thread.sleep(500);
					if (retry++ > 5) {
						AppLog.log("timeout.............");
						return false;
					}
				} catch (Exception e) {
				}
				socketexception.printStackTrace();
			}
		} while (!created);
		// A failure here, such as an unresolvable discovery address, is only logged and the
		// receive loop still runs. Each later timeout resends the probe.
		try {
			address = InetAddress.getByName(((ContextApp) getApplicationContext()).getDiscoveryAddress());
			datagramSocket.setBroadcast(true);
			datagramSocket.setSoTimeout(500);
			sendDiscoveryPacket(datagramSocket, address);
		} catch (Exception e1) {
			AppLog.log("startConnectWifi send failed!");
		}
		int timeoutCount = 0;
		// Each receive waits up to 500 ms. Every timeout resends the probe, and the 202nd timeout
		// breaks out (the count is checked as more than 200 before it is incremented), roughly 100
		// s of silence. Replies that do not match do not reset the count.
		while (stopped==false) {
			byte buffer[] = new byte[1024];
			DatagramPacket rdp = new DatagramPacket(buffer, buffer.length);
			try {
				datagramSocket.receive(rdp);
				String feedback = new String(rdp.getData(), 0, rdp.getLength());
				// A reply is split on colons: field 1 is the device name, field 2 the device port
				// and field 3 the speaker port. For example "ECloudBox516:Box:8000:9000" gives
				// name Box, port 8000 and speaker port 9000. Replies with fewer than four fields
				// or non-numeric ports are skipped.
				if (feedback.startsWith("ECloudBox516")) {
					String hostIp = rdp.getAddress().getHostAddress();
					String[] deviceInfo = feedback.split(":");
					if (deviceInfo.length < 4) {
						continue;
					}
					Log.e("WifiDeviceSearch","mApp.getDeviceName():"+app.getDeviceName()+
							"deviceInfo[1]:"+deviceInfo[1]+
							"deviceInfo[2]:"+deviceInfo[2]+
							"deviceInfo[3]"+deviceInfo[3]);
					// The name comparison ignores case. On a match the socket is closed first, so
					// the port is free for the next search, and the result intent is set before
					// returning true, so the caller receives it when the activity finishes.
					if (app.getDeviceName().equalsIgnoreCase(deviceInfo[1])) {
						Integer devicePort;
						int speakerPort;
						try {
							devicePort = Integer.valueOf(deviceInfo[2]);
							speakerPort = Integer.parseInt(deviceInfo[3]);
						} catch (NumberFormatException e) {
							continue;
						}
						datagramSocket.disconnect();
						datagramSocket.close();
						Intent intent = new Intent(AutoConnectWifiActivity.this, SettingsActivity.class);
						intent.putExtra("deviceIp", hostIp);
						intent.putExtra("devicePort", devicePort);
						intent.putExtra("deviceName", deviceInfo[1]);
						intent.putExtra("speakerPort", speakerPort);
						setResult(AutoConnectWifiActivity.RESULT_OK, intent);
						return true;
					}	
				}
			} catch (SocketTimeoutException e) {
				AppLog.log("count:"+timeoutCount);
				if(timeoutCount>200){
					datagramSocket.disconnect();
					datagramSocket.close();
					break;
				}
				try {
					sendDiscoveryPacket(datagramSocket, address);
				} catch (Exception e1) {

				}
				timeoutCount++;
			} catch (IOException e) {
				AppLog.log("634");
			}
		}
		datagramSocket.close();
		return false;
	}
	//设置连接wifi信号图标
	int getSignalLevel(int rssi) {
		if (rssi == Integer.MAX_VALUE) {
			return -1;
		} else {
			return WifiManager.calculateSignalLevel(rssi, 4);
		}
	}
	
	/**
	 * Builds a 50-byte probe. Five big-endian ints sit at offsets 0, 4, 8, 12 and 16: cmd,
	 * isSuper, connType, the name length (13) and userId. The 13 name bytes then fill offsets 20
	 * to 32, and the rest stays zero. The probe is sent to port 48689 of the given address.
	 */
	private void sendDiscoveryPacket(DatagramSocket datagramsocket, InetAddress inetaddress) throws IOException {
		byte typeName[] = "FindECloudBox".getBytes();
		byte isSuper = 0;
		byte msgBuffer[] = new byte[50];
		short connType = 0;
		int userId = 0;
		int cmd = 0;
		writeIntBigEndian(msgBuffer, 0, cmd);
		writeIntBigEndian(msgBuffer, 4, isSuper);
		writeIntBigEndian(msgBuffer, 8, connType);
		writeIntBigEndian(msgBuffer, 12, typeName.length);
		writeIntBigEndian(msgBuffer, 16, userId);
		System.arraycopy(typeName, 0, msgBuffer, 20, typeName.length);
		DatagramPacket datagram = new DatagramPacket(msgBuffer, msgBuffer.length, inetaddress,	48689);
		datagramsocket.send(datagram);//群发数据包
	}
	
	/**
	 * Writes value most significant byte first into four bytes starting at index, so 13 becomes 00
	 * 00 00 0D. The caller must leave index + 3 inside the array.
	 */
	private static void writeIntBigEndian(byte data[], int index, int value) {
		data[index] = (byte) (value >> 24 & 0xff);
		data[index + 1] = (byte) (value >> 16 & 0xff);
		data[index + 2] = (byte) (value >> 8 & 0xff);
		data[index + 3] = (byte) (value & 0xff);
	}
	
	/**
	 * Passwords are kept in the default shared preferences keyed by SSID; null means none is
	 * saved.
	 */
	private String getPreference(String key) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		return sharedPreferences.getString(key, null);
	}

	/**
	 * Uses commit, so the write finishes before returning. Passing a null value removes the key,
	 * which is how stored passwords are deleted.
	 */
	private void savePreference(String key, String value) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Editor editor = sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	
	
	/**
	 * On a worker thread, asks the device over the socket to open its access point. It then shows
	 * a loading dialog through the handler and waits up to 35 s for an SSID starting with
	 * deviceSsidPrefix. It finishes the activity if none appears, or joins that network using any
	 * stored password.
	 */
	private void startHotspot(final Context context) {
		try {
			Runnable task = new StartHotspotTask(this, context);
			Thread thread = new Thread(new Runnable() {
				public void run() {
					sendOpenHotspotCommand();
					String message = getString(R.string.wait_hotspot_init);
					showLoadingDialog(message, true);
					String ssid = waitForSsid(deviceSsidPrefix, 35000);
					showLoadingDialog("", false);
					if (ssid==null||ssid.length()<=0) {
						finish();
					} else {
						connectWifiAndSend(context, ssid, null);
					}
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Safe to call from any thread because the work is posted to the UI handler. A show call
	 * replaces the loadingDialog field, and a hide call dismisses whichever dialog was shown last,
	 * so show must come first.
	 */
	public void showLoadingDialog(final String message, final boolean show) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (show) {
					loadingDialog = LoadingDialog.show(AutoConnectWifiActivity.this, message);
				} else {
					loadingDialog.dismiss();
				}
			}
		});
	}

	
	
	
	
	/**
	 * Returns true for an empty string, since the loop body never runs.
	 */
	private static boolean isHexString(String s) {
		for (int i = s.length() - 1; i >= 0; i--) {
			char c = s.charAt(i);
			if (c >= '0' && c <= '9') {
				// succeed
			} else if (c >= 'A' && c <= 'F') {
				// succeed
			} else if (c >= 'a' && c <= 'f') {
				// succeed
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * A key is accepted only when both its length and its characters fit: "0123456789" (10 hex
	 * digits) passes, while a 10-character key containing "g" fails.
	 */
	private static boolean isValidWepKey(String password) {
		int length = password.length();
		// WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
		if ((length == 10 || length == 26 || length == 58) && isHexString(password)) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when any network whose type name is WIFI or MOBILE, matched without case,
	 * reports connected.
	 */
	public boolean isNetworkConnected() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfos[] = cm.getAllNetworkInfo();
	    boolean wifiConnected = false;
	    boolean mobileConnected= false;
	    for(NetworkInfo networkInfo:networkInfos){
	    	if(networkInfo.getTypeName().equalsIgnoreCase("WIFI")){
	    		if(networkInfo.isConnected()){
	    			wifiConnected = true;
	    		}
	    	}
	    	if(networkInfo.getTypeName().equalsIgnoreCase("MOBILE")){
	    		if(networkInfo.isConnected()){
	    			mobileConnected = true;
	    		}
	    	}
	    }
	    if (wifiConnected||mobileConnected) {
	    	return true;
	    }
	    return false;
	}

	/**
	 * With Wi-Fi off, the list is emptied instead of being read from stale scan results.
	 */
	void refreshWifiList() {
		if (wifiManager.isWifiEnabled()) {
			getAvailableAPs();
		} else {
			itemList.clear();
			currentItemMap.clear();
			adapter.notifyDataSetChanged();
		}
	}

	//WiFi连接时保存用户设置的Wifi信息(密码,名称),
	public void connectWifiAndSend(Context context, final String ssid, final String password) {
		// A null SSID is ignored before any thread starts.
		if (ssid == null) {
			return;
		}
		try {
			final Runnable task = new ConnectWifiTask(this, context, ssid, password);
			// The socket write happens off the UI thread. A null password is replaced by the
			// stored one. The BSSID sent is all zeros and the security and enterprise fields are
			// 0. ConnectWifiTask is posted 2000 ms later, so the phone leaves its current network
			// only after the command has been written.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					String realPassword = (password == null ? getPreference(ssid) : password);
					AppLog.log("------------" + " ssid " + ssid);

					sendControlWifiCommand("00:00:00:00:00:00", realPassword, ssid, 0, 0);
					mainHandler.postDelayed(task, 2000);
				}
			});
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rejoins the given SSID with no password and a 30 s limit; ReconnectStateCallback reports the
	 * outcome.
	 */
	public void connectWithSsid(Context context, String ssid) {
		if (ssid == null) {
			return;
		}
		ApManager.Callback listener = new ReconnectStateCallback(this, context, ssid);
		apManager.connectWifi(context, ssid, null, listener, 30000);
	}
	
	/**
	 * Runs discoverDevice on the AsyncTask's worker thread so the blocking receives stay off the
	 * UI thread. The boolean result comes back as an Object and is parsed from its text. Either
	 * outcome shows a 2 s message, then finishes the activity on dismiss, handing back any result
	 * set during discovery.
	 */
	public void searchDevicesWithDialog(final Context context) {
		new AsyncTask() {
			LoadingDialog dialog;
			protected void onPreExecute() {
				dialog = LoadingDialog.show(context, context.getString(R.string.searching_devices), true);
			}
			protected Object doInBackground(Object... params) {
				return discoverDevice();
			}
			protected void onPostExecute(Object result) {
				boolean success = Boolean.parseBoolean(result.toString());
				dialog.dismiss();
				String message;
				DialogInterface.OnDismissListener listener;
				if (success) {
					message = context.getString(R.string.searching_devices_success);
					listener = new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					};
				} else {
					message = context.getString(R.string.searching_devices_timeout);
					listener = new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							finish();
						}
					};
				}
				LoadingDialog.showMessage(context, message, 2000, listener);
			}
		}.execute();
		
	}
	
	/**
	 * Connect reuses the saved password. Delete stores null under result.SSID, which removes the
	 * same key that a successful connection saved.
	 */
	public void showAlreadyConfiguredDialog(final ScanResult result, final String password) {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(alreadyConfiguredText).setTitle(R.string.tips).setCancelable(true).setPositiveButton(connectButtonText, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						connectSelected(result, password);
					}
				});
		dialog.setNegativeButton(deleteButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				savePreference(result.SSID, null);
			}
		});
		dialog.create().show();
	}
	
	public void connectSelected(ScanResult result, String password) {
		selectedResult = result;//wifi信息
		selectedPassword=password;//wifi信息--Password
		connectWifiAndSend(this,result.SSID,password);
	}
	
	/**
	 * Sends a CRLF-separated text frame ending in a blank line. For SSID Home and password pw the
	 * frame is "ControlWifi\r\n00:00:00:00:00:00\r\npw\r\nHome\r\n0\r\n0\r\n\r\n". The write
	 * blocks on the calling thread, does nothing without a socket, and only logs IO errors.
	 */
	void sendControlWifiCommand(String bssid, String password, String ssid, int securityType, int enterprise) {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				String command = "ControlWifi" + "\r\n" 
						+ bssid + "\r\n" // BSSID
						+ password + "\r\n" // Password
						+ ssid + "\r\n" // SSID
						+ securityType + "\r\n" // security type
						+ enterprise + "\r\n" // enterprise
						+ "\r\n";
				AppLog.log("protocol-----===" + "ControlWifi" + " ssid " + ssid);
				OutputStream outputstream = socket.getOutputStream();
				outputstream.write(command.getBytes());
				outputstream.flush();
			} catch (IOException ioexception) {
				AppLog.log("here happpens an Exception!!!-------------------");
				ioexception.printStackTrace();
			}
		}
	}

	/**
	 * The frame is "OpenWifiAP\r\n1\r\n\r\n"; with no socket, or on an IO error, nothing is
	 * reported.
	 */
	void sendOpenHotspotCommand() {
		Socket socket = app.getSocket();
		if (socket != null) {
			try {
				int timeout = 1;
				String command = "OpenWifiAP" + "\r\n" + timeout + "\r\n" + "\r\n";
				OutputStream outputstream = socket.getOutputStream();
				outputstream.write(command.getBytes());
				outputstream.flush();
			} catch (IOException e) {
				// Ignore.
			}
		}
	}

	/**
	 * An empty BSSID or the SSID "0x" counts as not connected. In that case the status text is
	 * reset only while the hotspot is off. Otherwise it shows SSID, BSSID and link speed, then
	 * converts the IP to text.
	 */
	public void refreshConnectionStatus() {
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		AppLog.log("refreshing status-----------ssid====" + wifiinfo.getSSID() + "  ,bssid----" + wifiinfo.getBSSID() + "   ,ip address----");

		if (TextUtils.isEmpty(wifiinfo.getBSSID()) || wifiinfo.getSSID().equals("0x")) {
			if (!apManager.isApEnabled()) {
				// If hot spot is not opened, reset the connection
				// status display
				statusText.setText(statusLabel);
			}
		} else {
			statusText.setText(wifiConnectedLabel + " " + wifiinfo.getSSID() + connectedSsidLabel + " "	+ wifiinfo.getBSSID() 
					+ connectedBssidLabel+ " " + wifiinfo.getLinkSpeed() + "MBps\r\n\r\n"+ getResources().getString(R.string.connect_tip));
			// Check if we're in the hot spot environment
			int ipAddressInt = wifiinfo.getIpAddress();
			if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
				ipAddressInt = Integer.reverseBytes(ipAddressInt);
			}
			// The two's-complement bytes of 0xC0A82B05 are C0 A8 2B 05. An address whose first
			// octet is 0 yields fewer than four bytes, getByAddress throws, and the string stays
			// null.
			byte[] ipAddressByte = BigInteger.valueOf(ipAddressInt).toByteArray();
			String ipAddressStr = null;
			try {
				ipAddressStr = InetAddress.getByAddress(ipAddressByte).getHostAddress();
			} catch (UnknownHostException ex) {
				AppLog.log("Unable to get host address.");
				ipAddressStr = null;
			}
			if (!TextUtils.isEmpty(ipAddressStr) && ipAddressStr.startsWith("192.168.43")) {
				AppLog.log("we are in hot spot environment now");
			}

		}
	}

	/**
	 * Rebuilds itemList from the latest scan. It skips the device's own network (matched by name
	 * without case), the BSSID the phone is connected to, and empty SSIDs. WEP is checked before
	 * WPA, so a capability string containing both is typed as WEP.
	 */
	public void getAvailableAPs() {
		itemList.clear();
		currentItemMap.clear();
		scanResults = wifiManager.getScanResults();
		WifiInfo wifiinfo = wifiManager.getConnectionInfo();
		if (scanResults != null) {
			for (ScanResult sc : scanResults) {
				// Filter out the mobile AP itself
				if (!sc.SSID.equalsIgnoreCase(app.getDeviceName())
						&& (wifiinfo == null || wifiinfo.getBSSID() == null || !wifiinfo.getBSSID().equals(sc.BSSID))) {
					if (null == sc.SSID || (null != sc.SSID && sc.SSID.length() <= 0))
						continue;
					currentItemMap = new HashMap<String, Object>();
					currentItemMap.put("Id", sc.BSSID);
					currentItemMap.put("Name", sc.SSID);
					currentItemMap.put("BSSID", sc.BSSID);
					currentItemMap.put("level", sc.level);
					currentItemMap.put("capabilites", sc.capabilities);
					if (sc.capabilities.contains("WEP")) {
						currentItemMap.put("Type", R.drawable.wifi_wep);
					} else if (sc.capabilities.contains("WPA")) {
						currentItemMap.put("Type", R.drawable.wifi_wpa);
					} else {
						currentItemMap.put("Type", R.drawable.wifi_open);
					}
					currentItemMap.put("Button", R.drawable.connect);// 连接按钮
					itemList.add(currentItemMap);
				}
			}
		}
		// sort by signal level
		Collections.sort(itemList,	new Comparator<Object>() {
					// Sorts by descending RSSI: for levels -70 and -40, j - i is -40 - (-70) = 30,
					// which is positive, so -40, the stronger signal, comes first.
					public int compare(Object object, Object object1) {
						int i = Integer.valueOf(((HashMap<String, Object>) object).get("level").toString());
						int j = Integer.valueOf(((HashMap<String, Object>) object1).get("level").toString());
						return j - i;
					}
				});
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Creates the ApManager and WifiManager that later methods need. While the hotspot is off, it
	 * stores the current SSID in a private preferences file; the stored SSID is not read anywhere
	 * else in this class.
	 */
	private void initWifiState() {

		apManager = new ApManager(this);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		boolean isapopen = apManager.isApEnabled();
		if (isapopen) {
			AppLog.log("open ap enabled ");
		} else {
			WifiInfo wifiinfo = wifiManager.getConnectionInfo();
			if (wifiinfo != null) {
				String ssid = wifiinfo.getSSID();
				saveBackupSsid(ssid);
			}
		}
	}
	/**
	 * Ends the discovery loop after its current receive, which waits at most 500 ms.
	 */
	protected void onDestroy() {
		stopped=true;
		super.onDestroy();
	}
	/**
	 * Empty or null SSIDs are not stored, so the previous backup is kept.
	 */
	private void saveBackupSsid(String ssid) {
		if (TextUtils.isEmpty(ssid)) {
			return;
		}
		SharedPreferences mPerferences = getSharedPreferences("com.belnenex.sharedpreference", MODE_PRIVATE);
		Editor editor = mPerferences.edit();
		editor.putString("back_up_ssid", ssid).commit();
	}
	
	private String getBackupSsid() {
		SharedPreferences mPerferences = getSharedPreferences("com.belnenex.sharedpreference", MODE_PRIVATE);
		return mPerferences.getString("back_up_ssid", "");
	}

	/**
	 * Generates the SSID once and persists it. The suffix is Math.random() * 8999 + 1000 rounded,
	 * giving 1000 to 9999. For example, 0.5 gives 5499.5, which rounds to 5500, so the SSID is
	 * "CloudCast-AP-5500".
	 */
	final String getOrCreateHotspotSsid() {
		SharedPreferences setting = getSharedPreferences("setting", MODE_PRIVATE);
		String ssid = setting.getString("hotspot_ssid", "");
		if (ssid.equals("")) {
			long s = Math.round(Math.random() * (9999 - 1000) + 1000);
			ssid = "CloudCast-AP-"+s;
			Editor editor = setting.edit();
			editor.putString("hotspot_ssid", ssid);
			editor.commit();
		}
		return ssid;
	}
	
	private void initNothing(){
		
	}
	/**
	 * Must run after setContentView, because it looks up views, and before the adapter is
	 * attached, because listView is assigned here.
	 */
	private void initViews(){
		connectedSsidLabel=this.getResources().getString(R.string.statusconnected2);
		connectedBssidLabel=this.getResources().getString(R.string.statusconnected3);
		statusLabel=this.getResources().getString(R.string.status);
		wifiConnectedLabel=this.getResources().getString(R.string.wificonnected);
		connectButtonText=this.getResources().getString(R.string.connect);
		enterPasswordText = this.getResources().getString(R.string.enterpassword);
		cancelButtonText=this.getResources().getString(R.string.cancel);
		alreadyConfiguredText=this.getResources().getString(R.string.alreadyconfigured);
		deleteButtonText =this.getResources().getString(R.string.delete);
		
		wifiBackLayout=(LinearLayout) findViewById(R.id.ll_wifiback);
		wifiBackLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		statusText = (TextView) findViewById(R.id.tv_cur_net_status);
		listView = (ListView) findViewById(R.id.lv_accesspointslist);
        listView.setTextFilterEnabled(true);
	}
	/**
	 * Reports RESULT_CANCELED so the caller can tell a back press from a found device.
	 */
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}
	
	
	/**
	 * Order matters: initWifiState creates wifiManager, and the adapter must exist before
	 * refreshWifiList, which notifies it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_connect_wifi);
		app = (ContextApp) getApplication();
		self=this;
		initViews();
		initWifiState();
		adapter = new WifiListAdapter();
		listView.setAdapter(adapter);
		refreshWifiList();
	}
	
	
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		// Stops the heartbeat service on every resume, then refreshes both the list and the status
		// line.
		stopService(new Intent(getApplicationContext(),HeartBeatServer.class));
		super.onResume();
		refreshWifiList();
		refreshConnectionStatus();
	}
    
	/**
	 * Runs on the UI thread through postDelayed. It records the SSID the phone is on before
	 * switching, so a failed join can fall back to it, then joins with a 20 s limit.
	 */
	class ConnectWifiTask implements Runnable {
    	final AutoConnectWifiActivity activity;
    	final Context context;
    	final String ssid;
		final String password;

    	ConnectWifiTask(AutoConnectWifiActivity activity, Context context,
    			String ssid, String password) {
    		this.activity = activity;
    		this.context = context;
    		this.ssid = ssid;
			this.password = password;
    	}

		public void run() {
			String connectedSsid;
			WifiInfo connectedWifiInfo = activity.apManager.getConnectionInfo();
			if (connectedWifiInfo != null) {
				connectedSsid = connectedWifiInfo.getSSID();
			} else {
				connectedSsid = null;
			}
			ApManager.Callback listener = new ConnectWifiStateCallback(this, connectedSsid);
			activity.apManager.connectWifi(context, ssid, password, listener, 20000);
		}
    }
	
	/**
	 * onStart must run before onFailed or onSuccess, because both dismiss the dialog it creates.
	 * On success the password is saved under the SSID, where a null password removes any stored
	 * entry, and discovery follows when the message closes. On failure the phone rejoins the
	 * previous SSID.
	 */
	class ConnectWifiStateCallback implements ApManager.Callback {

    	final ConnectWifiTask task;
    	final String previousSsid;
    	LoadingDialog progressDialog;
    	
    	ConnectWifiStateCallback(ConnectWifiTask task, String previousSsid) {
    		this.task = task;
    		this.previousSsid = previousSsid;
    	}
    	
		public void onStart() {
			String message = String.format(task.context.getString(R.string.pleasewaitWiFi),task.ssid);
			progressDialog = LoadingDialog.show(task.context, message, true);
			AppLog.log("onStart");
		}

		public void onFailed() {
			progressDialog.dismiss();
			LoadingDialog.showMessage(task.context, task.context.getString(R.string.connect_failed), 2000,new ConnectFailDismissListener(this));
			AppLog.log("onFailed");
		}

    	public void onSuccess() {
    		progressDialog.dismiss();
			AppLog.log("onSuccess");
    		LoadingDialog.showMessage(task.context, task.context.getString(R.string.WiFiconnected)+task.ssid,
    				2000, new ConnectSuccessDismissListener(this));
    		task.activity.savePreference(task.ssid, task.password);
    		task.activity.refreshConnectionStatus();
		}
    	
    }
	
	/**
	 * Uses the persisted hotspot SSID and the default password, with a 15 s limit.
	 */
	class StartHotspotTask implements Runnable {
		final AutoConnectWifiActivity activity;
		final Context context;
		StartHotspotTask(AutoConnectWifiActivity activity, Context context) {
    		this.activity = activity;
    		this.context = context;
    	}
		public void run() {
			String ssid = activity.getOrCreateHotspotSsid();
			
			ApManager.Callback listener = new HotspotStateCallback(this);
			activity.apManager.openHotspot(context, ssid, defaultHotspotPassword, 15000, listener);
		}
	}
	
	/**
	 * onStart creates the dialog that the other two callbacks dismiss, so it must run first; only
	 * success leads on to device discovery.
	 */
	class HotspotStateCallback implements ApManager.Callback {
    	final StartHotspotTask startTask;
    	LoadingDialog progressDialog;
    	
    	HotspotStateCallback(StartHotspotTask task) {
    		this.startTask = task;
    	}
    	
		public void onStart() {
			progressDialog = LoadingDialog.show(startTask.context, startTask.activity.getString(R.string.open_hotspot), true);
		}

		public void onFailed() {
			progressDialog.dismiss();
			LoadingDialog.showMessage(startTask.context, startTask.context.getString(R.string.open_hotspot_failed), 2000);
		}

    	public void onSuccess() {
    		progressDialog.dismiss();
    		LoadingDialog.showMessage(startTask.context,
    				startTask.context.getString(R.string.open_hotspot_success),
    				2000, new HotspotSuccessDismissListener(this));
		}
    	
    }
	
	/**
	 * Starts device discovery once the hotspot success message closes.
	 */
	class HotspotSuccessDismissListener implements DialogInterface.OnDismissListener {
		final HotspotStateCallback callback;
		HotspotSuccessDismissListener(HotspotStateCallback callback) {
			this.callback = callback;
		}
		public void onDismiss(DialogInterface dialog) {
			StartHotspotTask startTask = callback.startTask;
			startTask.activity.searchDevicesWithDialog(startTask.context);
		}
    }
	
	/**
	 * Falls back to the SSID recorded before switching; connectWithSsid does nothing when that
	 * SSID is null.
	 */
	class ConnectFailDismissListener implements DialogInterface.OnDismissListener {

		final ConnectWifiStateCallback callback;
		ConnectFailDismissListener(ConnectWifiStateCallback callback) {
			this.callback = callback;
		}
		
		public void onDismiss(DialogInterface dialog) {
			ConnectWifiTask task = callback.task;
			task.activity.connectWithSsid(task.context, callback.previousSsid);
		}
		
	}
	
	/**
	 * Starts device discovery once the connected message closes.
	 */
	class ConnectSuccessDismissListener implements DialogInterface.OnDismissListener {
		final ConnectWifiStateCallback callback;
		ConnectSuccessDismissListener(ConnectWifiStateCallback callback) {
			this.callback = callback;
		}
		public void onDismiss(DialogInterface dialog) {
			ConnectWifiTask task = callback.task;
			task.activity.searchDevicesWithDialog(task.context);
		}
	}
	
	/**
	 * Reports a rejoin of the previous network. Failure only shows a message, while success leads
	 * to device discovery, as after a fresh join.
	 */
	class ReconnectStateCallback implements ApManager.Callback {

		final AutoConnectWifiActivity activity;
    	final Context context;
    	final String ssid;
    	LoadingDialog progressDialog;
    	ReconnectStateCallback(AutoConnectWifiActivity activity, Context context, String ssid) {
    		this.activity = activity;
    		this.context = context;
    		this.ssid = ssid;
    	}
		public void onStart() {
			String message = String.format(context.getString(R.string.reconnect_last_wifi), ssid);
			progressDialog = LoadingDialog.show(context, message, true);
			AppLog.log("onStart");
		}

		public void onFailed() {
			progressDialog.dismiss();
			LoadingDialog.showMessage(context, context.getString(R.string.connect_failed), 2000);
			AppLog.log("reconnect onFailed");
		}

    	public void onSuccess() {
    		progressDialog.dismiss();
			AppLog.log("onSuccess");
    		LoadingDialog.showMessage(context,
    				context.getString(R.string.WiFiconnected) + ssid, 2000,
    				new ReconnectDismissListener(this));
		}
    }
	
	/**
	 * After the rejoin message closes, searches for the device on the network the phone went back
	 * to.
	 */
	class ReconnectDismissListener implements DialogInterface.OnDismissListener {
		final ReconnectStateCallback callback;
		ReconnectDismissListener(ReconnectStateCallback callback) {
			this.callback = callback;
		}
		public void onDismiss(DialogInterface dialog) {
			callback.activity.searchDevicesWithDialog(callback.context);
		}
	}



}
