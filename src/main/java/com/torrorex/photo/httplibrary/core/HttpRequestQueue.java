/*
 * Runs each added request on a shared thread pool and posts exactly one result back to the main
 * thread. The worker path is send, then the request's parse, then keepAnswer. Any exception along
 * that path leaves the response null, which deliver turns into onRequestFailed. The callback is
 * read on the main thread only when the result is delivered, so a callback replaced in the
 * meantime decides who hears it.
 */
package com.torrorex.photo.httplibrary.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests over HttpURLConnection off the main thread. Each answer or failure comes back on
 * the main thread to the callback, with the request's id.
 */
public class HttpRequestQueue {
    private static final String TAG = "HttpRequestQueue";
    /**
     * One cached pool shared by every queue, so requests run in parallel and results can arrive in
     * any order; callers match them by id.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface HttpCallback {
        /** No answer, an HTTP error status, or an answer that could not be read. */
        void onRequestFailed(int requestId);

        void onRequestSuccess(int requestId, HttpResponse response);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile HttpCallback callback;

    public void setCallback(HttpCallback callback) {
        this.callback = callback;
    }

    public void addRequest(final HttpRequest<?> request) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response = null;
                try {
                    String text = send(request);
                    response = request.parse(text);
                    // A null from parse counts as a failure and is not cached; if keeping the
                    // answer throws, the already parsed response is still delivered as a success.
                    if (response != null) {
                        request.keepAnswer(text);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "request " + request.id + " to " + request.url + " failed", e);
                }
                deliver(request.id, response);
            }
        });
    }

    private void deliver(final int id, final HttpResponse response) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                HttpCallback target = callback;
                // With no callback set, the result is dropped rather than kept for later.
                if (target == null) {
                    return;
                }
                if (response == null) {
                    target.onRequestFailed(id);
                } else {
                    target.onRequestSuccess(id, response);
                }
            }
        });
    }

    private static String send(HttpRequest<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            // 15 s to connect and 30 s between reads; either timeout throws and is reported as a
            // failure.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(request.body().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // Any status other than 200 fails before the body is read, so an error page is never
            // parsed.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                text.write(buffer, 0, n);
            }
            in.close();
            // The whole answer is buffered in memory and decoded as UTF-8, whatever charset the
            // server names.
            return text.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
