/*
 * Drives MainActivity under Robolectric against a TestBox on loopback, checking the text commands
 * the app writes to the box's socket and what the activity then shows. Each test gets a fresh box
 * and a WebServer bound through setUp. Tests reach a connected state in one of three ways: a
 * device-list result built by pick, saved-device preferences read at start, or an open socket
 * handed to ContextApp by connectInApp before start. Because results arrive asynchronously, tests
 * alternate idling the main looper with short real sleeps and wait on box.await for the expected
 * bytes.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;
import com.zalletia.remote.KeyCodeButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.net.Socket;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ContextApp app;
    private TestBox box;
    private WebServer webServer;
    /**
     * Set only by start; tearDown tears the activity down only when this is non-null, so a test
     * that destroys the activity itself must clear it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        TestBox.discoverOnLoopback(app);
        box = new TestBox();
        // The app binds its own web server; hand it the real one.
        webServer = Robolectric.buildService(WebServer.class).create().get();
        // Robolectric answers any bindService for the WebServer component with this instance's
        // binder, so the app talks to the service this test destroys in tearDown.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebServer.class), webServer.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        // Runs the rest of the lifecycle for whatever activity the test started, before the server
        // and box it may still use are closed.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        webServer.onDestroy();
        box.close();
    }

    private MainActivity start() {
        // setup() runs create, start and resume, so the activity is already on screen when a test
        // gets it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Builds the extras the device-list screen returns for a choice: loopback address, a
     * caller-chosen port (the box, or a port with nothing listening) and a fixed speaker port that
     * no test asserts on.
     */
    private Intent pick(int port) {
        return new Intent().putExtra("deviceIp", "127.0.0.1").putExtra("devicePort", port)
                .putExtra("deviceName", "TestBox").putExtra("speakerPort", 25123);
    }

    private void connectInApp() throws Exception {
        // Installs a real socket to the box in ContextApp, so an activity started afterwards finds
        // a connection already in place; callers must run this before start.
        app.setConnection(new Socket("127.0.0.1", box.port()), "127.0.0.1", "TestBox", box.port());
    }

    private static void touch(View view, int action, long time, float x, float y) {
        // downTime is fixed at 100 and metaState at 0; only eventTime varies, so DOWN at 100 then
        // UP at 150 is a 50 ms press.
        view.dispatchTouchEvent(MotionEvent.obtain(100, time, action, x, y, 0));
    }

    /**
     * Collects key buttons depth-first in child order and does not look inside a KeyCodeButton;
     * the indices tests use, such as keys.get(1), depend on that layout order.
     */
    private static void findKeyButtons(View view, List<KeyCodeButton> out) {
        if (view instanceof KeyCodeButton) {
            out.add((KeyCodeButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findKeyButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void pickedDeviceIsConnectedWithHelloAndAuth() throws Exception {
        MainActivity activity = start();
        activity.openDeviceList();
        // Feeds an OK result for the device-list intent just started, as if the user had chosen
        // the box.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, pick(box.port()));

        // The auth command ends with this terminator, so once it arrives both sayHello and auth
        // have been received; waits up to 8000 ms.
        assertTrue(box.await(app, " onelong\r\n\r\n", 8000));
        String sent = box.received.toString();
        assertTrue(sent.contains("sayHello\r\n"));
        // The auth payload is the external storage path, a space, the app's HTTP port, then
        // "onelong" and the blank line that closes every command.
        assertTrue(sent.contains("auth\r\n" + Environment.getExternalStorageDirectory().getAbsolutePath()
                + " " + app.getHttpPort() + " onelong\r\n\r\n"));
        // A positive port shows the bound WebServer is serving by the time auth is sent.
        assertTrue(app.getHttpPort() > 0);
        TextView header = activity.findViewById(R.id.theme);
        // The header update is posted to the main looper; this tries up to 40 rounds of 100 ms
        // looper time plus a 50 ms real sleep, about 2 s of real time.
        for (int i = 0; i < 40 && !"TestBox".contentEquals(header.getText()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals("TestBox", header.getText().toString());
        assertEquals("Connected to TestBox", ShadowToast.getTextOfLatestToast());
        // The chosen device's address must be saved where a later start reads it.
        assertEquals("127.0.0.1", app.getSharedPreferences("com.belnenex.sharedpreference",
                Context.MODE_PRIVATE).getString("device_ip", ""));
    }

    @Test
    public void refusedConnectReopensDeviceList() throws Exception {
        // Binding port 0 gets a free port, and closing it leaves nothing listening, so the app's
        // connect is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();
        MainActivity activity = start();
        activity.openDeviceList();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, pick(port));

        Intent next = null;
        // Up to 160 rounds of 50 ms (about 8 s) for the failed connect to come back and start the
        // device list again.
        for (int i = 0; i < 160 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(50);
        }
        assertNotNull(next);
        assertEquals(FindDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(activity.getString(R.string.connect_err_try_again), ShadowToast.getTextOfLatestToast());
        assertNull(app.getSocket());
    }

    @Test
    public void savedDeviceOnSameWifiIsReconnectedAtStart() throws Exception {
        // Reads the SSID the shadow WifiManager reports, so the saved SSID matches the current
        // network.
        String ssid = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID();
        // Agreement accepted, device configured, and address, port and name saved; commit writes
        // synchronously, so all of this is in place before the activity reads it at start.
        app.getSharedPreferences("com.belnenex.sharedpreference", Context.MODE_PRIVATE).edit()
                .putBoolean("belnenex_sp_key_agree_service", true).putBoolean("device_config", true)
                .putString("device_network_ssid", ssid).putString("device_ip", "127.0.0.1")
                .putInt("device_port", box.port()).putString("device_name", "TestBox").commit();
        MainActivity activity = start();

        assertTrue(box.await(app, " onelong\r\n\r\n", 8000));
        assertTrue(box.received.toString().contains("sayHello\r\n"));
        assertNotNull(app.getSocket());
        // Two seconds of looper time lets any delayed header update run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("TestBox", ((TextView) activity.findViewById(R.id.theme)).getText().toString());
    }

    @Test
    public void destroyWithoutFinishReleasesTheScreenLock() {
        start();
        // The activity takes a wake lock at start; this is the most recent one the shadow saw.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause().stop().destroy();
        // Already destroyed here, so clearing it keeps tearDown from destroying it a second time.
        controller = null;
        assertFalse(lock.isHeld());
    }

    @Test
    public void remoteButtonsSendTheirKeysOnRelease() throws Exception {
        connectInApp();
        MainActivity activity = start();
        // Tab 0 is the remote-key page; idling runs its pending UI work before views are looked
        // up.
        activity.setTabSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        View up = activity.findViewById(R.id.keybutton_up);
        touch(up, MotionEvent.ACTION_DOWN, 100, 5, 5);
        touch(up, MotionEvent.ACTION_UP, 150, 5, 5);
        List<KeyCodeButton> keys = new ArrayList<>();
        findKeyButtons(activity.findViewById(R.id.id_content), keys);
        // The second KeyCodeButton in layout order; the assertions below expect it to send HOME.
        touch(keys.get(1), MotionEvent.ACTION_DOWN, 200, 5, 5);
        touch(keys.get(1), MotionEvent.ACTION_UP, 250, 5, 5);

        // Each key goes out as "KEYEVENT", the key code and a blank line; KEYCODE_DPAD_UP is 19
        // and KEYCODE_HOME is 3.
        assertTrue(box.await(app, "KEYEVENT\r\n" + KeyEvent.KEYCODE_DPAD_UP + "\r\n\r\n", 3000));
        assertTrue(box.await(app, "KEYEVENT\r\n" + KeyEvent.KEYCODE_HOME + "\r\n\r\n", 3000));
    }

    @Test
    public void mousePadSendsMotionAndKeysReachOnKeyUp() throws Exception {
        connectInApp();
        MainActivity activity = start();
        // Tab 1 holds the touch pad.
        activity.setTabSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        View pad = activity.findViewById(R.id.touch_pad);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 10, 20);
        touch(pad, MotionEvent.ACTION_MOVE, 200, 30, 40);
        List<KeyCodeButton> keys = new ArrayList<>();
        findKeyButtons(activity.findViewById(R.id.id_content), keys);
        // Only an UP is sent to this button, yet BACK must still arrive, so the key is sent on
        // release alone.
        touch(keys.get(0), MotionEvent.ACTION_UP, 300, 5, 5);

        // A mouse event carries the MotionEvent action, then x and y: DOWN (0) at 10,20 and MOVE
        // (2) at 30,40.
        assertTrue(box.await(app, "MOUSEEVENT\r\n0 10 20\r\n\r\n", 3000));
        assertTrue(box.await(app, "MOUSEEVENT\r\n2 30 40\r\n\r\n", 3000));
        assertTrue(box.await(app, "KEYEVENT\r\n" + KeyEvent.KEYCODE_BACK + "\r\n\r\n", 3000));
    }

    @Test
    public void quickTapOnThePadIsReleasedAndCodeMadeKeysTakeALabel() throws Exception {
        connectInApp();
        MainActivity activity = start();
        activity.setTabSelection(1);
        shadowOf(Looper.getMainLooper()).idle();

        View pad = activity.findViewById(R.id.touch_pad);
        touch(pad, MotionEvent.ACTION_DOWN, 100, 10, 20);
        touch(pad, MotionEvent.ACTION_UP, 110, 10, 20);
        // An UP only 10 ms after the DOWN still goes out, as action 1 at the same point.
        assertTrue(box.await(app, "MOUSEEVENT\r\n1 10 20\r\n\r\n", 3000));
        // No assertion follows; the test passes as long as building a KeyCodeButton in code and
        // labelling it does not throw.
        new KeyCodeButton(activity).setText("OK");
    }

    @Test
    public void backTwiceSaysByeAndClosesTheSocket() throws Exception {
        connectInApp();
        MainActivity activity = start();
        activity.setTabSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

        // The first BACK only warns with a toast; the second one exits.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(activity.getString(R.string.outapp), ShadowToast.getTextOfLatestToast());
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so the manager can be installed and the test keeps
        // running; checkExit throws, so the app's process exit comes back here as a
        // SecurityException instead of ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException expected) {
            // The app ends its process here.
        } finally {
            // Restored in finally so later tests run without the exit trap.
            System.setSecurityManager(previous);
        }

        assertTrue(activity.isFinishing());
        assertNull(app.getSocket());
        assertTrue(box.await(app, "sayByebye\r\n", 2000));
        // Waits up to 2 s (40 × 50 ms) for the box to see the app close the socket.
        for (int i = 0; i < 40 && !box.closedByApp; i++) {
            Thread.sleep(50);
        }
        assertTrue(box.closedByApp);
    }
}
