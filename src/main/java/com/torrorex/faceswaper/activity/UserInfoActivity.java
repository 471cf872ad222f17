/*
 * Shows one user's profile: name, avatar, counts for posts, following, followers and gifts, a
 * follow button, and a four-page ViewPager of fragments for that user. onCreate reads the user and
 * the "isMy" flag from the intent, binds the views and builds the pager. It then registers an
 * account listener with UserManager that keeps the name, avatar and counts current, and calls
 * loadUserInfo. Follow actions go through an HttpRequestQueue, whose callbacks wrap each result in
 * a Message for handler, which updates the button and follow state. The listener is removed again
 * in onDestroy.
 */
package com.torrorex.faceswaper.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.net.follow.FollowRequest;
import com.torrorex.faceswaper.net.follow.FollowRequest.FollowType;
import com.torrorex.faceswaper.net.follow.FollowResponse;
import com.torrorex.faceswaper.net.actionlog.ActionLogRequest;
import com.torrorex.faceswaper.fragment.FollowersFragment;
import com.torrorex.faceswaper.fragment.FollowingFragment;
import com.torrorex.faceswaper.fragment.GiftFragment;
import com.torrorex.faceswaper.fragment.MyPostsFragment;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.gift.GiftAnimView;
import com.torrorex.faceswaper.gift.GiftManager;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.util.ImageOptions;
import com.torrorex.faceswaper.util.NetworkUtils;
import com.torrorex.faceswaper.util.PageTracker;
import com.torrorex.faceswaper.util.StringUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.faceswaper.view.CornerImageView;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends AppCompatActivity implements View.OnClickListener, HttpRequestQueue.HttpCallback {
    /**
     * Key under which setupViewPager passes the shown user's id to every fragment.
     */
    public static final String BUNDLE_USER_ID_KEY = "BUNDLE_USER_ID_KEY";
    /**
     * Intent extra holding the serialized UserInfo. onCreate casts it and later code reads its
     * fields without a null check, so callers must supply it.
     */
    public static final String INTENT_PERSONAL_INFO_KEY = "INTENT_PERSONAL_INFO_KEY";
    LoadingDialog loadingDialog;
    public FragmentManager fragmentManager;
    Context context;
    UserInfo userInfo;
    ViewPager viewPager;
    CornerImageView headImage;
    TextView nameText;
    ImageView backButton;
    LinearLayout contributionLayout;
    TextView contributionText;
    RelativeLayout postsLayout, followingLayout, followersLayout, giftLayout;
    TextView postsNumText, followingNumText, followersNumText, giftNumText;
    ImageView followButton;
    GiftAnimView giftAnimView;
    AccountListener dataListener;
    /**
     * Index of the selected page, from 0 for posts to 3 for gift. Both onClick and onPageSelected
     * keep it current, so tapping the tab that is already selected does nothing.
     */
    int currentTab;
    List<RelativeLayout> tabLayouts = new ArrayList<RelativeLayout>();
    /**
     * Holds 1 when the viewer follows this user, otherwise 0. It is set from the check response in
     * handler and flipped at once by sendFollowAction for add and delete.
     */
    int followState;
    private HttpRequestQueue requestManager;
    /**
     * Taken from the "isMy" extra. It limits profile refreshes in the listener to the viewer's own
     * page and is forwarded to three of the four fragments.
     */
    boolean isMyself;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_user_info);

        isMyself = getIntent().getBooleanExtra("isMy", false);
        // Must be read before setupViewPager and loadUserInfo below, because both use its id.
        userInfo = (UserInfo) getIntent().getSerializableExtra(INTENT_PERSONAL_INFO_KEY);
        loadingDialog = new LoadingDialog(context, 0, 0);
        giftAnimView = (GiftAnimView) findViewById(R.id.gift_anim_view);
        backButton = (ImageView) findViewById(R.id.iv_left);
        headImage = (CornerImageView) findViewById(R.id.iv_head);
        nameText = (TextView) findViewById(R.id.tv_name);
        postsLayout = (RelativeLayout) findViewById(R.id.layout_posts);
        followingLayout = (RelativeLayout) findViewById(R.id.layout_following);
        followersLayout = (RelativeLayout) findViewById(R.id.layout_followers);
        giftLayout = (RelativeLayout) findViewById(R.id.layout_gift);
        postsNumText = (TextView) findViewById(R.id.tv_posts_num);
        followingNumText = (TextView) findViewById(R.id.tv_following_num);
        followersNumText = (TextView) findViewById(R.id.tv_followers_num);
        giftNumText = (TextView) findViewById(R.id.tv_gift_num);
        contributionLayout = (LinearLayout) findViewById(R.id.layout_contribution);
        contributionText = (TextView) findViewById(R.id.tv_contribution);
        contributionLayout.setOnClickListener(this);

        postsLayout.setOnClickListener(this);
        followingLayout.setOnClickListener(this);
        followersLayout.setOnClickListener(this);
        giftLayout.setOnClickListener(this);
        tabLayouts.add(postsLayout);
        tabLayouts.add(followingLayout);
        tabLayouts.add(followersLayout);
        tabLayouts.add(giftLayout);
        backButton.setOnClickListener(this);
        followButton = (ImageView) findViewById(R.id.iv_right);
        followButton.setOnClickListener(this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Runs after tabLayouts is filled, since setupViewPager ends with selectTab(0), which
        // walks that list.
        setupViewPager(viewPager);

        // On a new instance requestManager is still null, so the queue is created here. Its
        // callback is this activity, whose onRequestSuccess and onRequestFailed feed handler.
        if (requestManager == null) {
            requestManager = new HttpRequestQueue();
            requestManager.setCallback(this);
        }

        dataListener = new AccountListenerAdapter() {
            @Override
            public void onProfileUpdated() {
                super.onProfileUpdated();
                // Only the viewer's own profile mirrors account profile updates. Pages for other
                // users ignore them.
                if (isFinishing() || !isMyself) {
                    return;
                }
                // Replaces userInfo with the account's current copy. The count callbacks below
                // then compare ids against this object.
                userInfo = UserManager.getInstance().getUserInfo(context);//个人信息
                if (!StringUtils.isEmpty(userInfo.name)) {
                    nameText.setText(userInfo.name);
                }
                if (!StringUtils.isEmpty(userInfo.headUrl)) {
                    loadAvatar();
                }
            }

            @Override
            public void onLogout() {
                super.onLogout();
                if (!isFinishing()) {
                    finish();
                }
            }

            @Override
            public void onPostsCountChanged(int userId, int num) {
                // Each count callback drops events whose userId differs from the shown user's id.
                if (userId == userInfo.id) {
                    // Only the posts count is capped: 1000 shows as "999+" while 999 shows as
                    // "999". The other three counts always show the full number.
                    if (num > 999) {
                        postsNumText.setText("999+");
                    } else {
                        postsNumText.setText(String.valueOf(num));
                    }
                }
            }

            @Override
            public void onFollowingCountChanged(int userId, int num) {
                if (userId == userInfo.id) {
                    followingNumText.setText(String.valueOf(num));
                }
            }

            @Override
            public void onFollowersCountChanged(int userId, int num) {
                if (userId == userInfo.id) {
                    followersNumText.setText(String.valueOf(num));
                }
            }


            @Override
            public void onGiftCountChanged(int userId, int num) {
                super.onGiftCountChanged(userId, num);
                if (userId == userInfo.id) {
                    giftNumText.setText(String.valueOf(num));
                }
            }

        };
        // Registered only after every view it writes to has been bound, and removed in onDestroy.
        UserManager.getInstance().addListener(dataListener);
        loadUserInfo();
    }

    @Override
    protected void onDestroy() {
        if (dataListener != null) {
            UserManager.getInstance().removeListener(dataListener);
        }
        super.onDestroy();
    }

    /**
     * With a connection, it hides the follow button and checks the viewer's account. For another
     * user it sends a follow check, and the response makes the button visible again. For the
     * viewer's own profile it shows the contribution value and makes the avatar open
     * EditorPersonalActivity. If no account info exists, the button stays hidden. Offline, it
     * shows only a toast. In either case the name and avatar come from the intent's userInfo.
     */
    private void loadUserInfo() {
        if (NetworkUtils.isConnected(context)) {
            followButton.setVisibility(View.GONE);
            UserInfo myInfo = UserManager.getInstance().getUserInfo(context);
            if (null != myInfo) {
                if (myInfo.id != userInfo.id) {
                    sendFollowAction(FollowType.TYPE_CHECK);
                } else {
                    contributionText.setText(String.valueOf(myInfo.contribution));
                    headImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(context, EditorPersonalActivity.class));
                        }
                    });
                }
            }
        } else {
            ToastUtils.show(context, R.string.network_connacation_err);
        }

        if (!StringUtils.isEmpty(userInfo.name)) {
            nameText.setText(userInfo.name);
        }
        if (!StringUtils.isEmpty(userInfo.headUrl)) {
            loadAvatar();
        }

    }

    /**
     * Adds a fixed query suffix to the head URL and stores the full string as the view's tag. A
     * second call with the same URL matches the tag and starts no new load. The bitmap is set only
     * when loading completes.
     */
    private void loadAvatar() {
        if (userInfo == null || StringUtils.isEmpty(userInfo.headUrl)) {
            return;
        }
        final String loadUrl = userInfo.headUrl + "?imageView2/0/w/200";
        if (!loadUrl.equals(headImage.getTag())) {
            headImage.setTag(loadUrl);
            ImageLoader.getInstance().loadImage(loadUrl, ImageOptions.HEAD_IMAGE, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    headImage.setImageBitmap(loadedImage);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both onResume and onPause report the page to PageTracker under the class's simple name.
        PageTracker.trackPage(this, this.getClass().getSimpleName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        PageTracker.trackPage(this, this.getClass().getSimpleName());
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        // Tab indexes 0 to 3 must match the order of addFragment in setupViewPager and of
        // tabLayouts in onCreate. currentTab changes on these clicks and on swipes.
        if (vid == R.id.layout_posts) {
            if (currentTab != 0) {
                currentTab = 0;
                viewPager.setCurrentItem(currentTab);
            }
        } else if (vid == R.id.layout_following) {
            if (currentTab != 1) {
                currentTab = 1;
                viewPager.setCurrentItem(currentTab);
            }
        } else if (vid == R.id.layout_followers) {
            if (currentTab != 2) {
                currentTab = 2;
                viewPager.setCurrentItem(currentTab);
            }
        } else if (vid == R.id.layout_gift) {
            if (currentTab != 3) {
                currentTab = 3;
                viewPager.setCurrentItem(currentTab);
            }
        } else if (vid == R.id.iv_left) {
            onBackPressed();
        } else if (vid == R.id.iv_right) {
            // Following needs a logged-in viewer and a target id above 0. Otherwise the code shows
            // a prompt and opens LoginActivity.
            if (UserManager.getInstance().isLogin() && userInfo.id > 0) {
                // followState 1 means the viewer already follows, so this tap unfollows. The local
                // flag and the UserManager list change before the request is sent, and
                // sendFollowAction then flips followState and the icon.
                if (followState == 1) {
                    userInfo.following = false;
                    UserManager.getInstance().removeFollowing(userInfo.id);
                    sendFollowAction(FollowType.TYPE_DEL);
                } else {
                    userInfo.following = true;
                    UserManager.getInstance().addFollowing(userInfo);
                    sendFollowAction(FollowType.TYPE_ADD);
                }

            } else {
                ToastUtils.show(context, R.string.txt_to_login);
                startActivity(new Intent(this, LoginActivity.class));
            }
        } else if (vid == R.id.layout_contribution) {
            startActivity(new Intent(this, ContributionListActivity.class));
        }
    }

    /**
     * 发送关注动作
     */
    private void sendFollowAction(FollowType type) {
        // With no own account id, no request is sent and followState and the icon stay unchanged.
        UserInfo myInfo = UserManager.getInstance().getUserInfo(context);//自己的信息
        if (null == myInfo || myInfo.id <= 0) {
            return;
        }
        FollowRequest request = new FollowRequest(context, myInfo.id, userInfo.id, type);
        requestManager.addRequest(request);
        // For add and delete, the state and icon flip without waiting for the response. For
        // example, followState 0 with an add becomes 1 and shows the followed icon. Check requests
        // leave both alone, and handler sets them when the response arrives.
        if (type != FollowType.TYPE_CHECK) {
            if (followState == 0) {
                followState = 1;
                followButton.setImageResource(R.mipmap.btn_followed);
            } else {
                followState = 0;
                followButton.setImageResource(R.mipmap.btn_follow);
            }
        }
    }

    /**
     * Called at the start of every message handler processes, whatever its code.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Receives the Messages built in the request callbacks and does nothing once the activity is
     * finishing. Only code 20063 carrying a FollowResponse is acted on. Any other code only
     * dismisses the loading dialog.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (isFinishing()) {
                return;
            }
            dismissLoading();
            switch (msg.what) {
                case 20063: // 关注结果
                    if (msg.obj instanceof FollowResponse) {
                        FollowResponse re = (FollowResponse) msg.obj;
                        // A check response shows the button and takes followState from
                        // followStatus. A value of 1 picks the followed icon and any other value
                        // picks the follow icon.
                        if (re.type == FollowType.TYPE_CHECK) {
                            //检测是否关注
                            followButton.setVisibility(View.VISIBLE);
                            followState = re.followStatus;
                            followButton.setImageResource(followState == 1 ? R.mipmap.btn_followed : R.mipmap.btn_follow);
                        } else if (re.type == FollowType.TYPE_ADD) {
                            //关注
                            if (re.result == 1) {
                                // When an add succeeds with result 1, an action log request is
                                // queued with the viewer's id and name and the target's id. The
                                // values 0 and 2 are passed as they stand.
                                UserInfo owner = UserManager.getInstance().getUserInfo(context);
                                if (null != owner) {
                                    ActionLogRequest logRequest = new ActionLogRequest(context, owner.id, owner.name, userInfo.id, 0, 2);
                                    requestManager.addRequest(logRequest);
                                }
                            }
                        } else if (re.type == FollowType.TYPE_DEL) {
                            // When a delete succeeds, the same local unfollow that onClick already
                            // applied is repeated.
                            if (re.result == 1) {
                                userInfo.following = false;
                                UserManager.getInstance().removeFollowing(userInfo.id);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onRequestFailed(int requestId) {
        // A new Message is sent for every failure. Request id 10024 gives code 20062, and any
        // other id leaves what at 0.
        Message message = new Message();
        switch (requestId) {
            case 10024: // 关注请求
                message.what = 20062;
                break;
            default:
                break;
        }
        if (handler != null) {
            handler.sendMessage(message);
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        Message message = new Message();
        switch (requestId) {
            case 10024: // 关注请求
                // Only a FollowResponse for request id 10024 gets code 20063 and the response as
                // obj. Anything else sends a message with what 0 and no obj.
                if (response instanceof FollowResponse) {
                    message.what = 20063;
                    message.obj = response;

                }
                break;

            default:
                break;
        }

        if (handler != null) {
            handler.sendMessage(message);
        }

    }

    /**
     * Builds four fragments in a fixed order. Each gets an "id" equal to its page index plus the
     * shown user's id, and the gift fragment gets no "isMy". That order must match tabLayouts and
     * the indexes in onClick.
     */
    private void setupViewPager(ViewPager viewPager) {
        fragmentManager = getSupportFragmentManager();
        TabPagerAdapter adapter = new TabPagerAdapter(fragmentManager);
        MyPostsFragment myPostsFragment = new MyPostsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("id", 0);
        bundle.putInt(BUNDLE_USER_ID_KEY, userInfo.id);
        bundle.putBoolean("isMy", isMyself);
        myPostsFragment.setArguments(bundle);
        adapter.addFragment(myPostsFragment, "myPosts");

        FollowingFragment followingFragment = new FollowingFragment();
        Bundle bundle1 = new Bundle();
        bundle1.putInt("id", 1);
        bundle1.putInt(BUNDLE_USER_ID_KEY, userInfo.id);
        bundle1.putBoolean("isMy", isMyself);
        followingFragment.setArguments(bundle1);
        adapter.addFragment(followingFragment, "following");

        FollowersFragment followersFragment = new FollowersFragment();
        Bundle bundle2 = new Bundle();
        bundle2.putInt("id", 2);
        bundle2.putInt(BUNDLE_USER_ID_KEY, userInfo.id);
        bundle2.putBoolean("isMy", isMyself);
        followersFragment.setArguments(bundle2);
        adapter.addFragment(followersFragment, "followers");

        GiftFragment giftFragment = new GiftFragment();
        Bundle bundle3 = new Bundle();
        bundle3.putInt("id", 3);
        bundle3.putInt(BUNDLE_USER_ID_KEY, userInfo.id);
        giftFragment.setArguments(bundle3);
        adapter.addFragment(giftFragment, "gift");

        viewPager.setAdapter(adapter);
        // A limit of 4 with four pages keeps every fragment alive, so moving between tabs does not
        // recreate any of them.
        viewPager.setOffscreenPageLimit(4);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes update currentTab so that the checks in onClick stay accurate.
                currentTab = position;
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The pager starts on page 0, so the posts tab is marked selected to match.
        selectTab(0);
    }

    /**
     * Marks only the layout at position as selected and clears the rest. A position outside 0 to 3
     * leaves no tab selected.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabLayouts.size(); i++) {
            tabLayouts.get(i).setSelected(position == i);
        }
    }

    /**
     * Plays the animation for the gift picked by index, loaded through GiftManager, in the
     * activity's giftAnimView.
     */
    public void showGiftAnim(int index) {
        if (giftAnimView != null) {
            // index is 1-based: 1 plays gifts[0]. Values outside 1 to gifts.length are
            // ignored.
            if (index - 1 >= 0 && index - 1 < GiftManager.gifts.length) {
                giftAnimView.startAnim(GiftManager.loadGift(context, GiftManager.gifts[index - 1]));
            }
        }
    }

    /**
     * Keeps fragments and titles in two parallel lists. addFragment appends to both, so one
     * position indexes both lists. getItem returns the instances built in setupViewPager rather
     * than creating new ones.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<Fragment>();
        private final List<String> titles = new ArrayList<String>();

        TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }
}
