package com.torrorex.faceswaper.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.adapter.ContributionAdapter;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.net.contribution.ContributionRequest;
import com.torrorex.faceswaper.net.contribution.ContributionResponse;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.view.CornerImageView;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.torrorex.faceswaper.util.ImageOptions;

import java.util.ArrayList;
import java.util.List;

public class ContributionListActivity extends BaseActivity implements View.OnClickListener, ContributionAdapter.OnContributionClickListener, HttpRequestQueue.HttpCallback {
    LinearLayout emptyView;
    ImageView backButton;
    CornerImageView avatarView;
    TextView nameView;
    TextView numView;
    LinearLayout topLayout;
    RecyclerView listView;

    ContributionAdapter adapter;
    HttpRequestQueue httpClient;
    LoadingDialog loadingDialog;

    List<UserInfo> contributions;
    UserInfo topUser;
    UserInfo currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contribution_list);

        emptyView = (LinearLayout) findViewById(R.id.emptyView);
        backButton = (ImageView) findViewById(R.id.iv_back);
        avatarView = (CornerImageView) findViewById(R.id.iv_head);
        nameView = (TextView) findViewById(R.id.tv_name);
        numView = (TextView) findViewById(R.id.tv_num);
        topLayout = (LinearLayout) findViewById(R.id.layout_top);
        listView = (RecyclerView) findViewById(R.id.recyclerView);

        backButton.setOnClickListener(this);
        topLayout.setOnClickListener(this);

        if (httpClient == null) {
            httpClient = new HttpRequestQueue();
            httpClient.setCallback(this);
        }
        currentUser = UserManager.getInstance().getUserInfo(context);

        contributions = new ArrayList<>();
        topUser = new UserInfo();
        adapter = new ContributionAdapter(context, contributions, this);
        listView.setAdapter(adapter);
        listView.setAnimation(null);

        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(context);
        mLinearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(mLinearLayoutManager);

        loadingDialog = new LoadingDialog(context, 0, 0);
        loadingDialog.show();

        ContributionRequest request = new ContributionRequest(context);
        httpClient.addRequest(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_top:
                if (topUser != null) {
                    Intent intent = new Intent(context, UserInfoActivity.class);
                    intent.putExtra("INTENT_PERSONAL_INFO_KEY", topUser);
                    intent.putExtra("isMy", topUser.id == currentUser.id);
                    startActivity(intent);
                }
                break;
        }
    }

    @Override
    public void onRequestFailed(int requestId) {
        switch (requestId) {
            case 10044:
                handler.sendEmptyMessage(40030);
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case 10044:
                if (response instanceof ContributionResponse) {
                    Message message0 = new Message();
                    message0.what = 40031;
                    message0.obj = response;
                    handler.sendMessage(message0);
                }
                break;
        }
    }

    // UI线程处理事件
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (this.isFinishing())
            return;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        switch (msg.what) {
            case 40031:
                if (msg.obj instanceof ContributionResponse) {
                    ContributionResponse response = (ContributionResponse) msg.obj;
                    if (response.users.size() > 0) {
                        topUser = response.users.remove(0);
                        ImageLoader.getInstance().displayImage(topUser.headUrl, avatarView, ImageOptions.AVATAR);
                        nameView.setText(topUser.name);
                        numView.setText(String.valueOf(topUser.contribution));

                        contributions.clear();
                        contributions.addAll(response.users);
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 40030:
                emptyView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onContributionClick(UserInfo user) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra("INTENT_PERSONAL_INFO_KEY", user);
        intent.putExtra("isMy", user.id == currentUser.id);
        startActivity(intent);
    }
}
