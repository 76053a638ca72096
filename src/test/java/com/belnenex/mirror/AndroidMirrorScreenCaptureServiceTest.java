/*
 * Runs the mirror service against a control server on a free loopback port and a video server on
 * the fixed primary port, both opened before each test. connectBox gives the app a socket to the
 * control server, and the service then connects to the video server, sends three ints (the
 * protocol version and two positive values) and then frames, each as a 4-byte length, an 8-byte
 * NTP timestamp and the payload. The tests cover the start from MainActivity after consent, the
 * NTP round trip, the sender's pending-frame bound, the stop and start broadcasts, a restart after
 * a failed video connection, and a start with no box.
 */
package com.belnenex.mirror;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodec;
import android.os.Looper;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;
import com.zalletia.belnenex.MainActivity;
import com.zalletia.belnenex.TestBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

/**
 * The mirror service against an in-test box on 127.0.0.1. Robolectric gives no projection, so no
 * virtual display feeds the encoder: the test queues input into the service's own encoder, whose
 * Robolectric stand-in passes it through to the output that the service frames and sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidMirrorScreenCaptureServiceTest {
    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private ContextApp app;
    private ServerSocket control;
    private ServerSocket video;
    /**
     * Only the tests that start the service set this, so tearDown destroys it only when it exists.
     */
    private ServiceController<AndroidMirrorScreenCaptureService> service;

    @Before
    public void setUp() throws IOException {
        app = (ContextApp) RuntimeEnvironment.getApplication();
        TestBox.discoverOnLoopback(app);
        // Port 0 lets the system pick a free port with a backlog of one; connectBox reads the
        // chosen port back.
        control = new ServerSocket(0, 1, loopback);
        bindVideo();
    }

    private void bindVideo() throws IOException {
        video = new ServerSocket();
        // Reuse must be set before bind so the fixed port can be bound again at once after the
        // previous test or after aStartAfterAFailedVideoConnectionStreams closes it, even while
        // old connections linger in TIME_WAIT.
        video.setReuseAddress(true);
        video.bind(new InetSocketAddress(loopback, MirrorConfig.PORT_PRIMARY));
        // With five seconds on accept, a connection that never comes fails the test with
        // SocketTimeoutException instead of hanging it.
        video.setSoTimeout(5000);
    }

    @After
    public void tearDown() throws IOException {
        if (service != null) {
            service.destroy();
        }
        control.close();
        video.close();
    }

    private void connectBox() throws IOException {
        app.setSocket(new Socket(loopback, control.getLocalPort()), "127.0.0.1", control.getLocalPort());
    }

    /** Starts the service as MainActivity does from Android 10 after the capture consent. */
    private void startService() {
        Intent intent = new Intent(app, AndroidMirrorScreenCaptureService.class);
        // These are the two extras that the consent path also has to carry, as checked in
        // mirrorButtonStreamsHeaderAndTimestampedFrames.
        intent.putExtra("code", Activity.RESULT_OK);
        intent.putExtra("data", new Intent());
        service = Robolectric.buildService(AndroidMirrorScreenCaptureService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Accepts one connection and checks the header: the version must match, and the next two ints
     * must be above zero.
     */
    private static DataInputStream acceptWithHeader(ServerSocket server) throws IOException {
        Socket socket = server.accept();
        socket.setSoTimeout(5000);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(MirrorConfig.PROTOCOL_VERSION, in.readInt());
        assertTrue(in.readInt() > 0);
        assertTrue(in.readInt() > 0);
        return in;
    }

    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        // Idling the main looper delivers the broadcast to its receiver before this returns, so
        // the next line sees its effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mirrorButtonStreamsHeaderAndTimestampedFrames() throws Exception {
        connectBox();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        activity.get().findViewById(R.id.escreen).performClick();
        // The system's capture consent answers OK; MainActivity then starts the service.
        shadowOf(activity.get()).receiveResult(shadowOf(activity.get()).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent());
        Intent started;
        // MainActivity may start other services first, so they are skipped until the mirror
        // service's intent comes up.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!AndroidMirrorScreenCaptureService.class.getName().equals(started.getComponent().getClassName()));
        assertTrue(started.hasExtra("code") && started.hasExtra("data"));
        service = Robolectric.buildService(AndroidMirrorScreenCaptureService.class, started).create().startCommand(0, 1);
        DataInputStream in = acceptWithHeader(video);
        assertTrue(shadowOf(service.get()).getLastForegroundNotification() != null);

        MediaCodec encoder;
        // The encoder appears on another thread after the video connection, so this polls for up
        // to 500 × 10 ms, five seconds.
        for (int i = 0; (encoder = service.get().videoEncoder) == null && i < 500; i++) {
            Thread.sleep(10);
        }
        // As a surface encoder stamps frames: System.nanoTime in microseconds, here 1 s ago.
        long now = System.currentTimeMillis();
        long pts = System.nanoTime() / 1000 - 1_000_000;
        // Three 3-byte inputs, each with its index as the first byte and stamps 50,000 µs (50 ms)
        // apart.
        for (int i = 0; i < 3; i++) {
            int index = encoder.dequeueInputBuffer(1_000_000);
            encoder.getInputBuffer(index).put(new byte[] {(byte) i, 7, 7});
            encoder.queueInputBuffer(index, 0, 3, pts + i * 50_000L, 0);
        }
        for (int i = 0; i < 3; i++) {
            // The length counts only the payload, 3 bytes, not the 8 timestamp bytes that follow
            // it.
            assertEquals(3, in.readInt());
            byte[] stamp = new byte[8];
            in.readFully(stamp);
            byte[] payload = new byte[3];
            in.readFully(payload);
            assertArrayEquals(new byte[] {(byte) i, 7, 7}, payload);
            long millis = NtpTimestamp.fromBuffer(ByteBuffer.wrap(stamp), 0).toDate().getTime();
            // The expected wall time for frame i is now − 1000 + 50·i, so frame 2 lands at now −
            // 900 ms; 100 ms of slack covers the gap between reading now and reading nanoTime.
            assertEquals(now - 1000 + i * 50, millis, 100);
        }
    }

    @Test
    public void ntpTimestampReadsBackWhatWasWritten() {
        // millis / 1000 is 3,900,000,123, which is above Integer.MAX_VALUE (2,147,483,647), so the
        // seconds field only matches when the mask reads it as unsigned 32 bits.
        long millis = 3_900_000_123_456L;
        ByteBuffer buffer = ByteBuffer.allocate(12);
        // Writing at offset 4 of a 12-byte buffer fills bytes 4 to 11, so an offset ignored by
        // writeTo or fromBuffer shows up.
        NtpTimestamp.fromMillis(millis).writeTo(buffer, 4);
        assertEquals(millis / 1000, buffer.getInt(4) & 0xffffffffL);
        // The fraction's 1/2^32 steps may round the millisecond down.
        assertEquals(millis, NtpTimestamp.fromBuffer(buffer, 4).toMillis(), 1);
    }

    @Test
    public void atMostMaxPendingFramesWait() throws IOException {
        Socket socket = new Socket(loopback, MirrorConfig.PORT_PRIMARY);
        DataInputStream in = new DataInputStream(video.accept().getInputStream());
        AndroidMirrorScreenCaptureService.FrameSender sender =
                new AndroidMirrorScreenCaptureService.FrameSender(socket);
        // Before start nothing drains the queue, so exactly MAX_PENDING_FRAMES offers are taken
        // and the next one returns false.
        for (int i = 0; i < MirrorConfig.MAX_PENDING_FRAMES; i++) {
            assertTrue(sender.offer(new byte[] {1}, System.nanoTime() / 1000));
        }
        assertFalse(sender.offer(new byte[] {2}, System.nanoTime() / 1000));

        sender.start();
        // After start only the queued frames arrive: length 1, 8 timestamp bytes skipped, then
        // payload byte 1; the refused frame 2 never comes.
        for (int i = 0; i < MirrorConfig.MAX_PENDING_FRAMES; i++) {
            assertEquals(1, in.readInt());
            in.skipBytes(8);
            assertEquals(1, in.readByte());
        }
        sender.close();
        // -1 means the sender closed the socket after the last queued frame.
        assertEquals(-1, in.read());
    }

    @Test
    public void stopBroadcastPausesAndStartResumes() throws Exception {
        connectBox();
        startService();
        DataInputStream first = acceptWithHeader(video);

        broadcast(MirrorConfig.ACTION_STOP_MIRROR);
        // Stopping closes the video connection, so the first stream ends.
        assertEquals(-1, first.read());

        broadcast(MirrorConfig.ACTION_START_MIRROR);
        // Starting again opens a new video connection with a fresh header.
        acceptWithHeader(video);
    }

    @Test
    public void aStartAfterAFailedVideoConnectionStreams() throws Exception {
        // With the video port closed, the service's first connection attempt fails; the join below
        // waits up to five seconds for that video thread to end.
        video.close();
        connectBox();
        startService();
        ((Thread) ReflectionHelpers.getField(service.get(), "videoThread")).join(5000);

        // Rebinding the same fixed port works here because of the address reuse set in bindVideo.
        bindVideo();
        broadcast(MirrorConfig.ACTION_START_MIRROR);
        acceptWithHeader(video);
    }

    @Test
    public void noStreamWithoutConnectedBox() throws Exception {
        startService();
        // One second is enough here, since this accept is expected to time out.
        video.setSoTimeout(1000);
        try {
            video.accept();
            fail("mirror connection without a connected box");
        } catch (SocketTimeoutException expected) {
            // nothing to stream to
        }

        // Once a box is connected, a start broadcast alone brings up the stream.
        connectBox();
        video.setSoTimeout(5000);
        broadcast(MirrorConfig.ACTION_START_MIRROR);
        acceptWithHeader(video);
    }
}
