/*
 * Drives FindDeviceActivity's scan and share handling against local parts: a TestBox on loopback
 * that takes commands, a created WebServer bound through the shadow application, a UDP socket that
 * answers probes on the discovery port, and, for shared media, a content provider that returns a
 * file path. idleUntil idles the main looper, delivers queued box commands and sleeps in 50 ms
 * steps until its condition holds or time runs out. The scan tests check that a full reply is
 * listed and picked and that a short one adds nothing. The share tests save a box in preferences,
 * then check that a video, a URL or a text holding a URL reaches the box as one command, and that
 * a missing file shows a toast.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FindDeviceActivityTest {
    private ContextApp app;
    private TestBox box;
    private WebServer webServer;
    private DatagramSocket udpBox;

    /** The media provider the share path asks for a file's path. */
    public static class MediaPaths extends ContentProvider {
        /**
         * Static because the provider instance is made by Robolectric; each test sets the path
         * before registering the provider.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the URI or projection, there is one row with a single _data column holding
            // the path.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] args) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        TestBox.discoverOnLoopback(app);
        box = new TestBox();
        // Only create is run, and the service's binder is registered so that any bind to WebServer
        // from the activity reaches this instance.
        webServer = Robolectric.buildService(WebServer.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebServer.class), webServer.onBind(new Intent()));
    }

    @After
    public void tearDown() throws Exception {
        if (udpBox != null) {
            udpBox.close();
        }
        // The service was never bound through a controller, so it is destroyed by a direct call.
        webServer.onDestroy();
        box.close();
    }

    /** A box on the discovery port that answers every probe with reply. */
    private void answerProbes(String reply) throws Exception {
        // an earlier test's finished scan frees the port at its next 200 ms receive timeout
        for (int i = 0; udpBox == null; i++) {
            // Up to 21 tries 100 ms apart, about two seconds; the 21st BindException is rethrown.
            try {
                udpBox = new DatagramSocket(48689);
            } catch (java.net.BindException inUse) {
                if (i == 20) throw inUse;
                Thread.sleep(100);
            }
        }
        new Thread(() -> {
            try {
                while (true) {
                    // A new packet each time restores the 100-byte length, which a reused packet
                    // would have shrunk to the last datagram's size.
                    DatagramPacket probe = new DatagramPacket(new byte[100], 100);
                    udpBox.receive(probe);
                    // Only 50-byte probes with those 13 characters at offset 20 get an answer;
                    // anything else is ignored.
                    if (probe.getLength() == 50
                            && new String(probe.getData(), 20, 13).equals("FindECloudBox")) {
                        byte[] out = reply.getBytes();
                        // The reply goes back to the probing socket's own address and port.
                        udpBox.send(new DatagramPacket(out, out.length, probe.getSocketAddress()));
                    }
                }
            } catch (Exception closed) {
            }
        }).start();
    }

    private void idleUntil(java.util.function.BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Delivering the queued commands lets the TestBox receive what the activity sent
            // during this step.
            TestBox.deliverCommands(app);
            Thread.sleep(50);
        }
    }

    @Test
    public void answeringBoxIsListedAndTheOnlyOneIsPicked() throws Exception {
        // The reply carries the TestBox's port, which the result intent must return as devicePort.
        answerProbes("ECloudBox516:TestBox:" + box.port() + ":25123:x:sn42");
        FindDeviceActivity activity = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();

        // The activity finishes by itself once it picks the only device; this waits up to six
        // seconds for that.
        idleUntil(activity::isFinishing, 6000);

        // Builds the first device's row view to read the shown name and address.
        View row = activity.getListAdapter().getView(0, null, null);
        assertEquals("TestBox", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) row.findViewById(R.id.text2)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("127.0.0.1", result.getStringExtra("deviceIp"));
        assertEquals(box.port(), result.getIntExtra("devicePort", 0));
        assertEquals("TestBox", result.getStringExtra("deviceName"));
    }

    @Test
    public void shortReplyAddsNoDeviceAndTheEmptyViewShows() throws Exception {
        answerProbes("ECloudBox516:TestBox");
        FindDeviceActivity activity = Robolectric.buildActivity(FindDeviceActivity.class).setup().get();

        // Three real seconds let the reply arrive; then ten seconds of looper time let any scan
        // timers run out.
        idleUntil(() -> false, 3000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertEquals(0, activity.getListAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertTrue(!activity.isFinishing());
        // The activity did not finish by itself, so it is finished here.
        activity.finish();
    }

    private FindDeviceActivity share(Intent intent) throws Exception {
        // commit is synchronous, so the saved box is in preferences before the activity reads
        // them.
        app.getSharedPreferences("com.belnenex.sharedpreference", Context.MODE_PRIVATE).edit()
                .putBoolean("device_config", true).putString("device_ip", "127.0.0.1")
                .putInt("device_port", box.port()).putString("device_name", "TestBox").commit();
        FindDeviceActivity activity = Robolectric.buildActivity(FindDeviceActivity.class, intent)
                .setup().get();
        // A box that answers the scan is listed, and picked, before the saved one is due.
        idleUntil(() -> udpBox == null || activity.getListAdapter().getCount() > 0, 5000);
        // 300 ms of looper time lets delayed work after the pick run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        idleUntil(activity::isFinishing, 5000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void sharedVideoIsCastOnceToTheSavedBox() throws Exception {
        answerProbes("ECloudBox516:TestBox:" + box.port() + ":25123:x:sn42");
        // A 64-byte file with a space in its name, so the path only matches if it is encoded the
        // same way on both sides.
        File video = new File(app.getExternalFilesDir(null), "my clip.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[64]);
        }
        MediaPaths.path = video.getAbsolutePath();
        Robolectric.buildContentProvider(MediaPaths.class).create("media");

        FindDeviceActivity activity = share(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse("content://media/external/video/media/7"), "video/mp4"));

        assertTrue(box.await(app, "Openfile\r\nOpen " + URLHelper.encodePath(video.getAbsolutePath())
                + " video/mp4\r\n\r\n", 3000));
        // The rest of the command must carry the app's HTTP port followed by onelong.
        assertTrue(box.received.toString().contains(" " + app.getHttpPort() + " onelong\r\n\r\n"));
        assertEquals(video, app.getCurrentFile());
        Intent remote = shadowOf(activity).getNextStartedActivity();
        assertEquals(RemotePlayer.class.getName(), remote.getComponent().getClassName());
        assertTrue(remote.getBooleanExtra("needCloseSocket", false));
        // A further second with no other started activity shows the video was cast only once.
        idleUntil(() -> false, 1000);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sharedUrlIsOpenedAsLink() throws Exception {
        share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://example.com/page"));

        assertTrue(box.await(app, "OpenLink\r\nhttp://example.com/page\r\n\r\n", 3000));
    }

    @Test
    public void sharedTitleAndUrlOpensTheUrlOnly() throws Exception {
        share(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "A page http://example.com/page"));

        assertTrue(box.await(app, "OpenLink\r\nhttp://example.com/page\r\n\r\n", 3000));
    }

    @Test
    public void sharedMissingFileShowsNotAvailable() throws Exception {
        // This file does not exist, so the path check fails and nothing is opened.
        share(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.parse("file:///storage/emulated/0/none.mp4"), "video/mp4"));

        assertEquals(app.getString(R.string.file_path_not_available), ShadowToast.getTextOfLatestToast());
        // No Openfile command may have reached the box.
        assertTrue(!box.received.toString().contains("Openfile"));
    }
}
