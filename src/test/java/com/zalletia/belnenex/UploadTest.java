/*
 * Exercises the upload page end to end. Discovery points at loopback, the web server service is
 * created and the Wi-Fi address is set to 127.0.0.1. The device list's upload menu item then
 * starts UploadActivity, and a plain Java HTTP client uses the address it shows to list a temp
 * folder and download a file linked from that listing. A second test covers the page closing when
 * there is no Wi-Fi address.
 */
package com.zalletia.belnenex;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.appotronics.appofly.R;
import com.belnenex.ContextApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The upload page of the device list's menu, and a browser on the address it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final ContextApp app = (ContextApp) RuntimeEnvironment.getApplication();

    /**
     * Reads the whole body; a reply of 400 or more makes openStream throw, which fails the test.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void theShownAddressListsAndServesThePhonesFiles() throws Exception {
        TestBox.discoverOnLoopback(app);
        ServiceController<WebServer> webServer = Robolectric.buildService(WebServer.class).create();
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The shown address must match this Wi-Fi address, as the assertion below checks.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        ActivityController<FindDeviceActivity> find = Robolectric.buildActivity(FindDeviceActivity.class).create();
        try {
            find.get().onOptionsItemSelected(new RoboMenuItem(R.id.upload));
            // The menu item only records the start; the recorded intent is then run as a real
            // activity.
            Intent intent = shadowOf(find.get()).getNextStartedActivity();
            UploadActivity upload = Robolectric.buildActivity(UploadActivity.class, intent).setup().get();
            String text = ((TextView) upload.findViewById(R.id.textip)).getText().toString();
            String address = text.substring(text.indexOf("http://"));
            assertEquals("http://127.0.0.1:" + app.getHttpPort(), address);

            File dir = Files.createTempDirectory("upload").toFile();
            byte[] song = "la la la".getBytes(StandardCharsets.UTF_8);
            // A name with a space, so the link found below must be encoded well enough to fetch.
            Files.write(new File(dir, "song one.mp3").toPath(), song);
            String listing = new String(get(address + URLHelper.encodePath(dir.getAbsolutePath())), StandardCharsets.UTF_8);
            // Takes the first href containing song; group 1 is the path without its quotes.
            Matcher link = Pattern.compile("href=\"([^\"]*song[^\"]*)\"").matcher(listing);
            assertTrue(listing, link.find());
            assertArrayEquals(song, get(address + link.group(1)));
        } finally {
            find.destroy();
            webServer.destroy();
        }
    }

    @Test
    public void withoutAWifiAddressItClosesWithItsToast() {
        UploadActivity upload = Robolectric.buildActivity(UploadActivity.class,
                new Intent().putExtra("port", "8888")).setup().get();
        assertTrue(upload.isFinishing());
        assertEquals(app.getString(R.string.snapstop), ShadowToast.getTextOfLatestToast());
    }
}
