/*
 * Drives PushFragment inside a plain FragmentActivity, with FakeMediaStore registered under the
 * "media" authority and holding one audio file and one video file. Each tap opens a tab, polls
 * until its list shows the single item, and clicks that item. The test then reads the command
 * extra from the started services and the class of the next started activity. The expected command
 * is built with URLHelper.encodePath, so the file names deliberately contain a space and an
 * accented letter to make path encoding matter.
 */
package com.zalletia.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.AdapterView;

import androidx.fragment.app.FragmentActivity;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;
import com.zalletia.belnenex.RemotePlayer;
import com.zalletia.belnenex.URLHelper;
import com.zalletia.belnenex.VideoPlayActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import unnamed.ClickGuard;

/**
 * A tap on a media item of the media tab casts it: Openfile with its encoded path and MIME type,
 * then the matching remote with the tab's list as playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class CastFileTest {
    private FragmentActivity activity;

    /** Opens the tab, waits for its one item (MediaStore is read off the main thread), taps it. */
    private void tap(int listId, int tabId) throws InterruptedException {
        // Advancing the main looper's clock by a second first runs any delayed main-thread work
        // that is still pending before the tab is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(tabId).performClick();
        AdapterView<?> list = activity.findViewById(listId);
        // Polls up to 100 times, sleeping 50 ms and advancing the looper 100 ms each round, until
        // the adapter exists and holds exactly one item; if that never happens the loop just ends
        // and the click below still runs.
        for (int i = 0; i < 100 && (list.getAdapter() == null || list.getAdapter().getCount() != 1); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Clicks position 0 with a null view and id 0, as if the user had tapped the only row.
        list.performItemClick(null, 0, 0);
    }

    private String command() {
        // Drains the started-service queue and returns the first intent that has a command extra;
        // any service intent without one is consumed and skipped, and null comes back when the
        // queue empties first.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getStringExtra("command") != null) {
                return intent.getStringExtra("command");
            }
        }
        return null;
    }

    @Test
    public void tapCastsAndOpensTheRemote() throws Exception {
        // The static timestamp is zeroed so click timing left over from earlier tests in the same
        // process does not carry into these taps.
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        File ext = Environment.getExternalStorageDirectory();
        File song = FakeMediaStore.writeBytes(new File(ext, "Music/my song é.mp3"), 5000);
        File clip = FakeMediaStore.writeBytes(new File(ext, "Movies/our clip.mp4"), 5000);
        FakeMediaStore.clear();
        // Durations are in milliseconds; FakeMediaStore drops rows whose duration is not above the
        // value of a duration selection, so these must be long enough to pass.
        FakeMediaStore.add("audio", song, 200_000);
        FakeMediaStore.add("video", clip, 61_000);
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Granting storage access before the activity exists lets the tabs list media straight
        // away instead of asking for permission first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new PushFragment()).commitNow();

        // The first tab lists audio in file_list, so tapping its only row casts the song and opens
        // RemotePlayer.
        tap(R.id.file_list, R.id.layout_image0);
        assertEquals("Openfile\r\nOpen " + URLHelper.encodePath(song.getAbsolutePath()) + " audio/mpeg\r\n\r\n",
                command());
        assertEquals(RemotePlayer.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The app also records the song as its current file.
        assertEquals(song, ((ContextApp) RuntimeEnvironment.getApplication()).getCurrentFile());

        tap(R.id.gridview_video, R.id.layout_image2);
        assertEquals("Openfile\r\nOpen " + URLHelper.encodePath(clip.getAbsolutePath()) + " video/mp4\r\n\r\n",
                command());
        assertEquals(VideoPlayActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The static playlist holds the video tab's list, which here is the one clip.
        assertEquals(Collections.singletonList(clip), PushFragment.playlist);
    }
}
