/*
 * Shows the user's messages on three swipeable pages (likes, follows and gifts) and lets the user
 * clear the messages of the page being shown. onCreate builds the three MessageFragment pages,
 * each with its message type (1, 2 and 0), wires the tabs and the back and clear buttons, and
 * picks the start page from the "index" intent extra. Tabs and pages stay in step: a tab click
 * moves the pager, and the page listener marks the matching tab. Confirming the clear dialog
 * queues a ClearMessageRequest on the HttpRequestQueue. Its callbacks post messages to the
 * handler, which shows a failure toast or empties the page whose type the response names.
 */
package com.torrorex.faceswaper.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.adapter.CommunityPagerAdapter;
import com.torrorex.faceswaper.dialog.ClearMessageDialog;
import com.torrorex.faceswaper.fragment.MessageFragment;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.net.message.ClearMessageRequest;
import com.torrorex.faceswaper.net.community.MessageResponse;
import com.torrorex.faceswaper.util.NetworkUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息界面
 */

public class MessageActivity extends FragmentActivity implements View.OnClickListener, HttpRequestQueue.HttpCallback {
    /**
     * Holds this activity and is used for the toast, the dialog and the request.
     */
    Context context;
    //返回按钮
    ImageView backButton;
    //清除按钮
    ImageView rightButton;
    //喜欢
    RelativeLayout likeLayout;
    //关注
    RelativeLayout followLayout;
    //礼物
    RelativeLayout giftLayout;
    ViewPager viewPager;
    List<Fragment> fragments;
    CommunityPagerAdapter adapter;
    int index = 1;
    /**
     * The handler empties the page named by a clear response through these fields, so each must be
     * the same instance the adapter shows.
     */
    MessageFragment likeFragment;
    MessageFragment followFragment;
    MessageFragment giftFragment;
    private HttpRequestQueue requestManager;
    UserInfo userInfo;
    ClearMessageDialog clearDialog;

    /**
     * Built with no looper, so it handles messages on the thread that creates the activity,
     * whatever thread the request callbacks run on. Nothing is done once the activity is
     * finishing.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!isFinishing()) {
                switch (msg.what) {
                    // 清除消息失败
                    case 40003:
                        ToastUtils.show(context, R.string.txt_clear_message_fail);
                        break;
                    // 清除消息成功
                    case 40004:
                        // The page emptied is the one named by the type in the response, not
                        // necessarily the page shown now. For example, a clear sent from the
                        // follow page carries type 2 and empties followFragment. Any type other
                        // than 0, 1 or 2 changes nothing.
                        int type = msg.arg1;
                        if (type == 1) {
                            if (likeFragment != null) {
                                likeFragment.showEmpty();
                            }
                        } else if (type == 2) {
                            if (followFragment != null) {
                                followFragment.showEmpty();
                            }
                        } else if (type == 0) {
                            if (giftFragment != null) {
                                giftFragment.showEmpty();
                            }
                        }
                        break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The pages are made anew below; fragments restored from the saved state would be other
        // instances than the fields hold, and would lose their message type.
        super.onCreate(null);
        context = this;
        setContentView(R.layout.activity_message);
        backButton = (ImageView) findViewById(R.id.iv_back);
        rightButton = (ImageView) findViewById(R.id.iv_right);
        likeLayout = (RelativeLayout) findViewById(R.id.layout_like);
        followLayout = (RelativeLayout) findViewById(R.id.layout_follow);
        giftLayout = (RelativeLayout) findViewById(R.id.layout_gift);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        backButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        followLayout.setOnClickListener(this);
        giftLayout.setOnClickListener(this);
        initViewPager();
        // Only 3 and 2 move the pager. Every other value, including the default 1, keeps page 0
        // (likes) and only marks its tab.
        index = getIntent().getIntExtra("index", 1);
        if (index == 3) {
            giftLayout.setSelected(true);
            viewPager.setCurrentItem(2);
        } else if (index == 2) {
            followLayout.setSelected(true);
            viewPager.setCurrentItem(1);
        } else {
            likeLayout.setSelected(true);
        }
        // The queue is created once and reports back to this activity through onRequestFailed and
        // onRequestSuccess.
        if (requestManager == null) {
            requestManager = new HttpRequestQueue();
            requestManager.setCallback(this);
        }
        NetworkUtils.isConnected(this);
        // Read once here. The clear request later takes userInfo.id from this value.
        userInfo = UserManager.getInstance().getUserInfo(context);
    }

    private void initViewPager() {
        fragments = new ArrayList<Fragment>();
        likeFragment = MessageFragment.newInstance(1);
        followFragment = MessageFragment.newInstance(2);
        giftFragment = MessageFragment.newInstance(0);
        fragments.add(likeFragment);
        fragments.add(followFragment);
        fragments.add(giftFragment);
        adapter = new CommunityPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // There are only three pages, so a limit of 3 keeps every page created while another page
        // is shown.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each of the three positions marks exactly one tab as selected. A position
                // outside 0 to 2 leaves the tabs as they are.
                if (position == 0) {
                    likeLayout.setSelected(true);
                    followLayout.setSelected(false);
                    giftLayout.setSelected(false);
                } else if (position == 1) {
                    likeLayout.setSelected(false);
                    followLayout.setSelected(true);
                    giftLayout.setSelected(false);
                } else if (position == 2) {
                    likeLayout.setSelected(false);
                    followLayout.setSelected(false);
                    giftLayout.setSelected(true);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }            
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The tab clicks below only move the pager; the tab highlight then follows through
        // onPageSelected.
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.layout_like) {
            viewPager.setCurrentItem(0);
        } else if (id == R.id.layout_follow) {
            viewPager.setCurrentItem(1);
        } else if (id == R.id.layout_gift) {
            viewPager.setCurrentItem(2);
        } else if (id == R.id.iv_right) {
            clearDialog = new ClearMessageDialog(context, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearDialog.dismiss();
                    // 页面位置 0/1/2 对应消息类型 1/2/0
                    int type = viewPager.getCurrentItem() + 1;
                    // For example, position 2 (gifts) gives 3 here, which wraps to type 0, while
                    // positions 0 and 1 give 1 and 2.
                    if (type == 3) {
                        type = 0;
                    }
                    ClearMessageRequest clearMessageRequest = new ClearMessageRequest(context, userInfo.id, type);
                    // The outcome comes back through onRequestFailed or onRequestSuccess, checked
                    // there under request id 10026.
                    requestManager.addRequest(clearMessageRequest);
                }
            });
            clearDialog.show();
        }
    }


    @Override
    public void onRequestFailed(int requestId) {
        // Only request 10026, the clear request, is handled; failures of other requests are ignored
        // silently.
        if (requestId == 10026) {
            // The failure is not shown here but handed to the handler, which shows the toast only
            // if the activity is not finishing.
            Message msg = new Message();
            msg.what = 40003;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {

        // A success whose response is not a MessageResponse is dropped, so no page is emptied and
        // nothing is shown.
        if (requestId == 10026) {
            if (response instanceof MessageResponse) {
                MessageResponse messageResponse = (MessageResponse) response;
                Message msg = new Message();
                msg.arg1 = messageResponse.type;
                msg.what = 40004;
                handler.sendMessage(msg);
            }
        }
    }
}
