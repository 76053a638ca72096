/*
 * Tests the media tab with native graphics mode, so that writeImage produces real JPEG files.
 * setUp resets the click guard and registers a fresh FakeMediaStore with two Trip pictures, a
 * song, and a clip. It also writes a PDF into Download without adding it to the store. open()
 * hosts a new PushFragment, settle() runs the main looper until a condition holds, and service()
 * searches the started-service queue for a matching command or action. Together these cover the
 * permission request and each tab's list, a restarted file search, copying a picked document, and
 * saving a file to the box over a loopback connection.
 */
package com.zalletia.push;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import org.robolectric.RuntimeEnvironment;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;
import com.zalletia.belnenex.URLHelper;
import com.zalletia.belnenex.http.HttpServer;
import com.zalletia.belnenex.model.EventCollections;
import com.zalletia.belnenex.service.MsgPassService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import unnamed.AudioListAdapter;
import unnamed.ClickGuard;
import unnamed.DocListAdapter;
import unnamed.ImageFolderAdapter;
import unnamed.ImageGridAdapter;
import unnamed.MediaFileSearcher;
import unnamed.StorageConfig;
import unnamed.VideoGridAdapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The media tab (PushFragment) over a stand-in MediaStore: the four tabs, the permission request,
 * the document picker and saving a file to the box.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTabTest {
    private ContextApp app;
    private File ext;
    private File song;
    private FragmentActivity activity;
    private PushFragment fragment;

    @Before
    public void setUp() throws Exception {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        // The static click timestamp is zeroed before each test so a click from an earlier test
        // cannot affect the first tap here.
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        ext = Environment.getExternalStorageDirectory();
        // FakeMediaStore keeps its rows in a static list, so they are cleared before new files are
        // added.
        FakeMediaStore.clear();
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        // Images carry duration 0 because only the audio and video queries filter on duration.
        FakeMediaStore.add("images", FakeMediaStore.writeImage(new File(ext, "Pictures/Trip/a.jpg"), 64, 48), 0);
        FakeMediaStore.add("images", FakeMediaStore.writeImage(new File(ext, "Pictures/Trip/b.jpg"), 64, 48), 0);
        // The percent sign in the name makes the encoded path differ from the raw one in the save
        // command checked later.
        song = FakeMediaStore.writeBytes(new File(ext, "Music/100% song.mp3"), 5000);
        FakeMediaStore.add("audio", song, 200_000);
        FakeMediaStore.add("video", FakeMediaStore.writeBytes(new File(ext, "Movies/clip.mp4"), 5000), 61_000);
        // Android 11 and later list documents by scanning Download and Documents
        FakeMediaStore.writeBytes(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "report.pdf"), 3000);
    }

    private void open() {
        // setup() takes the activity through create, start and resume, so the fragment can be
        // committed right away.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        fragment = new PushFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // Because the condition only counts from round 5 on, even an always-true condition idles
        // six times and sleeps 5 × 50 ms, which gives work on background threads time to post
        // back.
        settle(() -> true);
    }

    private static void settle(BooleanSupplier done) {
        // At most 100 rounds of about 50 ms each, roughly five seconds, before the final assertion
        // fails the test.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (i > 4 && done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue("condition not reached", done.getAsBoolean());
    }

    private View view(int id) {
        return fragment.getView().findViewById(id);
    }

    private void tap(int id) {
        // Advancing the clock a second before each click runs delayed main-thread work and spaces
        // clicks apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view(id).performClick();
        settle(() -> true);
    }

    private String text(AdapterView<?> list, int position, int id) {
        // Asks the adapter for a fresh row with no view to recycle, so the text comes from the
        // adapter's binding and not from whatever is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The next started service whose action or MsgPassService command starts with prefix. */
    private Intent service(String prefix) {
        for (int i = 0; i < 50; i++) {
            Intent intent;
            // Intents that do not match are consumed here and cannot be found by a later call; &&
            // binds tighter than ||, so either a command prefix or an action prefix is enough.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String cmd = intent.getStringExtra("command");
                if (cmd != null && cmd.startsWith(prefix)
                        || intent.getAction() != null && intent.getAction().startsWith(prefix)) {
                    return intent;
                }
            }
            // Between drains the looper is settled, giving up to 50 rounds for the service to be
            // started.
            settle(() -> true);
        }
        throw new AssertionError("no service started for " + prefix);
    }

    @Test
    public void tabsAskForStorageThenListMedia() throws Exception {
        open();
        AdapterView<?> list = (AdapterView<?>) view(R.id.file_list);
        AdapterView<?> grid = (AdapterView<?>) view(R.id.gridview);
        // Without the permission the image grid starts empty.
        assertEquals(0, grid.getAdapter().getCount());

        tap(R.id.layout_image0);
        // Tapping the music tab without storage access makes the activity request
        // READ_EXTERNAL_STORAGE.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The grant is applied first and the result is then delivered through the activity, which
        // passes it on to the fragment.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        settle(() -> list.getAdapter() instanceof AudioListAdapter && list.getAdapter().getCount() == 1);
        assertEquals("100% song.mp3", text(list, 0, R.id.tv_audio_name));
        // 200000 ms is 200 s, or 3 minutes 20 seconds, shown as "03:20".
        assertEquals("03:20", text(list, 0, R.id.tv_audio_duration));

        tap(R.id.layout_image2);
        AdapterView<?> videos = (AdapterView<?>) view(R.id.gridview_video);
        settle(() -> videos.getAdapter().getCount() == 1);
        assertTrue(videos.getAdapter() instanceof VideoGridAdapter);
        // 61000 ms is 61 s, shown as "01:01".
        assertEquals("01:01", text(videos, 0, R.id.tv_video_duration));

        tap(R.id.layout_image3);
        settle(() -> list.getAdapter() instanceof DocListAdapter && list.getAdapter().getCount() == 1);
        // report.pdf was never added to FakeMediaStore, so it can only come from the file written
        // to Download.
        assertEquals("report.pdf", text(list, 0, R.id.tv_doc_name));
        assertEquals(View.VISIBLE, view(R.id.rl_docs_pick_container).getVisibility());

        // a new picture reaches the folder list through the MediaStore observer
        FakeMediaStore.add("images", FakeMediaStore.writeImage(new File(ext, "Pictures/Party/c.jpg"), 64, 48), 0);
        // notifyChange on the images URI is what wakes the fragment's content observer.
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        settle(() -> true);
        tap(R.id.layout_image1);
        // Two folders now exist; they are listed by name, so Party comes before Trip, and Trip
        // still holds 2 images.
        settle(() -> grid.getAdapter() instanceof ImageFolderAdapter && grid.getAdapter().getCount() == 2);
        assertEquals("Party", text(grid, 0, R.id.tv_folder_name));
        assertEquals("Trip", text(grid, 1, R.id.tv_folder_name));
        assertEquals("2", text(grid, 1, R.id.tv_folder_count));

        // opening a folder shows its images and starts the image cache for it
        grid.performItemClick(null, 1, 1);
        settle(() -> grid.getAdapter() instanceof ImageGridAdapter && grid.getAdapter().getCount() == 2);
        // Finds the started service whose action begins with the cache action; its "dir" extra is
        // the opened folder.
        Intent cache = service("com.zalletia.belnenex.intent.CACHE_480X320");
        assertEquals(new File(ext, "Pictures/Trip").getAbsolutePath(), cache.getStringExtra("dir"));

        // back leaves the images for the folders, then twice within 2 s closes the screen
        fragment.handleBackKey(KeyEvent.KEYCODE_BACK, null);
        settle(() -> grid.getAdapter() instanceof ImageFolderAdapter);
        fragment.handleBackKey(KeyEvent.KEYCODE_BACK, null);
        // The second back press only shows the exit hint toast, and a third within the window
        // finishes the activity.
        assertEquals(app.getString(R.string.outapp), ShadowToast.getTextOfLatestToast());
        fragment.handleBackKey(KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
        // once the tab is gone for good, MediaStore changes no longer reach it
        activity.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // After removal no content observer remains on the images URI.
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).isEmpty());
    }

    @Test
    public void aSearchStartedAgainListsEachFileOnceAndEnds() throws Exception {
        MediaFileSearcher searcher = new MediaFileSearcher(app);
        File tune = FakeMediaStore.writeBytes(new File(searcher.getRootDirs().get(0), "Music/tune.mp3"), 10);
        // Starting the search twice in a row checks that the second start neither duplicates
        // results nor leaves the search running.
        searcher.startSearch(() -> { });
        searcher.startSearch(() -> { });
        settle(() -> !searcher.isSearching());
        // A list holding only tune prints as "[path]", so any duplicate or extra file would fail
        // this.
        assertEquals("[" + tune + "]", searcher.getAudioFiles().toString());
    }

    @Test
    public void pickedDocumentIsCopiedAndCast() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open();
        tap(R.id.layout_image3);
        tap(R.id.btn_main_docs_picker);
        // peek leaves the request in the queue, so the same intent can be used for every
        // receiveResult below.
        Intent pick = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());

        Uri uri = Uri.parse("content://picked.docs/notes.pdf");
        // Registering FakeMediaStore under "picked.docs" makes the display-name query answer with
        // the URI's last segment, "notes.pdf".
        Robolectric.setupContentProvider(FakeMediaStore.class, "picked.docs");
        byte[] bytes = "%PDF-1.4 picked".getBytes();
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));

        File copy = new File(StorageConfig.saveDirectory, "notes.pdf");
        // The wait ends only once the copy has its full length and the picker button is enabled
        // again.
        settle(() -> copy.length() == bytes.length && view(R.id.btn_main_docs_picker).isEnabled());
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        Intent open = service("Openfile");
        assertEquals("Openfile\r\nOpen " + URLHelper.encodePath(copy.getAbsolutePath())
                + " application/pdf\r\n\r\n", open.getStringExtra("command"));

        // a document that cannot be opened ends the wait
        tap(R.id.btn_main_docs_picker);
        // gone.pdf has no registered stream; the wait passes once the button is enabled again.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked.docs/gone.pdf")));
        settle(() -> view(R.id.btn_main_docs_picker).isEnabled());

        // one whose provider answers no query is saved under the default name
        Uri nameless = Uri.parse("content://nameless.docs/x");
        // No provider is registered for nameless.docs, so no display name can be read and the copy
        // falls back to the default name.
        shadowOf(app.getContentResolver()).registerInputStream(nameless, new ByteArrayInputStream(bytes));
        tap(R.id.btn_main_docs_picker);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(nameless));
        File namelessCopy = new File(StorageConfig.saveDirectory, "default_file_name");
        settle(() -> namelessCopy.length() == bytes.length && view(R.id.btn_main_docs_picker).isEnabled());
    }

    @Test
    public void longPressSavesTheFileOnTheBox() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        open();
        tap(R.id.layout_image0);
        AdapterView<?> list = (AdapterView<?>) view(R.id.file_list);
        settle(() -> list.getAdapter().getCount() == 1);
        // Calls the long-click listener directly for row 0, the song, which brings up a
        // confirmation dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> true);

        Intent save = service("Savefile");
        assertEquals("Savefile\r\nSave " + URLHelper.encodePath(song.getAbsolutePath())
                + " audio/mpeg\r\n\r\n", save.getStringExtra("command"));
        // Confirming the dialog also opens CopyFileActivity, which is built from this intent
        // further down.
        Intent copyScreen = shadowOf(activity).getNextStartedActivity();
        assertEquals(CopyFileActivity.class.getName(), copyScreen.getComponent().getClassName());

        // the command reaches the box over the connection, and the box fetches the bytes
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer web = new HttpServer(app);
        // Serves files from the root directory, so the absolute path in the save command can be
        // used as the URL path.
        web.start(new File("/"));
        // Port 0 asks for any free port and 1 is the backlog; phone is the app's end of the
        // connection and boxSide the box's.
        try (ServerSocket box = new ServerSocket(0, 1, loopback);
             Socket phone = new Socket(loopback, box.getLocalPort());
             Socket boxSide = box.accept()) {
            app.setConnection(phone, loopback.getHostAddress(), "box", box.getLocalPort());
            // Running MsgPassService with the save intent writes the command to the connection set
            // just above.
            Robolectric.buildService(MsgPassService.class, save).create().startCommand(0, 1);
            byte[] buf = new byte[4096];
            int n = boxSide.getInputStream().read(buf);
            // The command's second line is "Save <encoded path> audio/mpeg"; its second token is
            // the path to request from the web server.
            String path = new String(buf, 0, n).split("\r\n")[1].split(" ")[1];
            HttpURLConnection get = (HttpURLConnection) new URL("http://127.0.0.1:" + web.getPort() + path).openConnection();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            try (InputStream in = get.getInputStream()) {
                in.transferTo(got);
            }
            // The served bytes must equal the song file byte for byte.
            assertArrayEquals(Files.readAllBytes(song.toPath()), got.toByteArray());
            // Clears the connection before the sockets close.
            app.setConnection(null, "", "", 0);
        } finally {
            web.stop();
        }

        // the save screen names the file and closes on the disconnect event
        CopyFileActivity copy = Robolectric.buildActivity(CopyFileActivity.class, copyScreen).setup().get();
        assertEquals("100% song.mp3", ((TextView) copy.findViewById(R.id.tv_copy_file_name)).getText().toString());
        // Posting the disconnect event with the default mark must finish the save screen.
        EventBus.getDefault().post(new EventCollections(EventCollections.defaultMark));
        assertTrue(copy.isFinishing());
    }
}
