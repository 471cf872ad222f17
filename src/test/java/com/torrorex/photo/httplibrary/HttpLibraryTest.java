package com.torrorex.photo.httplibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;
import com.torrorex.photo.httplibrary.download.Downloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.ServerReplacement;

@RunWith(RobolectricTestRunner.class)
public class HttpLibraryTest {
    static class EchoResponse extends HttpResponse {
        int code;
        String text;
    }

    static class EchoRequest extends HttpRequest<EchoResponse> {
        EchoRequest(Context context, int id, String path, String text) {
            super(context, id, ServerConfig.getBaseUrl(context) + path, EchoResponse.class);
            param("text", text);
            cacheAnswer = true;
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
        server.handle("test/broken", call -> "<html>busy</html>".getBytes("UTF-8"));
        server.handle("test/file", call -> new byte[100000]);
        server.handle("test/short", call -> {
            call.exchange.sendResponseHeaders(200, 100000);
            call.exchange.getResponseBody().write(new byte[3000]);
            return null;
        });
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
                EchoResponse echo = (EchoResponse) response;
                events.add("success " + requestId + " " + echo.code + " " + echo.text + onMain());
            }
        });
        return queue;
    }

    private static String onMain() {
        return Looper.myLooper() == Looper.getMainLooper() ? "" : " off main";
    }

    /** Runs the main looper until an event starting with start has come, for at most 10 s. */
    private void awaitEvent(String start) throws InterruptedException {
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
    public void answerReachesSuccessCallbackWithRequestIdAndIsCached() throws Exception {
        queue().addRequest(new EchoRequest(context, 7, "test/echo", "a&b = ü"));
        awaitEvent("success");
        assertEquals("[success 7 0 a&b = ü]", events.toString());
        assertEquals("a&b = ü", new EchoRequest(context, 8, "test/echo", "").getCache().text);
    }

    @Test
    public void malformedAnswerUnknownPathAndServerDownReachFailureCallback() throws Exception {
        HttpRequestQueue queue = queue();
        queue.addRequest(new EchoRequest(context, 11, "test/broken", "x"));
        awaitEvent("failed 11");
        queue.addRequest(new EchoRequest(context, 12, "test/none", "x"));
        awaitEvent("failed 12");
        server.stop();
        queue.addRequest(new EchoRequest(context, 13, "test/echo", "x"));
        awaitEvent("failed 13");
        assertEquals("[failed 11, failed 12, failed 13]", events.toString());
    }

    private Downloader downloader() {
        Downloader downloader = new Downloader();
        downloader.setListener(new Downloader.DownloadListener() {
            @Override
            public void onDownloadStart(int id) {
                events.add("start " + id);
            }

            @Override
            public void onDownloadProgress(int id, long downloadedSize, long progress) {
                events.add(progress + "%");
            }

            @Override
            public void onDownloadComplete(int id, String filePath) {
                events.add("complete " + id + " " + new File(filePath).length());
            }

            @Override
            public void onDownloadError(int id, Downloader.DownloadError error) {
                events.add("error " + id);
            }
        });
        return downloader;
    }

    @Test
    public void downloadReportsProgressAndCompletes() throws Exception {
        File file = new File(context.getCacheDir(), "music/song.mp3_temp");
        downloader().download(5, server.baseUrl() + "test/file", file.getPath());
        awaitEvent("complete");
        assertEquals("start 5", events.get(0));
        assertEquals("100%", events.get(events.size() - 2));
        assertEquals("complete 5 100000", events.get(events.size() - 1));
    }

    @Test
    public void failedDownloadReportsErrorAndLeavesNoFile() throws Exception {
        File file = new File(context.getCacheDir(), "post.mp4_temp");
        Downloader downloader = downloader();
        downloader.download(6, server.baseUrl() + "test/short", file.getPath());
        downloader.download(7, server.baseUrl() + "test/none", file.getPath() + "2");
        awaitEvent("error 6");
        awaitEvent("error 7");
        assertTrue(events.toString(), events.contains("error 6") && events.contains("error 7"));
        assertFalse(events.toString(), events.toString().contains("complete"));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + "2").exists());
    }
}
