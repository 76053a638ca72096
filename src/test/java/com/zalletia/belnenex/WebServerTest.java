/*
 * Each test creates the WebServer service, binds it with the WEBSERVER action and takes the port
 * through IHttpServer. It then serves a 200 000-byte file of seeded random bytes from a temp
 * folder. Requests go through HttpURLConnection with an optional Range header, and body reads the
 * stream of either a success or an error reply. Tests cover full download, byte ranges, directory
 * listing, 404 and encoding of the root path.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.belnenex.ContextApp;
import com.zalletia.push.FileInfoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

/**
 * The phone's web server as MainActivity binds it, asked by a real HTTP client on 127.0.0.1 for
 * files by their encoded absolute path, as the box asks after Openfile.
 */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ServiceController<WebServer> service;
    private int port;
    private File dir;
    private File song;
    /**
     * Filled with new Random(1) in setUp, so the content is the same on every run.
     */
    private byte[] bytes = new byte[200_000];

    @Before
    public void setUp() throws Exception {
        Intent intent = new Intent("com.zalletia.belnenex.intent.WEBSERVER");
        service = Robolectric.buildService(WebServer.class, intent).create();
        IHttpServer server = IHttpServer.Stub.asInterface(service.get().onBind(intent));
        port = server.getPort();
        // The port sent with auth is the bound server's.
        assertEquals(port, ((ContextApp) RuntimeEnvironment.getApplication()).getHttpPort());
        // The folder and file names carry a space, ü, é and +, which encodePath and the server
        // must carry through to the right file.
        dir = tmp.newFolder("Müsik dir");
        song = new File(dir, "my song é+1.mp3");
        new Random(1).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(bytes);
        }
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    private HttpURLConnection get(File file, String range) throws Exception {
        URL url = new URL("http://127.0.0.1:" + port + URLHelper.encodePath(file.getAbsolutePath()));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        return c;
    }

    private static byte[] body(HttpURLConnection c) throws Exception {
        // getInputStream throws for 400 and above, so errors are read from the error stream
        // instead.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at end of stream, which ends the loop.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void servesFileByEncodedPath() throws Exception {
        HttpURLConnection c = get(song, null);
        assertEquals(200, c.getResponseCode());
        assertEquals(FileInfoUtil.getMimeType(song.getAbsolutePath()), c.getContentType());
        assertTrue(c.getContentType().startsWith("audio/"));
        // The content length must be the full 200 000 bytes.
        assertEquals(bytes.length, c.getContentLength());
        assertArrayEquals(bytes, body(c));
    }

    @Test
    public void rangeGivesPartialContent() throws Exception {
        // Range ends are inclusive: 1000-1999 is 1000 bytes, matching copyOfRange(1000, 2000), and
        // the total 200000 follows the slash.
        HttpURLConnection c = get(song, "bytes=1000-1999");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 1000-1999/200000", c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 1000, 2000), body(c));

        // A suffix range asks for the last 10 bytes, offsets 199 990 to 199 999.
        c = get(song, "bytes=-10");
        assertEquals(206, c.getResponseCode());
        assertArrayEquals(Arrays.copyOfRange(bytes, 199_990, 200_000), body(c));
    }

    @Test
    public void directoryListsLinksAndMissingIs404() throws Exception {
        HttpURLConnection c = get(dir, null);
        assertEquals(200, c.getResponseCode());
        assertTrue(c.getContentType().startsWith("text/html"));
        String html = new String(body(c), "UTF-8");
        // Links use the encoded absolute path, while the link text is the raw file name.
        assertTrue(html, html.contains("href=\"" + URLHelper.encodePath(song.getAbsolutePath()) + "\""));
        assertTrue(html, html.contains(">my song é+1.mp3<"));

        // A path under an existing folder that names no file.
        assertEquals(404, get(new File(dir, "gone.mp3"), null).getResponseCode());
    }

    @Test
    public void rootPathStaysRoot() {
        assertEquals("/", URLHelper.encodePath("/"));
    }
}
