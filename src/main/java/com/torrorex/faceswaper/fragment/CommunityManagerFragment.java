/*
 * Shows community video posts one per page in a vertical pager, downloads each post's video into a
 * local cache folder and loops it on the visible page with one shared MediaPlayer. Request and
 * download callbacks only turn results into messages, and handleMessage applies them to the posts
 * list, the adapter and the views. The posts list is shared by the adapter and every handler
 * branch, and currentPosition, kept by onPageSelected, decides which post like, examine and
 * playback act on. Playback pauses and resumes with the fragment's visibility and lifecycle, and
 * the player is released in onDestroy.
 */
package com.torrorex.faceswaper.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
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
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.activity.LoginActivity;
import com.torrorex.faceswaper.activity.UserInfoActivity;
import com.torrorex.faceswaper.adapter.CommunityAdapter;
import com.torrorex.faceswaper.comparator.FileDateComparator;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.dialog.BottomTipsDialog;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.gift.GiftAnimView;
import com.torrorex.faceswaper.listener.CommunityPageChangeListener;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.net.actionlog.ActionLogRequest;
import com.torrorex.faceswaper.net.giftrecord.GiftRecordResponse;
import com.torrorex.faceswaper.net.delete.DeletePostRequest;
import com.torrorex.faceswaper.net.delete.DeletePostResponse;
import com.torrorex.faceswaper.net.examine.ExamineRequest;
import com.torrorex.faceswaper.net.examine.ExamineResponse;
import com.torrorex.faceswaper.net.flush.FlushRequest;
import com.torrorex.faceswaper.net.like.LikeRequest;
import com.torrorex.faceswaper.net.like.LikeResponse;
import com.torrorex.faceswaper.request.dailylogin.DailyLoginResponse;
import com.torrorex.faceswaper.net.postlist.PostListResponse;
import com.torrorex.faceswaper.net.posts.PostListRequest;
import com.torrorex.faceswaper.net.report.ReportPostRequest;
import com.torrorex.faceswaper.net.report.ReportPostResponse;
import com.torrorex.faceswaper.util.AnimationUtil;
import com.torrorex.faceswaper.util.DateUtil;
import com.torrorex.faceswaper.util.NetworkUtils;
import com.torrorex.faceswaper.util.StorageUtils;
import com.torrorex.faceswaper.util.ToastUtils;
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
 * 社区前端
 */
public class CommunityManagerFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, CommunityAdapter.CommunityListener, BottomTipsDialog.ActionListener, CommunityPageChangeListener.PageChangeCallback, Downloader.DownloadListener, HttpRequestQueue.HttpCallback {
    /**
     * Captured in onViewCreated and used as the Context for requests, toasts, dialogs and intents,
     * so the methods that use it rely on onViewCreated having run.
     */
    Activity activity;

    /**
     * The one player shared by all pages: startPlayback resets it for each new file, its error
     * listener replaces it with a fresh instance, and releasePlayer sets it to null.
     */
    MediaPlayer mediaPlayer;
    // The surface the player draws on; the previous one is released when a new one replaces it.
    Surface videoSurface;
    /**
     * True while the fragment is hidden or paused; onPrepared checks it so a video that finishes
     * preparing in the background does not start, and resumePlayback only replays when it is set.
     */
    boolean paused = false;
    // Set once a player error has been retried; bindVideo clears it for the next video.
    boolean retried = false;
    /**
     * Text that slides in to announce gold rewarded for a like or a daily login.
     */
    TextView tipsView;
    GiftAnimView giftAnimView;
    LinearLayout bottomLayout;
    LinearLayout examineLayout;
    LinearLayout flushLayout;
    LinearLayout emptyView;
    /**
     * Footer animated into view while the next page loads, and slid down by its own height in
     * hideMoreLayout.
     */
    LinearLayout moreLayout;
    SimpleSwipeRefreshLayout refreshLayout;
    VerticalViewPager viewPager;
    CommunityAdapter adapter;
    /**
     * Backing list handed to the adapter in setupAdapter; handler branches change it in place and
     * then call notifyDataSetChanged.
     */
    List<CommunityPost> posts;
    /**
     * Index of the selected page, set by onPageSelected and shifted by the branches that insert
     * posts in front of it or remove the post at it.
     */
    int currentPosition = 0;
    /**
     * Last page number loaded by scrolling down; a refresh result resets it to 1 and each
     * load-more result adds one, so loadMorePosts always asks for page + 1.
     */
    int page = 1;
    /**
     * Raised by one each time message 40027 delivers posts to put in front of the list.
     */
    int previousPage = 1;
    /**
     * Blocks a second load-more request while one is pending; set in onPageSelected and cleared
     * only in hideMoreLayout, which the success, empty and failure branches all call.
     */
    boolean loadingMore = false;
    /**
     * Set when a load-more page comes back empty, which stops further load-more requests until a
     * refresh result clears it.
     */
    private boolean noMoreData = false;

    /**
     * Created once and kept across view recreation; this fragment is its callback, so results
     * arrive in onRequestSuccess or onRequestFailed keyed by request id.
     */
    private HttpRequestQueue requestSender;
    /**
     * Fetches videos into the cache folder; progress, completion and errors arrive in the
     * onDownload callbacks keyed by the post id passed in cachePostVideo.
     */
    private Downloader downloader;

    UserInfo currentUser;
    /**
     * Post whose menu was opened last; onAction1, onAction2 and the report-success log all read
     * it, so onMoreClick has to run before them.
     */
    CommunityPost selectedPost;
    /**
     * Keeps currentUser in step with login and logout; added once in setupAdapter and removed in
     * onDestroy.
     */
    AccountListener sessionCallback;
    LoadingDialog loadingDialog;

    /**
     * Hides the loading dialog only when it is showing, so result branches can call it whether or
     * not a dialog was opened.
     */
    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_community_manager, container, false);
    }

    /**
     * Finds the views, wires listeners and then loads the first page. releasePlayer runs first so
     * a view recreated on the same instance does not leave the earlier player unreleased. The
     * request queue and downloader are built only when null, so they survive view recreation.
     * setupAdapter comes last because it starts a refresh that needs the queue, the views and the
     * loading dialog.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        activity = getActivity();
        releasePlayer();
        mediaPlayer = new MediaPlayer();
        tipsView = (TextView) view.findViewById(R.id.tv_tips);
        giftAnimView = (GiftAnimView) view.findViewById(R.id.gift_anim_view);
        refreshLayout = (SimpleSwipeRefreshLayout) view.findViewById(R.id.id_swipe_ly);
        viewPager = (VerticalViewPager) view.findViewById(R.id.vvp);
        bottomLayout = (LinearLayout) view.findViewById(R.id.layout_bottom);
        examineLayout = (LinearLayout) view.findViewById(R.id.layout_examine);
        flushLayout = (LinearLayout) view.findViewById(R.id.layout_flush);
        emptyView = (LinearLayout) view.findViewById(R.id.emptyView);
        moreLayout = (LinearLayout) view.findViewById(R.id.layout_more);

        examineLayout.setOnClickListener(this);
        flushLayout.setOnClickListener(this);
        refreshLayout.setViewGroup(viewPager);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        viewPager.setOnPageChangeListener(new CommunityPageChangeListener(this));

        if (requestSender == null) {
            requestSender = new HttpRequestQueue();
            requestSender.setCallback(this);
        }

        if (downloader == null) {
            downloader = new Downloader();
            downloader.setListener(this);
        }

        loadingDialog = new LoadingDialog(activity, 0, 0);
        setupAdapter();
    }

    /**
     * Reads the logged-in user, installs a new empty list and adapter, and shows the refresh
     * spinner while onRefresh fetches page 1; that result lands in message 20033, which fills the
     * list because it is empty.
     */
    private void setupAdapter() {
        currentUser = UserManager.getInstance().getUserInfo(activity);
        // Registered once per fragment instance (removed in onDestroy), so currentUser follows a
        // login or logout made on another screen.
        if (sessionCallback == null) {
            sessionCallback = new AccountListenerAdapter() {
                @Override
                public void onLogin() {
                    currentUser = UserManager.getInstance().getUserInfo(activity);
                }

                @Override
                public void onLogout() {
                    currentUser = UserManager.getInstance().getUserInfo(activity);
                }
            };
            UserManager.getInstance().addListener(sessionCallback);
        }
        // A new list on each call drops anything shown before, so the page-1 result is always
        // applied to an empty list.
        posts = new ArrayList<CommunityPost>();
        adapter = new CommunityAdapter(activity, posts, this);
        viewPager.setAdapter(adapter);

        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    /**
     * The examine button acts on the post at currentPosition, sending its id and its author id,
     * and does nothing when the list is empty or the index is past its end; its result comes back
     * as 40028 or 40029. The flush button only queues a FlushRequest.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_examine:
                if (posts.size() > 0 && currentPosition < posts.size()) {
                    if (loadingDialog != null && !loadingDialog.isShowing()) {
                        loadingDialog.show();
                    }
                    ExamineRequest examineRequest = new ExamineRequest(activity, currentUser.id, posts.get(currentPosition).id, posts.get(currentPosition).userId);
                    requestSender.addRequest(examineRequest);
                }
                break;
            case R.id.layout_flush:
                FlushRequest flushRequest = new FlushRequest(activity);
                requestSender.addRequest(flushRequest);
                break;
        }
    }

    @Override
    public void onPageClick(CommunityAdapter.PageHolder holder) {
    }

    /**
     * Remembers the post for the dialog actions, then sends users with no account (null user or id
     * 0 or below) to login. Otherwise the bottom dialog offers delete and report, with isMine
     * telling it whether the post is the user's own.
     */
    @Override
    public void onMoreClick(CommunityPost post) {
        selectedPost = post;
        if (currentUser == null || currentUser.id <= 0) {
            ToastUtils.show(activity, R.string.txt_to_login);
            startActivity(new Intent(activity, LoginActivity.class));
        } else {
            boolean isMine = currentUser.id == post.userId;
            new BottomTipsDialog(activity, getString(R.string.btn_del), getString(R.string.txt_report), isMine, this).show();
        }
    }

    /**
     * Users with no account go to login. Otherwise a post not yet liked is liked in the UI at
     * once: the count and icon change before the server answers, and liked set to true stops a
     * second request for the same post. The holder updated is the one at currentPosition, the page
     * on screen.
     */
    @Override
    public void onLikeClick(CommunityPost post) {
        if (currentUser == null || currentUser.id <= 0) {
            ToastUtils.show(activity, R.string.txt_to_login);
            startActivity(new Intent(activity, LoginActivity.class));
        } else if (currentPosition >= 0 && currentPosition < posts.size() && !post.liked) {
            LikeRequest likeRequest = new LikeRequest(activity, currentUser.id, post);
            requestSender.addRequest(likeRequest);
            post.likeCount++;
            post.liked = true;
            CommunityAdapter.PageHolder holder = adapter.getHolder(currentPosition);
            if (holder != null) {
                holder.like.setImageResource(R.mipmap.btn_like_p);
                holder.likeCount.setText(String.valueOf(post.likeCount));
            }
        }
    }

    /**
     * Delete action from the bottom dialog, acting on selectedPost; the result arrives as 20056 or
     * 20057, and both branches dismiss the loading dialog shown here.
     */
    @Override
    public void onAction1() {
        if (UserManager.getInstance().isLogin()) {
            loadingDialog.show();
            DeletePostRequest deleteRequest = new DeletePostRequest(activity, currentUser.id, selectedPost.id);
            requestSender.addRequest(deleteRequest);
        } else {
            ToastUtils.show(activity, R.string.txt_to_login);
            startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    /**
     * Report action from the bottom dialog. The user is read again from UserManager rather than
     * currentUser, and nothing is sent when that returns null. The result comes back as 20045 or
     * 20046.
     */
    @Override
    public void onAction2() {
        if (UserManager.getInstance().isLogin()) {
            UserInfo userInfo = UserManager.getInstance().getUserInfo(activity);
            if (userInfo != null) {
                loadingDialog.show();
                ReportPostRequest reportRequest = new ReportPostRequest(activity, userInfo.id, selectedPost.id);
                requestSender.addRequest(reportRequest);
            }
        } else {
            ToastUtils.show(activity, R.string.txt_to_login);
            startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    /**
     * Opens the author's profile from fields copied out of the post; isMy tells the profile screen
     * whether it belongs to the viewer. Posts with id 0 or below are ignored.
     */
    @Override
    public void onHeadClick(CommunityPost post) {
        if (post == null || post.id <= 0) {
            return;
        }
        UserInfo userInfo = new UserInfo();
        Intent intent = new Intent(activity, UserInfoActivity.class);
        userInfo.id = post.userId;
        userInfo.name = post.userName;
        userInfo.headUrl = post.headUrl;
        intent.putExtra("INTENT_PERSONAL_INFO_KEY", userInfo);
        intent.putExtra("isMy", userInfo.id == currentUser.id);
        startActivity(intent);
    }

    /**
     * Pull-to-refresh is enabled only on the first page, so a pull refreshes only from the top.
     * Reaching the last page loads the next one: with 10 posts, selecting position 9 requests page
     * + 1 unless a load is pending or an empty page was already seen. The selected post's video is
     * then played.
     */
    @Override
    public void onPageSelected(int position) {
        currentPosition = position;
        if (position == 0) {
            refreshLayout.setEnabled(true);
        } else {
            refreshLayout.setEnabled(false);
        }

        // 最后一页
        if (position == posts.size() - 1 && !loadingMore && !noMoreData) {
            // Set before the request goes out so a second selection of the last page while it
            // loads sends nothing.
            loadingMore = true;
            loadMorePosts();
        }

        playPostVideo(position);
    }

    /**
     * Slides the footer up into view, making it visible as the animation starts, and asks for page
     * + 1 under REQUEST_LOAD_MORE_POST; page itself only advances when the result is applied in
     * 20034.
     */
    public void loadMorePosts() {
        moreLayout.animate().translationY(0).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                moreLayout.setVisibility(View.VISIBLE);
            }
        }).start();

        PostListRequest request = new PostListRequest(activity, page + 1, REQUEST_LOAD_MORE_POST);
        requestSender.addRequest(request);
    }

    /**
     * Slides the footer down by its own height and allows loading more again.
     */
    public void hideMoreLayout() {
        moreLayout.animate().translationY(moreLayout.getHeight()).setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        loadingMore = false;
    }

    /**
     * Always asks for page 1; the same request id serves a pull gesture and the first load from
     * setupAdapter.
     */
    @Override
    public void onRefresh() {
        PostListRequest request = new PostListRequest(activity, 1, REQUEST_REFRESH_POST);
        requestSender.addRequest(request);
    }

    /**
     * Request ids matched by both request callbacks; the two list ids are passed to
     * PostListRequest so one request class is routed either to refresh or to load-more handling.
     */
    private final static int REQUEST_REFRESH_POST = 10011;
    private final static int REQUEST_LOAD_MORE_POST = 10012;
    private static final int REQUEST_LIKE = 10014;
    private static final int REQUEST_REPORT_POST = 10018;
    private static final int REQUEST_DELETE = 10022;
    private final static int REQUEST_EXAMINE = 10043;

    /**
     * Maps each request id to a failure message code so the UI work runs in handleMessage; ids not
     * listed here, such as the action log, are ignored.
     */
    @Override
    public void onRequestFailed(int requestId) {
        switch (requestId) {
            case REQUEST_REFRESH_POST:
                handler.sendEmptyMessage(20031);
                break;
            case REQUEST_LOAD_MORE_POST:
                handler.sendEmptyMessage(20032);
                break;
            case REQUEST_LIKE:
                handler.sendEmptyMessage(20037);
                break;
            case REQUEST_REPORT_POST:
                handler.sendEmptyMessage(20045);
                break;
            case REQUEST_DELETE:
                handler.sendEmptyMessage(20056);
                break;
            case REQUEST_EXAMINE:
                handler.sendEmptyMessage(40028);
                break;
        }
    }

    /**
     * Maps each id to a success message after checking the response type; a response of another
     * type sends no message. Report and delete forward only the result or the deleted post id, the
     * others forward the whole response.
     */
    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case REQUEST_REFRESH_POST:
                if (response != null && response instanceof PostListResponse) {
                    Message msg = new Message();
                    msg.what = 20033;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
                break;
            case REQUEST_LOAD_MORE_POST:
                if (response != null && response instanceof PostListResponse) {
                    Message msg = new Message();
                    msg.what = 20034;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
                break;
            case REQUEST_REPORT_POST:
                if (response != null && response instanceof ReportPostResponse) {
                    ReportPostResponse reportResponse = (ReportPostResponse) response;
                    Message msg = new Message();
                    msg.what = 20046;
                    msg.obj = reportResponse.result;
                    handler.sendMessage(msg);
                }
                break;
            case REQUEST_LIKE:
                if (response instanceof LikeResponse) {
                    Message msg = new Message();
                    msg.what = 20038;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
                break;
            case REQUEST_DELETE:
                if (response instanceof DeletePostResponse) {
                    Message msg = new Message();
                    msg.what = 20057;
                    msg.obj = ((DeletePostResponse) response).postId;
                    handler.sendMessage(msg);
                }
                break;
            case REQUEST_EXAMINE:
                if (response instanceof ExamineResponse) {
                    Message msg = new Message();
                    msg.what = 40029;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
                break;
        }
    }


    @Override
    public void onDownloadStart(int id) {
    }

    /**
     * Trims the cache folder, then renames the finished temp file to its final name and posts
     * 40006 with the post id. bindVideo looks only for the final name, so it never opens a partly
     * written file. If the rename fails, no message is sent and the post stays CACHING.
     */
    @Override
    public void onDownloadComplete(int id, String path) {
        File tempFile = new File(path);
        File cacheDir = new File(StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media");
        if (cacheDir.exists()) {
            File[] files = cacheDir.listFiles();
            // 限制到50个缓存
            if (posts != null && files.length > 50) {
                // With more than 50 files in the folder, the first file in FileDateComparator
                // order is deleted, one file for each finished download.
                List<File> fs = new ArrayList<File>();
                for (File f : files) {
                    fs.add(f);
                }
                Collections.sort(fs, new FileDateComparator());
                fs.get(0).delete();
            }
        }
        if (tempFile.exists() && path.endsWith("_temp")) {
            // Example: ".../media/abc.mp4_temp" becomes ".../media/abc.mp4", the name bindVideo
            // builds from the post's fileName.
            String fullPath = path.replace("_temp", "");
            if (tempFile.renameTo(new File(fullPath))) {
                Message msg = new Message();
                msg.what = 40006;
                msg.arg1 = id;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * The progress value is cast to int into arg2 and the post id goes in arg1; handleMessage
     * shows it with a percent sign.
     */
    @Override
    public void onDownloadProgress(int id, long downloaded, long progress) {
        Message msg = new Message();
        msg.what = 40005;
        msg.arg1 = id;
        msg.arg2 = (int) progress;
        handler.sendMessage(msg);
    }

    @Override
    public void onDownloadError(int id, Downloader.DownloadError error) {
        // arg1 carries the download id, which is the post id given in cachePostVideo.
        handler.sendMessage(handler.obtainMessage(40001, id, 0));
    }


    /**
     * Runs the UI side of the request and download results, keyed by the message codes the
     * callbacks above send, plus 40025, 40026 and 40027. pos starts at -1 so the download branches
     * can tell whether any post matched.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        int pos = -1;
        switch (msg.what) {
            case 20031: // Request all posts fail
                ToastUtils.show(activity, R.string.txt_refresh_posts_fail);
                // A failed refresh also clears the list and shows the empty view, so stale posts
                // are not kept.
                refreshLayout.setRefreshing(false);

                posts.clear();
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
                break;
            case 20032: // Request more posts fail
                refreshLayout.setRefreshing(false);
                ToastUtils.show(activity, R.string.txt_more_posts_fail);
                hideMoreLayout();
                break;
            case 20033: // Request all posts success
                refreshLayout.setRefreshing(false);
                // A refresh result is applied only while the list is empty; applying it resets the
                // paging state so loading more starts again from page 2.
                if (msg.obj instanceof PostListResponse && posts.size() <= 0) {
                    noMoreData = false;
                    page = 1;
                    PostListResponse postListResponse = (PostListResponse) msg.obj;
                    List<CommunityPost> postList = postListResponse.posts;

                    posts.clear();
                    posts.addAll(postList);
                    adapter.notifyDataSetChanged();
                    if (postList.size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        viewPager.setCurrentItem(0);
                        // Playback of the first post waits 500 ms after notifyDataSetChanged;
                        // playPostVideo returns without playing if the adapter has no holder for
                        // that position yet.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playPostVideo(0);
                            }
                        }, 500);
                    } else {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
                break;
            case 20034: // Request more posts success
                if (msg.obj instanceof PostListResponse) {
                    // page is raised even when the returned page is empty.
                    page++;
                    PostListResponse postListResponse = (PostListResponse) msg.obj;
                    List<CommunityPost> postList = postListResponse.posts;
                    if (postList != null && postList.size() > 0) {
                        posts.addAll(postList);
                        adapter.notifyDataSetChanged();
                        hideMoreLayout();
                    } else {
                        noMoreData = true;
                        ToastUtils.show(activity, R.string.txt_no_more);
                        hideMoreLayout();
                    }
                }
                break;
            case 20038: // Like success
                // Like confirmed: logs the action with type 1, stores a positive gold balance in
                // the saved user, and for a positive reward shows a tip and adds the reward to
                // today's counter.
                if (currentUser != null && currentUser.id > 0 && msg.obj instanceof LikeResponse) {
                    LikeResponse likeResponse = (LikeResponse) msg.obj;
                    // 点赞日志
                    CommunityPost post = likeResponse.post;
                    ActionLogRequest logRequest = new ActionLogRequest(activity, currentUser.id, currentUser.name, post.userId, post.id, 1);
                    requestSender.addRequest(logRequest);
                    // 更新金币状态
                    if (likeResponse.gold > 0) {
                        currentUser.gold = likeResponse.gold;
                        UserManager.getInstance().saveUserInfo(activity, currentUser);
                    }

                    if (likeResponse.rewardGold > 0) {
                        tipsView.setText(activity.getString(R.string.txt_like_give_gold, likeResponse.rewardGold));
                        AnimationUtil.showSlideIn(activity, tipsView);
                        // 刷新每天的金币记录
                        String today = DateUtil.format(new Date());
                        // Example: stored date is today with count 5 and a reward of 3, so 8 is
                        // saved; if the stored date is another day counting restarts from 0, so 3
                        // is saved.
                        int dailyGold = 0;
                        if (DailyCounterPrefs.getDate(activity).equals(today)) {
                            dailyGold = DailyCounterPrefs.getCount(activity);
                        }
                        DailyCounterPrefs.setDate(activity, today);
                        dailyGold += likeResponse.rewardGold;
                        DailyCounterPrefs.setCount(activity, dailyGold);
                    }
                }
                break;
            case 20045: // Report post fail
                ToastUtils.show(activity, R.string.txt_report_fail);
                dismissLoading();
                break;
            case 20046: // Report post success
                ToastUtils.showLong(activity, R.string.txt_report_success);
                dismissLoading();
                if (currentUser != null) {
                    // 举报日志
                    ActionLogRequest logRequest = new ActionLogRequest(activity, currentUser.id, currentUser.name, selectedPost.userId, selectedPost.id, 3);
                    requestSender.addRequest(logRequest);
                }
                break;

            case 20056:
                dismissLoading();
                ToastUtils.show(activity, R.string.txt_del_fail);
                break;
            case 20057: // Delete success
                dismissLoading();
                ToastUtils.show(activity, R.string.txt_del_success);
                // Unboxes the id that onRequestSuccess took from DeletePostResponse.postId.
                int deletedId = (Integer) msg.obj;
                UserManager.getInstance().removePost(deletedId);
                // Every post with the deleted id is removed, and the pager then returns to the
                // first post and plays it.
                Iterator<CommunityPost> iterator = posts.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().id == deletedId) {
                        iterator.remove();
                    }
                }
                adapter.notifyDataSetChanged();
                if (posts.size() > 0) {
                    viewPager.setCurrentItem(0);
                    playPostVideo(0);
                }
                break;
            case 40001: // Download fail
                // Matches on arg1, the post id used as the download id.
                for (CommunityPost post : posts) {
                    if (post.id == msg.arg1) post.cacheState = null;    // downloaded again when next shown
                }
                ToastUtils.show(activity, R.string.txt_download_error);
                break;
            case 40005: // Download progress

                int postId = msg.arg1;
                int progress = msg.arg2;
                // If several entries share the id, each gets the progress and pos keeps the last
                // index.
                for (int i = 0; i < posts.size(); i++) {
                    if (posts.get(i).id == postId) {
                        posts.get(i).progress = progress;
                        pos = i;
                    }
                }
                if (pos > -1) {
                    CommunityAdapter.PageHolder holder = adapter.getHolder(pos);
                    if (holder != null) {
                        holder.progressText.setText(String.valueOf(progress + "%"));
                    }
                }
                break;
            case 40006: // Download success
                postId = msg.arg1;
                // Marks the post CACHED so later visits bind the file directly; the video starts
                // only when the adapter still has a holder for that index.
                for (int i = 0; i < posts.size(); i++) {
                    if (posts.get(i).id == postId) {
                        posts.get(i).progress = 100;
                        posts.get(i).cacheState = CommunityPost.CacheState.CACHED;
                        pos = i;
                    }
                }
                if (pos > -1) {
                    CommunityAdapter.PageHolder holder = adapter.getHolder(pos);
                    if (holder != null) {
                        holder.progressLayout.setVisibility(View.GONE);
                        bindVideo(holder, posts.get(pos).fileName);
                    }
                }
                break;
            case 40025: // Barrage success
                if (msg.obj instanceof GiftRecordResponse) {
                    GiftRecordResponse barrageResponse = (GiftRecordResponse) msg.obj;
                    // Barrage records are applied only when there are some and the response's post
                    // is still the one on screen; the early returns leave handleMessage at once.
                    if (barrageResponse.records.size() <= 0) {
                        return;
                    }
                    if (currentPosition < 0 || currentPosition >= posts.size()) {
                        return;
                    }
                    if (posts.get(currentPosition).id != barrageResponse.postId) {
                        return;
                    }
                    CommunityAdapter.PageHolder holder = adapter.getHolder(currentPosition);
                    if (holder != null) {
                        holder.barrageAdapter.setData(barrageResponse.records);
                    }
                }
                break;
            case 40026: // 登录成功
                // Daily login: today's date is stored as the login date before the response is
                // checked; for status 1 the gold balance and daily counter are updated as in the
                // like branch.
                String today = DateUtil.format(new Date());
                NetworkUtils.setLoginDate(activity, today);

                if (msg.obj instanceof DailyLoginResponse) {
                    DailyLoginResponse loginResponse = (DailyLoginResponse) msg.obj;
                    if (loginResponse.status == 1) {
                        if (loginResponse.gold > 0) {
                            currentUser.gold = loginResponse.gold;
                            UserManager.getInstance().saveUserInfo(activity, currentUser);
                        }

                        if (loginResponse.rewardGold > 0) {
                            tipsView.setText(activity.getString(R.string.txt_login_day, loginResponse.rewardGold));
                            AnimationUtil.showSlideIn(activity, tipsView);
                            // 刷新每天的金币记录
                            today = DateUtil.format(new Date());
                            int dailyGold = 0;
                            if (DailyCounterPrefs.getDate(activity).equals(today)) {
                                dailyGold = DailyCounterPrefs.getCount(activity);
                            }
                            DailyCounterPrefs.setDate(activity, today);
                            dailyGold += loginResponse.rewardGold;
                            DailyCounterPrefs.setCount(activity, dailyGold);
                        }
                    }
                }
                break;
            case 40027: // 上拉刷新成功
                emptyView.setVisibility(View.GONE);
                refreshLayout.setRefreshing(false);
                if (msg.obj instanceof PostListResponse) {
                    // Posts here go in front of the list, and currentPosition moves by their count
                    // minus one before the pager jumps there. Example: at position 0 with 4 new
                    // posts, currentPosition becomes 3.
                    previousPage++;
                    PostListResponse postListResponse = (PostListResponse) msg.obj;
                    List<CommunityPost> postList = postListResponse.posts;
                    if (postList != null && postList.size() > 0) {
                        currentPosition += postList.size() - 1;
                        posts.addAll(0, postList);
                        adapter.notifyDataSetChanged();
                        viewPager.setCurrentItem(currentPosition);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                playPostVideo(currentPosition);
                            }
                        }, 500);
                    } else {
                        ToastUtils.show(activity, R.string.txt_no_more);
                    }
                }
                break;
            case 40028:
                // Examine failed: the dialog shown in onClick is dismissed and a toast explains
                // it.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                ToastUtils.show(activity, R.string.txt_examine_fail);
                break;

            case 40029:
                // 取消loading
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                ExamineResponse examineResponse = null;
                if (msg.obj instanceof ExamineResponse) {
                    examineResponse = (ExamineResponse) msg.obj;
                }

                if (examineResponse == null) {
                    return;
                }

                // Only code 0 together with result 1 removes the post; any other answer leaves the
                // list unchanged.
                if (examineResponse.code != 0 || examineResponse.result != 1) {
                    return;
                }

                // Example: with 3 posts at position 2, removing it leaves 2 and position is
                // clamped to 1; with one post the list empties and position becomes 0.
                posts.remove(currentPosition);
                if (currentPosition >= posts.size()) {
                    currentPosition = posts.size() - 1;
                }
                if (currentPosition < 0) {
                    currentPosition = 0;
                }
                ToastUtils.show(activity, R.string.txt_examine_success);
                adapter.notifyDataSetChanged();
                // The pager is moved and playback restarted only when the new position is not 0.
                if (currentPosition != 0) {
                    viewPager.setCurrentItem(currentPosition);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playPostVideo(currentPosition);
                        }
                    }, 500);
                }
                break;
        }
    }

    // 播放视频
    private void playPostVideo(int position) {
        // Pauses whatever is playing, then by the post's cacheState binds the cached file, shows
        // progress for a running download, or starts a download; any other state, including null
        // after an error, counts as not cached. A missing holder or an out-of-range position
        // leaves the player paused.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        CommunityAdapter.PageHolder holder = adapter.getHolder(position);
        if (holder == null) {
            return;
        }

        if (position < 0 || position >= posts.size()) {
            return;
        }
        // 播放
        CommunityPost post = posts.get(position);
        if (post.cacheState == CommunityPost.CacheState.CACHED) {
            bindVideo(holder, post.fileName);
        } else if (post.cacheState == CommunityPost.CacheState.CACHING) {
            holder.progressLayout.setVisibility(View.VISIBLE);
        } else {
            // 下载视频
            holder.progressLayout.setVisibility(View.VISIBLE);
            // Setting CACHING before the download starts keeps a later visit from starting a
            // second download of the same post.
            post.cacheState = CommunityPost.CacheState.CACHING;
            cachePostVideo(post);
        }
    }

    // 缓存视频
    public void cachePostVideo(CommunityPost post) {
        // The file is written as fileName plus "_temp" in the media cache folder, which
        // onDownloadComplete renames; the post id becomes the download id every download callback
        // reports.
        String path = StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media";
        File temp = new File(path, post.fileName + "_temp");
        downloader.download(post.id, post.videoUrl, temp.getAbsolutePath());
    }


    // 调整视频尺寸
    private void adjustVideoAspect(TextureView textureView, int videoWidth, int videoHeight) {

        // Scales the TextureView content so the whole video fits the view with its aspect ratio
        // kept, then centers it.
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();

        double aspectRatio = (double) videoHeight / videoWidth;

        // -- view 宽高小于等 缩放比例
        int resultVideoWidth = 0;
        int resultVideoHeight = 0;
        // Fits the whole video inside the view. Example: view 1080x1920, video 1280x720. 1080 *
        // 0.5625 = 607, which is below 1920, so the fitted size is 1080 wide by 607 high.
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            resultVideoHeight = (int) (aspectRatio * viewWidth);
            resultVideoWidth = viewWidth;
        } else {// --  view  宽高大于 缩放比例
            // Example: view 1080x1920, video 1000x2000 gives ratio 2.0; 1080 * 2 = 2160 is not
            // below 1920, so the fitted size is 1920 high by 960 wide.
            resultVideoHeight = viewHeight;
            resultVideoWidth = (int) (viewHeight / aspectRatio);
        }

        // These offsets center the fitted frame: 960 wide in 1080 leaves 60 on each side, and the
        // 607-high frame in 1920 starts 656 from the top.
        int translationX = (viewWidth - resultVideoWidth) / 2;
        int translationY = (viewHeight - resultVideoHeight) / 2;

        Log.v("123", "video=" + videoWidth + "x" + videoHeight + " view=" + viewWidth + "x" + viewHeight + " newView=" + resultVideoWidth + "x" + resultVideoHeight + " off=" + translationX + "," + translationY);

        Matrix matrix = new Matrix();
        textureView.getTransform(matrix);
        // The scale is relative to the view size, because a TextureView stretches its content to
        // fill the view before the matrix applies; setScale replaces what getTransform read, and
        // the translation is applied after it.
        matrix.setScale(resultVideoWidth / (float) viewWidth, resultVideoHeight / (float) viewHeight);
        matrix.postTranslate(translationX, translationY);
        textureView.setTransform(matrix);
    }

    // 绑定播放器
    private void bindVideo(final CommunityAdapter.PageHolder holder, String name) {
        // Plays the cached file on the page's TextureView and returns without playing when the
        // file is missing. If the view's surface is not ready, the start waits for
        // onSurfaceTextureAvailable; otherwise it starts at once. retried is cleared so each new
        // file gets one retry after an error.
        final String path = StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media" + File.separator + name;
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        retried = false;

        if (holder != null) {
            // 绑定播放器
            if (!holder.preview.isAvailable()) {
                // 需要先绑定播放器
                holder.preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                        startPlayback(holder, surface, path);
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                        // Returning true lets the TextureView release the SurfaceTexture itself
                        // once it is destroyed.
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                    }
                });
            } else {
                SurfaceTexture surface = holder.preview.getSurfaceTexture();
                if (surface != null) {
                    startPlayback(holder, surface, path);
                }
            }
        }
    }

    /**
     * reset returns the player to the idle state that setDataSource requires, whether it was
     * playing, prepared or unused. The old Surface is released before the new texture is wrapped.
     * Preparing is asynchronous and playback begins in onPrepared; exceptions are printed and
     * leave the page without video.
     */
    private void startPlayback(final CommunityAdapter.PageHolder holder, SurfaceTexture surface, final String path) {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            if (videoSurface != null) {
                videoSurface.release();
            }
            videoSurface = new Surface(surface);
            mediaPlayer.setSurface(videoSurface);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // On an unknown error the cached file is deleted and its post is downloaded
                    // again when next shown.
                    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                        File f = new File(path);
                        if (f.exists()) {
                            f.delete();
                        }
                        for (CommunityPost post : posts) {
                            if (f.getName().equals(post.fileName)) post.cacheState = null;
                        }
                    }

                    // The player in error is released and replaced, then playback is tried once
                    // more on the same surface, so a file that keeps failing is not retried forever.
                    try {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // The field is replaced so the retry and its prepared callback work on the
                        // new instance.
                        mediaPlayer = new MediaPlayer();
                        if (!retried) {
                            retried = true;
                            startPlayback(holder, surface, path);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Sizes the view to the real video, rewinds and starts unless paused; a paused
                    // fragment leaves it prepared but stopped, and resumePlayback later binds it
                    // again from the start.
                    adjustVideoAspect(holder.preview, mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                    mediaPlayer.seekTo(0);
                    if (!paused) {
                        mediaPlayer.start();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only after a pause and when nothing is playing, and replays the current post through
     * playPostVideo rather than resuming the paused player; paused is cleared after the try block,
     * even when that call throws.
     */
    private void resumePlayback() {
        try {
            if (paused && mediaPlayer != null && !mediaPlayer.isPlaying() && currentPosition >= 0 && currentPosition < posts.size()) {
                playPostVideo(currentPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        paused = false;
    }

    private void pausePlayback() {
        // Set first so a video still preparing does not start in onPrepared.
        paused = true;
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pauses, releases and nulls the player, so the null checks in the pause and resume paths skip
     * it afterwards.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Pager visibility drives playback; when called before any pause, resumePlayback finds paused
     * false and does nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            resumePlayback();
        } else {
            pausePlayback();
        }
    }

    /**
     * Acts only when the fragment is the visible page, so a hidden page keeps the paused state set
     * by setUserVisibleHint.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            resumePlayback();
        }
    }

    /**
     * Acts only when the fragment is the visible page; a hidden page was already paused by
     * setUserVisibleHint.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (getUserVisibleHint()) {
            pausePlayback();
        }
    }

    /**
     * Removes the listener added in setupAdapter and frees the player.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        UserManager.getInstance().removeListener(sessionCallback);
        releasePlayer();
    }
}
