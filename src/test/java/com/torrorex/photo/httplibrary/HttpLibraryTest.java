/*
 * Sends EchoRequests through an HttpRequestQueue to a ServerReplacement started for each test, and
 * records every callback as a string in events. The server answers test/echo with JSON holding
 * code 0 and the sent text, and test/broken with HTML; other paths have no handler. Each string
 * ends with " off main" when its callback ran off the main looper, so comparing whole strings also
 * checks that the callbacks came on the main thread.
 */
package com.torrorex.photo.httplibrary;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Looper;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import server.ServerReplacement;

@RunWith(RobolectricTestRunner.class)
public class HttpLibraryTest {
    /**
     * Its fields are named like the echo handler's JSON keys, code and text.
     */
    static class EchoResponse extends HttpResponse {
        int code;
        String text;
    }

    static class EchoRequest extends HttpRequest<EchoResponse> {
        EchoRequest(Context context, int id, String path, String text) {
            // The base URL comes from ServerConfig, which startServer points at the replacement,
            // so the path chooses one of the handlers registered there.
            super(context, id, ServerConfig.getBaseUrl(context) + path, EchoResponse.class);
            // The echo handler sends this parameter back as the text field.
            param("text", text);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private ServerReplacement server;

    @Before
    public void startServer() throws Exception {
        server = ServerReplacement.start();
        server.pointAt(context);
        server.handle("test/echo", call -> ServerReplacement.json("code", 0, "text", call.param("text")));
        // Answers with HTML bytes instead of JSON, giving a malformed reply.
        server.handle("test/broken", call -> "<html>busy</html>".getBytes("UTF-8"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private HttpRequestQueue queue() {
        HttpRequestQueue queue = new HttpRequestQueue();
        queue.setCallback(new HttpRequestQueue.HttpCallback() {
            @Override
            public void onRequestFailed(int requestId) {
                events.add("failed " + requestId + onMain());
            }

            @Override
            public void onRequestSuccess(int requestId, HttpResponse response) {
                // The cast holds because every request this test queues is an EchoRequest typed to
                // EchoResponse.
                EchoResponse echo = (EchoResponse) response;
                events.add("success " + requestId + " " + echo.code + " " + echo.text + onMain());
            }
        });
        return queue;
    }

    private static String onMain() {
        // Gives an empty suffix on the main looper, so the expected strings carry no suffix at
        // all.
        return Looper.myLooper() == Looper.getMainLooper() ? "" : " off main";
    }

    /** Runs the main looper until an event starting with start has come, for at most 10 s. */
    private void awaitEvent(String start) throws InterruptedException {
        // After 1000 rounds it returns without failing, so a missing event shows up only in the
        // final assertion.
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            for (String event : events) {
                if (event.startsWith(start)) {
                    return;
                }
            }
            Thread.sleep(10);
        }
    }

    @Test
    public void malformedAnswerUnknownPathAndServerDownReachFailureCallback() throws Exception {
        HttpRequestQueue queue = queue();
        // Each request is awaited before the next is added, so events keeps the order 11, 12, 13.
        queue.addRequest(new EchoRequest(context, 11, "test/broken", "x"));
        awaitEvent("failed 11");
        // No handler is registered for test/none, so the server has nothing to answer it with.
        queue.addRequest(new EchoRequest(context, 12, "test/none", "x"));
        awaitEvent("failed 12");
        // Stopped before request 13, so that request finds no server even though test/echo had a
        // handler.
        server.stop();
        queue.addRequest(new EchoRequest(context, 13, "test/echo", "x"));
        awaitEvent("failed 13");
        // The exact list shows that no success callback ran and, since no string has the " off
        // main" suffix, that every failure arrived on the main looper.
        assertEquals("[failed 11, failed 12, failed 13]", events.toString());
    }
}
