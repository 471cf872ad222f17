/*
 * Hosts a two-page community screen: page 0 is a CommunityFragment built as TYPE_HOT and page 1
 * one built as TYPE_FOLLOW, under a top bar that switches pages, opens the message or profile
 * screens and shows a new-message badge. onCreate reads the saved tags and tab, registers an
 * account listener with UserManager (removed in onDestroy) and may queue an account sync on a
 * shared HttpRequestQueue. Each resume while a user is logged in queues a new-message request, and
 * its result reaches the badge through onRequestSuccess and the handler. The pager is built on the
 * first visibility by initPager, which reuses restored pages by the tags the adapter recorded.
 * Later visibility changes are passed to whichever page is current.
 */
package com.torrorex.faceswaper.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.activity.BaseFragmentActivity;
import com.torrorex.faceswaper.activity.LoginActivity;
import com.torrorex.faceswaper.activity.MessageActivity;
import com.torrorex.faceswaper.activity.UserInfoActivity;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.net.account.AccountSyncRequest;
import com.torrorex.faceswaper.net.community.NewMessageRequest;
import com.torrorex.faceswaper.net.community.MessageResponse;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.listener.CommunityPageChangeListener;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.util.NetworkUtils;
import com.torrorex.faceswaper.util.StringUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.faceswaper.view.viewpager.UnscrollPager;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.util.ArrayList;
import java.util.List;

public class MainCommunityFragment extends LazyFragment implements View.OnClickListener,
        CommunityFragment.CommunityCallback,
        CommunityPageChangeListener.PageChangeCallback,
        HttpRequestQueue.HttpCallback {

    private static final String TAG = MainCommunityFragment.class.getSimpleName();

    /**
     * Page order is fixed by initPager: index 0 is featuredFragment and index 1 is followFragment.
     * onClick, onPageSelected and the account listener all depend on that order.
     */
    UnscrollPager viewPager;

    MyCommunityPagerAdapter pagerAdapter;

    ImageView ivLeft;
    ImageView ivMessage;
    ImageView ivRight;
    RelativeLayout layoutTop;
    RelativeLayout layoutFeatured;
    RelativeLayout layoutFollow;

    CommunityFragment featuredFragment;
    CommunityFragment followFragment;

    /**
     * FragmentManager tags of the two pages, written by the adapter's instantiateItem and kept in
     * the saved state. A non-empty communityTag makes initPager look the pages up instead of
     * creating new ones.
     */
    private String communityTag = "";
    private String followTag = "";

    BaseFragmentActivity activity;
    UserInfo userInfo;
    AccountListener accountListener;
    /**
     * Makes initPager run its body once per instance, so the pages and the adapter are never built
     * twice.
     */
    private boolean initialized = false;

    /**
     * Toggled by onItemTapped. It starts false, so the first tap hides the top bar.
     */
    boolean topHidden;
    NewMessageRequest messageRequest;
    private HttpRequestQueue requestManager;

    /**
     * Either 0 or 1. It is set by onPageSelected and saved under "current_tag", and only
     * initManagers reads it back.
     */
    private int currentTab = 0;

    private long lastTime = 0L;

    /**
     * Passed to both pages inside initPager, so it has to be set before the first visibility
     * builds the pager. A later call to setCommunityListener does not reach the pages.
     */
    MainCallback communityListener;

    public void setCommunityListener(MainCallback s) {
        communityListener = s;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity a = getActivity();
        // activity stays null unless the host is a BaseFragmentActivity. initManagers, initPager
        // and the click handling all use this field.
        if (a instanceof BaseFragmentActivity) activity = (BaseFragmentActivity) a;
        initManagers(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView:" + getActivity());
        View view = inflater.inflate(R.layout.fragment_main_community, container, false);
        // Looks up the views and attaches click listeners. ivMessage gets no listener; only its
        // visibility changes.
        initViews(view, savedInstanceState);
        return view;
    }

    private void initViews(View view, Bundle savedInstanceState) {
        // Reads the same keys as initManagers and onViewStateRestored, so the tags hold their
        // saved values whichever of these callbacks runs first.
        if (savedInstanceState != null) {
            communityTag = savedInstanceState.getString("tag_community", "");
            followTag = savedInstanceState.getString("tag_follow", "");
        }
        viewPager = (UnscrollPager) view.findViewById(R.id.viewPager);
        ivLeft = (ImageView) view.findViewById(R.id.iv_left);
        ivMessage = (ImageView) view.findViewById(R.id.iv_message);
        ivRight = (ImageView) view.findViewById(R.id.iv_right);
        layoutTop = (RelativeLayout) view.findViewById(R.id.layout_top);
        layoutFeatured = (RelativeLayout) view.findViewById(R.id.layout_featured);
        layoutFollow = (RelativeLayout) view.findViewById(R.id.layout_follow);
        ivLeft.setOnClickListener(this);
        ivRight.setOnClickListener(this);
        layoutFeatured.setOnClickListener(this);
        layoutFollow.setOnClickListener(this);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView and reads the saved tags again before the first visibility can
        // call initPager.
        if (savedInstanceState != null) {
            communityTag = savedInstanceState.getString("tag_community", "");
            followTag = savedInstanceState.getString("tag_follow", "");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("tag_community", communityTag);
        outState.putString("tag_follow", followTag);
        // currentTab is saved under "current_tag", the key that initManagers reads.
        outState.putInt("current_tag", currentTab);
        super.onSaveInstanceState(outState);
    }

    public void initPager() {
        if (!initialized) {
            initialized = true;
            FragmentManager fm = activity.getSupportFragmentManager();
            List<Fragment> fragments = new ArrayList<>();
            // A non-empty tag means the FragmentManager already holds both pages from an earlier
            // instance. The pages are found by tag, for example "android:switcher:<pager id>:0"
            // for page 0, and the page that is not at currentTab has its visible hint cleared so
            // that only the current page acts as visible.
            if (!TextUtils.isEmpty(communityTag)) {
                featuredFragment = (CommunityFragment) fm.findFragmentByTag(communityTag);
                followFragment = (CommunityFragment) fm.findFragmentByTag(followTag);
                if (currentTab == 0) followFragment.setUserVisibleHint(false);
                else featuredFragment.setUserVisibleHint(false);
            } else {
                featuredFragment = new CommunityFragment();
                Bundle args = new Bundle();
                args.putInt("type", CommunityFragment.TYPE_HOT);
                featuredFragment.setArguments(args);
                followFragment = new CommunityFragment();
                Bundle args2 = new Bundle();
                args2.putInt("type", CommunityFragment.TYPE_FOLLOW);
                followFragment.setArguments(args2);
            }
            // Callbacks are set in both branches because the fields of a restored page instance do
            // not carry them.
            featuredFragment.setCallback(this);
            followFragment.setCallback(this);
            fragments.add(featuredFragment);
            fragments.add(followFragment);
            featuredFragment.setMainCallback(communityListener);
            followFragment.setMainCallback(communityListener);
            // The adapter uses the activity's FragmentManager, the same one that initPager
            // searched by tag above.
            pagerAdapter = new MyCommunityPagerAdapter(activity.getSupportFragmentManager(), fragments);
            viewPager.setAdapter(pagerAdapter);
            // The listener receives this fragment as its PageChangeCallback; that callback is
            // onPageSelected, which updates currentTab and the tab highlights.
            viewPager.addOnPageChangeListener(new CommunityPageChangeListener(this));
            // Highlights the restored tab. For example, a saved currentTab of 1 selects
            // layoutFollow only.
            layoutFeatured.setSelected(currentTab == 0);
            layoutFollow.setSelected(currentTab == 1);
        }
    }

    private void initManagers(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            communityTag = savedInstanceState.getString("tag_community", "");
            followTag = savedInstanceState.getString("tag_follow", "");
            // currentTab is restored here alone, before initPager uses it to decide which page is
            // visible.
            currentTab = savedInstanceState.getInt("current_tag", 0);
        }
        userInfo = UserManager.getInstance().getUserInfo(activity);
        // The null checks on viewPager are there because these callbacks can arrive before
        // onCreateView or before the pager exists. A login rebuilds the request for the new id. A
        // logout drops the request and moves off the follow page. A published post moves from page
        // 0 to page 1.
        accountListener = new AccountListenerAdapter() {
            @Override
            public void onLogin() {
                super.onLogin();
                userInfo = UserManager.getInstance().getUserInfo(activity);
                messageRequest = new NewMessageRequest(activity, userInfo.id);
            }

            @Override
            public void onLogout() {
                super.onLogout();
                userInfo = UserManager.getInstance().getUserInfo(activity);
                messageRequest = null;
                if (null != viewPager && viewPager.getCurrentItem() == 1) {
                    viewPager.setCurrentItem(0);
                }
            }

            @Override
            public void onNewMessage() {
                super.onNewMessage();
                updateMessageBadge();
            }

            @Override
            public void onPostPublished(CommunityPost post) {
                super.onPostPublished(post);
                if (null != viewPager && viewPager.getCurrentItem() == 0) {
                    viewPager.setCurrentItem(1);
                }
            }
        };
        UserManager.getInstance().addListener(accountListener);
        // A single queue with this fragment as its callback carries both the sync request and the
        // new-message request. The results are told apart by request id in onRequestSuccess.
        requestManager = new HttpRequestQueue();
        requestManager.setCallback(this);
        // Built only while a user is logged in, here and on each login; a logout drops it. onResume
        // re-sends this same request on every resume.
        if (userInfo.id > 0) {
            messageRequest = new NewMessageRequest(activity, userInfo.id);
        }
        syncAccountIfNeeded();
    }

    /**
     * This only ever shows the badge, and only while the network is connected. The badge is hidden
     * by the iv_left click or by a response whose newMessageFlag is not 1.
     */
    public void updateMessageBadge() {
        if (NetworkUtils.isConnected(activity)) {
            ivMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The sync runs only when the prefs flag is set, the saved sync key is non-empty and a user id
     * above 0 exists. The flag is cleared in onRequestSuccess, so it repeats until a sync succeeds.
     * Exceptions are swallowed so the sync cannot break onCreate.
     */
    private void syncAccountIfNeeded() {
        try {
            if (DailyCounterPrefs.isSyncPending(activity)) {
                String syncKey = DailyCounterPrefs.getSyncKey(activity);
                if (!StringUtils.isEmpty(syncKey)) {
                    UserInfo userInfo = UserManager.getInstance().getUserInfo(activity);
                    if (userInfo != null && userInfo.id > 0) {
                        syncAccount(userInfo.id, syncKey);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void syncAccount(int userId, String syncKey) {
        // Built with the application context, so the request holds no reference to the activity.
        AccountSyncRequest request = new AccountSyncRequest(activity.getApplicationContext(), userId, syncKey);
        requestManager.addRequest(request);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Queues the same request object on every resume. messageRequest is null while no user is
        // logged in, so nothing is sent then.
        if (null != requestManager && null != messageRequest) {
            requestManager.addRequest(messageRequest);
        }
        // followFragment stays null until initPager has run on the first visibility.
        if (null != followFragment) followFragment.showLoginTips();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left:
                // The badge is hidden before navigating, whether or not the user is logged in.
                ivMessage.setVisibility(View.INVISIBLE);
                if (userInfo.id > 0) {
                    startActivity(new Intent(activity, MessageActivity.class));
                } else {
                    ToastUtils.show(activity, R.string.txt_to_login);
                    Intent toLogin = new Intent(activity, LoginActivity.class);
                    startActivity(toLogin);
                }
                break;
            case R.id.iv_right:
                if (userInfo.id > 0) {
                    Intent intToPersonal = new Intent(activity, UserInfoActivity.class);
                    // Uses the same extra keys that MessageFragment passes to UserInfoActivity.
                    intToPersonal.putExtra("INTENT_PERSONAL_INFO_KEY", userInfo);
                    intToPersonal.putExtra("isMy", true);
                    startActivity(intToPersonal);
                } else
                    startActivity(new Intent(activity, LoginActivity.class));
                break;
            case R.id.layout_featured:
                // Tapping the tab that is already showing scrolls its page to the top. Tapping the
                // other tab switches pages.
                if (viewPager.getCurrentItem() == 0) {
                    if (null != featuredFragment) featuredFragment.scrollToTop();
                } else viewPager.setCurrentItem(0);
                break;
            case R.id.layout_follow:
                if (viewPager.getCurrentItem() == 1) {
                    if (null != followFragment) followFragment.scrollToTop();
                } else viewPager.setCurrentItem(1);
                break;
        }
    }

    @Override
    public void onPageSelected(int index) {
        // Both highlights are reset from the index, so exactly one of them is selected for index 0
        // or 1.
        currentTab = index;
        layoutFeatured.setSelected(index == 0);
        layoutFollow.setSelected(index == 1);
        if (index == 1) {
            followFragment.showLoginTips();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the addListener call in initManagers, so UserManager stops holding this
        // fragment's listener.
        UserManager.getInstance().removeListener(accountListener);
    }

    @Override
    public void onItemTapped() {
        // Each tap flips the state. From false, the bar goes GONE and both pages get
        // setControlsHidden(true); the next tap reverses this.
        topHidden = !topHidden;
        layoutTop.setVisibility(topHidden ? View.GONE : View.VISIBLE);
        if (featuredFragment != null) featuredFragment.setControlsHidden(topHidden);
        if (followFragment != null) followFragment.setControlsHidden(topHidden);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }


    /**
     * Hiding clears the visible hint on both pages. Showing sets it again on the page at currentTab only.
     * A show that arrives while isLoaded is false is ignored.
     */
    private void dispatchVisibility(boolean visible) {
        Log.e("tooken-commain", "check:" + visible);
        if (!isLoaded && visible) return;
        if (!visible) {

            if (featuredFragment != null) {
                featuredFragment.setUserVisibleHint(visible);
            }
            if (followFragment != null) {
                followFragment.setUserVisibleHint(visible);
            }
        } else {
            // Showing sets the hint only on the current page. For example, with currentTab 1 only
            // followFragment gets true, and featuredFragment keeps its earlier hint.
            if (currentTab == 0) {
                if (featuredFragment != null) {
                    featuredFragment.setUserVisibleHint(visible);
                }
            } else if (currentTab == 1) {
                if (followFragment != null) {
                    followFragment.setUserVisibleHint(visible);
                }
            }
        }
    }

    @Override
    public void onFirstUserVisible() {
        // The first visibility builds the pager instead of passing visibility to the pages.
        initPager();
    }

    @Override
    public void onUserVisible() {
        dispatchVisibility(true);
    }

    @Override
    public void onFirstUserInvisible() {
        // Both the first and later invisibility clear the hint on every page that exists.
        dispatchVisibility(false);
    }

    @Override
    public void onUserInvisible() {
        dispatchVisibility(false);
    }

    /**
     * Failures are ignored. The sync flag therefore stays set, syncAccountIfNeeded sends the sync
     * again on the next creation, and the badge keeps its current state.
     */
    @Override
    public void onRequestFailed(int requestId) {

    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case 10025:
                // Clearing the flag stops syncAccountIfNeeded from repeating the sync on the next
                // creation.
                DailyCounterPrefs.setSyncPending(activity, false);
                break;
            case 10029:
                // The response is passed to the handler, so the badge view is changed inside
                // handleMessage.
                if (response instanceof MessageResponse) {
                    Message msg = new Message();
                    msg.what = 20072;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
                break;
        }
    }

    /**
     * Created with no Looper argument, so it dispatches on the looper of the thread that
     * constructed this fragment.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20072:
                    if (msg.obj instanceof MessageResponse) {
                        final MessageResponse response = (MessageResponse) msg.obj;
                        // A flag of 1 shows the badge; any other value hides it with GONE, whereas
                        // the iv_left click uses INVISIBLE.
                        ivMessage.setVisibility(response.newMessageFlag == 1 ? View.VISIBLE : View.GONE);
                    }
                    break;
            }
        }
    };

    /**
     * Serves the fixed list that initPager passes in, and records the tag of each page as it is
     * instantiated.
     */
    public class MyCommunityPagerAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragments;

        // Same tag format that FragmentPagerAdapter gives its fragments
        private String makeTabTag(int pagerId, long id) {
            // For example, a pager id of 7 and an item id of 0 give "android:switcher:7:0".
            return "android:switcher:" + pagerId + ":" + id;
        }

        public MyCommunityPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object object = super.instantiateItem(container, position);
            // The default FragmentPagerAdapter item id equals the position, so the ids are 0 and
            // 1, and both tags are refreshed each time a page is instantiated.
            final long itemId = getItemId(position);
            if (position == 0) communityTag = makeTabTag(container.getId(), itemId);
            else followTag = makeTabTag(container.getId(), itemId);
            return object;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only when no fragment with the page's tag is found
            // in the FragmentManager.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

    }
}
