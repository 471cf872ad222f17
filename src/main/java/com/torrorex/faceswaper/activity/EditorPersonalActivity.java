/*
 * Shows and edits the signed-in user's profile: avatar, nickname and coin balance, plus rows for
 * signing out, recharging, the user agreement and, for admins, community management. The HTTP
 * queue and upload callbacks only turn results into Message codes and send them to handler.
 * handleMessage then updates the views and the UserManager record. Changing the avatar is a chain:
 * gallery pick, a 200x200 JPEG copy in a cache folder, an upload-token request, the file upload,
 * then an UploadAvatarRequest carrying the stored key. Profile edits are saved through UserManager
 * and announced with notifyUserInfoChanged.
 */
package com.torrorex.faceswaper.activity;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.torrorex.faceswaper.account.AccountHelper;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.dialog.UserNameDialog;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.net.avatar.UploadAvatarRequest;
import com.torrorex.faceswaper.net.avatar.UploadAvatarResponse;
import com.torrorex.faceswaper.net.coins.CoinsRequest;
import com.torrorex.faceswaper.net.coins.CoinsResponse;
import com.torrorex.faceswaper.net.name.ModifyNameRequest;
import com.torrorex.faceswaper.net.name.ModifyNameResponse;
import com.torrorex.faceswaper.net.token.TokenRequest;
import com.torrorex.faceswaper.net.token.TokenResponse;
import com.torrorex.faceswaper.util.HashUtils;
import com.torrorex.faceswaper.util.ImageOptions;
import com.torrorex.faceswaper.util.ServerConfig;
import com.torrorex.faceswaper.util.StorageUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.faceswaper.view.CornerImageView;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;
import android.text.TextUtils;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

public class EditorPersonalActivity extends BaseActivity implements View.OnClickListener,
        UserNameDialog.OnNameConfirmListener, HttpRequestQueue.HttpCallback,
        UpCancellationSignal, UpCompletionHandler, UpProgressHandler {

    RelativeLayout headLayout;
    RelativeLayout changePwdLayout;
    RelativeLayout adminLayout;
    TextView nameText, coinsText, agreementText;
    CornerImageView headImage;

    LoadingDialog progressDialog;
    UserInfo userInfo;
    /**
     * Created only when a user with a nonzero id is present; it is removed again in onDestroy.
     */
    AccountListener userInfoListener;
    private HttpRequestQueue httpQueue;
    /**
     * Non-empty once the avatar has been shown, which makes later onResume calls return early
     * instead of reloading the avatar and name.
     */
    String avatarUrl;
    /**
     * First holds the gallery file path, then is switched to the cached JPEG copy if writing that
     * copy succeeds; uploadHead sends whichever path it holds at that moment.
     */
    String localHeadPath;
    private UploadManager uploadManager;
    /**
     * Static, so it is built once by the first instance to reach onCreate and reused by every
     * later instance.
     */
    public static Configuration uploadConfig;//文件上传配置
    private boolean cancelled = false;
    /**
     * Filled when the token request succeeds and read by uploadHead; it is not cleared between
     * uploads.
     */
    private String uploadToken = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor_personal);
        headLayout = (RelativeLayout) findViewById(R.id.layout_head);
        nameText = (TextView) findViewById(R.id.tv_name);
        coinsText = (TextView) findViewById(R.id.tv_coins);
        headImage = (CornerImageView) findViewById(R.id.iv_head);
        headLayout.setOnClickListener(this);
        findViewById(R.id.iv_left).setOnClickListener(this);
        findViewById(R.id.layout_change_name).setOnClickListener(this);
        adminLayout = (RelativeLayout)findViewById(R.id.layout_admin);
        adminLayout.setOnClickListener(this);

        findViewById(R.id.tv_sign_up).setOnClickListener(this);
        findViewById(R.id.tv_recharge).setOnClickListener(this);
        changePwdLayout = (RelativeLayout) findViewById(R.id.layout_change_pwd);
        changePwdLayout.setOnClickListener(this);
        agreementText = (TextView) findViewById(R.id.tv_agree);
        String s = context.getString(R.string.txt_user_agreement_title);
        SpannableString spannableString = new SpannableString(s);
        // The span covers the whole title string, from 0 to its length, so tapping anywhere on it
        // opens the agreement screen.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                startActivity(new Intent(context, UserAgreementActivity.class));
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
            }
        }, 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        agreementText.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        agreementText.setMovementMethod(LinkMovementMethod.getInstance());
        progressDialog = new LoadingDialog(context, 0, 0);
        progressDialog.setCanceledOnTouchOutside(true);
        if (httpQueue == null) {
            httpQueue = new HttpRequestQueue();
            httpQueue.setCallback(this);
        }
        if (uploadConfig == null) {
            // Files past the 512 KB threshold are sent in 256 KB pieces, so a 1 MB file goes up as
            // four pieces; smaller files go in one request. Both timeouts are 20 seconds.
            uploadConfig = new Configuration.Builder()
                    .chunkSize(256 * 1024)  //分片上传时，每片的大小
                    .putThreshhold(512 * 1024)  // 启用分片上传阀值
                    .connectTimeout(20) // 链接超时
                    .responseTimeout(20) // 服务器响应超时
                    .zone(Zone.zone0) // 存储区域
                    .build();
        }
        if (uploadManager == null) {
            uploadManager = new UploadManager(uploadConfig);
        }
        userInfo = UserManager.getInstance().getUserInfo(context);
        // A missing record or an id of 0 leaves the admin row, coin text and listener untouched,
        // and no coin query is sent.
        if (userInfo != null && userInfo.id != 0) {
            adminLayout.setVisibility(userInfo.isAdmin ? View.VISIBLE : View.GONE);
            // A loginType of 1 hides the change-password row.
            if(userInfo.loginType == 1){
                changePwdLayout.setVisibility(View.GONE);
            }
            coinsText.setText(String.valueOf(userInfo.gold));
            userInfoListener = new com.torrorex.faceswaper.manager.AccountListenerAdapter() {
                @Override
                public void onGoldChanged(int coins) {
                    super.onGoldChanged(coins);
                    // Gold change events can arrive after the screen starts finishing; the check
                    // skips the view update then.
                    if (!isFinishing() && coinsText != null) {
                        coinsText.setText(String.valueOf(coins));
                    }
                }

                @Override
                public void onLogout() {
                    super.onLogout();
                    finish();
                }
            };
            UserManager.getInstance().addListener(userInfoListener);
            // The reply returns through onRequestSuccess or onRequestFailed under request code
            // 10033.
            CoinsRequest coinsRequest = new CoinsRequest(context, userInfo.userKey);
            httpQueue.addRequest(coinsRequest);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        userInfo = UserManager.getInstance().getUserInfo(context);
        // The avatar and name load only while avatarUrl is empty. If the user has no headUrl,
        // avatarUrl stays empty, so every resume reads the record again.
        if (!TextUtils.isEmpty(avatarUrl) || userInfo == null)
            return;
        avatarUrl = userInfo.headUrl;
        if (!TextUtils.isEmpty(avatarUrl))
            loadHeadImage(avatarUrl);
        nameText.setText(userInfo.name);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UserManager.getInstance().removeListener(userInfoListener);
    }

    public void loadHeadImage(String headUrl) {
        // The query suffix asks the image server for a version 200 wide, which matches the size of
        // the picked-image copy.
        String url = headUrl + "?imageView2/0/w/200";
        ImageLoader.getInstance().displayImage(url, headImage, ImageOptions.AVATAR);
    }

    /**
     * 上传头像到七牛
     */
    public void uploadHead() {
        if (!cancelled && localHeadPath != null) {
            // Hashing the path together with the current time gives each attempt its own key, even
            // when the same file is uploaded twice.
            String photoKey = HashUtils.hash(localHeadPath + System.currentTimeMillis());
            // This activity serves as both the progress handler and the cancellation signal for
            // the upload; completion comes back through complete.
            UploadOptions opt = new UploadOptions(null, "image/jpeg", false, this, this);
            uploadManager.put(localHeadPath, photoKey, uploadToken, this, opt);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_head:
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Request code 100 is the one onActivityResult checks for.
                    startActivityForResult(intent, 100);
                } catch (Exception e) {
                    ToastUtils.show(context, R.string.txt_no_gallery);
                    e.printStackTrace();
                }
                break;
            case R.id.layout_change_pwd:
                break;
            case R.id.layout_change_name:
                UserNameDialog dialog = new UserNameDialog(context, this, false);
                dialog.show();
                break;
            case R.id.iv_left:
                onBackPressed();
                break;
            case R.id.tv_sign_up:
                AccountHelper.logout(context);
                // The empty UserInfo is saved before notifyLogout. The stored record is therefore
                // already cleared when listeners run, including this screen's own onLogout, which
                // calls finish.
                UserInfo userInfo = new UserInfo();
                UserManager.getInstance().saveUserInfo(context, userInfo);
                UserManager.getInstance().notifyLogout();
                onBackPressed();
                break;
            case R.id.tv_recharge:
                Intent intent = new Intent(this, GoldExplainActivity.class);
                intent.putExtra("title", getString(R.string.txt_recharge_for_personal));
                startActivity(intent);
                break;
            case R.id.layout_admin:
                startActivity(new Intent(this, CommunityManagerActivity.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            // Looks up the picked image's file path through the DATA column; a null cursor ends
            // the flow without any upload.
            Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
            if (null != cursor) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                localHeadPath = cursor.getString(columnIndex);
                cursor.close();
                // The image is decoded at 200x200 before it is re-encoded. Every outcome of the
                // load leads to showProgressAndRequestToken, so failure or cancellation uploads
                // the original gallery file instead of a copy.
                ImageLoader.getInstance().loadImage(ImageDownloader.Scheme.FILE.wrap(localHeadPath), new ImageSize(200, 200), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        showProgressAndRequestToken();
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        String path = StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/face";
                        File file = new File(path);
                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        // The file name is the hash of the gallery path, so picking the same image
                        // again overwrites the same cache file.
                        path = StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/face" + File.separator + HashUtils.hash(localHeadPath);
                        file = new File(path);
                        try {
                            FileOutputStream fos = new FileOutputStream(file);
                            // localHeadPath switches to the copy only when compression succeeds;
                            // otherwise the upload uses the original path.
                            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
                                fos.close();
                                localHeadPath = path;
                                showProgressAndRequestToken();
                            } else {
                                fos.close();
                                showProgressAndRequestToken();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showProgressAndRequestToken();
                        }

                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                        showProgressAndRequestToken();
                    }
                });
            }
        }
    }

    private void showProgressAndRequestToken() {
        progressDialog.show();
        requestToken();
    }

    public void requestToken() {
        // Clearing the flag lets the upload that follows a successful token reply go ahead through
        // uploadHead.
        cancelled = false;
        String baseUrl = ServerConfig.getBaseUrl(context);
        // Request code 10101; a successful reply posts 20101, which triggers uploadHead, and a
        // failure posts 20100, which shows a toast and hides the progress dialog.
        TokenRequest request = new TokenRequest(context, 10101, "gettoken", baseUrl + "app/gettoken.php");
        httpQueue.addRequest(request);
    }

    /**
     * Results go through handler so handleMessage does the UI work and can drop it once the
     * screen is finishing. An unlisted request code posts what = 0, which matches no case.
     */
    @Override
    public void onRequestFailed(int requestId) {
        Message message = new Message();
        switch (requestId) {
            case 10013: // 上传头像
                message.what = 20035;
                break;
            case 10023: // 修改昵称
                message.what = 20058;
                break;
            case 10101: // 获取上传token
                message.what = 20100;
                break;
            case 10033: // 查询金币
                message.what = 40017;
                break;
        }
        if (handler != null)
            handler.sendMessage(message);
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        Message message = new Message();
        switch (requestId) {
            case 10013:
                if (response instanceof UploadAvatarResponse) {
                    UploadAvatarResponse uploadAvatarResponse = (UploadAvatarResponse) response;
                    // Defaults to the failure code, which is raised to 20036 with the new head URL
                    // only when status is 1. A response of another type leaves what at 0.
                    message.what = 20035;
                    //上传头像成功
                    if (uploadAvatarResponse.status == 1) {
                        message.what = 20036;
                        message.obj = uploadAvatarResponse.headUrl;
                    }
                }
                break;
            case 10023:
                if (response instanceof ModifyNameResponse) {
                    ModifyNameResponse modifyNameResponse = (ModifyNameResponse) response;
                    message.what = 20058;
                    //修改昵称成功
                    if (modifyNameResponse.status == 1) {
                        message.what = 20059;
                        message.obj = modifyNameResponse.userName;
                    }
                }
                break;
            case 10101:
                // 20101 is posted even when the response is not a TokenResponse; uploadToken then
                // keeps its earlier value.
                if (response instanceof TokenResponse) {
                    uploadToken = ((TokenResponse) response).getToken();
                }
                message.what = 20101;
                break;
            case 10033:
                message.what = 40018;
                // The raw response is passed on; handleMessage only applies it if it is a
                // CoinsResponse whose code is 0.
                message.obj = response;
                break;
        }
        if (handler != null)
            handler.sendMessage(message);
    }

    @Override
    protected void handleMessage(Message msg) {
        // Messages that arrive while the screen is finishing are dropped, so no toast or view
        // update runs on a closing activity.
        if(!isFinishing()){
            super.handleMessage(msg);
            switch (msg.what) {
                case 20058: // 修改昵称失败
                    ToastUtils.show(context, R.string.txt_request_set_user_name);
                    break;
                case 20101: // 获取token成功
                    uploadHead();
                    break;
                case 20036: // 上传头像成功
                    dismissProgress();
                    String userHead = (String) msg.obj;
                    // The new URL replaces the in-memory record before it is saved, so the saved
                    // record and listeners see the new avatar.
                    userInfo.headUrl = userHead;
                    loadHeadImage(userHead);
                    UserManager.getInstance().saveUserInfo(context, userInfo);
                    UserManager.getInstance().notifyUserInfoChanged();
                    break;
                case 20059: // 修改昵称成功
                    String newName = (String) msg.obj;
                    nameText.setText(newName);
                    userInfo.name = newName;
                    UserManager.getInstance().saveUserInfo(context, userInfo);
                    UserManager.getInstance().notifyUserInfoChanged();
                    break;
                case 40018: // 查询金币成功
                    if (msg.obj instanceof CoinsResponse) {
                        CoinsResponse response = (CoinsResponse) msg.obj;
                        if (response.code == 0) {
                            userInfo.gold = response.coins;
                            UserManager.getInstance().saveUserInfo(context, userInfo);
                            coinsText.setText(String.valueOf(userInfo.gold));
                        }
                    }
                    break;
                case 20035: // 上传头像失败
                    ToastUtils.show(context, R.string.txt_upload_head_fail);
                    dismissProgress();
                    break;
                case 20100: // 获取token失败
                    ToastUtils.show(context, R.string.toast_get_token_fail);
                    dismissProgress();
                    break;
                case 40017: // 查询金币失败
                    ToastUtils.show(context, R.string.txt_get_gold_fail);
                    break;
                case 20026: // 图片上传成功
                    String imgKey = (String) msg.obj;
                    // The key produced in uploadHead and returned by complete is sent to the
                    // server with the user id. The reply comes back as 20036 or 20035.
                    UploadAvatarRequest request = new UploadAvatarRequest(context, userInfo.id, imgKey);
                    httpQueue.addRequest(request);
                    break;
                case 20027: // 图片上传失败
                    ToastUtils.show(context, R.string.toast_upload_photo_fail);
                    dismissProgress();
                    break;
            }
        }
    }

    private void dismissProgress() {
        // Checking isShowing lets the failure paths call this even when no dialog is showing.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onNameConfirm(String newName) {
        // The reply returns under request code 10023; the name changes on screen only after a
        // status of 1.
        ModifyNameRequest modifyNameRequest = new ModifyNameRequest(context, userInfo.id, newName);
        httpQueue.addRequest(modifyNameRequest);
    }

    @Override
    public boolean isCancelled() {
        // Polled by the upload manager during put; requestToken resets it to false before each
        // attempt.
        return cancelled;
    }

    @Override
    public void complete(String key, ResponseInfo rinfo, JSONObject response) {
        Message message = new Message();
        // On success the message carries the stored key, which handleMessage needs for the avatar
        // request; on failure it carries the error text.
        if (rinfo.isOK()) {
            message.what = 20026;
            message.obj = key;
        } else {
            message.what = 20027;
            message.obj = rinfo.error;
        }
        handler.sendMessage(message);
    }

    @Override
    public void progress(String key, double percent) {

    }
}
