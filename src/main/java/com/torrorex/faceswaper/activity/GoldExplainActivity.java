/*
 * Shows the user's gold balance, today's earnings and the gold tasks they can take up. On create
 * it loads the saved user, resets the daily counter when the stored date is not today, and queues
 * a gold-info request. A successful Facebook share of the app queues a share-reward request. Both
 * request results come to onRequestSuccess, which only turns them into handler messages, so every
 * view update happens in handleMessage. Today's earnings are kept in DailyCounterPrefs: the share
 * reward adds to them and onResume shows them again.
 */
package com.torrorex.faceswaper.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.model.AppInfo;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.api.GoldInfoApi;
import com.torrorex.faceswaper.api.ShareRewardApi;
import com.torrorex.faceswaper.util.AnimationUtil;
import com.torrorex.faceswaper.util.DateUtil;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 金币收入
 */
public class GoldExplainActivity extends BaseActivity implements View.OnClickListener, HttpRequestQueue.HttpCallback {

    private ImageView backIcon;

    private TextView titleView;
    private TextView goldView;
    private TextView todayView;

    /**
     * Four "+N" labels, one per task. loadGoldInfo sets each to 0, and updateCounts fills them
     * from DailyCounterPrefs once gold info has arrived.
     */
    private TextView daySignNumView;
    private TextView shareVideoNumView;
    private TextView likeVideoNumView;
    private TextView shareAppNumView;

    /**
     * Accept buttons for the post, like and share-app tasks, all handled in onClick.
     */
    private TextView shareAcceptView;
    private TextView likeAcceptView;
    private TextView shareAppAcceptView;
    private LinearLayout downloadLayout;
    private HttpRequestQueue requestManager;
    /**
     * 分享下载内容
     * 应用列表
     */
    List<AppInfo> downloadItems;

    LoadingDialog loadingDialog;
    TextView tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gold_explain);

        backIcon = (ImageView) findViewById(R.id.iv_left);
        titleView = (TextView) findViewById(R.id.tv_title);
        goldView = (TextView) findViewById(R.id.tv_gold);
        todayView = (TextView) findViewById(R.id.tv_today);
        daySignNumView = (TextView) findViewById(R.id.tv_day_sign_num);
        shareVideoNumView = (TextView) findViewById(R.id.tv_share_any_video_num);
        likeVideoNumView = (TextView) findViewById(R.id.tv_like_any_video_num);
        shareAppNumView = (TextView) findViewById(R.id.tv_share_app_num);
        shareAcceptView = (TextView) findViewById(R.id.tv_share_accept);
        likeAcceptView = (TextView) findViewById(R.id.tv_like_accept);
        shareAppAcceptView = (TextView) findViewById(R.id.tv_share_app_accept);
        downloadLayout = (LinearLayout) findViewById(R.id.layout_download);
        tips = (TextView) findViewById(R.id.tv_tips);
        // Must exist before loadGoldInfo runs at the end of onCreate, because that method shows
        // it.
        loadingDialog = new LoadingDialog(context, 0, 0);
        backIcon.setOnClickListener(this);
        shareAcceptView.setOnClickListener(this);
        likeAcceptView.setOnClickListener(this);
        shareAppAcceptView.setOnClickListener(this);
        shareAcceptView.setText(R.string.txt_accept_post);
        likeAcceptView.setText(R.string.txt_accept_like);
        shareAppAcceptView.setText(R.string.txt_accept_share_app);
        downloadLayout.setOnClickListener(this);

        requestManager = new HttpRequestQueue();
        // With this activity as callback, the gold-info and share-reward results both arrive in
        // onRequestSuccess and onRequestFailed.
        requestManager.setCallback(this);

        downloadItems = new ArrayList<>();
        // The SDK is initialized before the CallbackManager and ShareDialog are created. The
        // dialog reports back only because onActivityResult forwards results to callbackManager.
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(context);
        shareDialog.registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object result) {
                handleShareResult((Sharer.Result) result);
            }

            final void handleShareResult(Sharer.Result result) {
                // Reads the user field set by loadGoldInfo. Only a successful share queues this
                // request: cancel and error do nothing, so they earn no reward.
                ShareRewardApi.ApkRequest apkRequest = new ShareRewardApi.ApkRequest(context, user.id, 4, 0);
                requestManager.addRequest(apkRequest);
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
            }
        });
        loadGoldInfo();
    }

    /**
     * Set by loadGoldInfo. The share callback and the SHARE_RESPONSE handling read it later.
     */
    private UserInfo user;

    /**
     * With no saved user, or a user whose id is 0, it returns before touching any view, so no
     * dialog is shown and no request is sent.
     */
    private void loadGoldInfo() {
        user = UserManager.getInstance().getUserInfo(context);
        if (user == null || user.id == 0) {
            return;
        }
        goldView.setText(String.valueOf(user.gold));
        String date = DateUtil.format(new Date());
        // Example: if the stored date is the day before today's formatted date, the date becomes
        // today and the count becomes 0 before updateTodayEarning displays it.
        if (!DailyCounterPrefs.getDate(context).equals(date)) {
            // 跨天情况，重置
            DailyCounterPrefs.setDate(context, date);
            DailyCounterPrefs.setCount(context, 0);
        }
        updateTodayEarning();
        // Placeholders of 0 stay until the gold-info message makes updateCounts read the real
        // values.
        daySignNumView.setText(getString(R.string.txt_add, 0));
        shareVideoNumView.setText(getString(R.string.txt_add, 0));
        likeVideoNumView.setText(getString(R.string.txt_add, 0));
        shareAppNumView.setText(getString(R.string.txt_add, 0));
        if (loadingDialog != null) {
            loadingDialog.show();
        }
        GoldInfoApi.GoldInfoRequest goldInfoRequest = new GoldInfoApi.GoldInfoRequest(context);
        requestManager.addRequest(goldInfoRequest);
    }

    /**
     * Shows the stored daily count. The null guard lets onResume call it safely whatever state the
     * views are in.
     */
    private void updateTodayEarning() {
        if (todayView == null) {
            return;
        }
        todayView.setText(getString(R.string.txt_today_earning, DailyCounterPrefs.getCount(context)));
    }

    /**
     * Reads the stored per-task values, not the HTTP response. The labels therefore show whatever
     * DailyCounterPrefs holds when the message arrives.
     */
    private void updateCounts() {
        daySignNumView.setText(getString(R.string.txt_add, DailyCounterPrefs.getDaySignGold(context)));
        shareVideoNumView.setText(getString(R.string.txt_add, DailyCounterPrefs.getShareVideoGold(context)));
        likeVideoNumView.setText(getString(R.string.txt_add, DailyCounterPrefs.getLikeVideoGold(context)));
        shareAppNumView.setText(getString(R.string.txt_add, DailyCounterPrefs.getShareAppGold(context)));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
            case R.id.tv_share_accept:
                // Notifies UserManager, closes this screen and opens the camera screen. The like
                // task below does the same but opens nothing.
                UserManager.getInstance().notifyTaskAccepted();
                finish();
                startActivity(new Intent(context, MainCameraActivity.class));
                break;
            case R.id.tv_like_accept:
                UserManager.getInstance().notifyTaskAccepted();
                finish();
                break;
            case R.id.tv_share_app_accept:
                // Opens the Facebook share dialog. Gold is requested only later, from the dialog's
                // success callback.
                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.torrorex.faceswaper&hl"))
                        .setContentTitle(getString(R.string.txt_share_title))
                        .setContentDescription(getString(R.string.txt_share_title))
                        .build();
                shareDialog.show(content);
                break;
            case R.id.layout_download:
                // Does nothing until a gold-info response has filled the list.
                if (downloadItems.size() > 0) {
                    startActivity(new Intent(this, AppDownloadActivity.class));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestFailed(int requestId) {

    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        // Maps each request id to a handler message code and passes the response as obj.
        switch (requestId) {
            case 10045: {
                // gold info request
                Message msg = new Message();
                msg.what = GOLD_INFO;
                msg.obj = response;
                handler.sendMessage(msg);
                break;
            }
            case 10046: {
                // share reward request
                Message message = new Message();
                message.what = SHARE_RESPONSE;
                message.obj = response;
                handler.sendMessage(message);
                break;
            }
            default:
                break;
        }
    }

    private static final int GOLD_INFO = 40032;
    private static final int SHARE_RESPONSE = 40033;

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case GOLD_INFO: {
                // The dialog is dismissed and the counts are refreshed even when obj is not the
                // expected response type. The app list is replaced only when the type matches.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                updateCounts();
                if (msg.obj instanceof GoldInfoApi.GoldInfoResponse) {
                    GoldInfoApi.GoldInfoResponse response = (GoldInfoApi.GoldInfoResponse) msg.obj;
                    downloadItems = response.appList;
                    UserManager.getInstance().setAppList(downloadItems);
                }
                break;
            }
            case SHARE_RESPONSE: {
                if (msg.obj instanceof ShareRewardApi.ApkResponse) {
                    ShareRewardApi.ApkResponse response = (ShareRewardApi.ApkResponse) msg.obj;
                    // response.gold is assigned, not added, so it is taken as the new balance. It
                    // is saved, pushed to UserManager and shown. A value of 0 or less leaves the
                    // balance unchanged.
                    if (response.gold > 0) {
                        user.gold = response.gold;
                        UserManager.getInstance().saveUserInfo(context, user);
                        UserManager.getInstance().updateGold(user.gold);
                        goldView.setText(String.valueOf(user.gold));
                    }
                    // Example: if the stored date is today with a count of 30, a reward of 10
                    // makes 40. If the stored date is older, the total starts at 0 and becomes 10.
                    // The date is rewritten to today in both cases.
                    if (response.rewardGold > 0) {
                        String dateCur = DateUtil.format(new Date());
                        int total = 0;
                        if (DailyCounterPrefs.getDate(context).equals(dateCur)) {
                            total = DailyCounterPrefs.getCount(context);
                        }
                        DailyCounterPrefs.setDate(context, dateCur);
                        total += response.rewardGold;
                        DailyCounterPrefs.setCount(context, total);
                        updateTodayEarning();
                        // Shows a slide-in tip with the reward amount, only when the reward is
                        // above 0.
                        tips.setText(context.getString(R.string.txt_share_app_give_gold, response.rewardGold));
                        AnimationUtil.showSlideIn(context, tips);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    CallbackManager callbackManager;
    ShareDialog shareDialog;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the share dialog's callback never fires, and no share reward is
        // requested.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the daily count again on return, so changes made while the screen was away are
        // displayed.
        updateTodayEarning();
    }
}
