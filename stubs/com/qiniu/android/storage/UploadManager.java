/*
 * Stand-in for the Qiniu upload SDK's UploadManager. The cloud storage can't be had, so put() really
 * sends the file to the storage part of the server replacement: a POST of the file's bytes to
 * ServerConfig's base URL + "storage", with the key and the upload token the server issued
 * (app/gettoken.php). It runs off the main thread, polls the cancellation signal and reports progress
 * for each piece it writes, and calls the completion handler on the main thread with the storage's
 * JSON answer ({"key", "url"}) or the error it gave.
 */
package com.qiniu.android.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;
import com.torrorex.faceswaper.util.ServerConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class UploadManager {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Configuration config;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UploadManager(Configuration config) {
        this.config = config;
    }

    public void put(final String filePath, final String key, final String token,
                    final UpCompletionHandler completionHandler, final UploadOptions options) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                ResponseInfo info;
                JSONObject answer = null;
                HttpURLConnection connection = null;
                try {
                    File file = new File(filePath);
                    InputStream in = new FileInputStream(file);
                    try {
                        // A null options ends the upload here as a -1 error, while the SDK takes
                        // default options in its place.
                        connection = open(key, token, options.mimeType, file.length());
                        if (!send(in, file.length(), connection.getOutputStream(), key, options)) {
                            info = new ResponseInfo(-2, "cancelled by user");
                        } else {
                            int status = connection.getResponseCode();
                            JSONObject json = new JSONObject(read(status == 200
                                    ? connection.getInputStream() : connection.getErrorStream()));
                            info = new ResponseInfo(status, status == 200 ? null : json.optString("error"));
                            answer = status == 200 ? json : null;
                        }
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    info = new ResponseInfo(-1, String.valueOf(e));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final ResponseInfo result = info;
                final JSONObject response = answer;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        completionHandler.complete(key, result, response);
                    }
                });
            }
        });
    }

    private HttpURLConnection open(String key, String token, String mimeType, long length) throws Exception {
        // The SDK has no context; the application's is taken from the framework to read the setting.
        Context context = (Context) Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
        URL url = new URL(ServerConfig.getBaseUrl(context) + "storage?key=" + URLEncoder.encode(key, "UTF-8")
                + "&token=" + URLEncoder.encode(token, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(config.connectTimeout * 1000);
        connection.setReadTimeout(config.responseTimeout * 1000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(length);
        connection.setRequestProperty("Content-Type", mimeType);
        return connection;
    }

    /** Writes the file in pieces; false when the signal cancelled it before the last piece. */
    private boolean send(InputStream in, final long length, OutputStream out, final String key,
                         final UploadOptions options) throws Exception {
        byte[] piece = new byte[length > config.putThreshold ? config.chunkSize : (int) Math.max(length, 1)];
        long sent = 0;
        int n;
        while ((n = in.read(piece)) != -1) {
            if (options.cancellationSignal.isCancelled()) {
                return false;
            }
            out.write(piece, 0, n);
            sent += n;
            final double percent = (double) sent / length;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    options.progressHandler.progress(key, percent);
                }
            });
        }
        out.close();
        return true;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            text.write(buffer, 0, n);
        }
        in.close();
        return text.toString("UTF-8");
    }
}
