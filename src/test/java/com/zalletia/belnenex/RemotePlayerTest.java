/*
 * Each test starts with a temporary "music" folder holding three mp3 files and one text file, a
 * PlayerPeer socket installed in ContextApp, and a RemotePlayer opened on b.mp3. Commands are
 * checked with box.expect, which runs pending service starts and the main looper until the command
 * arrives, skipping others. Display state is checked with await, which polls a condition while
 * idling the looper. Every click first advances the looper 600 ms. reopen replaces the player only
 * after its poll thread has stopped, so the old poll never sends to the shared peer alongside the
 * new one.
 */
package com.zalletia.belnenex;

import static com.zalletia.belnenex.PlayerPeer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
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
import java.time.Duration;
import java.util.Arrays;

import unnamed.ClickGuard;

/**
 * The audio remote against an in-test box: its commands go out through MsgPassService, its display
 * follows the box's getPlayingInfo, its playlist moves by play mode, and it closes on disconnect.
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePlayerTest {
    /**
     * JUnit deletes this folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PlayerPeer box;
    private ActivityController<RemotePlayer> controller;
    private RemotePlayer player;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // The click guard's time is static; a clock reset between tests must not drop clicks.
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        File dir = tmp.newFolder("music");
        // The text file must stay out of the playlist, which is why the list holds three entries.
        for (String name : new String[]{"a.mp3", "b.mp3", "c.mp3", "notes.txt"}) {
            new File(dir, name).createNewFile();
        }
        box = new PlayerPeer();
        // A static flag outlives each test in the same JVM, so it is reset before a player starts.
        PushFragment.isAudioPlaying = false;
        ((ContextApp) RuntimeEnvironment.getApplication()).setCurrentFile(new File(dir, "b.mp3"));
        controller = Robolectric.buildActivity(RemotePlayer.class).setup();
        player = controller.get();
        list = player.findViewById(R.id.listmusic);
    }

    @After
    public void tearDown() {
        player.finish();
        controller.pause().stop().destroy();
    }

    private void click(int id) {
        // Advances 600 ms of looper time before every click, so clicks are spaced out on the
        // looper clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        player.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Closes this player, once its poll has ended, and opens one on the given file. */
    private void reopen(File file) throws InterruptedException {
        // The poll thread is taken before destroy; the join below waits up to 3 s for it to stop.
        Thread poll = ReflectionHelpers.getField(player, "pollThread");
        player.finish();
        controller.pause().stop().destroy();
        poll.join(3000);
        ((ContextApp) RuntimeEnvironment.getApplication()).setCurrentFile(file);
        controller = Robolectric.buildActivity(RemotePlayer.class).setup();
        player = controller.get();
    }

    private String openOf(int index) {
        File file = (File) list.getAdapter().getItem(index);
        // The expected Openfile command for a list entry: URL-encoded absolute path and
        // audio/mpeg. PlayerPeer strips the closing blank line, so none appears here.
        return "Openfile\r\nOpen " + URLHelper.encodePath(file.getAbsolutePath()) + " audio/mpeg";
    }

    @Test
    public void controlsReachTheBoxAndDisplayFollowsIt() throws Exception {
        // The peer's default info "180000 65000 7 15 1" gives 180000 ms total (03:00) and position
        // 65000 ms (01:05).
        await(() -> "01:05".equals(text(R.id.time_current)) && "03:00".equals(text(R.id.time)));
        SeekBar volume = player.findViewById(R.id.volumn_progress);
        // The same info sets the volume bar to max 15 and progress 7.
        await(() -> volume.getMax() == 15 && volume.getProgress() == 7);

        click(R.id.pause);
        box.expect("MediaControl\r\npause ");
        assertEquals(View.VISIBLE, player.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        box.expect("MediaControl\r\nplay ");
        click(R.id.rew);
        // Rewind and fast-forward seek 5000 ms either side of the reported 65000: 60000 and 70000.
        box.expect("MediaControl\r\nseekTo 60000");
        click(R.id.ffwd);
        box.expect("MediaControl\r\nseekTo 70000");

        SeekBar progress = player.findViewById(R.id.mediacontroller_progress);
        progress.setProgress(30000);
        // setProgress does not end a drag, so the stop-tracking callback is called directly to
        // make the player send the seek.
        shadowOf(progress).getOnSeekBarChangeListener().onStopTrackingTouch(progress);
        box.expect("MediaControl\r\nseekTo 30000");
        volume.setProgress(10);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        box.expect("MediaControl\r\nsetVolume 10");
        player.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // KEYCODE_VOLUME_UP is 24; the hardware key goes out as a key event.
        box.expect("KEYEVENT\r\n24");
    }

    @Test
    public void playlistMovesByPlayModeAndClosesOnDisconnect() throws Exception {
        // The list holds the audio files of the cast file's folder, opened at that file.
        assertEquals(3, list.getAdapter().getCount());
        int current = 0;
        // Finds b.mp3's place, since the test does not rely on a particular list order.
        while (!((File) list.getAdapter().getItem(current)).getName().equals("b.mp3")) {
            current++;
        }
        // Loop mode: next moves by one and wraps at the end, previous stops at the first.
        click(R.id.next);
        // For example, with b.mp3 at index 1, next opens index 2, previous opens 1, and the track
        // end below opens 2 again.
        current = (current + 1) % 3;
        box.expect(openOf(current));
        click(R.id.prev);
        current = Math.max(0, current - 1);
        box.expect(openOf(current));
        // Track end (position -2) moves on in loop mode.
        box.playingInfo = "180000 -2 7 15 1";
        current = (current + 1) % 3;
        box.expect(openOf(current));
        // Back to a normal position so the player stops advancing.
        box.playingInfo = "180000 1000 7 15 1";
        // Let one more poll pass, then forget what it may have caused.
        Thread.sleep(1200);
        PlayerPeer.deliver();
        box.commands.clear();
        // Loop -> random -> single: single mode keeps the same file.
        click(R.id.music_loop);
        // Two clicks cycle the mode from loop through random to single.
        click(R.id.music_loop);
        click(R.id.next);
        box.expect(openOf(current));

        // Posting the default mark closes the player, and it tells the box to finish.
        EventBus.getDefault().post(new EventCollections(EventCollections.defaultMark));
        assertTrue(player.isFinishing());
        box.expect("MediaControl\r\nfinish ");
    }

    @Test
    public void shuffleReachesTheLastTrack() throws Exception {
        // One click switches to random; with three tracks, 30 nexts must open index 2 at least
        // once, and expect skips the other opens.
        click(R.id.music_loop);
        for (int i = 0; i < 30; i++) {
            click(R.id.next);
        }
        box.expect(openOf(2));
    }

    @Test
    public void videoTakesTrackEndAndPreviousCodesWithoutAPlaylist() throws Exception {
        // clip.mp4 sits outside the music folder, so the player has no playlist to move through.
        reopen(tmp.newFile("clip.mp4"));
        await(() -> "01:05".equals(text(R.id.time_current)));
        // Each code gets over a second of real time for a poll to read it; the player must still
        // be open afterwards.
        for (String info : new String[]{"180000 -2 7 15 1", "180000 -4 7 15 1"}) {
            box.playingInfo = info;
            Thread.sleep(1200);
            PlayerPeer.deliver();
        }
        assertFalse(player.isFinishing());
    }

    @Test
    public void closedConnectionEndsTheDrain() throws Exception {
        // Ends the peer's output, so the app's socket reads end of stream.
        ReflectionHelpers.<Socket>getField(box, "peer").shutdownOutput();
        reopen(((ContextApp) RuntimeEnvironment.getApplication()).getCurrentFile());
        Thread.sleep(1000);
        Thread poll = ReflectionHelpers.getField(player, "pollThread");
        // After a second, the new poll thread must no longer be inside drainSocket, so end of
        // stream ends the drain.
        assertFalse(Arrays.toString(poll.getStackTrace()).contains("drainSocket"));
    }

    @Test
    public void rotationEndsPollingAndReleasesTheWifiLock() throws Exception {
        await(() -> "01:05".equals(text(R.id.time_current)));
        Thread poll = ReflectionHelpers.getField(player, "pollThread");
        WifiManager.WifiLock lock = ReflectionHelpers.getField(player, "wifiLock");
        // Recreate destroys the old instance; its poll must stop within 3 s and release its Wi-Fi
        // lock.
        controller.recreate();
        player = controller.get();
        poll.join(3000);
        assertFalse(poll.isAlive());
        assertFalse(lock.isHeld());
    }
}
