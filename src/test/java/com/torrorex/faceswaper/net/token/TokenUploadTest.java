package com.torrorex.faceswaper.net.token;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import server.StorageArea;

/** A file put through the Qiniu client with a token from TokenRequest is stored and served back. */
@RunWith(RobolectricTestRunner.class)
public class TokenUploadTest extends AppTest {
    private final List<Double> progress = new ArrayList<>();
    private String token;
    private ResponseInfo info;
    private JSONObject answer;

    private void upload(File file, String key, String uploadToken) throws Exception {
        final Object[] done = {null};
        UploadManager manager = new UploadManager(new Configuration.Builder().chunkSize(256 * 1024)
                .putThreshhold(512 * 1024).connectTimeout(20).responseTimeout(20).zone(Zone.zone0).build());
        manager.put(file.getPath(), key, uploadToken, new UpCompletionHandler() {
            @Override
            public void complete(String doneKey, ResponseInfo responseInfo, JSONObject response) {
                info = responseInfo;
                answer = response;
                done[0] = doneKey;
            }
        }, new UploadOptions(null, "image/jpeg", false, new UpProgressHandler() {
            @Override
            public void progress(String progressKey, double percent) {
                progress.add(percent);
            }
        }, () -> false));
        await(() -> done[0] != null);
        assertEquals(key, done[0]);
    }

    @Test
    public void uploadWithIssuedTokenIsServedBackAndBadTokenIsRefused() throws Exception {
        final Object[] done = {null};
        HttpRequestQueue queue = new HttpRequestQueue();
        queue.setCallback(new HttpRequestQueue.HttpCallback() {
            @Override
            public void onRequestFailed(int requestId) {
                done[0] = "failed";
            }

            @Override
            public void onRequestSuccess(int requestId, HttpResponse response) {
                token = ((TokenResponse) response).getToken();
                done[0] = requestId;
            }
        });
        queue.addRequest(new TokenRequest(context, 10101, "gettoken", ServerConfig.getBaseUrl(context) + "app/gettoken.php"));
        await(() -> done[0] != null);
        assertEquals(10101, done[0]);

        byte[] bytes = new byte[600 * 1024];
        new Random(1).nextBytes(bytes);
        File file = new File(context.getCacheDir(), "cover.jpg");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        upload(file, "a1.jpg", token);
        assertTrue(info.error, info.isOK());
        assertEquals("[0.4266666666666667, 0.8533333333333334, 1.0]", progress.toString());
        String url = answer.getString("url");
        assertEquals(server.area(StorageArea.class).url("a1.jpg"), url);
        // the avatar screen asks for a scaled copy by query; the stored file is served
        assertArrayEquals(bytes, fetch(url + "?imageView2/0/w/200"));

        upload(file, "a2.jpg", "forged");
        assertFalse(info.isOK());
        assertEquals("bad token", info.error);
        assertNull(answer);
        assertNull(server.area(StorageArea.class).url("a2.jpg"));
    }

    private static byte[] fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
