/*
 * A settings screen whose rows open an about page, two privacy pages and a Wi-Fi setup flow, with
 * an audio switch kept in shared preferences on API 29 and above. When the device finder (request
 * 10) or the Wi-Fi setup (request 11) returns RESULT_OK, ConnectDeviceTask closes the socket held
 * by the application object and reconnects to the chosen address. It then sends the sayHello and
 * auth commands and stores the device details. If the connection fails, the device finder is
 * opened again under request 10, so the cycle repeats until it succeeds or the user backs out. The
 * activity is registered on EventBus from onCreate to onDestroy, and an event with the default
 * mark closes it.
 */
package com.zalletia.belnenex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.appotronics.appofly.R;
import com.zalletia.belnenex.model.EventCollections;
import com.belnenex.ContextApp;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import unnamed.ToastHelper;

@SuppressLint("NewApi")
public class SettingsActivity extends AppCompatActivity
        implements View.OnClickListener {
    private final String TAG = SettingsActivity.class.getSimpleName();
    private LinearLayout backLayout;
    private ImageButton backButton;
    private LinearLayout aboutLayout;
    private LinearLayout privacyUserLayout;
    private LinearLayout privacyPolicyLayout;
    private LinearLayout wifiSetupLayout;
    private ContextApp contextApp;
    /**
     * Written by ConnectDeviceTask from the returned intent's "deviceIp" extra and read by its
     * connect loop on the same background thread.
     */
    private String deviceIp;

    // Sends the auth command over the device control socket
    private void sendAuth(int port, String feedback) {
        // With no socket held, nothing is sent and no error is reported. Write and flush
        // exceptions are only printed, so the caller cannot tell whether the command went out.
        // Example: port 8080 and feedback "onelong" with storage path P give "auth\r\nP 8080
        // onelong\r\n\r\n".
        Socket client = contextApp.getSocket();
        if (client != null) {
            try {
                // Wire format: "auth", CRLF, storage path, space, port, space, feedback,
                // then a blank line (CRLF CRLF) ending the command.
                String command = "auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " +
                        port + " " + feedback + "\r\n\r\n";
                client.getOutputStream().write(command.getBytes());
                contextApp.getSocket().getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * onClick passes 0 for the user agreement row and 1 for the privacy policy row; the page reads
     * the value from the "privacy_value" extra.
     */
    private void openPrivacyPage(int privacyValue){
        Intent intent = new Intent(SettingsActivity.this, PrivacyPolicyActivity.class);
        intent.putExtra("privacy_value", privacyValue);
        startActivity(intent);
    }

    /**
     * Called on the task's background thread after a successful connection; the result is stored
     * under "device_network_ssid".
     */
    private String getWifiSsid(){
        WifiManager wifiManager = (WifiManager) SettingsActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);


           WifiInfo wifiinfo = wifiManager.getConnectionInfo();
        return wifiinfo.getSSID();
    }

    /**
     * The key defaults to true, so a fresh install shows the switch on. Each toggle is written
     * straight away with apply(), and no save step is needed.
     */
    private void setupAudioSwitch() {
        SwitchCompat switchCompat = findViewById(R.id.switch_audio);

        final SharedPreferences sharedPreferences = SettingsActivity.this.getSharedPreferences("com.belnenex.sharedpreference", Context.MODE_PRIVATE);
        boolean turnAudioChecked = sharedPreferences.getBoolean("key_belnenex_transfer_audio_above_Q", true);
        switchCompat.setChecked(turnAudioChecked);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPreferences.edit().putBoolean("key_belnenex_transfer_audio_above_Q", isChecked).apply();
            }
        });
    }

    /**
     * Must run after setContentView. Every clickable row sends its clicks to this activity's
     * onClick, which tells them apart by view id.
     */
    private void initViews() {
        aboutLayout = (LinearLayout) this.findViewById(R.id.settings_about);
        aboutLayout.setOnClickListener(this);
        backLayout = findViewById(R.id.ll_settingsback);
        backLayout.setOnClickListener(this);
        backButton = (ImageButton) this.findViewById(R.id.settings_back);
        backButton.setOnClickListener(this);
        privacyUserLayout = (LinearLayout) this.findViewById(R.id.settings_privacy_user);
        privacyUserLayout.setOnClickListener(this);
        privacyPolicyLayout = (LinearLayout) this.findViewById(R.id.settings_privacy_policy);
        privacyPolicyLayout.setOnClickListener(this);
        wifiSetupLayout = (LinearLayout) this.findViewById(R.id.settings_wifi);
        wifiSetupLayout.setOnClickListener(this);
        // Below API 29 the audio row and its divider are hidden and no listener is attached, so
        // the stored preference is left unchanged.
        if (Build.VERSION.SDK_INT >= 29) {
            setupAudioSwitch();
        } else {
            findViewById(R.id.settings_audio).setVisibility(View.GONE);
            findViewById(R.id.iv_divider_audio).setVisibility(View.GONE);
        }
    }

    private void sayHello() {
        Socket client = contextApp.getSocket();
        if (client != null) {
            try {
                // Example: on model "X" this sends "sayHello\r\nX\r\n\r\n". The connect task sends
                // it before auth, using the same blank-line terminator.
                String command = "sayHello\r\n" + ((Build.MODEL != null) ? Build.MODEL : "BelneNexClient") + "\r\n\r\n";
                client.getOutputStream().write(command.getBytes());
                contextApp.getSocket().getOutputStream().flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch, so only its two buttons close
     * it. It is shown only while the activity is not finishing.
     */
    private void showPrivacyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
        builder.setIcon(R.drawable.icon)
                .setTitle(R.string.tips)
                .setMessage(R.string.privacy_policy_content)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openPrivacyUrl();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                });
        AlertDialog alertDialog = builder.create();
        if (!SettingsActivity.this.isFinishing()) {
            alertDialog.show();
        }
    }

    private void openPrivacyUrl() {
        Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/PrivacyPolicy.html"));
        // startActivity throws when no app can view the link; the exception is caught and logged
        // so the screen stays open.
        try {
            startActivity(urlIntent);
        } catch (Exception e) {
            Log.e(TAG, "browser is not installed on this phone!!!");
        }
    }

    /**
     * EventBus delivers every posted EventCollections while the activity is registered; only the
     * default mark closes the screen.
     */
    @Subscribe
    public void eventRecv(EventCollections collections) {
        if (collections.getEventMark() == EventCollections.defaultMark) {
            this.finish();
        }
    }

    /**
     * Called from onPostExecute after a failed connection so the user can pick a device again. The
     * zoom animations replace the default transition.
     */
    void openFindDevice() {
        Intent intent = new Intent(SettingsActivity.this, FindDeviceActivity.class);
        intent.putExtra("isResancontrol", true);
        intent.setAction("com.zalletia.IP_VIEW");
        // Request code 10, taken by onActivityResult as the Wi-Fi setup's 11 is.
        startActivityForResult(intent, 10);
        this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results go straight to super. contextApp is assigned
        // only here, and the task, sayHello and sendAuth all rely on it being set first.
        if (resultCode == Activity.RESULT_OK && (requestCode == 10 || requestCode == 11)) {
            contextApp = (ContextApp) getApplication();
            // The returned intent is the task's only parameter. Without the "devicePort" or
            // "speakerPort" extras the defaults 2012 and 25123 apply, and without "deviceIp" no
            // attempt is made.
            new ConnectDeviceTask().execute(data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_about:
                this.startActivity(new Intent(SettingsActivity.this,
                        AboutActivity.class));
                break;
            case R.id.ll_settingsback:
            // The back layout and the back button share one case, so either one closes the screen.
            case R.id.settings_back: {
                this.finish();
            }
            break;
            case R.id.settings_privacy_user:
                openPrivacyPage(0);
                break;
            case R.id.settings_privacy_policy:
                openPrivacyPage(1);
                break;
            case R.id.settings_wifi:
                // The box's Wi-Fi setup returns the box it found for request 11.
                startActivityForResult(new Intent(SettingsActivity.this,
                        AutoConnectWifiActivity.class), 11);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings);
        initViews();
        // Registered after the views are built so eventRecv always finishes a complete screen.
        // onDestroy unregisters it so no event reaches a destroyed activity.
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * onPreExecute shows a progress dialog on the main thread, doInBackground runs the connection
     * attempts, and onPostExecute gets 1 on success or 0 on failure.
     */
    @SuppressLint("NewApi")
    class ConnectDeviceTask extends AsyncTask<Intent, Void, Integer> {
        private ProgressDialog progressDialog;
        private String deviceName = "";
        private boolean connected;

        @Override
        protected Integer doInBackground(Intent... params) {
            int result = 0;

            int devicePort = params[0].getIntExtra("devicePort", 2012);
            deviceName = params[0].getStringExtra("deviceName");
            deviceIp = params[0].getStringExtra("deviceIp");
            int speakerPort = params[0].getIntExtra("speakerPort", 25123);

            SharedPreferences configPrefer = SettingsActivity.this
                    .getSharedPreferences(
                            "com.belnenex.sharedpreference",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor configPreferEditor = configPrefer.edit();
            // commit() writes synchronously, so the stored config reads as not configured for the
            // whole attempt. It stays that way if the attempt fails.
            configPreferEditor.putBoolean("device_config", false).commit();

            connected = false;
            Socket client = contextApp.getSocket();
            // Each close has its own try so a failure in one still lets the others run. Errors are
            // ignored because the old socket is being dropped anyway.
            if (client != null) {
                try {
                    client.getOutputStream().close();
                } catch (Exception e) {

                }

                try {
                    client.getInputStream().close();
                } catch (Exception e) {

                }

                try {
                    client.close();
                } catch (Exception e) {

                }
            }
            // Up to four connection attempts
            for (int i = 0; i <= 3; i++) {
                // Cancellation is checked before each attempt. With an empty IP the loop passes
                // four times without connecting, and the result is 0.
                if (this.isCancelled())
                    break;
                if (!TextUtils.isEmpty(deviceIp)) {
                    try {
                        // Each attempt waits 1 s and then allows up to 1 s to connect, so an
                        // unreachable address costs about 8 s over the four attempts.
                        Thread.sleep(1000);

                        client = new Socket();
                        client.connect(
                                new InetSocketAddress(InetAddress.getByName(deviceIp), devicePort),
                                1000);
                        // A 500 ms read timeout applies to every later read on this socket.
                        client.setSoTimeout(500);
                        // The socket must be stored before sayHello and sendAuth, because both
                        // fetch it back through contextApp.getSocket().
                        contextApp.setConnection(client, deviceIp, deviceName, devicePort);

                        SettingsActivity.this.sayHello();
                        contextApp.setSpeakerPort(speakerPort);
                        int port = contextApp.getHttpPort();
                        SettingsActivity.this.sendAuth(port, "onelong");

                        // Only a failure in lookup, connect, timeout setup or setConnection
                        // reaches the catch and leads to another try; sayHello and sendAuth handle
                        // their own write errors.
                        connected = true;
                        break;
                    } catch (Exception ex) {
                        Log.e("ecloud", "the exception is:" + ex.getMessage());
                    }
                }
            }

            if (connected) {
                // All edits go through one editor, and each apply() or commit() writes every
                // change made so far.
                configPreferEditor.putString("device_ip", deviceIp).apply();
                configPreferEditor.putString("device_name", deviceName).commit();
                configPreferEditor.putInt("device_port", devicePort).apply();
                configPreferEditor.putInt("device_speaker_port", speakerPort).apply();
                configPreferEditor.putBoolean("device_config", true).apply();
                configPreferEditor.putString("device_network_ssid", getWifiSsid()).apply();

                result = 1;
            } else {
                configPreferEditor.putBoolean("device_config", false).apply();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On failure the device finder is reopened under request 10 and a toast is shown. On
            // success the screen simply stays.
            if (result == 0) {
                SettingsActivity.this.openFindDevice();
                ToastHelper.makeText(SettingsActivity.this, SettingsActivity.this.getResources().getString(R.string.connect_err_try_again), Toast.LENGTH_SHORT).show();
            }

            // progressDialog is created in onPreExecute, so it is set here on both outcomes.
            progressDialog.dismiss();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(SettingsActivity.this);

            progressDialog.setMessage(SettingsActivity.this.getResources().getString(R.string.pleasewait));
            // Back dismisses only the dialog. Nothing here calls cancel() on the task, so
            // isCancelled() stays false and the attempts continue.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
            if (!SettingsActivity.this.isFinishing()) {
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }

}
