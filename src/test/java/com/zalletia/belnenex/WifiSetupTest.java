package com.zalletia.belnenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The box's Wi-Fi setup, joined from Settings, against a box peer on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiSetupTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    /**
     * The lines (blank ones left out) that the box peer's command connections receive.
     */
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    /**
     * Accepts connections on a new thread and reads each one on its own thread; accept throws once
     * box is closed, which ends the loop. Returns the port for the app to connect to.
     */
    private int startBox(ServerSocket box) {
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = box.accept();
                    new Thread(() -> {
                        try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
                            for (String line; (line = in.readLine()) != null; ) {
                                if (!line.isEmpty()) lines.add(line);
                            }
                        } catch (IOException ignored) {
                        }
                    }).start();
                }
            } catch (IOException ignored) {
            }
        }).start();
        return box.getLocalPort();
    }

    private String next() throws InterruptedException {
        // Waits up to 15 s; null means the app sent nothing, which fails here rather than at a
        // later compare.
        String line = lines.poll(15, TimeUnit.SECONDS);
        assertNotNull(line);
        return line;
    }

    /**
     * Each of up to 600 rounds advances the main looper's clock by 100 ms and sleeps 20 ms, so it
     * allows 60 s of looper time and at least 12 s of wall time before the final assert.
     */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    @Before
    public void discoverOnLoopback() {
        TestBox.discoverOnLoopback(app);
    }

    @Test
    public void theBoxJoinsThePickedNetworkAndSettingsConnectsToIt() throws Exception {
        try (ServerSocket box = new ServerSocket(0, 5, loopback)) {
            int port = startBox(box);
            // The app's current connection goes to this box, so setup commands arrive in lines.
            app.setConnection(new Socket(loopback, port), "127.0.0.1", "TESTBOX", port);
            shadowOf(wifi).setScanResults(Arrays.asList(
                    ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:01", "[WPA2-PSK-CCMP]", -40, 2412)));

            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            settings.findViewById(R.id.settings_wifi).performClick();
            ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
            // Request code 11 is the one the settings button uses; the same intent is run below as
            // a real activity.
            assertEquals(11, started.requestCode);
            AutoConnectWifiActivity setup = Robolectric.buildActivity(AutoConnectWifiActivity.class,
                    started.intent).setup().get();

            ListView list = setup.findViewById(R.id.lv_accesspointslist);
            // Row 0 is HomeNet, the only scan result; clicking it asks for a password.
            list.getAdapter().getView(0, null, list).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(ask).getView()).setText("secret123");
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The order the box must read: command name, a zero BSSID rather than the scanned one,
            // password, SSID, then two lines of 0.
            for (String line : new String[]{"ControlWifi", "00:00:00:00:00:00", "secret123", "HomeNet", "0", "0"}) {
                assertEquals(line, next());
            }

            // ApManager asks WifiManager for the network; the phone then reports it joined.
            runUntil(() -> shadowOf(wifi).getLastEnabledNetwork() != null);
            // first of the recorded pair is the enabled network's id.
            int networkId = shadowOf(wifi).getLastEnabledNetwork().first;
            // The passphrase is stored in double quotes.
            assertEquals("\"secret123\"", shadowOf(wifi).getWifiConfiguration(networkId).preSharedKey);
            WifiInfo joined = ShadowWifiInfo.newInstance();
            shadowOf(joined).setSSID("HomeNet");
            shadowOf(joined).setBSSID("02:00:00:00:00:01");
            shadowOf(wifi).setConnectionInfo(joined);

            // The box, now on that network, answers the search with its name and ports.
            Thread answers = new Thread(() -> {
                // The reply names TESTBOX and this peer's command port.
                byte[] reply = ("ECloudBox516:TESTBOX:" + port + ":25123:0:SN1").getBytes();
                try (DatagramSocket udp = new DatagramSocket(0, loopback)) {
                    while (true) {
                        // Sent every 200 ms until interrupted, since setup may start listening on
                        // 48689 after the first packet; the sleep's InterruptedException ends the
                        // thread.
                        udp.send(new DatagramPacket(reply, reply.length, loopback, 48689));
                        Thread.sleep(200);
                    }
                } catch (Exception ignored) {
                }
            });
            answers.start();
            runUntil(setup::isFinishing);
            answers.interrupt();
            assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());

            // Hands setup's result back to settings, after which the box must read sayHello and
            // auth.
            shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(setup).getResultIntent());
            assertEquals("sayHello", next());
            // This line's content is not checked.
            next();
            assertEquals("auth", next());
            // The auth line must end with the web server's port and onelong.
            assertTrue(next().endsWith(" " + app.getHttpPort() + " onelong"));
            // Setup counts as done once device_config is stored as true.
            runUntil(() -> app.getSharedPreferences("com.belnenex.sharedpreference", Context.MODE_PRIVATE)
                    .getBoolean("device_config", false));
        }
    }

    @Test
    public void leavingDuringTheSearchFreesTheDiscoveryPort() throws Exception {
        ActivityController<AutoConnectWifiActivity> setup =
                Robolectric.buildActivity(AutoConnectWifiActivity.class).setup();
        // Starts the search; leaving after a second must then free port 48689.
        setup.get().searchDevicesWithDialog(setup.get());
        Thread.sleep(1000);
        setup.pause().stop().destroy();
        Thread.sleep(1500);
        // Binding 48689 throws if the port is still held, which fails the test.
        new DatagramSocket(48689).close();
    }

    @Test
    public void aFailedJoinRemovesThatNetworkOnly() {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Saved\"";
        int savedId = wifi.addNetwork(saved);
        // The list gives BSSID, password and SSID in that order; the failure below must remove
        // only the network this adds.
        new AutoConnectWifi(app, null).connect(
                new ArrayList<>(Arrays.asList("02:00:00:00:00:01", "secret123", "HomeNet")), false, false);
        // A supplicant authentication error stands for a failed join.
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, WifiManager.ERROR_AUTHENTICATING));
        shadowOf(Looper.getMainLooper()).idle();
        List<WifiConfiguration> left = wifi.getConfiguredNetworks();
        assertEquals(1, left.size());
        assertEquals(savedId, left.get(0).networkId);
    }

    /**
     * The list leaves out hidden networks and the one the phone is on, orders the rest by signal
     * and locks those that need a password.
     */
    @Test
    public void networksAreListedBySignalWithLocks() {
        WifiInfo current = ShadowWifiInfo.newInstance();
        shadowOf(current).setBSSID("02:00:00:00:00:09");
        shadowOf(wifi).setConnectionInfo(current);
        // Current has the phone's own BSSID and the empty SSID is hidden, so both drop; by signal
        // the rest run Wpa -40, Wep -60, Open -80.
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Open", "02:00:00:00:00:01", "[ESS]", -80, 2412),
                ShadowScanResult.newInstance("Wpa", "02:00:00:00:00:02", "[WPA2-PSK-CCMP]", -40, 2412),
                ShadowScanResult.newInstance("", "02:00:00:00:00:03", "[ESS]", -30, 2412),
                ShadowScanResult.newInstance("Wep", "02:00:00:00:00:04", "[WEP]", -60, 2412),
                ShadowScanResult.newInstance("Current", "02:00:00:00:00:09", "[ESS]", -20, 2412)));
        AutoConnectWifiActivity setup = Robolectric.buildActivity(AutoConnectWifiActivity.class).setup().get();
        ListView list = setup.findViewById(R.id.lv_accesspointslist);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            boolean locked = false;
            for (int state : row.findViewById(R.id.lock).getDrawableState()) {
                // A row counts as locked when its lock view's state includes state_encrypted.
                locked |= state == R.attr.state_encrypted;
            }
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + (locked ? " locked" : ""));
        }
        assertEquals(Arrays.asList("Wpa locked", "Wep locked", "Open"), rows);
    }
}
