/*
 * Shows a vertically paged feed of community video posts, either the hot list or the followed
 * users' list depending on the "type" argument, and plays the current page's video with one shared
 * MediaPlayer. API results, cache reads and download events are wrapped in Messages and applied in
 * handleMessage, which updates posts, the adapter and the page holders; the cache read calls
 * onRequestSuccess from a worker thread. A page selection drives playback: playVideoAt plays a
 * cached file, or starts a download whose completion renames the temporary file and then plays it.
 * New hot posts that arrive while the user is browsing wait in pendingPosts and are prepended on
 * the next page change, refresh or scrollToTop. Visibility and lifecycle calls toggle the paused
 * flag, which a freshly prepared player checks before it starts.
 */
package com.torrorex.faceswaper.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.activity.LoginActivity;
import com.torrorex.faceswaper.activity.SharePreviewActivity;
import com.torrorex.faceswaper.activity.UserInfoActivity;
import com.torrorex.faceswaper.adapter.CommunityAdapter;
import com.torrorex.faceswaper.comparator.FileDateComparator;
import com.torrorex.faceswaper.dialog.BottomTipsDialog;
import com.torrorex.faceswaper.dialog.GiftMenuDialog;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.gift.GiftAnimView;
import com.torrorex.faceswaper.gift.GiftManager;
import com.torrorex.faceswaper.listener.CommunityPageChangeListener;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.Gift;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.request.CommunityRequest;
import com.torrorex.faceswaper.net.actionlog.ActionLogRequest;
import com.torrorex.faceswaper.request.dailylogin.DailyLoginRequest;
import com.torrorex.faceswaper.request.dailylogin.DailyLoginResponse;
import com.torrorex.faceswaper.net.delete.DeletePostRequest;
import com.torrorex.faceswaper.net.delete.DeletePostResponse;
import com.torrorex.faceswaper.request.follow.FollowPostsRequest;
import com.torrorex.faceswaper.net.giftrecord.GiftRecordRequest;
import com.torrorex.faceswaper.net.giftrecord.GiftRecordResponse;
import com.torrorex.faceswaper.request.hot.HotPostsRequest;
import com.torrorex.faceswaper.net.like.LikeRequest;
import com.torrorex.faceswaper.net.like.LikeResponse;
import com.torrorex.faceswaper.net.postlist.PostListResponse;
import com.torrorex.faceswaper.net.report.ReportPostRequest;
import com.torrorex.faceswaper.net.report.ReportPostResponse;
import com.torrorex.faceswaper.util.AnimationUtil;
import com.torrorex.faceswaper.util.DateUtil;
import com.torrorex.faceswaper.util.NetworkUtils;
import com.torrorex.faceswaper.util.StorageUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.faceswaper.view.MyGuideView;
import com.torrorex.faceswaper.view.viewpager.SimpleSwipeRefreshLayout;
import com.torrorex.faceswaper.view.viewpager.VerticalViewPager;
import com.torrorex.photo.httplibrary.download.Downloader;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 广场
 */
public class CommunityFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, CommunityAdapter.CommunityListener,
        GiftMenuDialog.OnGiftSelectListener, GiftMenuDialog.OnGiftSentListener,
        BottomTipsDialog.ActionListener, CommunityPageChangeListener.PageChangeCallback,
        Downloader.DownloadListener, HttpRequestQueue.HttpCallback {

    /**
     * Values of the "type" fragment argument, stored in postType; they choose between the hot list
     * and the followed users' list.
     */
    public static final int TYPE_HOT = 0;
    public static final int TYPE_FOLLOW = 1;

    /**
     * Taken from getActivity() when the view is created and used as the Context for every request,
     * dialog and intent below.
     */
    Activity activity;
    /**
     * Shared queue for every API request; results come back through onRequestSuccess and
     * onRequestFailed. It is created once and kept when the view is recreated.
     */
    private HttpRequestQueue requestQueue;
    /**
     * Fetches post videos into the media cache directory; progress, completion and errors reach
     * this fragment's Downloader callbacks keyed by post id.
     */
    private Downloader downloader;
    CommunityAdapter adapter;

    /**
     * Set while the fragment is hidden or paused; onPrepared starts a video only when it is false,
     * so a video that finishes preparing in the background stays silent.
     */
    boolean paused = false;
    /**
     * The single player shared by all pages; startPlayback resets and reuses it, and its error
     * handler may swap in a new instance.
     */
    MediaPlayer player;
    /**
     * Surface wrapping the current page's texture; released and replaced each time playback binds
     * to a texture.
     */
    Surface playerSurface;

    /**
     * Kept in step with the pager by onPageSelected; code that indexes posts with it checks it
     * against posts.size() first, because the list can shrink after a delete, a logout or a failed
     * load.
     */
    int currentPosition = 0;     // 当前帖子位置
    int postType;
    /**
     * Registered with UserManager in initData and removed again on view recreation and in
     * onDestroy, so only the latest instance reacts to account changes.
     */
    AccountListener loginListener;
    /**
     * Refreshed from UserManager on creation and on every login or logout; an id above zero is the
     * signed-in test used throughout.
     */
    UserInfo currentUser;
    /**
     * Post whose more menu was opened last; the delete and report actions and the report log entry
     * act on it.
     */
    CommunityPost selectedPost;
    /**
     * Posts shown by the pager; every change to it is followed by adapter.notifyDataSetChanged().
     */
    List<CommunityPost> posts;
    LoadingDialog loadingDialog;
    /**
     * Last list request set by requestPosts or initData; after a delete its cache is cleared so a
     * stale cached list is not shown on the next load.
     */
    CommunityRequest currentRequest;

    SimpleSwipeRefreshLayout refreshLayout;
    /**
     * True when a hot list reply brought unseen posts while the list was already filled; those
     * posts wait in pendingPosts until prependPendingPosts, onRefresh or scrollToTop puts them at
     * the head.
     */
    private boolean hasPendingNewData;
    private List<CommunityPost> pendingPosts;
    LinearLayout bottomLayout, emptyView;
    LinearLayout giftLayout, addLayout, shareLayout, loginTipsLayout;
    ImageView giftIcon;
    VerticalViewPager viewPager;
    TextView tipsText;
    /**
     * Lets the add button switch to the camera screen by fragment name; while null that button
     * does nothing.
     */
    MainCallback navigator;
    /**
     * Told when a page is tapped; may be null.
     */
    CommunityCallback callback;
    GiftAnimView giftAnimView;
    MyGuideView guideView;

    public void setMainCallback(MainCallback navigator) {
        this.navigator = navigator;
    }

    public void setCallback(CommunityCallback callback) {
        this.callback = callback;
    }

    public void scrollToTop() {
        // Pending posts are merged first without moving currentPosition, then the pager is sent to
        // page 0 if it is not there already. Before the view exists viewPager is null and nothing
        // happens.
        if (viewPager != null && hasPendingNewData) {
            hasPendingNewData = false;
            posts.addAll(0, pendingPosts);
            adapter.notifyDataSetChanged();
            viewPager.setCurrentItem(currentPosition);
        }
        if (viewPager != null && viewPager.getCurrentItem() != 0) {
            currentPosition = 0;
            viewPager.setCurrentItem(currentPosition);
        }
    }

    /**
     * Hides or shows the bottom bar and, on each page that has a holder, its options, footer and
     * barrage. The flag is stored in adapter.hideActions and read back for each holder; getHolder
     * returns null for pages not built, which are skipped. Needs the view to exist.
     */
    public void setControlsHidden(boolean hidden) {
        bottomLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
        adapter.hideActions = hidden;
        for (int i = 0; i < posts.size(); i++) {
            CommunityAdapter.PageHolder holder = adapter.getHolder(i);
            if (holder != null) {
                holder.optionLayout.setVisibility(adapter.hideActions ? View.GONE : View.VISIBLE);
                holder.bottomView.setVisibility(adapter.hideActions ? View.GONE : View.VISIBLE);
                holder.barrageList.setVisibility(adapter.hideActions ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Dismisses only a dialog that is showing, so both the success and failure paths of delete and
     * report can call it.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_community, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();

        // A recreated view can arrive here with the previous player still alive; it is released
        // before a fresh one is made.
        releasePlayer();
        player = new MediaPlayer();
        tipsText = (TextView) view.findViewById(R.id.tv_tips);
        giftAnimView = (GiftAnimView) view.findViewById(R.id.gift_anim_view);
        refreshLayout = (SimpleSwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
        viewPager = (VerticalViewPager) view.findViewById(R.id.vvp);
        bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
        giftLayout = (LinearLayout) view.findViewById(R.id.layout_gift);
        giftIcon = (ImageView) view.findViewById(R.id.iv_gift);
        addLayout = (LinearLayout) view.findViewById(R.id.layout_add);
        shareLayout = (LinearLayout) view.findViewById(R.id.layout_share);
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        loginTipsLayout = (LinearLayout) view.findViewById(R.id.layout_login_tips);

        guideView = (MyGuideView) view.findViewById(R.id.layout_guide);

        guideView.setOnClickListener(this);
        giftLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        addLayout.setOnClickListener(this);

        refreshLayout.setViewGroup(viewPager);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Page changes reach onPageSelected through CommunityPageChangeListener.
        viewPager.setOnPageChangeListener(new CommunityPageChangeListener(this));

        // The queue and downloader outlive the view; only the first pass builds them and registers
        // this fragment as their callback.
        if (requestQueue == null) {
            requestQueue = new HttpRequestQueue();
            requestQueue.setCallback(this);
        }
        if (downloader == null) {
            downloader = new Downloader();
            downloader.setListener(this);
        }
        // Shown while a delete or report runs and dismissed by their result messages.
        loadingDialog = new LoadingDialog(activity, 0, 0);
        initData();
    }

    private void logStep(String tag) {
        Log.e("tooken-tick", postType + "=============" + tag);
    }

    private void initData() {
        logStep("init");
        // An animated gift icon starts its frame animation here.
        Drawable drawable = giftIcon.getDrawable();
        if (drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
        currentUser = UserManager.getInstance().getUserInfo(activity);
        // The arguments must hold an int "type"; a missing key reads as 0, which is TYPE_HOT.
        postType = getArguments().getInt("type");
        UserManager.getInstance().removeListener(loginListener);    // the previous view's listener
        // On login the follow tab reloads, since its contents depend on the user id; the hot tab
        // keeps its list and only asks for the daily login reward.
        loginListener = new AccountListenerAdapter() {
            @Override
            public void onLogin() {
                super.onLogin();
                currentUser = UserManager.getInstance().getUserInfo(activity);
                if (postType == TYPE_FOLLOW) {
                    refreshLayout.setRefreshing(true);
                    requestPosts();
                } else {
                    //热门帖子页面不重新获取帖子列表，只请求每日登陆
                    if (currentUser.id > 0) {
                        requestDailyLogin();
                    }
                }
            }

            @Override
            public void onLogout() {
                super.onLogout();
                currentUser = UserManager.getInstance().getUserInfo(activity);
                // On logout the follow tab empties its list; the hot tab keeps its posts.
                if (postType == TYPE_FOLLOW) {
                    posts.clear();
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPostPublished(CommunityPost post) {
                super.onPostPublished(post);
                // Skips the update while the hosting activity is finishing.
                if (getActivity() != null && getActivity().isFinishing()) return;
                // A new post goes in at the current page of a non-empty follow list so it shows at
                // once; an empty list, the hot tab or a logged-out user gets nothing.
                if (postType == TYPE_FOLLOW && currentUser.id > 0 && currentPosition < posts.size()) {
                    posts.add(currentPosition, post);
                    adapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(currentPosition);
                    // playVideoAt returns without playing when no holder exists for the index, so
                    // playback is tried 500 ms after the data change rather than at once.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playVideoAt(currentPosition);
                        }
                    }, 500);
                }
            }
        };
        UserManager.getInstance().addListener(loginListener);
        logStep("aaa");
        // A fresh list and adapter replace any left from the previous view.
        posts = new ArrayList<>();
        adapter = new CommunityAdapter(activity, posts, this);
        viewPager.setAdapter(adapter);
        logStep("bbb");
        // The cached list is read on a worker thread; a non-empty cache is passed to
        // onRequestSuccess as if it were a network result, which posts a Message so the list
        // change still happens in handleMessage. With no cache the spinner is switched on from the
        // UI thread.
        if (postType == TYPE_HOT) {
            currentRequest = new HotPostsRequest(activity);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    PostListResponse response = currentRequest.getCache();        // 获取缓存
                    if (response != null && response.posts.size() > 0) {
                        // 10047 routes to message 40034, the hot list merge, which fills an empty
                        // list and holds back any later new posts as pending.
                        onRequestSuccess(10047, response);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(true);
                            }
                        });
                    }
                }
            }.start();
            if (currentUser.id > 0) {
                requestDailyLogin();    // 每日登陆
            }
        } else {
            // 10011 is the id this fragment handles as a follow list result.
            currentRequest = new FollowPostsRequest(activity, 10011, currentUser.id);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    PostListResponse response = currentRequest.getCache();        // 获取缓存
                    if (response != null && response.posts.size() > 0) {
                        // Goes to message 20033, which only fills the list while it is empty, so
                        // the network reply that follows a cached one does not replace it.
                        onRequestSuccess(10011, response);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshLayout.setRefreshing(true);
                            }
                        });
                    }
                }
            }.start();
        }
        logStep("ccc");
        // The network request is always made; the cache only gives a first screen while it runs.
        refreshLayout.setRefreshing(true);
        requestPosts();
        logStep("ddd");
    }

    /**
     * Runs at most once per calendar day: message 40026 stores today's formatted date on every
     * daily login reply, and the request is skipped while the stored date equals today.
     */
    private void requestDailyLogin() {
        String now = DateUtil.format(new Date());
        if (!NetworkUtils.getLoginDate(activity).equals(now)) {
            DailyLoginRequest request = new DailyLoginRequest(activity, currentUser.id, currentUser.token);
            requestQueue.addRequest(request);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_add:       // 拍摄
                if (navigator != null) {
                    navigator.showFragment("MainCameraFragment");
                }
                break;
            case R.id.layout_share:     // 分享
                sharePost();
                break;
            case R.id.layout_gift:      // 礼物
                // Gifts need a signed-in user; otherwise a toast is shown and the login screen
                // opened.
                if (currentUser.id > 0) {
                    showGiftDialog();
                } else {
                    ToastUtils.show(activity, R.string.txt_to_login);
                    startActivity(new Intent(activity, LoginActivity.class));
                }
                break;
        }
    }

    /**
     * gift.id is a 1-based index into GiftManager.gifts: id 1 plays gifts[0]. Ids outside
     * 1..gifts.length play nothing.
     */
    @Override
    public void onGiftSelected(Gift gift) {
        if (giftAnimView != null) {
            int index = gift.id - 1;
            if (index >= 0 && index < GiftManager.gifts.length) {
                int resId = GiftManager.gifts[index];
                giftAnimView.startAnim(GiftManager.loadGift(activity, resId));
            }
        }
    }

    @Override
    public void onGiftSent(Gift gift) {
        // After a gift is sent the current post's gift records are fetched again so the barrage
        // can show it; nothing is fetched if the current page has no holder.
        if (currentPosition >= 0 && currentPosition < posts.size()) {
            CommunityAdapter.PageHolder holder = adapter.getHolder(currentPosition);
            if (holder == null) return;
            gift.userName = currentUser.name;
            gift.headUrl = currentUser.headUrl;
            requestGiftRecords(currentPosition);
        }
    }

    @Override
    public void onPageClick(CommunityAdapter.PageHolder holder) {
        // Page taps are only forwarded to the host.
        if (callback != null) {
            callback.onItemTapped();
        }
    }

    @Override
    public void onMoreClick(CommunityPost post) {
        // Remembered for onAction1 and onAction2, which the dialog calls back.
        this.selectedPost = post;
        if (currentUser != null && currentUser.id > 0) {
            // owner is true when the signed-in user wrote the post; it is handed to the dialog
            // along with both action labels.
            boolean owner = currentUser.id == post.userId;
            BottomTipsDialog dialog = new BottomTipsDialog(activity,
                    getString(R.string.btn_del),
                    getString(R.string.txt_report), owner, this);
            dialog.show();
        } else {
            ToastUtils.show(activity, R.string.txt_to_login);
            startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    @Override
    public void onLikeClick(CommunityPost post) {
        if (currentUser != null && currentUser.id > 0) {
            if (currentPosition >= 0 && currentPosition < posts.size()) {
                // Liking only goes one way: an already liked post is ignored. The count and icon
                // on the current page change before the server answers; message 20038 later logs
                // the like and applies any gold.
                if (!post.liked) {  //未赞
                    LikeRequest request = new LikeRequest(activity, currentUser.id, post);
                    requestQueue.addRequest(request);
                    //界面上马上显示赞+1
                    post.likeCount++;
                    post.liked = true;
                    CommunityAdapter.PageHolder holder = adapter.getHolder(currentPosition);
                    if (holder != null) {
                        holder.like.setImageResource(R.mipmap.btn_like_p);
                        holder.likeCount.setText(String.valueOf(post.likeCount));
                    }
                }
            }
        } else {
            ToastUtils.show(activity, R.string.txt_to_login);
            startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    @Override
    public void onAction1() {
        //删除
        if (UserManager.getInstance().isLogin()) {
            // The delete result is handled under id 10022: message 20057 on success, 20056 on
            // failure, and both dismiss this dialog.
            loadingDialog.show();
            DeletePostRequest request = new DeletePostRequest(activity, currentUser.id, selectedPost.id);
            requestQueue.addRequest(request);
        } else {
            ToastUtils.show(activity, R.string.txt_to_login);
            startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    @Override
    public void onAction2() {
        //举报
        if (UserManager.getInstance().isLogin()) {
            // The report reads the stored user afresh and sends nothing if none is stored; its
            // result arrives as message 20046 or 20045.
            UserInfo userInfo = UserManager.getInstance().getUserInfo(activity);
            if (userInfo != null) {
                loadingDialog.show();
                ReportPostRequest request = new ReportPostRequest(activity, userInfo.id, selectedPost.id);
                requestQueue.addRequest(request);
            }
        } else {
            ToastUtils.show(activity, R.string.txt_to_login);
            startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    @Override
    public void onHeadClick(CommunityPost post) {
        // Posts with an id of zero or below open nothing. The profile screen gets a UserInfo built
        // from the post's author fields, and isMy tells it whether that author is the signed-in
        // user.
        if (post != null && post.id > 0) {
            UserInfo userInfo = new UserInfo();
            Intent intent = new Intent(activity, UserInfoActivity.class);
            userInfo.id = post.userId;
            userInfo.name = post.userName;
            userInfo.headUrl = post.headUrl;
            intent.putExtra("INTENT_PERSONAL_INFO_KEY", userInfo);
            intent.putExtra("isMy", userInfo.id == currentUser.id);
            startActivity(intent);
        }
    }

    /**
     * Keeps the same post on screen after inserting at the head: with currentPosition 3 and two
     * pending posts, the old page 3 is now index 5, so the pager moves to 5.
     */
    private void prependPendingPosts() {
        hasPendingNewData = false;
        posts.addAll(0, pendingPosts);
        adapter.notifyDataSetChanged();
        currentPosition = currentPosition + pendingPosts.size();
        viewPager.setCurrentItem(currentPosition);
        Log.e("123", "添加新数据");
    }

    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        // Pull-to-refresh is active only while page 0 is shown.
        if (currentPosition == 0) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }
        // A pending merge takes this selection's place; nothing plays here, and playback waits for
        // a later selection, which then finds no pending data.
        if (hasPendingNewData) {
            prependPendingPosts();
        } else {
            if (position >= 0 && position < posts.size()) {
                CommunityPost post = posts.get(position);
                boolean isAd = post.isAd;
                // Ad pages hide the gift, share and add buttons; other posts show them again.
                if (isAd) {
                    giftLayout.setVisibility(View.INVISIBLE);
                    shareLayout.setVisibility(View.INVISIBLE);
                    addLayout.setVisibility(View.INVISIBLE);
                } else {
                    giftLayout.setVisibility(View.VISIBLE);
                    shareLayout.setVisibility(View.VISIBLE);
                    addLayout.setVisibility(View.VISIBLE);
                }
            }
            Log.e("123", "onPageSelected:" + position);
            playVideoAt(position);
            // 获取当前帖子的弹幕
            requestGiftRecords(currentPosition);
        }
    }

    /**
     * Asks for the post's gift records; message 40025 applies the reply only if the current page
     * still shows that post.
     */
    private void requestGiftRecords(int index) {
        if (posts != null && posts.size() > 0 && index < posts.size()) {
            GiftRecordRequest request = new GiftRecordRequest(activity, posts.get(index).id);    // 获取弹幕
            requestQueue.addRequest(request);
        }
    }

    @Override
    public void onRefresh() {
        // For the hot tab, waiting posts are shown by prepending them, jumping to page 0 and
        // stopping the spinner; if four posts were pending, they become pages 0 to 3. A new
        // request is then sent either way.
        if (hasPendingNewData && postType == TYPE_HOT) {  //热门帖子界面，有新数据来了，就自动加到列表头部
            hasPendingNewData = false;
            posts.addAll(0, pendingPosts);
            adapter.notifyDataSetChanged();
            currentPosition = 0;
            viewPager.setCurrentItem(currentPosition);
            refreshLayout.setRefreshing(false);
        }
        // A fresh request each time; currentRequest is not replaced here, so the cache clear after
        // a delete still acts on the request set by requestPosts or initData.
        CommunityRequest request;
        if (postType == TYPE_HOT) {
            request = new HotPostsRequest(activity);
        } else {
            // For the follow tab the reply goes to message 20033, which leaves a non-empty list as
            // it is and only stops the spinner.
            request = new FollowPostsRequest(activity, 10011, currentUser.id);
        }
        requestQueue.addRequest(request);
    }

    /**
     * Replaces currentRequest, which handleMessage uses after a delete to clear the matching
     * cache.
     */
    private void requestPosts() {
        if (postType == TYPE_HOT) {
            currentRequest = new HotPostsRequest(activity);
        } else {
            currentRequest = new FollowPostsRequest(activity, 10011, currentUser.id);
        }
        requestQueue.addRequest(currentRequest);
    }

    @Override
    public void onRequestFailed(int requestId) {
        // Maps a failed request id to its failure message: both list ids to 20031, the like to
        // 20037, the report to 20045 and the delete to 20056.
        switch (requestId) {
            case 10011:
            case 10047:
                handler.sendEmptyMessage(20031);
                break;
            case 10014:
                handler.sendEmptyMessage(20037);
                break;
            case 10018:
                handler.sendEmptyMessage(20045);
                break;
            case 10022:
                handler.sendEmptyMessage(20056);
                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse obj) {
        Message msg;
        switch (requestId) {
            case 10014:
                if (obj instanceof LikeResponse) {
                    msg = new Message();
                    msg.what = 20038;
                    msg.obj = obj;
                    handler.sendMessage(msg);
                }
                break;
            case 10037:
                msg = new Message();
                msg.what = 40025;
                msg.obj = obj;
                handler.sendMessage(msg);
                break;
            case 10011:
                if (obj instanceof PostListResponse) {
                    msg = new Message();
                    msg.what = 20033;
                    msg.obj = obj;
                    handler.sendMessage(msg);
                }
                break;
            case 10047:
                if (obj instanceof PostListResponse) {
                    msg = new Message();
                    msg.what = 40034;
                    msg.obj = obj;
                    handler.sendMessage(msg);
                }
                break;
            case 10018:
                if (obj instanceof ReportPostResponse) {
                    ReportPostResponse response = (ReportPostResponse) obj;
                    msg = new Message();
                    msg.what = 20046;
                    msg.obj = response.result;
                    handler.sendMessage(msg);
                }
                break;
            case 10022:
                if (obj instanceof DeletePostResponse) {
                    DeletePostResponse response = (DeletePostResponse) obj;
                    msg = new Message();
                    msg.what = 20057;
                    // The deleted post's id travels as the message object and is unboxed in case
                    // 20057.
                    msg.obj = response.postId;
                    handler.sendMessage(msg);
                }
                break;
            case 10039:
                if (obj instanceof DailyLoginResponse) {
                    msg = new Message();
                    msg.what = 40026;
                    msg.obj = obj;
                    handler.sendMessage(msg);
                }
                break;
        }

    }

    @Override
    public void onDownloadStart(int id) {
    }

    @Override
    public void onDownloadComplete(int id, String path) {
        final File targetFile = new File(path);
        File dir = new File(StorageUtils.getRootPath()
                + "/toolwiz/faceswap/cache/media");        // 缓存视频过多时删除一个
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (posts != null && files.length > 50) {
                List<File> list = new ArrayList<>();
                for (File f : files) {
                    list.add(f);
                }
                Collections.sort(list, new FileDateComparator());
                File del = list.get(0);
                del.delete();
            }
        }
        // downloadPost writes to fileName_temp; dropping the suffix gives the path playVideo and
        // sharePost read, so a partial file is never taken for a cached one.
        if (targetFile.exists() && path.endsWith("_temp")) {
            String origin = path.replace("_temp", "");
            if (targetFile.renameTo(new File(origin))) {
                Message msg = new Message();
                msg.what = 40006;
                msg.arg1 = id;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onDownloadProgress(int id, long downloaded, long progress) {
        // progress is narrowed to int for arg2 and shown as a percentage by message 40005.
        Message msg = new Message();
        msg.what = 40005;
        msg.arg1 = id;
        msg.arg2 = (int) progress;
        handler.sendMessage(msg);
    }

    @Override
    public void onDownloadError(int id, Downloader.DownloadError e) {
        // Only the post id is passed; message 40001 resets that post's cache state and shows a
        // toast.
        handler.sendMessage(handler.obtainMessage(40001, id, 0));
    }

    /**
     * Shows a banner that opens the login screen while no user is signed in, and hides it
     * otherwise. Does nothing before the view exists.
     */
    public void showLoginTips() {
        if (loginTipsLayout != null) {
            if (currentUser != null && currentUser.id > 0) {
                loginTipsLayout.setVisibility(View.GONE);
            } else {
                loginTipsLayout.setVisibility(View.VISIBLE);
                loginTipsLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(activity, LoginActivity.class));
                    }
                });
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 40026:
                // Today's date is stored whatever the status, so requestDailyLogin does not ask
                // again today.
                String now = DateUtil.format(new Date());
                NetworkUtils.setLoginDate(activity, now);
                if (msg.obj instanceof DailyLoginResponse) {
                    DailyLoginResponse response = (DailyLoginResponse) msg.obj;
                    if (response.status == 1) {
                        // A positive gold balance replaces the stored one. rewardGold adds to a
                        // counter in DailyCounterPrefs that restarts each day: if the stored date
                        // is today with count 5, a reward of 3 makes it 8; on a new day it becomes
                        // 3.
                        if (response.gold > 0) {
                            currentUser.gold = response.gold;
                            UserManager.getInstance().saveUserInfo(activity, currentUser);
                        }
                        if (response.rewardGold > 0) {
                            tipsText.setText(activity.getString(R.string.txt_login_day, response.rewardGold));
                            AnimationUtil.showSlideIn(activity, tipsText);
                            String date = DateUtil.format(new Date());
                            int currentExp = 0;
                            if (DailyCounterPrefs.getDate(activity).equals(date)) {
                                currentExp = DailyCounterPrefs.getCount(activity);
                            }
                            DailyCounterPrefs.setDate(activity, date);
                            currentExp += response.rewardGold;
                            DailyCounterPrefs.setCount(activity, currentExp);
                        }
                    }
                }
                break;
            case 40025:
                if (msg.obj instanceof GiftRecordResponse) {
                    GiftRecordResponse response = (GiftRecordResponse) msg.obj;
                    if (response.records.size() > 0) {
                        if (currentPosition >= 0 && currentPosition < posts.size()) {        // 判断页面对不对
                            CommunityPost post = posts.get(currentPosition);
                            // Records are dropped when the current page no longer shows the post
                            // they were fetched for.
                            if (post.id == response.postId) {
                                CommunityAdapter.PageHolder holder = adapter.getHolder(currentPosition);
                                if (holder != null) {
                                    holder.barrageAdapter.setData(response.records);
                                }
                            }
                        }
                    }
                }
                break;
            case 20038:     // 赞
                // The like is logged with action code 1, while a report uses 3; any gold in the
                // reply is stored and counted for the day the same way as the login reward.
                if (currentUser != null && currentUser.id > 0 && msg.obj instanceof LikeResponse) {
                    LikeResponse res = (LikeResponse) msg.obj;
                    CommunityPost post = res.post;
                    ActionLogRequest request = new ActionLogRequest(activity, currentUser.id, currentUser.name,
                            post.userId, post.id, 1);  // 保存赞的记录
                    requestQueue.addRequest(request);
                    if (res.gold > 0) {
                        currentUser.gold = res.gold;
                        UserManager.getInstance().saveUserInfo(activity, currentUser);
                    }
                    if (res.rewardGold > 0) {
                        tipsText.setText(activity.getString(R.string.txt_like_give_gold, res.rewardGold));
                        AnimationUtil.showSlideIn(activity, tipsText);
                        String date = DateUtil.format(new Date());
                        int currentExp = 0;
                        if (DailyCounterPrefs.getDate(activity).equals(date)) {
                            currentExp = DailyCounterPrefs.getCount(activity);
                        }
                        DailyCounterPrefs.setDate(activity, date);
                        currentExp += res.rewardGold;
                        DailyCounterPrefs.setCount(activity, currentExp);
                    }
                }
                break;
            case 20033:
                // Follow list result: applied only while posts is empty, as on first load, after
                // logout or after a failure cleared it; otherwise it only stops the spinner.
                refreshLayout.setRefreshing(false);
                //判断有没有缓存数据,如果没有，则更新UI
                if (msg.obj instanceof PostListResponse && posts.size() <= 0) {
                    List<CommunityPost> data = ((PostListResponse) msg.obj).posts;
                    posts.clear();
                    posts.addAll(data);
                    adapter.notifyDataSetChanged();
                    if (data.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        viewPager.setCurrentItem(0);
                        // Playback and barrage for page 0 start after 500 ms, since both need that
                        // page's holder.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playVideoAt(0);
                                requestGiftRecords(0);
                            }
                        }, 500);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 20031:        // 刷新帖子失败
                // A failed list load empties the list, including posts shown from cache, and shows
                // the empty view.
                ToastUtils.show(activity, R.string.txt_refresh_posts_fail);
                refreshLayout.setRefreshing(false);
                posts.clear();
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
                break;
            case 40006:
                // Download finished and renamed: every post with that id is marked cached at 100%,
                // and the page of the last match, if built, hides its progress bar and plays.
                int id = msg.arg1;
                int targetPos = -1;
                for (int i = 0; i < posts.size(); i++) {
                    if (posts.get(i).id == id) {
                        posts.get(i).progress = 100;
                        posts.get(i).cacheState = CommunityPost.CacheState.CACHED;
                        targetPos = i;
                    }
                }
                if (targetPos > -1) {
                    CommunityAdapter.PageHolder holder = adapter.getHolder(targetPos);
                    if (holder != null) {
                        holder.progressLayout.setVisibility(View.GONE);
                        playVideo(holder, posts.get(targetPos).fileName);
                    }
                }
                break;
            case 40001:
                for (CommunityPost post : posts) {
                    if (post.id == msg.arg1) post.cacheState = null;    // downloaded again when next shown
                }
                ToastUtils.show(activity, R.string.txt_download_error);
                break;
            case 40005:
                // Updates the stored progress of posts with that id and the label on the page of
                // the last match, if that page exists.
                int postId = msg.arg1;
                int progress = msg.arg2;
                int targetPos2 = -1;
                for (int i = 0; i < posts.size(); i++) {
                    if (posts.get(i).id == postId) {
                        posts.get(i).progress = progress;
                        targetPos2 = i;
                    }
                }
                if (targetPos2 > -1) {
                    CommunityAdapter.PageHolder holder = adapter.getHolder(targetPos2);
                    if (holder != null) {
                        holder.progressText.setText(String.valueOf(progress + "%"));
                    }
                }
                break;
            case 20057:
                // Delete succeeded: the post is removed from UserManager and from every position
                // here, the list request's cache is cleared, and the pager returns to page 0 and
                // plays it.
                dismissLoading();
                ToastUtils.show(activity, R.string.txt_del_success);
                int deletedId = (Integer) msg.obj;
                UserManager.getInstance().removePost(deletedId);
                Iterator<CommunityPost> iterator = posts.iterator();
                while (iterator.hasNext()) {
                    CommunityPost next = iterator.next();
                    if (next.id == deletedId) {
                        iterator.remove();
                    }
                }
                adapter.notifyDataSetChanged();
                // Clearing the cache stops the next cached read from bringing the deleted post
                // back.
                if (currentRequest instanceof HotPostsRequest) {
                    ((HotPostsRequest) currentRequest).clearCache();
                } else if (currentRequest instanceof FollowPostsRequest) {
                    ((FollowPostsRequest) currentRequest).clearCache();
                }
                if (posts.size() > 0) {
                    viewPager.setCurrentItem(0);
                    playVideoAt(0);
                }
                break;
            case 20056:
                dismissLoading();
                ToastUtils.show(activity, R.string.txt_del_fail);
                break;
            case 20046:
                ToastUtils.show(activity, R.string.txt_report_success);
                dismissLoading();
                // The report is logged with action code 3 against selectedPost.
                if (currentUser != null) {
                    ActionLogRequest request = new ActionLogRequest(activity, currentUser.id, currentUser.name,
                            selectedPost.userId, selectedPost.id, 3);  // 上报给后台  保存举报的记录
                    requestQueue.addRequest(request);
                }
                break;
            case 20045:
                ToastUtils.show(activity, R.string.txt_report_fail);
                dismissLoading();
                break;
            case 40034:
                // Hot list result, from cache or network: posts already present, as judged by
                // CommunityPost.equals, are dropped from the reply.
                refreshLayout.setRefreshing(false);
                if (msg.obj instanceof PostListResponse) {
                    List<CommunityPost> data = ((PostListResponse) msg.obj).posts;
                    if (posts.size() > 0) {
                        //如果与现有数据一致的话就不添加
                        Iterator<CommunityPost> ite = data.iterator();
                        while (ite.hasNext()) {
                            CommunityPost temp = ite.next();
                            if (posts.contains(temp)) {
                                ite.remove();
                            }
                        }
                    }
                    // With posts already on screen the new ones wait in pendingPosts, replacing
                    // any earlier batch; into an empty list they go straight in and page
                    // currentPosition plays after 500 ms. With 10 shown posts and a reply of 12 of
                    // which 9 are known, 3 become pending.
                    if (data.size() > 0) {
                        if (posts.size() > 0) {
                            //已有数据，新数据先缓存起来
                            hasPendingNewData = true;
                            pendingPosts = data;
                            Log.e("123", "新数据来了， 先不处理");
                        } else {
                            posts.addAll(data);
                            adapter.notifyDataSetChanged();
                            viewPager.setCurrentItem(currentPosition);
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    playVideoAt(currentPosition);
                                    requestGiftRecords(currentPosition); // 刷新弹幕
                                }
                            }, 500);
                            // The guide overlay appears only on the hot tab and only when an empty
                            // list is first filled.
                            if (postType == TYPE_HOT && NetworkUtils.isShowGuide(activity)) {
                                NetworkUtils.setShowGuide(activity, false); //引导界面只显示一次
                                guideView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        Log.e("123", "数据一致，不添加");
                    }
                    if (posts.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                break;
        }
    }

    private void playVideoAt(int index) {
        // Whatever is playing is paused first, even when the index then turns out to have no
        // holder or to be out of range.
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        CommunityAdapter.PageHolder holder = adapter.getHolder(index);
        if (holder == null) return;
        if (index < 0 || index >= posts.size()) return;
        CommunityPost post = posts.get(index);
        if (post.isAd) {
            showAd(holder);
        } else {
            if (post.cacheState == CommunityPost.CacheState.CACHED) {        // 已下载过，直接播放
                playVideo(holder, post.fileName);
            } else if (post.cacheState == CommunityPost.CacheState.CACHING) { // 正在下载，等待下
                holder.progressLayout.setVisibility(View.VISIBLE);
            } else {            // 未下载，开始下载
                holder.progressLayout.setVisibility(View.VISIBLE);
                // Marked CACHING before the download starts so that reselecting the page during
                // the download only shows progress instead of starting a second download.
                post.cacheState = CommunityPost.CacheState.CACHING;
                downloadPost(post);
            }
        }
    }

    /**
     * The download goes to fileName_temp under the media cache directory and is keyed by the post
     * id, which the Downloader callbacks use to find the post again.
     */
    public void downloadPost(CommunityPost post) {
        String dir = StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media";
        File f = new File(dir, post.fileName + "_temp");
        downloader.download(post.id, post.videoUrl, f.getAbsolutePath());
    }

    /**
     * Fits the video inside the view with its aspect ratio kept and centres it, by scaling the
     * texture transform and shifting it by half the leftover space. For a 1080x1920 view and a
     * 1280x720 video the ratio is 0.5625, the height becomes 607, the scale is 1 by about 0.316,
     * and the offset is 656 pixels down.
     */
    private void adjustVideoAspect(TextureView textureView, int videoWidth, int videoHeight) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        double aspectRatio = (double) videoHeight / videoWidth;
        int newWidth, newHeight;
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            newHeight = (int) (viewWidth * aspectRatio);
            newWidth = viewWidth;
        } else {
            newHeight = viewHeight;
            newWidth = (int) (viewHeight / aspectRatio);
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Log.v("123", "video=" + videoWidth + "x" + videoHeight + " view=" + viewWidth + "x" + viewHeight + " newView=" + newWidth + "x" + newHeight + " off=" + xoff + "," + yoff);
        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        float scalex = (float) newWidth / viewWidth;
        float scaley = (float) newHeight / viewHeight;
        // setScale scales from the top-left corner, so the translation after it is what centres
        // the picture.
        txform.setScale(scalex, scaley);
        txform.postTranslate(xoff, yoff);
        textureView.setTransform(txform);
    }

    /**
     * Plays only an existing cached file. If the page's texture is not ready yet, playback starts
     * from the listener once it is; otherwise it starts at once on the current texture.
     */
    private void playVideo(final CommunityAdapter.PageHolder holder, final String path) {
        final String p = StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media" + File.separator + path;
        File f = new File(p);
        if (!f.exists() || holder == null) return;
        if (!holder.preview.isAvailable()) {
            holder.preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                    startPlayback(holder, surface, p);
                }

                @Override
                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                }

                @Override
                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                }
            });
        } else {
            SurfaceTexture surfaceTexture = holder.preview.getSurfaceTexture();
            if (surfaceTexture != null) {
                startPlayback(holder, surfaceTexture, p);
            }
        }
    }

    /**
     * Every post reuses the one MediaPlayer. reset returns it to the idle state that setDataSource
     * requires, and each call binds a new Surface to this page's texture, releasing the previous one.
     */
    private void startPlayback(final CommunityAdapter.PageHolder holder, final SurfaceTexture surfaceTexture, final String p) {
        try {
            if (player.isPlaying()) {
                player.pause();
            }
            player.reset();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(p);
            if (playerSurface != null) playerSurface.release();
            playerSurface = new Surface(surfaceTexture);
            player.setSurface(playerSurface);
            // Looping keeps the page's video repeating until another page takes the player.
            player.setLooping(true);
            player.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            player.prepareAsync();
            // On an error the player is released and replaced by a fresh one; since player is a
            // shared field, pause and resume then act on the new instance. An unknown error
            // deletes the cached file first, so the retry has no file to open, and marks the post
            // not downloaded, so it is downloaded again when next shown.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    //重置播放器重播视频  Retry to play video after reset media player
                    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                        //删除本地缓存, Delete local cache
                        File file = new File(p);
                        if (file.exists()) {
                            file.delete();
                        }
                        for (CommunityPost post : posts) {
                            if (p.endsWith(File.separator + post.fileName)) post.cacheState = null;
                        }
                    }
                    try {
                        player.stop();
                        player.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        player = new MediaPlayer();
                        startPlayback(holder, surfaceTexture, p);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return false;
                }
            });
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Once prepared the video size is known, so the view transform is fitted
                    // before starting; a player prepared while paused is left ready but not
                    // started.
                    adjustVideoAspect(holder.preview, player.getVideoWidth(), player.getVideoHeight());
                    player.seekTo(0);
                    if (!paused) player.start();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAd(CommunityAdapter.PageHolder holder) {
        // TODO: show ad
        Log.e("123", "showAd:" + holder);
    }

    private void showGiftDialog() {
        // Gifting one's own post is refused with a toast; otherwise the dialog gets the sender,
        // the post and its author, and calls back onGiftSelected and onGiftSent.
        if (currentPosition >= 0 && currentPosition < posts.size()) {
            CommunityPost post = posts.get(currentPosition);
            if (post.userId == currentUser.id) {
                ToastUtils.show(activity, R.string.txt_gift_own);
                return;
            }
            GiftMenuDialog dialog = new GiftMenuDialog(activity, currentUser, post.userId, post.id, this, this);
            dialog.show();
        }
    }

    private void sharePost() {
        // Sharing needs the video file cached; the preview screen gets its cached path, marked as
        // a video from the community. Otherwise a downloading toast is shown.
        if (currentPosition >= 0 && currentPosition < posts.size()) {
            CommunityPost post = posts.get(currentPosition);
            if (post.cacheState == CommunityPost.CacheState.CACHED) {
                String path = StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media" + File.separator + post.fileName;
                Intent intent = new Intent(activity, SharePreviewActivity.class);
                intent.putExtra("path", path);
                intent.putExtra("kind", "video");
                intent.putExtra("fromCommunity", "true");
                startActivity(intent);
            } else {
                ToastUtils.show(activity, R.string.txt_downloading);
            }
        }
    }

    public void resumePlayback() {
        try {
            // Restarts the current page through playVideoAt, since startPlayback resets the
            // player. paused is cleared after the call, but preparation is asynchronous, so
            // onPrepared normally sees it false and starts. Before the view exists player is null
            // and the check stops before posts is read.
            if (paused && player != null && !player.isPlaying()) {
                if (currentPosition >= 0 && currentPosition < posts.size()) {
                    playVideoAt(currentPosition);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        paused = false;
    }

    public void pausePlayback() {
        // paused is set first so a preparation that finishes later does not start the video.
        paused = true;
        if (player != null) {
            try {
                if (player.isPlaying()) {
                    player.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves player null; onViewCreated creates the next one.
     */
    private void releasePlayer() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
            player.release();
            player = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Visibility hints can arrive before onViewCreated; resumePlayback and pausePlayback check
        // player for null.
        super.setUserVisibleHint(isVisibleToUser);
        onVisibilityChanged(isVisibleToUser);
    }

    public void onVisibilityChanged(boolean visible) {
        Log.e("tooken-com", "visible:" + visible);
        if (visible) {
            resumePlayback();
        } else {
            pausePlayback();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("tooken-com", "resume");
        // Lifecycle changes only affect playback when the visibility hint is true, so a hidden tab
        // does not start or pause its video here.
        if (getUserVisibleHint()) {
            Log.e("tooken-com", "resume2");
            resumePlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("tooken-com", "pause");
        if (getUserVisibleHint()) {
            Log.e("tooken-com", "pause2");
            pausePlayback();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the account listener so account events no longer reach this fragment, and frees
        // the player.
        UserManager.getInstance().removeListener(loginListener);
        releasePlayer();
    }

    /**
     * Implemented by the host to react to a tap on a page.
     */
    public interface CommunityCallback {
        void onItemTapped();
    }

}
