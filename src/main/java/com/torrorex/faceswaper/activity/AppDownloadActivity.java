package com.torrorex.faceswaper.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.adapter.AppAdapter;
import com.torrorex.faceswaper.api.ShareRewardApi.ApkRequest;
import com.torrorex.faceswaper.api.ShareRewardApi.ApkResponse;
import com.torrorex.faceswaper.model.AppInfo;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.util.AnimationUtil;
import com.torrorex.faceswaper.util.AppUtils;
import com.torrorex.faceswaper.util.DateUtil;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.Date;
import java.util.List;

public class AppDownloadActivity extends BaseActivity implements View.OnClickListener, AppAdapter.OnAppClickListener, HttpRequestQueue.HttpCallback {
    ImageView backButton;
    TextView titleView;
    RecyclerView appList;
    AppAdapter appAdapter;
    List<AppInfo> apps;
    TextView tipsView;
    UserInfo userInfo;
    public AppInfo selectedApp;

    private HttpRequestQueue httpClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_download);

        backButton = (ImageView)findViewById(R.id.iv_left);
        titleView = (TextView)findViewById(R.id.iv_title);
        appList = (RecyclerView)findViewById(R.id.rv_download);
        tipsView = (TextView)findViewById(R.id.tv_tips);

        backButton.setOnClickListener(this);

        apps = UserManager.getInstance().getAppList();
        appAdapter = new AppAdapter(context, apps, this);
        appList.setAdapter(appAdapter);
        appList.setAnimation(null);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        appList.setLayoutManager(layoutManager);

        httpClient = new HttpRequestQueue();
        httpClient.setCallback(this);

        userInfo = UserManager.getInstance().getUserInfo(context);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                finish();
                break;
        }
    }

    @Override
    public void onAppClick(AppInfo app) {
        if (AppUtils.isAppInstalled(context, app.packageName)) {
            Intent launcher = getPackageManager().getLaunchIntentForPackage(app.packageName);
            startActivity(launcher);
        } else {
            selectedApp = app;
            if (AppUtils.isAppInstalled(context, "com.android.vending")) {
                Uri uri = Uri.parse("market://details?id=" + app.packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            } else {
                DownloadManager downloadManager = (DownloadManager) context.getSystemService(DOWNLOAD_SERVICE);

                Uri uri = Uri.parse(app.downloadUrl);
                String[] arr = app.downloadUrl.trim().split("/");
                String name = arr[arr.length - 1];
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
                request.setMimeType("application/vnd.android.package-archive");
                long downloadId = downloadManager.enqueue(request);

                ApkInstallReceiver receiver = new ApkInstallReceiver(context, downloadId, userInfo.id, selectedApp, httpClient);
                IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                context.registerReceiver(receiver, filter);

                ToastUtils.show(context, R.string.txt_request_downloading);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (selectedApp!=null && !selectedApp.installed && AppUtils.isAppInstalled(context, selectedApp.packageName)) {
            Log.e("123", "安装成功！");
            selectedApp.installed = true;
            appAdapter.notifyDataSetChanged();

            ApkRequest request = new ApkRequest(context, userInfo.id, 5, selectedApp.id);
            httpClient.addRequest(request);
        }
    }

    @Override
    public void onRequestFailed(int requestId) {

    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case 10046:
                Message message = new Message();
                message.what = 40033;
                message.obj = response;
                handler.sendMessage(message);
                break;
        }
    }

    // UI线程处理事件
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 40033: {
                if (msg.obj instanceof ApkResponse) {
                    ApkResponse response = (ApkResponse) msg.obj;
                    if (response.gold > 0) {
                        userInfo.gold = response.gold;
                        UserManager.getInstance().saveUserInfo(context, userInfo);
                        UserManager.getInstance().updateGold(userInfo.gold);
                    }
                    if (response.rewardGold>0) {
                        String currentDate = DateUtil.format(new Date());
                        int scores = 0;
                        String spDate = DailyCounterPrefs.getDate(context);
                        if (spDate.equals(currentDate)) {
                            scores = DailyCounterPrefs.getCount(context);
                        }
                        DailyCounterPrefs.setDate(context, currentDate);
                        scores = scores + response.rewardGold;
                        DailyCounterPrefs.setCount(context, scores);
                        tipsView.setText(context.getString(R.string.txt_download_app_give_gold, response.rewardGold));
                        AnimationUtil.showSlideIn(context, tipsView);
                    }
                }
            }
            break;
        }
    }

    public static class ApkInstallReceiver extends BroadcastReceiver {
        Context context;
        long downloadId;
        int userId;
        AppInfo app;
        HttpRequestQueue httpClient;

        public ApkInstallReceiver(Context c, long downloadId, int userId, AppInfo app, HttpRequestQueue httpClient) {
            this.context = c;
            this.downloadId = downloadId;
            this.userId = userId;
            this.app = app;
            this.httpClient = httpClient;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("123", "onReceive:"+intent.getAction());
            long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) && completedId == downloadId) {
                this.context.unregisterReceiver(this);
                installApk(context, downloadId);
                if (app!=null && !app.installed && httpClient!=null) {
                    ApkRequest request = new ApkRequest(this.context, userId, 5, app.id);
                    httpClient.addRequest(request);
                }
            }
        }

        // Opens the system installer for the downloaded package
        private void installApk(Context context, long downloadId) {
            DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            Intent install = new Intent(Intent.ACTION_VIEW);
            Uri downloadFileUri = dManager.getUriForDownloadedFile(downloadId);
            if (downloadFileUri != null) {
                Log.d("DownloadManager", downloadFileUri.toString());
                install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(install);
            } else {
                Log.e("DownloadManager", "download error");
            }
        }
    }
}
