/*
 * Publishes a community post from a local media file. It shows a preview frame, and when share is
 * tapped it fetches an upload token, saves the preview bitmap and uploads it as a JPEG, then
 * uploads the media file itself, and finally sends a release request carrying both upload keys,
 * the topic text and the media kind. Each network and upload callback hands its result to the
 * handler as a numbered message, and handleMessage starts the next step, so the steps run one
 * after another in that order. The token, the two upload keys and uploadedImageUrl carry state
 * from one step to the next. The loading dialog stays up until a success or failure message
 * dismisses it.
 */
package com.torrorex.faceswaper.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.request.release.ReleaseRequest;
import com.torrorex.faceswaper.request.release.ReleaseResponse;
import com.torrorex.faceswaper.net.token.TokenRequest;
import com.torrorex.faceswaper.net.token.TokenResponse;
import com.torrorex.faceswaper.util.BitmapUtils;
import com.torrorex.faceswaper.util.HashUtils;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.faceswaper.util.StringUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONObject;

public class CreatePostsActivity extends BaseActivity implements View.OnClickListener, HttpRequestQueue.HttpCallback,
        UpCancellationSignal, UpCompletionHandler, UpProgressHandler {

    /**
     * Static, so it is built by the first onCreate and then shared by every instance; each
     * instance still makes its own UploadManager from it.
     */
    public static Configuration uploadConfig;

    ImageView backButton;
    EditText sayEdit;
    ImageView imageView;
    ImageView blurView;
    ImageView shareButton;

    /**
     * Set only in onRequestSuccess for the token request and passed to both uploads, so neither
     * upload may start before message 20101 has been handled.
     */
    private String token;

    private HttpRequestQueue httpManager;
    private UploadManager uploadManager;

    private String fileSuffix;
    private String mimeType;
    private String mediaPath;

    /**
     * Returned to the upload manager through isCancelled. Both upload methods skip their put while
     * it is true, and requestToken clears it at the start of every attempt.
     */
    private boolean cancelled = false;
    /**
     * The keys of the two uploads; progress and complete compare the reported key against them to
     * tell which upload the callback belongs to.
     */
    String videoKey;
    String imageKey;


    /**
     * Read from the "kind" extra with default 1: 1 selects MP4 settings and any other value
     * selects JPEG settings. It is sent unchanged with the release request.
     */
    private int mediaKind;
    UserInfo user;

    LoadingDialog progressDialog;

    String topic;

    /**
     * Key of the uploaded preview image, or empty when saving or uploading it failed; the release
     * request sends whichever value it holds.
     */
    private String uploadedImageUrl;

    /**
     * Preview shown on screen; the same bitmap is later saved and uploaded as the post image.
     */
    Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_posts);
        backButton = (ImageView) findViewById(R.id.iv_left);
        sayEdit = (EditText) findViewById(R.id.et_say);
        imageView = (ImageView) findViewById(R.id.iv_image);
        blurView = (ImageView) findViewById(R.id.iv_blur);
        shareButton = (ImageView) findViewById(R.id.iv_share);

        backButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);

        context = CreatePostsActivity.this;

        if (httpManager == null) {
            httpManager = new HttpRequestQueue();
            httpManager.setCallback(this);
        }

        // Files above the threshold go up in chunks: a 1 MB file, for example, is over 512 KB and
        // is sent as four 256 KB chunks.
        if (uploadConfig == null) {
            uploadConfig = new Configuration.Builder()
                    .chunkSize(256 * 1024)  //分片上传时，每片的大小
                    .putThreshhold(512 * 1024)  // 启用分片上传阀值
                    .connectTimeout(20) // 链接超时
                    .responseTimeout(20) // 服务器响应超时
                    .zone(Zone.zone0) // 设置区域
                    .build();
        }

        if (uploadManager == null) {
            uploadManager = new UploadManager(uploadConfig);
        }

        // Created here but shown only when share is tapped.
        progressDialog = new LoadingDialog(context, getString(R.string.txt_uploading), 0, 0);

        loadIntentData();
    }

    protected void loadIntentData() {
        user = UserManager.getInstance().getUserInfo(context);

        if (getIntent() == null) {
            finish();
            return;
        }

        mediaPath = getIntent().getStringExtra("path");
        mediaKind = getIntent().getIntExtra("kind", 1);

        if (mediaKind == 1) {
            mimeType = "video/mp4";
            fileSuffix = ".mp4";
        } else {
            mimeType = "image/jpeg";
            fileSuffix = ".jpg";
        }

        // A missing path closes the screen before any decoding is tried.
        if (mediaPath == null) {
            ToastUtils.show(context, "mediaPath == null");
            finish();
        } else {
            if (user.id == 0) {
                ToastUtils.show(context, "user == null");
                finish();
            }

            // The path is first decoded as an image; if that yields no bitmap it is treated as a
            // video and a frame is taken from it.
            bitmap = BitmapUtils.decodeBitmap(mediaPath);
            if (bitmap == null) {
                bitmap = BitmapUtils.decodeVideoFrame(mediaPath);
            }


            if (bitmap != null && !bitmap.isRecycled()) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * 七牛获取tokeN
     */
    public void requestToken() {
        // Clearing the flag here lets a new attempt upload even after an earlier one was
        // cancelled. The reply comes back under request id 10101.
        cancelled = false;
        String url = ServerConfig.getBaseUrl(context) + "app/gettoken.php";
        TokenRequest request = new TokenRequest(context, 10101, "gettoken", url);
        httpManager.addRequest(request);
    }

    /**
     * 保存Bitmap，然后上传到服务器
     */
    private void saveAndUploadBitmap() {
        // The bitmap is written to a file on a separate thread. If saving fails, the image URL is
        // left empty and message 20098 still moves on to the media upload, so the post is released
        // without an image.
        new Thread() {
            @Override
            public void run() {
                super.run();

                String path = BitmapUtils.saveBitmap(context, bitmap);
                if (StringUtils.isEmpty(path)) {
                    uploadedImageUrl = "";
                    handler.sendEmptyMessage(20098);
                } else {
                    uploadImage(path);
                }
            }
        }.start();
    }

    public void uploadVideo() {

        if (!cancelled && mediaPath != null) {
            // The key is the hash of the path with the current milliseconds appended, plus the
            // suffix, so uploading the same file twice gives two different keys.
            String key = mediaPath + System.currentTimeMillis();
            key = HashUtils.hash(key) + fileSuffix;
            videoKey = key;

            // Passing this as the progress handler and the cancellation signal sends progress to
            // progress() and cancellation checks to isCancelled().
            UploadOptions uploadOptions = new UploadOptions(null, mimeType, false, this, this);
            uploadManager.put(mediaPath, videoKey, token, this, uploadOptions);
        }
    }

    /**
     * Called from the saving thread. It always uses the ".jpg" suffix and the image/jpeg type,
     * whatever the media kind.
     */
    public void uploadImage(String path) {
        if (!cancelled && path != null) {

            String key = path + System.currentTimeMillis();
            key = HashUtils.hash(key) + ".jpg";
            imageKey = key;
            UploadOptions uploadOptions = new UploadOptions(null, "image/jpeg", false, this, this);
            uploadManager.put(path, imageKey, token, this, uploadOptions);
        }
    }

    @Override
    public void onRequestFailed(int requestId) {
        // The token request 10101 maps to 20100 and the release request 10010 maps to 20029. Any
        // other id leaves what at 0, which has no case in handleMessage.
        Message msg = new Message();
        switch (requestId) {
            case 10101:
                msg.what = 20100;
                break;

            case 10010:
                msg.what = 20029;
                break;
        }
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse httpResponse) {
        Message msg = new Message();
        switch (requestId) {
            case 10101:
                if (httpResponse instanceof TokenResponse) {
                    TokenResponse response = (TokenResponse) httpResponse;
                    token = response.getToken();
                }
                // 20101 is sent even if the response is not a TokenResponse; in that case token
                // keeps its earlier value.
                msg.what = 20101;
                break;

            case 10010:
                if (httpResponse instanceof ReleaseResponse) {
                    msg.obj = httpResponse;
                    msg.what = 20030;
                }
                break;
        }
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void progress(String key, double percent) {
        // Only the media upload's progress is forwarded; progress from the image upload is
        // dropped.
        if (key.equals(videoKey)) {
            Message message = new Message();
            message.what = 20028;
            message.obj = percent;
            handler.sendMessage(message);
        }
    }

    @Override
    public void complete(String key, ResponseInfo info, JSONObject response) {
        Message message = new Message();
        // The media upload's result becomes 20026 with its key, or 20027 with the error. A
        // successful image upload stores its key and continues with 20098. A failed image upload
        // also ends in 20027, which stops the chain.
        if (key.equals(videoKey)) {
            if (info.isOK()) {
                message.what = 20026;
                message.obj = key;
            } else {
                message.what = 20027;
                message.obj = info.error;
            }
            handler.sendMessage(message);
        } else if (key.equals(imageKey)) {
            if (info.isOK()) {
                uploadedImageUrl = key;
                handler.sendEmptyMessage(20098);
            } else {
                uploadedImageUrl = "";
                message.what = 20027;
                message.obj = info.error;
                handler.sendMessage(message);
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Messages that arrive once the activity is finishing are dropped, so no later step starts
        // on a closing screen.
        if (!isFinishing()) {
            switch (msg.what) {

                case 20101:
                    // 保存Bitmap并上传到图片服务器
                    saveAndUploadBitmap();
                    break;

                case 20100:
                    ToastUtils.show(context, R.string.toast_get_token_fail);
                    if (progressDialog != null) progressDialog.dismiss();
                    break;

                case 20098:
                    uploadVideo();
                    break;

                case 20026:
                    String key = (String) msg.obj;
                    // An empty caption is replaced by the default topic before the release request
                    // is built.
                    if (StringUtils.isEmpty(topic)) {
                        topic = "#Face Swap#";
                    }
                    ReleaseRequest mRequest = new ReleaseRequest(context, user, key, uploadedImageUrl, topic, mediaKind);
                    httpManager.addRequest(mRequest);
                    break;

                case 20028:
                    // The video is still going up: the loading dialog's timeout starts again.
                    if (progressDialog != null) progressDialog.resetTimeout(LoadingDialog.DEFAULT_TIMEOUT);
                    break;

                case 20027:
                    ToastUtils.show(context, R.string.toast_upload_photo_fail);
                    if (progressDialog != null) progressDialog.dismiss();
                    break;

                case 20030:
                    if (msg.obj instanceof ReleaseResponse) {
                        ReleaseResponse response = (ReleaseResponse) msg.obj;
                        // Code 0 means the post went live: it is added to the user's posts, and a
                        // positive postStatus or score from the reply is stored. Code -1 and any
                        // other code only show a toast.
                        if (response.code == 0) {
                            ToastUtils.show(context, R.string.txt_release_success);
                            int mScore = response.score;
                            int postStatus = response.postStatus;
                            CommunityPost post = response.post;
                            UserManager.getInstance().addPost(post);
                            if (postStatus > 0) {
                                user.postStatus = postStatus;
                                UserManager.getInstance().saveUserInfo(context, user);
                            }
                            if (mScore > 0) {
                                UserManager.getInstance().addScore(mScore);
                            }

                        } else if (response.code == -1) {
                            ToastUtils.showLong(context, R.string.txt_check_sex);
                        } else {
                            ToastUtils.showLong(context, R.string.toast_upload_fail);
                        }
                    }
                    // In every outcome of the release reply the dialog closes and the screen is
                    // left.
                    if (progressDialog != null) progressDialog.dismiss();
                    // An exception from onBackPressed is printed instead of ending the app.
                    try {
                        onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 20029:
                    ToastUtils.show(context, R.string.network_time_out);
                    if (progressDialog != null) progressDialog.dismiss();
                    break;

                case 20097:
                    if (progressDialog != null) progressDialog.dismiss();
                    ToastUtils.show(context, R.string.txt_check_sex);
                    break;

                case 20096:
                    // Runs the same length check as the share button, but without showing or
                    // dismissing the dialog.
                    topic = sayEdit.getText().toString();
                    if (topic.length() > 140) {
                        ToastUtils.show(context, R.string.txt_say_something_long);
                        break;
                    }
                    requestToken();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_left:
                this.onBackPressed();
                break;

            case R.id.iv_share:
                // The dialog is shown before the length check and dismissed again if the caption
                // is too long. For example, 141 characters is rejected, while 140 or fewer go on
                // to the token request.
                progressDialog.show();
                topic = sayEdit.getText().toString();
                if (topic.length() > 140) {
                    progressDialog.dismiss();
                    ToastUtils.show(context, R.string.txt_say_something_long);
                } else {
                    requestToken();
                }
                break;
        }
    }
}
