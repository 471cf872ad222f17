/*
 * Each download runs on a shared pool thread. report posts the start, fetch streams the body to
 * the file while posting progress, and then exactly one of complete or error follows. report
 * carries every event through one signature, with progress -1 marking a non-progress event. The
 * listener is read on the main thread as each post runs, so a listener swapped mid-download
 * receives the remaining events. Events of one download arrive in order through the single
 * main-thread handler, while those of parallel downloads interleave.
 */
package com.torrorex.photo.httplibrary.download;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL to a file off the main thread and reports to its listener on the main thread.
 * The callers pass a temporary path (their "_temp" names) and rename it in onDownloadComplete; a
 * download that fails or ends short deletes its file, so no partial file is left.
 */
public class Downloader {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public interface DownloadListener {
        void onDownloadStart(int id);

        /** progress is 0-100. */
        void onDownloadProgress(int id, long downloadedSize, long progress);

        void onDownloadComplete(int id, String filePath);

        void onDownloadError(int id, DownloadError error);
    }

    public static class DownloadError extends Exception {
        /**
         * The message is copied from the cause, so a listener can show it without unwrapping.
         */
        DownloadError(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile DownloadListener listener;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void download(final int id, final String url, final String filePath) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                report(id, 0, -1, null, null);
                File file = new File(filePath);
                try {
                    fetch(id, url, file);
                    report(id, 0, -1, filePath, null);
                } catch (IOException e) {
                    // The file is removed before the error is posted, so a listener never finds a
                    // partial file at the path.
                    file.delete();
                    report(id, 0, -1, null, new DownloadError(e));
                }
            }
        });
    }

    private void fetch(int id, String url, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status + " for " + url);
            }
            // -1 when the server sends no length; every chunk then reports progress 0, and the
            // final length check is skipped.
            long total = connection.getContentLength();
            File dir = file.getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            long done = 0;
            // Progress is posted only when the whole percentage changes: a 10 MB file read in 16
            // KB chunks takes at least 640 reads but gives at most 101 progress events.
            int lastProgress = -1;
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // The multiplication is done in long, so files over about 21 MB do not
                    // overflow; 49152 of 200000 bytes gives 24.
                    int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        report(id, done, progress, null, null);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A stream that ends before the announced length becomes an error here, which makes
            // download delete the file.
            if (total > 0 && done != total) {
                throw new IOException("ended after " + done + " of " + total + " bytes");
            }
        } finally {
            connection.disconnect();
        }
    }

    /** On the main thread: progress when progress >= 0, else complete when path is set, error when error is set, else start. */
    private void report(final int id, final long done, final int progress, final String path, final DownloadError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                DownloadListener target = listener;
                if (target == null) {
                    return;
                }
                // The order of the tests matters: complete and error are posted with progress -1,
                // and start is posted with everything empty.
                if (progress >= 0) {
                    target.onDownloadProgress(id, done, progress);
                } else if (path != null) {
                    target.onDownloadComplete(id, path);
                } else if (error != null) {
                    target.onDownloadError(id, error);
                } else {
                    target.onDownloadStart(id);
                }
            }
        });
    }
}
