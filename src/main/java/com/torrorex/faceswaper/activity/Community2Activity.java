package com.torrorex.faceswaper.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.adapter.CommunityPagerAdapter;
import com.torrorex.faceswaper.net.account.AccountSyncRequest;
import com.torrorex.faceswaper.net.community.NewMessageRequest;
import com.torrorex.faceswaper.net.community.MessageResponse;
import com.torrorex.faceswaper.fragment.CommunityFragment;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.util.NetworkUtils;
import com.torrorex.faceswaper.util.StringUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.faceswaper.listener.CommunityPageChangeListener;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

public class Community2Activity extends FragmentActivity implements View.OnClickListener, CommunityFragment.CommunityCallback, CommunityPageChangeListener.PageChangeCallback, HttpRequestQueue.HttpCallback {
    ViewPager viewPager;
    CommunityPagerAdapter pagerAdapter;

    RelativeLayout topLayout;
    RelativeLayout featuredTab;
    RelativeLayout followTab;
    ImageView leftButton;
    ImageView messageBadge;
    ImageView rightButton;

    CommunityFragment featuredFragment;
    CommunityFragment followFragment;

    UserInfo userInfo;
    Context context;
    boolean expanded;
    AccountListener accountListener;

    private HttpRequestQueue httpClient;
    private long lastBackPressTime = 0;
    NewMessageRequest messageRequest;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20072:
                    if (msg.obj instanceof MessageResponse) {
                        MessageResponse response = (MessageResponse)msg.obj;
                        messageBadge.setVisibility(response.newMessageFlag==1 ? View.VISIBLE:View.GONE);
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setContentView(R.layout.activity_community2);

        viewPager = (ViewPager)findViewById(R.id.viewPager);
        leftButton = (ImageView)findViewById(R.id.iv_left);
        messageBadge = (ImageView)findViewById(R.id.iv_message);
        rightButton = (ImageView)findViewById(R.id.iv_right);
        topLayout = (RelativeLayout)findViewById(R.id.layout_top);
        featuredTab = (RelativeLayout)findViewById(R.id.layout_featured);
        followTab = (RelativeLayout)findViewById(R.id.layout_follow);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        featuredTab.setOnClickListener(this);
        followTab.setOnClickListener(this);

        List<Fragment> fragments = new ArrayList<>();

        featuredFragment = new CommunityFragment();
        featuredFragment.setCallback(this);
        Bundle bundle0 = new Bundle();
        bundle0.putInt("type", CommunityFragment.TYPE_HOT);
        featuredFragment.setArguments(bundle0);
        fragments.add(featuredFragment);

        followFragment = new CommunityFragment();
        followFragment.setCallback(this);
        Bundle bundle1 = new Bundle();
        bundle1.putInt("type", CommunityFragment.TYPE_FOLLOW);
        followFragment.setArguments(bundle1);
        fragments.add(followFragment);

        pagerAdapter = new CommunityPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new CommunityPageChangeListener(this));

        initData();
    }

    private void initData() {
        featuredTab.setSelected(true);

        userInfo = UserManager.getInstance().getUserInfo(context);
        accountListener = new AccountListenerAdapter() {
            @Override
            public void onLogin() {
                super.onLogin();
                userInfo = UserManager.getInstance().getUserInfo(context);
                messageRequest = new NewMessageRequest(context, userInfo.id);
            }

            @Override
            public void onLogout() {
                super.onLogout();
                userInfo = UserManager.getInstance().getUserInfo(context);
                messageRequest = null;
                if (viewPager!=null && viewPager.getCurrentItem()==1) {
                    viewPager.setCurrentItem(0);
                }
            }

            @Override
            public void onNewMessage() {
                super.onNewMessage();
                refreshMessageBadge();
            }

            @Override
            public void onPostPublished(CommunityPost post) {
                super.onPostPublished(post);
                if (viewPager!=null && viewPager.getCurrentItem()==0) {
                    viewPager.setCurrentItem(1);
                }
            }
        };
        UserManager.getInstance().addListener(accountListener);

        httpClient = new HttpRequestQueue();
        httpClient.setCallback(this);

        if (userInfo.id > 0) {
            messageRequest = new NewMessageRequest(context, userInfo.id);
        }

        syncAccountIfNeeded();
    }

    public void refreshMessageBadge() {
        if (NetworkUtils.isConnected(context)) {
            messageBadge.setVisibility(View.VISIBLE);
        }
    }

    private void syncAccountIfNeeded() {
        try {
            boolean needSync = DailyCounterPrefs.isSyncPending(context);
            if (needSync) {
                String syncKey = DailyCounterPrefs.getSyncKey(context);
                if (!StringUtils.isEmpty(syncKey)) {
                    UserInfo userInfo = UserManager.getInstance().getUserInfo(context);
                    if (userInfo!=null && userInfo.id>0) {
                        syncAccount(userInfo.id, syncKey);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncAccount(int userId, String syncKey) {
        AccountSyncRequest request = new AccountSyncRequest(getApplicationContext(), userId, syncKey);
        httpClient.addRequest(request);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (httpClient!=null) {
            if (messageRequest!=null) {
                httpClient.addRequest(messageRequest);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_left:
                messageBadge.setVisibility(View.INVISIBLE);
                if (userInfo.id > 0) {
                    Intent intent = new Intent(context, MessageActivity.class);
                    startActivity(intent);
                } else {
                    ToastUtils.show(context, R.string.txt_to_login);
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.iv_right:
                if (userInfo.id > 0) {
                    Intent intent = new Intent(context, UserInfoActivity.class);
                    intent.putExtra("INTENT_PERSONAL_INFO_KEY", userInfo);
                    intent.putExtra("isMy", true);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.layout_featured:
                if (viewPager.getCurrentItem()!=0) {
                    viewPager.setCurrentItem(0);
                } else if (featuredFragment!=null) {
                    featuredFragment.scrollToTop();
                }
                break;
            case R.id.layout_follow:
                if (viewPager.getCurrentItem()!=1) {
                    viewPager.setCurrentItem(1);
                } else if (followFragment!=null) {
                    followFragment.scrollToTop();
                }
                break;
        }
    }

    @Override
    public void onPageSelected(int position) {
        featuredTab.setSelected(position == 0);
        followTab.setSelected(position == 1);
        if (position == 1) {
            if (userInfo.id == 0) {
                ToastUtils.show(context, R.string.txt_to_login);

                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        UserManager.getInstance().removeListener(accountListener);
    }

    @Override
    public void onItemTapped() {
        expanded = !expanded;
        topLayout.setVisibility(expanded ? View.GONE:View.VISIBLE);
        if (featuredFragment!=null)
            featuredFragment.setControlsHidden(expanded);

        if (followFragment!=null)
            followFragment.setControlsHidden(expanded);
    }

    @Override
    public void onBackPressed() {
        if (UserManager.getInstance().getUserType() == 2) {
            finish();
        } else {
            boolean showExitToast = true;
            if (lastBackPressTime > 0) {
                long cur = System.currentTimeMillis();
                if (cur - lastBackPressTime < 2000) {
                    showExitToast = false;
                } else {
                    lastBackPressTime = cur;
                }
            } else {
                lastBackPressTime = System.currentTimeMillis();
            }

            if (showExitToast) {
                Toast.makeText(context, R.string.pressagaintoexit, Toast.LENGTH_SHORT).show();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onRequestFailed(int requestId) {

    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case 10025:
                DailyCounterPrefs.setSyncPending(context, false);
                break;
            case 10029:
                if (response instanceof MessageResponse) {
                    Message message = new Message();
                    message.what = 20072;
                    message.obj = response;
                    handler.sendMessage(message);
                }
                break;
        }
    }
}
