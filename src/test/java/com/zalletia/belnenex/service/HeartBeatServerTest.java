/*
 * Tests the heartbeat service against a local test box. Setting the app's socket must start
 * HeartBeatServer, and setUp builds that service from the intent it was started with. A Player
 * subscriber on the default EventBus records the mark of any EventCollections it receives. The
 * tests count the CheckACK messages the box has read and run the main looper while waiting, so
 * work posted to the main thread still happens. One test expects a disconnect once the box stops
 * answering; the other expects the link to survive three missed checks followed by an answer.
 */
package com.zalletia.belnenex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;
import com.belnenex.mirror.MirrorConfig;
import com.zalletia.belnenex.TestBox;
import com.zalletia.belnenex.model.EventCollections;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatServerTest {
    private ContextApp app;
    private TestBox box;
    private ServiceController<HeartBeatServer> heartBeat;
    private final Player player = new Player();

    /** Stands for a player screen, which closes on the disconnect event. */
    public static class Player {
        /**
         * Starts at -1 so a test can tell whether any event arrived at all; volatile because the
         * write can happen on the posting thread while the test thread reads it.
         */
        volatile int mark = -1;

        @Subscribe
        public void eventRecv(EventCollections event) {
            mark = event.getEventMark();
        }
    }

    @Before
    public void setUp() throws Exception {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        box = new TestBox();
        EventBus.getDefault().register(player);
        // Setting the socket is what starts the heartbeat.
        app.setSocket(new Socket("127.0.0.1", box.port()), "127.0.0.1", box.port());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HeartBeatServer.class.getName(), started.getComponent().getClassName());
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1, which is what actually starts the checks.
        heartBeat = Robolectric.buildService(HeartBeatServer.class, started).create().startCommand(0, 1);
    }

    @After
    public void tearDown() throws Exception {
        // The default EventBus is process-wide, so the player is unregistered here to keep later
        // tests from delivering events to it.
        EventBus.getDefault().unregister(player);
        heartBeat.destroy();
        box.close();
    }

    private int checks() {
        // The split limit of -1 keeps trailing empty strings, so the piece count is always the
        // number of occurrences plus one: text ending in two CheckACK blocks splits into 3 pieces
        // and gives 2.
        return box.received.toString().split("CheckACK\r\nlive\r\n\r\n", -1).length - 1;
    }

    /** Waits until the box has read count CheckACKs, running the main looper meanwhile. */
    private void awaitChecks(int count, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (checks() < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle after the loop runs any main-thread work posted in reaction to the last
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checksEveryThreeSecondsAndDisconnectsWhenTheBoxStopsAnswering() throws Exception {
        assertTrue(box.await(app, "getFeatures\r\n", 2000));
        long start = System.currentTimeMillis();
        awaitChecks(1, 5000);
        assertEquals(1, checks());
        // The first check may not arrive less than 2000 ms after the feature request was seen,
        // which gives a lower bound on the check interval.
        assertTrue(System.currentTimeMillis() - start >= 2000);
        assertNotNull(app.getSocket());

        // After answering is switched off, the loop below waits up to 20 s for the app to drop its
        // socket.
        box.answering = false;
        long end = System.currentTimeMillis() + 20000;
        while (app.getSocket() != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNull(app.getSocket());
        // Five checks in all, counting the one read before answering was switched off.
        assertEquals(5, checks());
        assertEquals(app.getString(R.string.disconnect_server), ShadowToast.getTextOfLatestToast());
        // A disconnect reaches subscribers as an event carrying the default mark, and the first
        // broadcast sent is the stop-mirror action.
        assertEquals(EventCollections.defaultMark, player.mark);
        assertEquals(MirrorConfig.ACTION_STOP_MIRROR,
                shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void threeMissedChecksThenAnAnswerKeepTheConnection() throws Exception {
        assertTrue(box.await(app, "getFeatures\r\n", 2000));
        box.answering = false;
        // Three checks go unanswered; answering then resumes before the app gives up, and the wait
        // runs on until five checks have been read.
        awaitChecks(3, 12000);
        box.answering = true;
        awaitChecks(5, 8000);
        assertNotNull(app.getSocket());
        // No broadcast at all means the stop-mirror broadcast that accompanies a disconnect was
        // never sent.
        assertFalse(shadowOf(app).getBroadcastIntents().size() > 0);
    }
}
