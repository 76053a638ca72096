/*
 * Covers CacheService's 720p copies and the commands that ImageControl sends to the box. Commands
 * are seen as started service intents with a command extra; awaitCommand drains them into a shared
 * list and removes each match, so one command cannot satisfy two waits. setUp resets static state
 * that outlives a test: ClickGuard's last click time, PushFragment.isAudioPlaying and
 * BitmapHelper's storage root. The tests check copy sizes and skipped files, fitting an image into
 * a view laid out earlier, the gallery's open, rotate, pinch, long-press and slideshow commands,
 * and that replaying a stopped slideshow leaves one PositionPoller thread.
 */
package com.zalletia.belnenex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.robolectric.RuntimeEnvironment;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;
import com.zalletia.belnenex.service.CacheService;
import com.zalletia.push.FakeMediaStore;
import com.zalletia.push.PushFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ClickGuard;
import unnamed.StorageConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image cache service and the image remote (ImageControl).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageControlTest {
    private ContextApp app;
    private File ext;
    /**
     * Commands seen but not yet matched wait here for a later awaitCommand within the same test.
     */
    private final List<String> commands = new ArrayList<>();

    @Before
    public void setUp() {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        ext = Environment.getExternalStorageDirectory();
        // The static field keeps the previous test's value, so it is reset to 0 here.
        ReflectionHelpers.setStaticField(ClickGuard.class, "lastClickTime", 0L);
        PushFragment.isAudioPlaying = false;
        // BitmapHelper keeps the storage path of its first use; each test here has its own
        ReflectionHelpers.setStaticField(BitmapHelper.class, "storageRoot", ext.getAbsolutePath());
    }

    /** The 720p copy's name: the path below external storage with "/" as "$". */
    private File cached(String relative) {
        // For example, Pictures/Big/wide.jpg maps to .esharecache/720p/$Pictures$Big$wide.jpg
        // under the storage root.
        return new File(StorageConfig.storageRoot + "/.esharecache/720p/$" + relative.replace("/", "$"));
    }

    /** Waits until a MsgPassService command equal to, or starting with, text was sent. */
    private String awaitCommand(String text) throws InterruptedException {
        // 100 rounds with 50 ms sleeps wait about five seconds before failing.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.hasExtra("command")) commands.add(intent.getStringExtra("command"));
            }
            for (String cmd : commands) {
                if (cmd.startsWith(text)) {
                    // Removing inside the for-each is followed by an immediate return, so the
                    // iteration never goes on over the changed list.
                    commands.remove(cmd);
                    return cmd;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("not sent: " + text + " in " + commands);
    }

    @Test
    public void cacheServiceWrites720pCopiesOfTheFolder() throws Exception {
        // 2600x1500 is above 1280x720 on both sides and, per the check below, written large enough
        // to pass the 640 KB limit.
        File wide = FakeMediaStore.writeImage(new File(ext, "Pictures/Big/wide.jpg"), 2600, 1500);
        FakeMediaStore.writeImage(new File(ext, "Pictures/Big/small.jpg"), 64, 48);
        // A non-image file, which must get no copy.
        FakeMediaStore.writeBytes(new File(ext, "Pictures/Big/notes.txt"), 2000);
        Intent intent = new Intent("com.zalletia.belnenex.intent.CACHE_480X320")
                .setPackage(app.getPackageName()).putExtra("dir", wide.getParent());
        // The action must resolve, through the manifest, to CacheService.
        ResolveInfo target = app.getPackageManager().resolveService(intent, 0);
        assertEquals(CacheService.class.getName(), target.serviceInfo.name);

        CacheService service = Robolectric.buildService(CacheService.class, intent).create().get();
        // Only create was run on the controller, so onStartCommand is called directly.
        service.onStartCommand(intent, 0, 1);
        // the service stops itself once the folder is done
        for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) {
            // Polls for up to 400 × 50 ms, 20 seconds, for the service to stop itself.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        File wideCopy = cached("Pictures/Big/wide.jpg");
        // a file over 640 KB is scaled down by the whole ratio to 1280x720 (here 2)
        Bitmap copy;
        try (FileInputStream in = new FileInputStream(wideCopy)) {
            copy = BitmapFactory.decodeStream(in);
        }
        // 2600 / 1280 ≈ 2.03 and 1500 / 720 ≈ 2.08 both give a whole ratio of 2, so 2600 / 2 =
        // 1300 and 1500 / 2 = 750.
        assertEquals(1300, copy.getWidth());
        assertEquals(750, copy.getHeight());
        // The small image gets a copy as well, while the text file gets none.
        assertTrue(cached("Pictures/Big/small.jpg").exists());
        assertFalse(cached("Pictures/Big/notes.txt").exists());
        // a file over 640 KB that does not decode gives no copy
        BitmapHelper.getInstance(app).cacheAt720p(FakeMediaStore.writeBytes(new File(ext, "Pictures/Bad/x.jpg"), 700 * 1024));
        assertFalse(cached("Pictures/Bad/x.jpg").exists());
    }

    @Test
    public void imageLaidOutBeforeItsBitmapIsFitted() {
        MyImageView view = new MyImageView(app);
        // The view is laid out at 400x300 before the 200x100 bitmap arrives, so the fit is
        // min(400/200, 300/100) = min(2, 3) = 2.
        view.layout(0, 0, 400, 300);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        assertEquals(2, values[Matrix.MSCALE_X], 0.01);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // native decodeFile needs java.io opened to Robolectric
    public void galleryOpensAtTheChosenImageAndSendsControls() throws Exception {
        FakeMediaStore.writeImage(new File(ext, "Pictures/Trip/a.jpg"), 64, 48);
        File b = FakeMediaStore.writeImage(new File(ext, "Pictures/Trip/b.jpg"), 64, 48);
        FakeMediaStore.writeImage(new File(ext, "Pictures/Trip/c.jpg"), 64, 48);
        // the gallery lists the folder in the order the file system gives
        List<File> order = Arrays.asList(b.getParentFile().listFiles());
        // With three files, b has a previous neighbour only when i > 0 and a next one only when i
        // < 2; a missing neighbour is sent as an empty string.
        int i = order.indexOf(b);
        String prev = i > 0 ? order.get(i - 1).getAbsolutePath() : "";
        String next = i < 2 ? order.get(i + 1).getAbsolutePath() : "";
        // Caching b first makes the gallery open it as its cached copy, not as the original.
        BitmapHelper.getInstance(app).cacheAt720p(b);
        File bCopy = cached("Pictures/Trip/b.jpg");
        assertTrue(bCopy.exists());
        // The current file picks which image the gallery opens at.
        app.setCurrentFile(b);

        ImageControl control = Robolectric.buildActivity(ImageControl.class).setup().get();
        // b opens first, as its cached copy, with its neighbours named for the box
        assertEquals("Openfile\r\nOpen " + URLHelper.encodePath(bCopy.getAbsolutePath()) + " image/jpeg "
                + URLHelper.encodePath(prev) + " " + URLHelper.encodePath(next) + "\r\n\r\n",
                awaitCommand("Openfile"));

        // Each click below comes after a second of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        control.findViewById(R.id.l_right).performClick();
        awaitCommand("ImageControl\r\nrotate 90\r\n\r\n");

        MyGallery gallery = control.findViewById(R.id.gallery);
        long t = SystemClock.uptimeMillis();
        // A down, then two moves with the fingers 100 px and then 200 px apart; the spread
        // doubling yields a scale command.
        gallery.onTouch(gallery, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        gallery.onTouch(gallery, pinch(t, 100));
        gallery.onTouch(gallery, pinch(t, 200));
        awaitCommand("ImageControl\r\nscale ");

        // A press at the gallery's center, held for two seconds of looper time, then released,
        // brings up the alert whose positive button sends theme.
        float x = gallery.getWidth() / 2f, y = gallery.getHeight() / 2f;
        t = SystemClock.uptimeMillis();
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        gallery.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog desktop = ShadowAlertDialog.getLatestAlertDialog();
        desktop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitCommand("ImageControl\r\ntheme \r\n\r\n");

        // the slideshow sends the next image (not cached yet) and is stopped by its control
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        control.findViewById(R.id.l_play).performClick();
        awaitCommand("ImageControl\r\nplay \r\n\r\n");
        // The next image wraps with (i + 1) % 3 and is sent under its original path, since only b
        // was cached.
        awaitCommand("Openfile\r\nOpen " + URLHelper.encodePath(order.get((i + 1) % 3).getAbsolutePath()) + " image/jpeg");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        control.findViewById(R.id.l_stop).performClick();
        control.finish();
        awaitCommand("ImageControl\r\nfinish \r\n\r\n");
        // the slideshow's last send ends it; waited for, so no later test receives it
        ((Thread) ReflectionHelpers.getField(control, "playThread")).join();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void slideshowPlayedAgainAfterStopRunsOnce() throws Exception {
        File a = FakeMediaStore.writeImage(new File(ext, "Pictures/Show/a.jpg"), 64, 48);
        FakeMediaStore.writeImage(new File(ext, "Pictures/Show/b.jpg"), 64, 48);
        app.setCurrentFile(a);
        ImageControl control = Robolectric.buildActivity(ImageControl.class).setup().get();
        // Play, stop, play, each after a second of looper time.
        for (int id : new int[]{R.id.l_play, R.id.l_stop, R.id.l_play}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            control.findViewById(id).performClick();
        }
        // each play sends at once and after 5 s; the stopped one's second send must not come
        int plays = 0;
        // Polls every 500 ms for up to 20 s of real time until three plays are counted.
        for (long end = System.currentTimeMillis() + 20000; plays < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(500);
            plays += playsSent();
        }
        // One more second catches any extra play that would show the stopped slideshow still
        // running.
        Thread.sleep(1000);
        plays += playsSent();
        // The first play sends once before it is stopped, and the replay sends at once and again
        // after five seconds: 1 + 2 = 3.
        assertEquals(3, plays);
        // Exactly one live thread may have PositionPoller in its stack, so replaying adds no
        // second one.
        assertEquals(1, Thread.getAllStackTraces().values().stream()
                .filter(stack -> Arrays.toString(stack).contains("PositionPoller")).count());
        control.finish();
        ((Thread) ReflectionHelpers.getField(control, "playThread")).join();
    }

    /** How many "play" commands were sent since the last call. */
    private int playsSent() {
        int plays = 0;
        // Drains every started service intent; commands other than play are dropped, not kept.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            plays += "ImageControl\r\nplay \r\n\r\n".equals(intent.getStringExtra("command")) ? 1 : 0;
        }
        return plays;
    }

    /** A two-finger move with the fingers distance apart. */
    private static MotionEvent pinch(long t, float distance) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Both fingers at y = 100, with x at 100 and 100 + distance, so they are exactly
            // distance apart.
            coords[i].x = 100 + i * distance;
            coords[i].y = 100;
        }
        // Two pointers, with zero meta state, buttons, device, edge flags, source and flags, and a
        // precision of 1 on both axes.
        return MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
