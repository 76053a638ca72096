/*
 * Tests AppUpdater and UpdateInfoParser against a JDK HttpServer on loopback. It answers any path
 * ending in .apk with fixed package bytes and every other path with the current updateFile text.
 * Each response releases a permit on served, so offerFrom can wait for the check's request and a
 * test can later prove that no download followed. offerFrom builds a fresh activity, runs the
 * check, idles the main looper and returns the offer dialog if one is showing.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;

import unnamed.AppUpdater;
import unnamed.UpdateInfoParser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The update check (the installed version code is 1) against an update server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private final byte[] apk = "a newer package".getBytes();
    /**
     * Counts completed responses; it starts at zero, so each tryAcquire matches one served
     * request.
     */
    private final Semaphore served = new Semaphore(0);
    private HttpServer server;
    private String base;
    /**
     * volatile because the server's handler thread reads it while offerFrom sets it on the test
     * thread.
     */
    private volatile String updateFile;

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port; backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().endsWith(".apk") ? apk : updateFile.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            served.release();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * version is inserted as text, so file("two") gives a non-numeric version; versionName, name,
     * url and detail stay fixed.
     */
    private String file(String version) {
        return "<update><version>" + version + "</version><versionName>1.1</versionName><name>new.apk</name>"
                + "<url>" + base + "/new.apk</url><detail>Faster casting</detail></update>";
    }

    private static AlertDialog shownOffer() {
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog left from an earlier check but already dismissed counts as no offer.
        return offer != null && offer.isShowing() ? offer : null;
    }

    /**
     * Runs AppUpdater's check against url with this update file; the offer it shows, or null.
     */
    private AlertDialog offerFrom(String url, String body) throws Exception {
        // Clears dialogs recorded by an earlier call, so only this check's offer can be returned.
        ShadowAlertDialog.reset();
        updateFile = body;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new AppUpdater(activity, url, "com.zalletia.belnenex").checkForUpdate();
        // The result is ignored: when nothing answers, as with the closed port, this just waits
        // the full 5 s.
        served.tryAcquire(5, TimeUnit.SECONDS);
        // Gives the check's background work time to post its result to the main thread, which the
        // idle then runs.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return shownOffer();
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        // External storage is mounted, and version 2 is above the installed 1, so an offer
        // appears.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AlertDialog offer = offerFrom(base + "/update.xml", file("2"));
        // The title comes from versionName 1.1 and the message from detail.
        assertEquals("New version 1.1", shadowOf(offer).getTitle().toString());
        assertEquals("Faster casting", shadowOf(offer).getMessage().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Up to 200 rounds of 20 ms, about 4 s, for the download and the installer start; each
        // round drains every started activity.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                // The installer is told apart by the package-archive MIME type; other started
                // activities are skipped.
                if ("application/vnd.android.package-archive".equals(next.getType())) {
                    // another app gets the package through a content URI it may read
                    assertEquals("content", next.getData().getScheme());
                    assertTrue((next.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
                    try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(next.getData())) {
                        // Reading through the content resolver must give back exactly the bytes
                        // the server sent for new.apk.
                        assertArrayEquals(apk, in.readAllBytes());
                    }
                    return;
                }
            }
        }
        fail("the installer was not started");
    }

    @Test
    public void parsesTheUpdateFile() throws Exception {
        HashMap<String, String> info = new UpdateInfoParser().parse(new ByteArrayInputStream(file("7").getBytes()));
        HashMap<String, String> expected = new HashMap<>();
        expected.put("version", "7");
        expected.put("versionName", "1.1");
        expected.put("name", "new.apk");
        expected.put("url", base + "/new.apk");
        expected.put("detail", "Faster casting");
        assertEquals(expected, info);
    }

    @Test
    public void onlyANewerVersionIsOfferedAndLaterClosesTheOffer() throws Exception {
        // Version 1 equals the installed code, so no offer is shown.
        assertNull(offerFrom(base + "/update.xml", file("1")));
        AlertDialog offer = offerFrom(base + "/update.xml", file("2"));
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(offer.isShowing());
        // Both checks used up their permits, so any permit now would be a download started by the
        // negative button.
        assertFalse(served.tryAcquire(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aBadFileOrNoServerOffersNothing() throws Exception {
        assertNull(offerFrom(base + "/update.xml", "this is not an update file"));
        // A well-formed file whose version is not a number.
        assertNull(offerFrom(base + "/update.xml", file("two")));
        int closed;
        // Binding and then closing a socket yields a port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        assertNull(offerFrom("http://127.0.0.1:" + closed + "/update.xml", file("2")));
    }
}
