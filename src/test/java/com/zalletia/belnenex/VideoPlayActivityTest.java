/*
 * Drives VideoPlayActivity against a PlayerPeer created before the activity, with a two-clip
 * playlist in PushFragment whose first clip is the current file. Tests click controls and check
 * the commands the peer saw. They also cover leaving by an EventBus disconnect, by play in
 * background, after the peer closes its output, and across recreation, where the old instance's
 * poll thread and Wi-Fi lock must be released. tearDown finishes and destroys whatever activity
 * controller holds at the end.
 */
package com.zalletia.belnenex;

import static com.zalletia.belnenex.PlayerPeer.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;
import com.zalletia.belnenex.model.EventCollections;
import com.zalletia.push.PushFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.Socket;
import java.util.Arrays;

/**
 * The video remote against an in-test box: controls, display, the playlist PushFragment left, and
 * closing on disconnect or to play in background.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PlayerPeer box;
    private ActivityController<VideoPlayActivity> controller;
    private VideoPlayActivity player;
    private File first;
    private File second;

    @Before
    public void setUp() throws Exception {
        first = tmp.newFile("first clip.mp4");
        second = tmp.newFile("second clip.mp4");
        box = new PlayerPeer();
        // playlist is static, so it is cleared before each test to drop clips left by earlier
        // ones.
        PushFragment.playlist.clear();
        PushFragment.playlist.add(first);
        PushFragment.playlist.add(second);
        ((ContextApp) RuntimeEnvironment.getApplication()).setCurrentFile(first);
        controller = Robolectric.buildActivity(VideoPlayActivity.class).setup();
        player = controller.get();
    }

    @After
    public void tearDown() {
        player.finish();
        controller.pause().stop().destroy();
    }

    /** The transport buttons take one click per 550 ms. */
    private void click(int id) throws InterruptedException {
        Thread.sleep(600);
        player.findViewById(id).performClick();
    }

    private static String openOf(File file) {
        // Expected Open command: Openfile, then the encoded absolute path and the video MIME type.
        return "Openfile\r\nOpen " + URLHelper.encodePath(file.getAbsolutePath()) + " video/mp4";
    }

    @Test
    public void controlsAndDisplayFollowTheBox() throws Exception {
        // Waits until both time labels show 01:05 and 03:00 before any click.
        await(() -> "01:05".equals(((TextView) player.findViewById(R.id.tv_current)).getText().toString())
                && "03:00".equals(((TextView) player.findViewById(R.id.tv_max)).getText().toString()));
        click(R.id.ibutn_pause);
        box.expect("MediaControl\r\npause ");
        click(R.id.ibutn_play);
        box.expect("MediaControl\r\nplay ");
        click(R.id.ibutn_volup);
        box.expect("KEYEVENT\r\n24");
        SeekBar bar = player.findViewById(R.id.sb_duration);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called by hand,
        // as a finished drag would call it.
        bar.setProgress(90000);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        box.expect("MediaControl\r\nseekTo 90000");
        // With two clips, next from first gives second, next again wraps to first, and last goes
        // back to second.
        click(R.id.ibutn_nextitem);
        box.expect(openOf(second));
        click(R.id.ibutn_nextitem);
        box.expect(openOf(first));
        click(R.id.ibutn_lastitem);
        box.expect(openOf(second));

        // Posting this event finishes the activity at once, and the box then gets finish.
        EventBus.getDefault().post(new EventCollections(EventCollections.defaultMark));
        assertTrue(player.isFinishing());
        box.expect("MediaControl\r\nfinish ");
    }

    @Test
    public void playInBackgroundLeavesTheBoxPlaying() throws Exception {
        player.findViewById(R.id.playinbackground).performClick();
        assertTrue(player.isFinishing());
        PlayerPeer.deliver();
        // Time for any command sent while closing to reach the peer before the check.
        Thread.sleep(300);
        assertFalse(box.commands.contains("MediaControl\r\nfinish "));
    }

    @Test
    public void closedConnectionEndsTheDrain() throws Exception {
        player.finish();
        controller.pause().stop().destroy();
        // Closing the peer's output makes the next activity's reads see end of stream.
        ReflectionHelpers.<Socket>getField(box, "peer").shutdownOutput();
        controller = Robolectric.buildActivity(VideoPlayActivity.class).setup();
        player = controller.get();
        // After a second the poll thread must not be inside drainSocket, which is checked from its
        // stack trace.
        Thread.sleep(1000);
        Thread poll = ReflectionHelpers.getField(player, "pollThread");
        assertFalse(Arrays.toString(poll.getStackTrace()).contains("drainSocket"));
    }

    @Test
    public void rotationEndsPollingAndReleasesTheWifiLock() throws Exception {
        await(() -> "01:05".equals(((TextView) player.findViewById(R.id.tv_current)).getText().toString()));
        // Taken from the first instance before recreate replaces it.
        Thread poll = ReflectionHelpers.getField(player, "pollThread");
        WifiManager.WifiLock lock = ReflectionHelpers.getField(player, "wifiLock");
        controller.recreate();
        player = controller.get();
        // Allows up to 3 s for the old poll thread to stop.
        poll.join(3000);
        assertFalse(poll.isAlive());
        assertFalse(lock.isHeld());
    }
}
