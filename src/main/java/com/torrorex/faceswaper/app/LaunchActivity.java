/*
 * Splash screen that loads startup data, asks for camera and storage permissions where runtime
 * permissions apply, and opens MainFragmentActivity no sooner than two seconds after start. The
 * data callback, the permission check and a cache request all report through messageHandler, which
 * keeps the dataReady and waitForDelay flags in step. MSG_LOAD_DONE marks the data ready and
 * schedules MSG_DELAY_ENTER only while waitForDelay is true. MSG_DELAY_ENTER sets the user type
 * from the network state and the stored limit state, then starts the main screen. Once per date it
 * also queues an upload task and a cache check.
 */
package com.torrorex.faceswaper.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.arcsoft.photo.faceswap.R;
import com.torrorex.faceswaper.activity.BaseActivity;
import com.torrorex.faceswaper.activity.MainFragmentActivity;
import com.torrorex.faceswaper.gift.GiftAnimView;
import com.torrorex.faceswaper.gift.GiftManager;
import com.torrorex.faceswaper.listener.DataListener;
import com.torrorex.faceswaper.loader.DataLoader;
import com.torrorex.faceswaper.loader.DataLoaderImpl;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.faceswaper.request.cache.CacheRecord;
import com.torrorex.faceswaper.request.cache.CacheWriteTask;
import com.torrorex.faceswaper.request.upload.UploadTask;
import com.torrorex.faceswaper.util.BitmapUtils;
import com.torrorex.faceswaper.util.DateUtil;
import com.torrorex.faceswaper.util.DeviceUtils;
import com.torrorex.faceswaper.util.NetworkUtils;
import com.torrorex.faceswaper.util.PermissionUtil;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class LaunchActivity extends BaseActivity {
    /**
     * Message codes for messageHandler; code 100 carries a cache request response.
     */
    static final int MSG_DELAY_ENTER = 999;
    static final int MSG_LOAD_DONE = 111;
    private long startTime;
    /**
     * True while entry may be scheduled. On Android M and later it stays false until both
     * permissions are granted, so data that arrives first only sets dataReady.
     */
    private boolean waitForDelay = true;
    private boolean dataReady = false;
    private View launchLayout;
    /**
     * Counts checkPermissions calls; after 10 the screen stops asking and shows a toast.
     */
    private int permissionRetries = 0;

    DataLoader dataLoader;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        launchLayout = findViewById(R.id.launch_main_layout);
        startTime = System.currentTimeMillis();

        final int sdk = Build.VERSION.SDK_INT;
        // Below Android M permissions are granted at install, so there is nothing to ask for.
        boolean alreadyGot = sdk < Build.VERSION_CODES.M;
        // Loading starts before the permission request, so data and permissions can finish in
        // either order; both orders lead to a MSG_LOAD_DONE handled while waitForDelay is true.
        loadStartupData();
        if (!alreadyGot) {
            waitForDelay = false;
            checkPermissions();
        }
    }

    private void checkPermissions() {
        // Each call asks for the first missing permission and returns; onRequestPermissionsResult
        // calls it again, so camera is settled before storage is asked for.
        ++permissionRetries;
        if (permissionRetries > 10) {
            Toast.makeText(LaunchActivity.this, R.string.must_allow_permissions, Toast.LENGTH_LONG).show();
            return;
        }
        PermissionUtil.requestCameraPermissions(LaunchActivity.this, launchLayout);
        if (!PermissionUtil.isCameraGranted()) {
            return;
        }
        PermissionUtil.requestStoragePermissions(LaunchActivity.this, launchLayout);
        if (!PermissionUtil.isStorageGranted()) {
            return;
        }
        // With both permissions granted, entry is allowed; if the data arrived while waiting,
        // MSG_LOAD_DONE is sent again so the delayed entry is scheduled now.
        waitForDelay = true;
        if (dataReady) {
            messageHandler.sendEmptyMessage(MSG_LOAD_DONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionUtil.handlePermissionResult(requestCode, permissions, grantResults);
        // The recheck runs 100ms later on messageHandler rather than inside the result callback.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPermissions();
            }
        }, 100);
    }

    public static String bytesToHex(byte[] bytes) {
        String hexString = null;
        // Null or empty input returns null. Each byte is masked to 0..255 and padded to two
        // lowercase hex digits, e.g. {10, -1} gives 0aff.
        if (bytes != null && bytes.length > 0) {
            StringBuilder stringBuilder = new StringBuilder("");
            for (int i = 0; i < bytes.length; i++) {
                int v = bytes[i] & 0xFF;
                String hv = Integer.toHexString(v);
                if (hv.length() < 2) {
                    stringBuilder.append(0);
                }
                stringBuilder.append(hv);
            }
            hexString = stringBuilder.toString();
        }
        return hexString;
    }

    /**
     * 加载启动数据
     */
    private void loadStartupData() {
        dataLoader = new DataLoaderImpl();
        dataLoader.load(context, handler, new DataListener() {
            @Override
            public void onDataLoaded(List<MusicItem> musicList) {
                // The callback stores the music list in UserManager and then reports the data
                // ready through messageHandler.
                GiftManager.init(context);
                UserManager.getInstance().setMusicList(musicList);
                messageHandler.sendEmptyMessage(MSG_LOAD_DONE);
            }
        });
        try {
            String currentDate = DateUtil.format(new Date());
            String lastUploadDate = NetworkUtils.getLastUploadDate(context);
            // The date is saved before the upload is queued, so at most one upload task is queued
            // per date string, even if that upload fails.
            if (!lastUploadDate.equals(currentDate) && NetworkUtils.isUploadEnabled(context)) {
                NetworkUtils.setLastUploadDate(context, currentDate);
                String cc = NetworkUtils.getCountryCode(context);
                String channel = NetworkUtils.getChannel(context);
                String androidId = DeviceUtils.getUid(context);
                String key = NetworkUtils.getKey(context);
                String userId = NetworkUtils.getUserId(context);
                UploadTask task = new UploadTask(context, cc, channel, androidId, key, userId);
                HttpRequestQueue queue = new HttpRequestQueue();
                queue.addRequest(task);
            }
            String today = DateUtil.format(new Date());
            String lastCheckDate = NetworkUtils.getLastLimitCheckDate(context);
            // The check date is written only when the response arrives as a CacheRecord under
            // message 100, so a failed request is tried again on the next launch.
            if (!lastCheckDate.equals(today)) {
                Log.e("123", "read:" + NetworkUtils.getLimitState(context));
                CacheWriteTask task = new CacheWriteTask(context, NetworkUtils.getLimitState(context));
                HttpRequestQueue queue = new HttpRequestQueue();
                queue.setCallback(new HttpRequestQueue.HttpCallback() {
                    @Override
                    public void onRequestFailed(int requestId) {

                    }

                    @Override
                    public void onRequestSuccess(int requestId, HttpResponse response) {
                        Message message = new Message();
                        message.what = 100;
                        message.obj = response;
                        messageHandler.sendMessage(message);
                    }
                });
                queue.addRequest(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * 绑定礼品刷新事件
     */
    private void bindGiftRefresh() {
        final GiftAnimView animView = (GiftAnimView) findViewById(R.id.gift_anim_view);
        Button btn = (Button) findViewById(R.id.btn_refresh);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // giftIndex cycles through GiftManager.gifts; with three gifts, successive clicks
                // play 0, 1, 2, 0.
                int index = (giftIndex++) % GiftManager.gifts.length;
                animView.startAnim(GiftManager.loadGift(context, GiftManager.gifts[index]));
            }
        });
    }

    int giftIndex = 0;
    /**
     * Created during activity construction on the main thread, so every message is handled on the
     * main looper, including those sent from the data callback and the request queue callback.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DONE:
                    dataReady = true;
                    if (waitForDelay) {
                        // Waits out the rest of two seconds from onCreate: data ready after 500ms
                        // gives a 1500ms delay, and data ready after 2500ms gives 0.
                        long delay = 2000 - (System.currentTimeMillis() - startTime);
                        delay = delay <= 0 ? 0 : delay;
                        sendEmptyMessageDelayed(MSG_DELAY_ENTER, delay);
                    }
                    break;
                case MSG_DELAY_ENTER:
                    // Every branch starts MainFragmentActivity on fragment 0 and finishes; only
                    // the user type differs. Connected with limit state 2 gives type 2, connected
                    // with any other state gives type 1, and no connection gives type 2 after a
                    // toast.
                    if (NetworkUtils.isConnected(context)) {
                        int limit = NetworkUtils.getLimitState(context);
                        if (limit == 2) {
                            UserManager.getInstance().setUserType(2);
                            Intent intent2 = new Intent(context, MainFragmentActivity.class);
                            intent2.putExtra("FIRST_FRAGMENT", 0);
                            startActivity(intent2);
                            finish();
                        } else {
                            UserManager.getInstance().setUserType(1);
                            Intent intent = new Intent(context, MainFragmentActivity.class);
                            intent.putExtra("FIRST_FRAGMENT", 0);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        ToastUtils.show(context, R.string.network_connacation_err);
                        UserManager.getInstance().setUserType(2);
                        Intent intent = new Intent(context, MainFragmentActivity.class);
                        intent.putExtra("FIRST_FRAGMENT", 0);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case 100:
                    // Any other response object is ignored, leaving the check date unset. This
                    // case falls through to default, which only breaks.
                    if (msg.obj instanceof CacheRecord) {
                        String time = DateUtil.format(new Date());
                        NetworkUtils.setLastLimitCheckDate(context, time);
                        CacheRecord cacheRecord = (CacheRecord) msg.obj;
                        NetworkUtils.setLimitState(context, cacheRecord.state);
                        Log.e("123", "write:" + cacheRecord.state);
                    }
                default:
                    break;
            }
        }
    };

    private void cacheVideoFrames() {
        // Runs on a background thread: for each named video under the prefix folder, it saves a
        // full-quality JPEG of a decoded frame beside the video, then reports the data ready.
        new Thread() {
            @Override
            public void run() {
                String prefix = Environment.getExternalStorageDirectory() + File.separator + "toolwiz" + File.separator + "faceswap";
                String[] videos = new String[] {"0211_1", "0211_2", "0211_3", "0211_4", "0211_5", "0211_6", "0211_7", "0211_10"};
                for (String videoName : videos) {
                    String realpath = prefix + File.separator + videoName + ".mp4";
                    Bitmap thumbnail = BitmapUtils.decodeVideoFrame(realpath);
                    File dir = new File(prefix);
                    File file = new File(dir, videoName + ".jpg");
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    thumbnail.recycle();
                }
                messageHandler.sendEmptyMessage(MSG_LOAD_DONE);
            }
        }.start();
    }
}
