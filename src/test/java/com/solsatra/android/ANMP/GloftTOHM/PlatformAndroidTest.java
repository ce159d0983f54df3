/*
 * Tests GetDataFromURL against a local HttpServer started by TestSupport.serve on a free port. One
 * path answers with a Content-Length header and the other with a body of no stated length. Both
 * must come back as exactly the body bytes. A 404, a malformed URL and a file: URL must each give
 * null rather than throw.
 */
package com.solsatra.android.ANMP.GloftTOHM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PlatformAndroid.GetDataFromURL, the engine's download, against a server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class PlatformAndroidTest {
    private HttpServer server;
    private String base;

    @Before
    public void start() throws Exception {
        TestSupport.startApp();
        Map<String, Object[]> answers = new HashMap<>();
        answers.put("/sized", new Object[] {200, "sized body"});
        // The third element tells serve to send this body with no length header.
        answers.put("/streamed", new Object[] {200, "streamed body", "no length"});
        server = TestSupport.serve(answers);
        // serve bound port 0 so the system picks a free port, and the chosen port is read back
        // here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // A delay of zero stops the server at once, so the next test starts with a new server.
        server.stop(0);
    }

    @Test
    public void downloadsABodyWithOrWithoutALength() {
        assertArrayEquals("sized body".getBytes(), PlatformAndroid.GetDataFromURL(base + "/sized"));
        assertArrayEquals("streamed body".getBytes(), PlatformAndroid.GetDataFromURL(base + "/streamed"));
    }

    @Test
    public void failuresGiveNull() {
        assertNull(PlatformAndroid.GetDataFromURL(base + "/missing"));
        assertNull(PlatformAndroid.GetDataFromURL("not a url"));
        assertNull(PlatformAndroid.GetDataFromURL("file:///etc/hostname"));
    }
}
