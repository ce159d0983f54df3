/*
 * Shared helpers for the Robolectric tests. startApp brings GL2JNIActivity through its full start
 * the way Android would. waitFor polls a condition while advancing the paused main looper, which
 * is the only way work that background threads post to it gets run. serve answers local HTTP
 * requests from a map of path to status and body.
 */
package com.solsatra.android.ANMP.GloftTOHM;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does, and waits on work the app does on other threads. */
public final class TestSupport {
    private TestSupport() {
    }

    public static ActivityController<GL2JNIActivity> startApp() {
        // setup runs create, start, postCreate, resume and visible, so the app is in the state it
        // has once the user sees it.
        return Robolectric.buildActivity(GL2JNIActivity.class).setup();
    }

    /** Runs the main thread's queue until the condition holds (10 s at most). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline uses the wall clock because the condition often depends on other threads,
        // not only on looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            // The condition is checked before any sleep, so one that already holds costs nothing.
            // One that never holds fails the test after about ten seconds instead of hanging it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Posted main-thread tasks only run when the looper is idled. idleFor also moves the
            // looper's clock 10 ms on, so delayed posts become due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** A server on this machine answering each path with (status, body). */
    public static HttpServer serve(final Map<String, Object[]> answers) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Object[] answer = answers.get(exchange.getRequestURI().getPath());
            // An unknown path gets a 404 with an empty body.
            if (answer == null)
                answer = new Object[] {404, new byte[0]};
            byte[] body = answer[1] instanceof String ? ((String) answer[1]).getBytes("UTF-8") : (byte[]) answer[1];
            // Any third element means stream the body. A length of 0 makes sendResponseHeaders use
            // chunked encoding with no Content-Length.
            int length = answer.length > 2 ? 0 : body.length;
            // -1 means no body at all and is used only when the body is empty. For example, "sized
            // body" gives Content-Length 10, a streamed body gives 0 (chunked), and the empty 404
            // gives -1.
            exchange.sendResponseHeaders((Integer) answer[0], length == 0 && body.length == 0 ? -1 : length);
            // Closing the response stream ends the exchange, so the client sees the body complete.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
