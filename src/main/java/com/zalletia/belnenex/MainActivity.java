/*
 * Runs the main screen of a client that connects to a device over TCP, sends it remote key codes
 * and text commands, and starts screen mirroring through MediaProjection. onCreate shows a loading
 * dialog, binds views, registers with EventBus, takes a wake lock and binds the web server. It
 * then either reconnects to a saved device on a background thread or first shows the service
 * agreement dialog. Devices picked from the device list connect through ConnectionTask, which
 * saves the device so autoReconnect can reuse it on the same Wi-Fi network; both paths put the
 * socket in the shared ContextApp and send hello and auth commands through MsgPassService.
 * uiHandler carries background results back to the main thread, and finish() says goodbye before
 * closing the web server, the socket and the wake lock.
 */
package com.zalletia.belnenex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appotronics.appofly.R;
import com.zalletia.belnenex.model.EventCollections;
import com.zalletia.belnenex.service.MsgPassService;
import com.zalletia.push.PushFragment;
import com.zalletia.remote.KeyCodeButton;
import com.zalletia.remote.RemoteFragment;
import com.zalletia.remote.key.RemoteKey;
import com.zalletia.utils.DeviceUtil;
import com.belnenex.ContextApp;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.MediaProjectionHolder;
import com.belnenex.mirror.MirrorConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

import unnamed.AppLog;
import unnamed.ClickGuard;
import unnamed.MouseFragment;
import unnamed.RemoteSender;
import unnamed.ScreenUtils;
import unnamed.ToastHelper;

/**
 * Main activity class, handling device connections, UI interactions,
 * remote control, screen mirroring, and navigation between fragments (remote, mouse, push).
 */
@RuntimePermissions
public class MainActivity extends AppCompatActivity implements View.OnClickListener, KeyCodeButton.KeyCodeListener {

    /**
     * Tab indices passed to setTabSelection; each one selects a lazily created fragment and the
     * icon and label to highlight.
     */
    private static final int TAB_REMOTE = 0;
    private static final int TAB_MOUSE = 1;
    private static final int TAB_PUSH = 2;

    /**
     * Name of the connected device. connectToSavedDevice and updateConnectionView load it from
     * preferences, and it becomes the "unconnect" text when a saved-device connect fails.
     */
    private String deviceName = "";
    /**
     * Written from background threads by connectToSavedDevice and ConnectionTask, then read by
     * showConnectedDevice as the header text when the device name is empty.
     */
    private String deviceIp;

    private LinearLayout bottomLayout;
    private ImageView settingsButton;

    private RelativeLayout remoteTabLayout;
    private RelativeLayout mouseTabLayout;
    private RelativeLayout pushTabLayout;

    private Button escreenButton;

    // Tab icons and labels
    private ImageView remoteIcon;
    private ImageView mouseIcon;
    private ImageView pushIcon;
    private TextView remoteLabel;
    private TextView mouseLabel;
    private TextView pushLabel;

    /**
     * Fragment shown by the last setTabSelection call; onKeyDown forwards key events to it
     * according to its type.
     */
    private Fragment currentFragment;
    private FragmentManager fragmentManager;
    private RemoteFragment remoteFragment;
    private MouseFragment mouseFragment;
    private PushFragment pushFragment;

    private RelativeLayout deviceListLayout;
    private TextView themeText;
    private ImageView arrowIcon;

    private ContextApp app;
    private RemoteSender remoteSender;

    private MediaProjectionManager projectionManager;

    @SuppressLint("HandlerLeak")
    private MediaProjectionHolder projectionHolder;

    /**
     * Remote interface to the bound WebServer. It is null until onServiceConnected runs, so every
     * reader checks it or catches the failure.
     */
    private IHttpServer httpServer;

    /**
     * Request code for the screen-capture consent intent; onActivityResult matches it to start the
     * mirror service.
     */
    private final int screenCaptureRequestCode = 100;
    private final int defaultTabIndex = TAB_REMOTE;

    /**
     * Thread that runs autoReconnect's blocking socket work off the main thread.
     */
    private Thread connectThread;

    /**
     * Shown at the start of onCreate and dismissed by uiHandler messages 0 and 7, by onPause or by
     * onResume, whichever comes first.
     */
    private ProgressDialog loadingDialog;

    private PowerManager.WakeLock wakeLock;
    /**
     * Assigned in onCreate before the agreement dialog can appear, because the agree button writes
     * through it.
     */
    private SharedPreferences preferences;

    private Dialog agreementDialog;

    /**
     * Bound to the main looper so background connect code can update views by sending what-codes:
     * 0 means a connect ended without the expected result, 1 asks the device to check mounted
     * storage, 7 means a connect attempt finished.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    dismissLoadingDialog();

                    // The FindDeviceActivity.resumed check keeps a second device list from opening
                    // over one already in front; request code 10 sends the chosen device to
                    // ConnectionTask.
                    if (app.getSocket() == null && !FindDeviceActivity.resumed) {
                        startActivityForResult(new Intent(MainActivity.this,
                                FindDeviceActivity.class), 10);
                    }
                    break;
                case 1:
                    // 8888 is used when the web server is not bound yet (calling through a null
                    // httpServer throws and is caught) or when its remote call fails.
                    int port = 8888;

                    try {
                        port = httpServer.getPort();
                    } catch (Exception e) {
                        port = 8888;
                    }

                    if (app != null) {
                        // Example: with the server on port 8080 and storage at
                        // /storage/emulated/0, the command argument line is "/storage/emulated/0
                        // 8080 onelong".
                        sendCheckMountedCommand(port, "onelong");
                    }
                    break;
                case 7:
                    // Sent 1 s after autoReconnect's attempt and by ConnectionTask on success, so
                    // the header shows the saved device name or the unconnected text.
                    dismissLoadingDialog();
                    updateConnectionView();
                    break;
            }

        }
    };

    private final ServiceConnection httpServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // httpServer stays null until binding completes. Connect code then falls back to
            // app.getHttpPort().
            httpServer = IHttpServer.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Each call creates a new dialog and replaces the reference, so dismissLoadingDialog only
     * reaches the most recent one.
     */
    private void showLoadingDialog() {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setMessage(getString(R.string.loading));
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * Shown at launch until the user agrees. Agreeing stores a flag in preferences, so later
     * launches go straight to reconnecting.
     */
    private void showAgreementDialog() {
        agreementDialog = new Dialog(MainActivity.this, android.R.style.Theme_Dialog);

        agreementDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        agreementDialog.setContentView(R.layout.dialog_service_agreenment);
        agreementDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        AppCompatButton agreementButton = agreementDialog.findViewById(R.id.btn_dialog_service_agreenment_agree);
        AppCompatButton disagreementButton = agreementDialog.findViewById(R.id.btn_dialog_service_agreenment_disagree);
        TextView contentTextView = agreementDialog.findViewById(R.id.tv_agreenment_content);
// Enable scrolling within the TextView and support link clicks
        contentTextView.setMovementMethod(new ScrollingMovementMethod());
        // LinkMovementMethod is a subclass of ScrollingMovementMethod, so this second call
        // replaces the first but still scrolls the text while also making the clickable spans
        // respond to taps.
        contentTextView.setMovementMethod(new LinkMovementMethod());

// Build the full text content
        String fullText = getString(R.string.privacy_dialog_content,
                getString(R.string.app_name), // Application name
                String.format("《%s》", getString(R.string.privacy_user)), // User agreement
                String.format("《%s》", getString(R.string.privacy_title))); // Privacy policy

        // The format above wraps each title in 《》 brackets, and the span ranges below reach one
        // character to each side so the brackets become part of the link. Example: a title of
        // length 4 found at index 20 gets spans from 19 to 25.
        SpannableString spannableText = new SpannableString(fullText);

// --- Privacy Policy Link (Click Span) ---
        ClickableSpan privacyPolicyClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Click event, launch the privacy policy page
                Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                intent.putExtra("privacy_value", 1); // Privacy policy page
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // Remove underline
            }
        };

// Calculate the start and end positions of the privacy policy title
        int privacyPolicyStartIndex = fullText.indexOf(getString(R.string.privacy_title));
        // The formatted content must contain the title. If indexOf returned -1, the range would
        // start at -2 and setSpan would throw.
        int privacyPolicyEndIndex = privacyPolicyStartIndex + getString(R.string.privacy_title).length();

// Set the clickable span for the privacy policy title, including the surrounding brackets
        spannableText.setSpan(privacyPolicyClickableSpan, privacyPolicyStartIndex - 1, privacyPolicyEndIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

// Set the text color to blue for the privacy policy title
        spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#0081ff")), privacyPolicyStartIndex - 1, privacyPolicyEndIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

// --- User Agreement Link (Click Span) ---
        ClickableSpan userAgreementClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Click event, launch the user agreement page
                Intent intent = new Intent(MainActivity.this, PrivacyPolicyActivity.class);
                intent.putExtra("privacy_value", 0); // User agreement page
                startActivity(intent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false); // Remove underline
            }
        };

// Calculate the start and end positions of the user agreement title
        int userAgreementStartIndex = fullText.indexOf(getString(R.string.privacy_user));
        int userAgreementEndIndex = userAgreementStartIndex + getString(R.string.privacy_user).length();

// Set the clickable span for the user agreement title, including the surrounding brackets
        spannableText.setSpan(userAgreementClickableSpan, userAgreementStartIndex - 1, userAgreementEndIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

// Set the text color to blue for the user agreement title
        spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#0081ff")), userAgreementStartIndex - 1, userAgreementEndIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

// Set the processed text to the TextView
        contentTextView.setText(spannableText);

        agreementButton.setOnClickListener(v -> {
            // The key is saved before the dialog closes, so onCreate on the next launch takes the
            // reconnect path instead of showing this dialog.
            preferences.edit().putBoolean("belnenex_sp_key_agree_service", true).apply();

            setTabSelection(TAB_PUSH);
            agreementDialog.dismiss();
            // Storage permission is requested only after agreement, so the system prompt never
            // competes with this dialog.
            PermissionHelper.requestStoragePermission(MainActivity.this);
        });

        // Declining shows a toast and leaves the dialog open; the user can only leave it by
        // agreeing or by cancelling with back.
        disagreementButton.setOnClickListener(v -> ToastHelper.makeText(MainActivity.this, getString(R.string.agreenment_require), Toast.LENGTH_SHORT).show());

        agreementDialog.setCanceledOnTouchOutside(false);
        // Cancelling with back finishes the activity rather than leaving it running without
        // agreement.
        agreementDialog.setOnCancelListener(dialog -> {
            finish();
        });

        agreementDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        agreementDialog.show();
        // Size is set after show(). On a 1080 x 1920 screen this gives 810 x 960 pixels.
        agreementDialog.getWindow().setLayout((int) (ScreenUtils.getScreenWidth(MainActivity.this) * 0.75f), (int) (ScreenUtils.getScreenHeight(MainActivity.this) * 0.5f));
    }

    /**
     * BIND_AUTO_CREATE creates the WebServer if it is not running. httpServer is filled in later
     * by httpServiceConnection once binding completes.
     */
    private void bindWebServer() {
        Intent startIntent = new Intent(this, WebServer.class);
        startIntent.setAction("com.zalletia.belnenex.intent.WEBSERVER");
        startIntent.setPackage(getPackageName());

        bindService(startIntent, httpServiceConnection, BIND_AUTO_CREATE);
    }
    /**
     * MediaProjection starts at API 21, so no capture service exists to stop below it.
     */
    private void stopMirrorService() {
        if (Build.VERSION.SDK_INT >= 21) {
            Intent service = new Intent(this, AndroidMirrorScreenCaptureService.class);
            stopService(service);
        }
    }

    /**
     * unbindService throws IllegalArgumentException when the connection is not bound. The
     * exception is swallowed so stopService still runs.
     */
    private void unbindWebServer() {
        Intent startIntent = new Intent(this, WebServer.class);
        try {
            unbindService(httpServiceConnection);
        } catch (Exception e) {
        }
        stopService(startIntent);
    }

    private void sayBye() {
        // Commands are a name line, an argument line, then a blank line, all CRLF-terminated.
        // Build.MODEL falls back to a fixed client name. Written on a thread of its own: finish()
        // closes the socket before MsgPassService could start on this (main) thread.
        final String bye = "sayByebye\r\n" + (Build.MODEL != null ? Build.MODEL : "BelneNexClient") + "\r\n\r\n";
        final Socket socket = app.getSocket();
        if (socket != null) {
            new Thread(() -> {
                try {
                    socket.getOutputStream().write(bye.getBytes());
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }

    /**
     * Same wire layout as sayBye, but delivered through MsgPassService instead of being written
     * straight to the socket.
     */
    private void sayHello() {
        sendServiceCommand("sayHello\r\n" + (Build.MODEL != null ? Build.MODEL : "BelneNexClient") + "\r\n\r\n");
    }

    /**
     * Example: port 8080 and storage root /storage/emulated/0 produce "auth\r\n/storage/emulated/0
     * 8080 onelong\r\n\r\n".
     */
    private void sendAuthCommand(int port, String userName) {
        sendServiceCommand("auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath() + " " + port + " " + userName + "\r\n\r\n");
    }

    /**
     * Does blocking network work, so it is called from autoReconnect's thread and not the main
     * thread. It reads the device saved by ConnectionTask and uses port 2012 and speaker port
     * 25123 when none is stored.
     */
    private void connectToSavedDevice(SharedPreferences preferences) {
        int port = preferences.getInt("device_port", 2012);
        deviceName = preferences.getString("device_name", "");
        deviceIp = preferences.getString("device_ip", "");
        int speakerPort = preferences.getInt("device_speaker_port", 25123);

        Socket oldSocket = app.getSocket();

        // Each close has its own try, so a failure on one stream does not stop the others from
        // closing.
        if (oldSocket != null) {
            try {
                oldSocket.getOutputStream().close();
            } catch (Exception e) {
            }
            try {
                oldSocket.getInputStream().close();
            } catch (Exception e) {
            }
            try {
                oldSocket.close();
            } catch (Exception e) {
            }
        }

        // An empty saved IP skips the attempt completely and sends no message to uiHandler.
        if (!TextUtils.isEmpty(deviceIp)) {
            try {
                Socket socket = new Socket();
                // 3000 ms connect timeout; an unreachable host or an unresolvable name ends up in
                // the outer catch.
                socket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp), port), 3000);

                // Stored in the shared ContextApp before the hello is sent, so sayBye,
                // updateConnectionView and other code reading app.getSocket() see the new
                // connection.
                app.setConnection(socket, deviceIp, deviceName, port);

                app.setSpeakerPort(speakerPort);

                sayHello();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int serverPort;

                if (httpServer != null) {
                    try {
                        long startTime = System.currentTimeMillis();
                        // Polls without pausing until the server reports a positive port or 3 s
                        // pass. After a timeout, serverPort may still be 0 or negative, and it is
                        // sent that way.
                        do {
                            serverPort = httpServer.getPort();
                        } while (serverPort <= 0 && System.currentTimeMillis() - startTime < 3000L);
                    } catch (Exception e) {
                        // A failed remote call stops before auth. Message 0 dismisses the loading
                        // dialog and opens the device list only when app.getSocket() is null.
                        uiHandler.sendEmptyMessage(0);

                        return;
                    }
                } else {
                    serverPort = app.getHttpPort();
                }

                sendAuthCommand(serverPort, "onelong");

                showConnectedDevice(deviceName);
                // setTabSelection changes views and fragments, so it is posted to the UI thread.
                runOnUiThread(() -> setTabSelection(TAB_PUSH));
            } catch (Exception e) {
                Log.d("belnenex", "connect ip failed..." + deviceIp);
                // The name is marked unconnected. Message 0 then offers the device list if no
                // socket is held.
                deviceName = getString(R.string.unconnect);

                uiHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Detaches every fragment created so far. setTabSelection then attaches or adds only the
     * chosen one in the same transaction, so exactly one is shown.
     */
    @SuppressLint("NewApi")
    private void detachFragments(FragmentTransaction transaction) {
        if (remoteFragment != null) {
            transaction.detach(remoteFragment);
        }

        if (mouseFragment != null) {
            transaction.detach(mouseFragment);
        }

        if (pushFragment != null) {
            transaction.detach(pushFragment);
        }
    }

    /**
     * Same body layout as sendAuthCommand under the CheckMounted name; sent when uiHandler
     * receives message 1.
     */
    private void sendCheckMountedCommand(int port, String mode) {
        sendServiceCommand("CheckMounted\r\n" + Environment.getExternalStorageDirectory().
                getAbsolutePath() + " " + port + " " + mode + "\r\n\r\n");
    }

    /**
     * Each command is a separate startService call with the text in the "command" extra, which the
     * service receives in onStartCommand.
     */
    private void sendServiceCommand(String command) {
        Intent service = new Intent(this, MsgPassService.class);

        service.putExtra("command", command);

        startService(service);
    }

    /**
     * Reads the name from preferences rather than from the field, so the header follows what was
     * saved. With a socket but an empty saved name, the header text stays as it was and the arrow
     * is hidden.
     */
    private void updateConnectionView() {
        if (app == null || app.getSocket() == null) {
            themeText.setText(getString(R.string.unconnect));
            arrowIcon.setVisibility(View.VISIBLE);
        } else {
            SharedPreferences preferences = getSharedPreferences(
                    "com.belnenex.sharedpreference", Context.MODE_PRIVATE);

            deviceName = preferences.getString("device_name", "");

            if (!TextUtils.isEmpty(deviceName)) {
                themeText.setText(deviceName);
            }

            if (deviceName != null && deviceName.length() > 0) {
                arrowIcon.setVisibility(View.VISIBLE);
            } else {
                arrowIcon.setVisibility(View.GONE);
            }


            // Mirroring needs MediaProjection from API 21, so the mirror button is hidden on older
            // systems while connected.
            if (Build.VERSION.SDK_INT < 21) {
                escreenButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reconnects only when the device saved by a successful ConnectionTask was set up on the Wi-Fi
     * network the phone is using now.
     */
    private void autoReconnect() {
        connectThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences preferences = getSharedPreferences("com.belnenex.sharedpreference",
                        Context.MODE_PRIVATE);

                String networkSsid = preferences.getString("device_network_ssid", "");
                boolean deviceConfigured = preferences.getBoolean("device_config", false);

                // Both values come from getCurrentSsid, so they share WifiInfo's format, and the
                // comparison ignores case. A failed or missing setup leaves device_config false,
                // and the attempt is skipped.
                if (networkSsid.equalsIgnoreCase(getCurrentSsid()) && deviceConfigured) {
                    connectToSavedDevice(preferences);

                    // Sent whether or not the connect succeeded. One second later, message 7
                    // dismisses the loading dialog and refreshes the header from the socket state.
                    uiHandler.sendEmptyMessageDelayed(7, 1000L);
                }
            }
        });

        connectThread.start();
    }

    /**
     * Called from finish after the goodbye. Streams are closed before the socket, and ContextApp
     * is cleared so later getSocket calls see no connection.
     */
    private void disconnectDevice() {
        Socket socket = app.getSocket();

        if (socket != null) {
            try {
                socket.getInputStream().close();
                socket.getOutputStream().close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        app.setSocket(null, null, 0);
        app.setCurrentFile(null);
    }

    /**
     * Does nothing when no dialog was created, when it is already hidden, or while the activity is
     * finishing.
     */
    private void dismissLoadingDialog() {
        if (null != loadingDialog) {
            if (loadingDialog.isShowing() && !isFinishing()) {
                loadingDialog.dismiss();
            }
        }
    }

    /**
     * WifiInfo.getSSID wraps UTF-8 network names in double quotes, so the stored and compared
     * values include those quotes.
     */
    private String getCurrentSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().
                getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        return wifiInfo.getSSID();
    }

    /**
     * Called after the mirror service starts. It sends the user to the launcher while this
     * activity stays in the background.
     */
    private void goToHomeScreen() {
        Intent home = new Intent(Intent.ACTION_MAIN);

        home.addCategory(Intent.CATEGORY_HOME);
        startActivity(home);
    }

    /**
     * Must run before any connect path, because it sets app, remoteSender and the projection
     * fields that later methods use without null checks. The EventBus registration here pairs with
     * the unregister in onDestroy.
     */
    private void initServices() {
        // 如果有时你要接收事件，就在所在的类中注册
        EventBus.getDefault().register(this);

        fragmentManager = this.getSupportFragmentManager();

        app = (ContextApp) getApplication();

        remoteSender = new RemoteSender(app);

        // Initiate a MediaProjectionManager.
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);

        projectionHolder = MediaProjectionHolder.getInstance();

        // Hold a wake lock
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // The screen-dim wake lock has no timeout. It is held until finish or onDestroy releases
        // it.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "belnenex:wifi httpServer");

        // Wake locks are reference counted by default, so this check keeps the lock from being
        // acquired twice.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Header, tab bar, settings and mirror button all send clicks to onClick. Tab views are looked
     * up inside the bottom bar layout.
     */
    private void bindViews() {
        bottomLayout = findViewById(R.id.bottom);

        settingsButton = findViewById(R.id.sets);
        remoteTabLayout = bottomLayout.findViewById(R.id.to_remote);
        mouseTabLayout = bottomLayout.findViewById(R.id.to_mouse);
        pushTabLayout = bottomLayout.findViewById(R.id.to_push);

        escreenButton = findViewById(R.id.escreen);

        remoteIcon = bottomLayout.findViewById(R.id.iv_remote);
        mouseIcon = bottomLayout.findViewById(R.id.iv_mouse);
        pushIcon = bottomLayout.findViewById(R.id.iv_push);

        remoteLabel = bottomLayout.findViewById(R.id.tv_remote);
        mouseLabel = bottomLayout.findViewById(R.id.tv_mouse);
        pushLabel = bottomLayout.findViewById(R.id.tv_push);

        arrowIcon = findViewById(R.id.arrow);

        remoteTabLayout.setOnClickListener(this);
        mouseTabLayout.setOnClickListener(this);
        pushTabLayout.setOnClickListener(this);
        escreenButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        themeText = (TextView) findViewById(R.id.theme);
        deviceListLayout = (RelativeLayout) findViewById(R.id.ll_devicelist);
        deviceListLayout.setOnClickListener(this);
    }

    /**
     * Sent from onResume, so returning to this activity asks a running mirror to stop. Below API
     * 21 there is no mirror to stop.
     */
    private void stopMirrorBroadcast() {
        if (Build.VERSION.SDK_INT >= 21) {
            Intent stopIntent = new Intent(MirrorConfig.ACTION_STOP_MIRROR);
            sendBroadcast(stopIntent);
        }
    }

    /**
     * Called before highlighting, so only the newly selected tab keeps the selected look.
     */
    private void resetTabIcons() {
        remoteIcon.setBackgroundResource(R.drawable.remote_normal);
        mouseIcon.setBackgroundResource(R.drawable.mouse_normal);
        pushIcon.setBackgroundResource(R.drawable.push_normal);
    }

    private void resetTabTextColors() {
        mouseLabel.setTextColor(getResources().getColor(R.color.unselect_bottom_text));
        pushLabel.setTextColor(getResources().getColor(R.color.unselect_bottom_text));
        remoteLabel.setTextColor(getResources().getColor(R.color.unselect_bottom_text));
    }

    /**
     * Key-down is ignored; each remote key is sent once, on release, by onKeyUp.
     */
    @Override
    public void onKeyDown(RemoteKey.KeyCode keyCode) {
    }

    /**
     * Posts to uiHandler so background connect threads can call it. The header falls back to the
     * IP when the name is empty, but the toast always formats the name.
     */
    public void showConnectedDevice(final String name) {
        uiHandler.post(new Runnable() {
            public void run() {
                if (!TextUtils.isEmpty(name)) {
                    themeText.setText(name);
                } else if (!TextUtils.isEmpty(deviceIp)) {
                    themeText.setText(deviceIp);
                }

                String str = getResources().getString(R.string.connected_device_success_tip);
                String formatStr = String.format(str, name);

                ToastHelper.makeText(MainActivity.this, formatStr, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * PermissionsDispatcher calls this before asking for microphone access again after an earlier
     * denial. proceed repeats the system request, and cancel drops it.
     */
    @OnShowRationale(Manifest.permission.RECORD_AUDIO)
    void showAudioRationale(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.permission_audio_record_rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        request.proceed();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        request.cancel();
                    }
                })
                .show();
    }

    /**
     * Key codes arrive here from KeyCodeButton. remoteSender is created in initServices, so keys
     * pressed before that are dropped.
     */
    @Override
    public void onKeyUp(RemoteKey.KeyCode keyCode) {
        int code = keyCode.getKeyCode();

        AppLog.debug("key is " + code);

        if (remoteSender != null) {
            remoteSender.sendKey(code);  // Send the key code to remote device if available
        }
    }

    /**
     * Delivered through the EventBus registration made in initServices; with the default thread
     * mode it runs on the posting thread. The counter mark ends the activity, and defaultMark
     * takes the same path as a failed connect.
     */
    @Subscribe
    public void eventRecv(EventCollections event) {
        if (event.getEventMark() == EventCollections.counter) {
            finish();
        } else if (event.getEventMark() == EventCollections.defaultMark) {
            uiHandler.sendEmptyMessage(0);
        }
    }

    @Override
    public void finish() {
        try {
            // The push thread pool is shut down first so no new push work starts while the
            // connection is being torn down.
            PushFragment.threadPool.shutdown();
        } catch (Exception e) {
            // Ignore
        }

        if (Build.VERSION.SDK_INT >= 21) {
            stopService(new Intent(this, AndroidMirrorScreenCaptureService.class));
        }

        // Order matters here. The goodbye is written on its own thread, the 100 ms pause gives
        // it time to be sent, and only then are the web server and the device socket torn down.
        sayBye();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        unbindWebServer();
        disconnectDevice();

        try {
            // release() throws when the lock is not held, and that exception is ignored. onDestroy
            // checks isHeld so the lock is not released a second time.
            wakeLock.release();
        } catch (Exception e) {
            // Ignore
        }

        AppLog.debug("finish");

        super.finish();
    }

    /**
     * Runs through PermissionsDispatcher once storage permission is granted. It checks three
     * camera folders in order: /storage/sdcard1, external_sd under the storage root, then the
     * standard DCIM/Camera. A candidate is used only if it exists, is a directory and reports a
     * length above 0.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    public void startCacheServer() {

        AppLog.info("MainActivty should going to start CacheServer>>>>>>");

        String folder = "/storage/sdcard1/DCIM/Camera";
        File file = new File(folder);

        if (!file.exists() || !file.isDirectory() || (file.length() <= 0)) {
            file = new File(Environment.getExternalStorageDirectory().toString() + "/external_sd/DCIM/Camera");
            if (file.exists() && file.isDirectory() && file.length() > 0) {
                folder = Environment.getExternalStorageDirectory().toString()
                        + "/external_sd/DCIM/Camera";
            } else {
                folder = Environment.getExternalStorageDirectory().toString()
                        + "/" + Environment.DIRECTORY_DCIM + "/Camera";
            }
        }

        AppLog.info("cameraFolder path== " + folder);

        Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320");

        intent.setPackage(getPackageName());

        // The path is lowercased before sending; for example /storage/emulated/0/DCIM/Camera is
        // sent as /storage/emulated/0/dcim/camera.
        intent.putExtra("dir", folder.toLowerCase());
        this.startService(intent);

    }


    /**
     * Request code 10 sends the chosen device back through onActivityResult into ConnectionTask.
     * The device-list case in onClick builds the same intent.
     */
    public void openDeviceList() {
        Intent intentList = new Intent(this, FindDeviceActivity.class);
        intentList.putExtra("isResancontrol", true);
        intentList.setAction("com.zalletia.IP_VIEW");
        this.startActivityForResult(intentList, 10);
        this.overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }

    /**
     * Starts the screen mirroring feature. If the mirror service is already running,
     * a start broadcast is sent; otherwise screen capture permission is requested.
     */
    public void startScreenMirror() {
        if (projectionHolder.hasProjection()) {
            AppLog.debug("service already start");
            Intent startIntent = new Intent(MirrorConfig.ACTION_START_MIRROR);
            sendBroadcast(startIntent);
        } else {
            // The consent result comes back to onActivityResult under request code 100.
            startActivityForResult(projectionManager.createScreenCaptureIntent(),
                    screenCaptureRequestCode);
        }
    }

    /**
     * Reached on Android 10 and later when audio transfer is on, and only after RECORD_AUDIO is
     * granted.
     */
    @NeedsPermission(Manifest.permission.RECORD_AUDIO)
    public void startMirrorWithPermission() {
        startScreenMirror();
    }


    /**
     * Handles results from the device list, settings, and screen capture intents.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Settings (request 11) returns result code 1 to ask for the device list instead of a
        // connect.
        if ((resultCode == 1) && (requestCode == 11)) {
            openDeviceList();
        } else if ((resultCode == RESULT_OK) &&
                ((requestCode == 10) ||
                        (requestCode == 11))) {
            // The returned intent carries devicePort, deviceName, deviceIp and speakerPort, which
            // ConnectionTask.doInBackground reads.
            ConnectionTask connectionTask = new ConnectionTask();

            connectionTask.execute(data);
        } else if ((resultCode == RESULT_CANCELED) &&
                (requestCode == 10)) {
            // A cancelled device list leaves the current connection unchanged.
            app.getSocket();
        } else if (requestCode == screenCaptureRequestCode) {
            if (resultCode != RESULT_OK) {
                return;
            }

            Intent service = new Intent(getApplicationContext(),
                    AndroidMirrorScreenCaptureService.class);

            // Before Android 10, unless DeviceUtil reports enabled, the projection is created here
            // and shared through MediaProjectionHolder. Otherwise the consent code and data go to
            // a foreground service, since Android 10 requires a media-projection foreground
            // service to be running while capturing.
            if ((Build.VERSION.SDK_INT < 29) && (!DeviceUtil.isEnabled())) {
                projectionHolder.setProjection(projectionManager.getMediaProjection(resultCode, data));
                startService(service);
            } else {
                service.putExtra("code", resultCode);
                service.putExtra("data", data);
                startForegroundService(service);
            }

            goToHomeScreen();
        }
    }

    @Override
    public void onClick(View view) {
        // ClickGuard drops rapid repeated taps, so one double tap does not open two activities or
        // start two transactions.
        if (ClickGuard.isFastClick()) {
            return;
        }

        switch (view.getId()) {
            case R.id.to_remote:
                setTabSelection(TAB_REMOTE);
                break;
            case R.id.to_mouse:
                setTabSelection(TAB_MOUSE);
                break;
            case R.id.to_push:
                setTabSelection(TAB_PUSH);
                break;
            case R.id.sets:
                Intent intent = new Intent(this, SettingsActivity.class);

                // Request code 11: settings returns 1 to ask for the device list, or RESULT_OK
                // with device extras to connect.
                startActivityForResult(intent, 11);

                break;
            case R.id.escreen: {
                // check permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    SharedPreferences preferences = getSharedPreferences("com.belnenex.sharedpreference",
                            Context.MODE_PRIVATE);

                    boolean audioFlag = preferences.getBoolean("key_belnenex_transfer_audio_above_Q", true);

                    if (audioFlag) {
                        PermissionHelper.requestAudioPermission(this);
                    } else {
                        startScreenMirror();
                    }
                } else {
                    startScreenMirror();
                }
            }

            break;
            case R.id.ll_devicelist:
                Intent intentList = new Intent(this, FindDeviceActivity.class);
                intentList.putExtra("isResancontrol", true);
                intentList.setAction("com.zalletia.IP_VIEW");
                startActivityForResult(intentList, 10);
                overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
                break;
            default:
                break;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLog.debug("MainActivity onCreate------");
        showLoadingDialog();

        setContentView(R.layout.activity_main);
        bindViews();
        // initServices sets app, which autoReconnect and the agreement path rely on later in this
        // method.
        initServices();
        bindWebServer();

        preferences = getSharedPreferences("com.belnenex.sharedpreference", MODE_PRIVATE);

        boolean isAgreement = preferences.getBoolean("belnenex_sp_key_agree_service", false);

        // With agreement stored, the reconnect starts at once. Otherwise the dialog's agree button
        // selects the push tab instead.
        if (isAgreement) {
            autoReconnect();
            setTabSelection(TAB_PUSH);
        } else {
            showAgreementDialog();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // A recreate or a system destroy skips finish, which otherwise unbinds and releases these.
        try {
            unbindService(httpServiceConnection);
        } catch (Exception e) {
        }
        // On a normal exit, finish has already released the lock; the isHeld check covers
        // recreation or a system destroy, where finish does not run.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        AppLog.info("MainActivity onDestroy>>>>>>>>");
    }

    /**
     * Forwards key presses to the currently shown fragment.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the current fragment gets the key. The three checks exclude each other because it
        // has exactly one of these types.
        if (currentFragment instanceof PushFragment) {
            PushFragment fragment = (PushFragment) currentFragment;

            fragment.handleBackKey(keyCode, event);
        }

        if (currentFragment instanceof MouseFragment) {
            MouseFragment fragment = (MouseFragment) currentFragment;
            fragment.handleBackKey(keyCode, event);
        }

        if (currentFragment instanceof RemoteFragment) {
            RemoteFragment fragment = (RemoteFragment) currentFragment;
            fragment.handleBackKey(keyCode, event);
        }

        // Consumes BACK, so the default back handling that would close the activity never runs;
        // other keys go to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Dismissed here so the loading dialog does not stay open while another activity, such as
        // the device list, is in front.
        dismissLoadingDialog();

        super.onPause();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionHelper.handleRequestResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        dismissLoadingDialog();
        AppLog.debug("onResume");
        // Refreshes the header every time the activity returns, for example after the device list
        // or settings close.
        updateConnectionView();
        super.onResume();
        stopMirrorBroadcast();
    }

    /**
     * Update tab selection and fragment to display.
     */
    @SuppressLint("NewApi")
    public void setTabSelection(int index) {
        // Clears every tab's highlight, detaches all fragments, then highlights and shows the
        // chosen one in a single transaction.
        resetTabIcons();
        resetTabTextColors();

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        detachFragments(transaction);

        // An index outside the three tabs leaves all fragments detached and currentFragment
        // unchanged.
        switch (index) {
            case TAB_REMOTE:
                remoteIcon.setBackgroundResource(R.drawable.remote_selected);
                remoteLabel.setTextColor(Color.BLACK);

                // Each fragment is created once and added to id_content. Later selections reattach
                // the same instance, which keeps its state while its view is rebuilt.
                if (remoteFragment == null) {
                    remoteFragment = new RemoteFragment();

                    transaction.add(R.id.id_content, remoteFragment);
                } else {
                    transaction.attach(remoteFragment);
                }

                currentFragment = remoteFragment;
                break;

            case TAB_MOUSE:
                mouseIcon.setBackgroundResource(R.drawable.mouse_selected);
                mouseLabel.setTextColor(Color.BLACK);

                if (mouseFragment == null) {
                    mouseFragment = new MouseFragment();

                    transaction.add(R.id.id_content, mouseFragment);
                } else {
                    transaction.attach(mouseFragment);
                }

                currentFragment = mouseFragment;

                break;

            case TAB_PUSH:
                pushIcon.setBackgroundResource(R.drawable.push_selected);
                pushLabel.setTextColor(Color.BLACK);

                if (pushFragment == null) {
                    pushFragment = new PushFragment();

                    transaction.add(R.id.id_content, pushFragment);
                } else {
                    transaction.attach(pushFragment);
                }

                currentFragment = pushFragment;

                break;

        }

        // commit schedules the transaction on the main thread. Because this method also changes
        // views, callers on background threads post it with runOnUiThread.
        transaction.commit();
    }

    /**
     * Async task to connect to a new device using provided parameters.
     */
    public class ConnectionTask extends AsyncTask<Intent, Void, Integer> {
        /**
         * Hides the activity's deviceName and keeps the name from the intent for onPostExecute.
         * deviceIp, by contrast, is written to the activity field.
         */
        private String deviceName = "";
        private ProgressDialog progressDialog;
        private boolean connected;

        @Override
        protected Integer doInBackground(Intent... params) {
            // Defaults 2012 and 25123 match those used by connectToSavedDevice.
            int port = params[0].getIntExtra("devicePort", 2012);

            deviceName = params[0].getStringExtra("deviceName");

            deviceIp = params[0].getStringExtra("deviceIp");

            int speakerPort = params[0].getIntExtra("speakerPort", 25123);

            SharedPreferences preferences = getSharedPreferences("com.belnenex.sharedpreference",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // device_config is cleared before connecting, so a failed or interrupted attempt never
            // leaves autoReconnect pointing at a half-updated device.
            editor.putBoolean("device_config", false).commit();

            connected = false;

            Socket oldSocket = app.getSocket();
            if (oldSocket != null) {
                try {
                    oldSocket.getOutputStream().close();
                } catch (Exception e) {
                }
                try {
                    oldSocket.getInputStream().close();
                } catch (Exception e) {
                }
                try {
                    oldSocket.close();
                } catch (Exception e) {
                }
            }

            // Try to connect up to four times unless cancelled.
            int count = 0;
            // count goes from 0 to 3, giving at most four attempts. Each attempt waits 1 s,
            // connects with a 1 s timeout and then sets a 500 ms read timeout. An empty IP uses up
            // all four without waiting.
            while (count <= 3 && !isCancelled()) {
                if (!TextUtils.isEmpty(deviceIp)) {
                    try {
                        Thread.sleep(1000L);
                        Socket socket = new Socket();
                        socket.connect(new InetSocketAddress(InetAddress.getByName(deviceIp), port),
                                1000);
                        socket.setSoTimeout(500);//500ms

                        app.setConnection(socket, deviceIp, deviceName, port);

                        sayHello();
                        app.setSpeakerPort(speakerPort);

                        int serverPort;

                        if (httpServer != null) {
                            // get CacheServer Port
                            try {
                                long startTime = System.currentTimeMillis();
                                do {
                                    serverPort = httpServer.getPort();
                                } while (serverPort <= 0
                                        && System.currentTimeMillis() - startTime < 2000L);
                            } catch (Exception e) {
                                // A failed port lookup counts as one attempt; the next attempt
                                // opens a new socket.
                                ToastHelper.makeText(MainActivity.this, "Connect Error:getport",
                                        Toast.LENGTH_SHORT).show();
                                count++;
                                continue;
                            }
                        } else {
                            serverPort = app.getHttpPort();
                        }

                        sendAuthCommand(serverPort, "onelong");
                    } catch (Exception e) {
                        Log.e("ecloud", "the exception is:" + e.getMessage());
                        count++;
                        continue;
                    }
                    // Reaching this point means both hello and auth were sent.
                    connected = true;
                    break;
                } else {
                    count++;
                }

            }

            // These values feed connectToSavedDevice and autoReconnect on later launches. Each
            // commit writes synchronously on this worker thread, and the SSID is saved in
            // WifiInfo's quoted form.
            if (connected) {
                editor.putString("device_ip", deviceIp).commit();
                editor.putString("device_name", deviceName).commit();
                editor.putInt("device_port", port).commit();
                editor.putInt("device_speaker_port", speakerPort).commit();
                editor.putBoolean("device_config", true).commit();
                editor.putString("device_network_ssid", getCurrentSsid()).commit();
            } else {
                editor.putBoolean("device_config", false).commit();
            }

            return connected ? Integer.valueOf(1) : Integer.valueOf(0);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread. On failure the device list opens again with request 10, so
            // the next pick starts a new task.
            if (result.intValue() == 0) {
                openDeviceList();

                String err = getResources().getString(R.string.connect_err_try_again);

                ToastHelper.makeText(MainActivity.this, err, Toast.LENGTH_SHORT).show();
            } else {
                uiHandler.sendEmptyMessage(7);
                showConnectedDevice(deviceName);
                setTabSelection(TAB_PUSH);
            }

            progressDialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(MainActivity.this);

            progressDialog.setTitle(getResources().getString(R.string.connecting));
            progressDialog.setMessage(getResources().getString(R.string.pleasewait));
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);

            // Not shown if the activity is finishing; onPostExecute still calls dismiss on the
            // dialog.
            if (!isFinishing()) progressDialog.show();

            super.onPreExecute();
        }
    }
}
