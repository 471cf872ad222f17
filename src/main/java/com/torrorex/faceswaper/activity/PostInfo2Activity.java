/*
 * Shows community posts as a vertical pager of looping videos, one post per page, with like, gift,
 * share, delete and report actions. The post list comes either from UserManager's shared list,
 * opened at an index, or from a single post-info request when the screen is opened from a message.
 * Network replies arrive through the HttpRequestQueue callbacks and download events through the
 * Downloader callbacks, and both turn them into numbered messages that handleMessage applies to
 * the list, the page holders and the dialogs. Each page's video is downloaded to a temp file in
 * the media cache folder, renamed when complete, and played onto that page's TextureView by one
 * shared MediaPlayer. The position field ties these together: pager selection, taps and late
 * replies all act on the post at that index.
 */
package com.torrorex.faceswaper.activity;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.adapter.CommunityAdapter;
import com.torrorex.faceswaper.comparator.FileDateComparator;
import com.torrorex.faceswaper.dialog.BottomTipsDialog;
import com.torrorex.faceswaper.dialog.GiftMenuDialog;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.gift.GiftAnimView;
import com.torrorex.faceswaper.gift.GiftManager;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.Gift;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.net.actionlog.ActionLogRequest;
import com.torrorex.faceswaper.net.delete.DeletePostRequest;
import com.torrorex.faceswaper.net.delete.DeletePostResponse;
import com.torrorex.faceswaper.net.giftrecord.GiftRecordRequest;
import com.torrorex.faceswaper.net.giftrecord.GiftRecordResponse;
import com.torrorex.faceswaper.net.like.LikeRequest;
import com.torrorex.faceswaper.net.like.LikeResponse;
import com.torrorex.faceswaper.net.postinfo.PostInfoRequest;
import com.torrorex.faceswaper.net.postinfo.PostInfoResponse;
import com.torrorex.faceswaper.net.report.ReportPostRequest;
import com.torrorex.faceswaper.net.report.ReportPostResponse;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.util.AnimationUtil;
import com.torrorex.faceswaper.util.DateUtil;
import com.torrorex.faceswaper.util.StorageUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.faceswaper.view.viewpager.VerticalViewPager;
import com.torrorex.photo.httplibrary.download.Downloader;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * 社区
 */
public class PostInfo2Activity extends BaseActivity implements View.OnClickListener,
        CommunityAdapter.CommunityListener, GiftMenuDialog.OnGiftSelectListener, GiftMenuDialog.OnGiftSentListener,
        BottomTipsDialog.ActionListener, Downloader.DownloadListener, HttpRequestQueue.HttpCallback {
    /**
     * Intent extra holding the starting page index. initData reads it as a Serializable and
     * unboxes it to int, so the caller has to put an Integer.
     */
    public static final String POST_INFO_KEY = "INTENT_POST_INFO_KEY";
    VerticalViewPager viewPager;
    /**
     * Builds the pages and returns their PageHolder by index. getHolder can return null for a page
     * that is not built, and every caller here checks for that.
     */
    CommunityAdapter adapter;
    LinearLayout topLayout, bottomLayout;
    ImageView leftIcon, shareIcon, giftIcon;
    LinearLayout shareLayout, giftLayout, addLayout;
    TextView tipsText;
    List<CommunityPost> posts;
    /**
     * Index of the page on screen, set by onPageSelected and read by the taps and replies that act
     * on the current post. Most readers first check 0 <= position < posts.size().
     */
    int position;
    AccountListener pageListener;
    GiftAnimView giftAnimView;
    /**
     * Post the more menu was opened for. onClick sets it before BottomTipsDialog is shown, and
     * onAction1, sendReport and the report-success message read it later.
     */
    CommunityPost selectedPost;
    LoadingDialog progressDialog;

    private HttpRequestQueue requestSender;
    UserInfo userInfo;
    /**
     * Post id from the "postid" extra when the screen is opened from a message; it is 0 when the
     * extra is absent.
     */
    int postId;
    /**
     * True from onPause until the end of onResume. onPrepared checks it so that a video finishing
     * preparation in the background is not started, and onResume uses it to restart playback.
     */
    private boolean paused = false;
    /**
     * One player shared by all pages. playPost and playVideo reset it before each new file, and
     * releasePlayer sets it to null in onDestroy.
     */
    MediaPlayer mediaPlayer;
    /**
     * Surface wrapping the TextureView of the page now playing. playVideo replaces it and
     * releasePlayer releases it.
     */
    Surface surface;

    private Downloader downloader;

    /**
     * 取消进度对话框
     */
    private void dismissProgress() {
        // The check makes a second dismiss harmless when several replies or failures each try to
        // close the dialog.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and the request and download helpers must exist before initData, which sends
        // requests and binds the adapter.
        initViews();
        initData();
    }

    private void initViews() {
        setContentView(R.layout.activity_post_info2);

        tipsText = (TextView) findViewById(R.id.tv_tips);
        giftAnimView = (GiftAnimView) findViewById(R.id.gift_anim_view);
        viewPager = (VerticalViewPager) findViewById(R.id.vvp);
        topLayout = (LinearLayout) findViewById(R.id.layout_top);
        bottomLayout = (LinearLayout) findViewById(R.id.layout_bottom);
        leftIcon = (ImageView) findViewById(R.id.iv_left);
        leftIcon.setOnClickListener(this);
        giftIcon = (ImageView) findViewById(R.id.iv_gift);
        giftLayout = (LinearLayout) findViewById(R.id.layout_gift);
        giftLayout.setOnClickListener(this);
        shareLayout = (LinearLayout) findViewById(R.id.layout_share);
        shareLayout.setOnClickListener(this);
        shareIcon = (ImageView) findViewById(R.id.iv_share);
        findViewById(R.id.iv_more).setOnClickListener(this);

        addLayout = (LinearLayout) findViewById(R.id.layout_add);
        addLayout.setOnClickListener(this);

        progressDialog = new LoadingDialog(context, 0, 0);
        // Created once, with this activity as the callback, so every request id comes back through
        // onRequestSuccess or onRequestFailed.
        if (requestSender == null) {
            requestSender = new HttpRequestQueue();
            requestSender.setCallback(this);
        }
        // Download progress, completion and errors come back to this activity keyed by the
        // download id, which cachePost sets to the post id.
        if (downloader == null) {
            downloader = new Downloader();
            downloader.setListener(this);
        }

        // The new player starts in its idle state; playVideo resets it before each setDataSource
        // anyway.
        mediaPlayer = new MediaPlayer();
    }

    private void initData() {
        userInfo = UserManager.getInstance().getUserInfo(context);
        // There are two entry modes. "message" fetches one post by id and starts with an empty
        // list that handleMessage fills on reply. Any other value opens UserManager's shared list
        // at the given index.
        String from = getIntent().getStringExtra("from");
        if ("message".equals(from)) {
            posts = new ArrayList<>();
            postId = getIntent().getIntExtra("postid", 0);
            PostInfoRequest request = new PostInfoRequest(context, postId, userInfo.id);
            requestSender.addRequest(request);
            // The loading dialog stays up until the post-info reply or failure (request id 10029)
            // dismisses it.
            progressDialog.show();
        } else {
            position = (int) getIntent().getSerializableExtra(POST_INFO_KEY);
            posts = UserManager.getInstance().getPostList();
            // An empty list or an index past the end closes the activity at once, and the return
            // skips the adapter and listener setup. For example, index 5 with 5 posts is refused
            // because the valid indexes are 0 to 4.
            if (posts == null || posts.size() == 0 || position >= posts.size()) {
                finish();
                return;
            }
        }


        // In message mode the adapter starts with the empty list. The delayed playPost below then
        // finds no holder and does nothing until the 40012 reply adds posts.
        adapter = new CommunityAdapter(this, posts, this);
        adapter.setHideMore(true);
        viewPager.setAdapter(adapter);
        // Each swipe moves position, restarts playback for the new page and asks for its gift
        // records. handleMessage checks the records reply against position again before showing
        // it.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int pos) {
                position = pos;
                playPost(position);
                requestGiftRecords(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setCurrentItem(position);
        // playPost does nothing while getHolder returns null. The first play and gift request
        // therefore run once the pager is attached and laid out, when its pages exist.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                playPost(position);
                requestGiftRecords(position);
            }
        });

        // On login the cached user is refreshed so likes, gifts and the more menu use the new id.
        // On logout the page is closed.
        pageListener = new AccountListenerAdapter() {
            @Override
            public void onLogin() {
                super.onLogin();
                userInfo = UserManager.getInstance().getUserInfo(context);
            }

            @Override
            public void onLogout() {
                super.onLogout();
                if (!isFinishing()) {
                    finish();
                }
            }
        };
        // UserManager keeps this listener until onDestroy removes it, so the add and remove calls
        // must stay paired.
        UserManager.getInstance().addListener(pageListener);

        if (giftIcon != null) {
            Drawable drawable = giftIcon.getDrawable();
            // Only an AnimationDrawable is started; any other drawable is left as it is.
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable giftDrawable = (AnimationDrawable) drawable;
                giftDrawable.start();
            }

        }

    }

    /**
     * 请求帖子的打赏记录
     */
    private void requestGiftRecords(int position) {
        // This only checks that the list is not empty, so callers pass an index already known to
        // be in range. The reply comes back under request id 10037 and is shown only if that post
        // is still on screen.
        if (posts.size() > 0) {
            GiftRecordRequest request = new GiftRecordRequest(context, posts.get(position).id);
            requestSender.addRequest(request);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_more) {
            // Users who are logged out, or whose id is 0 or less, are sent to login instead of
            // seeing the menu.
            if (userInfo == null || userInfo.id <= 0) {
                ToastUtils.show(context, R.string.txt_to_login);
                startActivity(new Intent(this, LoginActivity.class));
            } else {
                if (position >= 0 && position < posts.size()) {
                    selectedPost = posts.get(position);
                    // mine tells BottomTipsDialog whether the current user wrote the post; both
                    // labels are passed in either case.
                    boolean mine = userInfo != null && userInfo.id == posts.get(position).userId;
                    new BottomTipsDialog(context, getString(R.string.btn_del), getString(R.string.txt_report), mine, this).show();
                }
            }

        } else if (id == R.id.layout_gift) {
            // The gift button checks login through UserManager rather than through the cached
            // userInfo.
            if (UserManager.getInstance().isLogin()) {
                openGiftDialog();
            } else {
                ToastUtils.show(context, R.string.txt_to_login);
                startActivity(new Intent(this, LoginActivity.class));
            }
        } else if (id == R.id.iv_left) {
            onBackPressed();
        } else if (id == R.id.layout_share) {
            shareVideo();
        } else if (id == R.id.layout_add) {
            startActivity(new Intent(context, MainCameraActivity.class));
        }
    }

    /**
     * A failed gift record request (10037) has no case here, so the barrage stays as it was.
     */
    @Override
    public void onRequestFailed(int requestId) {
        // Failure codes match the success codes in onRequestSuccess: 10014 like, 10018 report, 10022
        // delete and 10029 post info. Each is forwarded to the handler so views are touched only
        // in handleMessage.
        switch (requestId) {
            case 10014:
                handler.sendEmptyMessage(20037);
                break;
            case 10018:
                handler.sendEmptyMessage(20045);
                break;
            case 10022:
                handler.sendEmptyMessage(20056);
                break;
            case 10029:
                // The post-info failure is posted as a Runnable rather than a numbered message; it
                // only closes the dialog and leaves the list empty.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                    }
                });

                break;
        }
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        // Each reply's class is checked before it is wrapped in a message, so a response of
        // another class is dropped. Gift records (10037) are passed on unchecked and are tested in
        // handleMessage instead.
        switch (requestId) {
            case 10014:
                if (response instanceof LikeResponse) {
                    Message msg = new Message();
                    msg.what = 20038;
                    msg.obj = response;
                    handler.sendMessage(msg);
                }
                break;
            case 10018:
                if (response instanceof ReportPostResponse) {
                    ReportPostResponse reportResponse = (ReportPostResponse) response;
                    Message msg = new Message();
                    msg.what = 20046;
                    msg.obj = reportResponse.result;
                    handler.sendMessage(msg);
                }
                break;
            case 10022:
                if (response instanceof DeletePostResponse) {
                    DeletePostResponse deleteResponse = (DeletePostResponse) response;
                    Message msg = new Message();
                    msg.what = 20057;
                    // Only the deleted post's id travels on. handleMessage unboxes it and removes
                    // every post with that id.
                    msg.obj = deleteResponse.postId;
                    handler.sendMessage(msg);
                }
                break;
            case 10037:
                Message msg = new Message();
                msg.what = 40025;
                msg.obj = response;
                handler.sendMessage(msg);
                break;
            case 10029:
                if (response instanceof PostInfoResponse) {
                    PostInfoResponse result = (PostInfoResponse) response;
                    Message msg2 = new Message();
                    msg2.what = 40012;
                    msg2.obj = result;
                    handler.sendMessage(msg2);
                }
                break;
        }
    }

    @Override
    public void onDownloadStart(int id) {
    }

    /**
     * Runs for every finished download. It first trims the media cache, then renames the temp file
     * so that playPost and bindVideo can find it.
     */
    @Override
    public void onDownloadComplete(int id, String filePath) {
        //清除文件夹下面多余的文件
        File tempFile = new File(filePath);
        File cacheFile = new File(StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media");
        if (cacheFile.exists()) {
            File[] files = cacheFile.listFiles();
            // Once the folder holds more than 50 files, one file per completed download is
            // removed, the first in FileDateComparator order. For example, at 51 files one is
            // deleted, leaving 50. If the deleted file was a cached video, playPost's
            // cache.exists() check fails later and the video is downloaded again.
            if (posts != null && files.length > 50) {
                List<File> fileList = new ArrayList<>();
                for (File f : files) {
                    fileList.add(f);
                }
                Collections.sort(fileList, new FileDateComparator());
                fileList.get(0).delete();
            }
        }

        // For example, a download saved as "abc.mp4_temp" becomes "abc.mp4". The post is marked
        // CACHED only when the 40006 message for this id reaches handleMessage.
        if (tempFile.exists() && filePath.endsWith("_temp")) {
            String file = filePath.replace("_temp", "");
            if (tempFile.renameTo(new File(file))) {
                Message msg = new Message();
                msg.what = 40006;
                msg.arg1 = id;
                handler.sendMessage(msg);
            }
        }

    }

    @Override
    public void onDownloadProgress(int id, long downloadedSize, long progress) {
        // Progress is narrowed to int and carried in arg2; handleMessage prints it followed by a
        // percent sign.
        Message msg = new Message();
        msg.what = 40005;
        msg.arg1 = id;
        msg.arg2 = (int) progress;
        handler.sendMessage(msg);
    }

    @Override
    public void onDownloadError(int id, Downloader.DownloadError error) {
        // The post id goes in arg1 so that handleMessage can clear that post's cache state. A path
        // refused by cachePost sends 40001 with arg1 0.
        handler.sendMessage(handler.obtainMessage(40001, id, 0));
    }

    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 40001:
                for (CommunityPost post : posts) {
                    if (post.id == msg.arg1) post.cacheState = null;    // downloaded again when next shown
                }
                ToastUtils.show(context, R.string.txt_download_error);
                break;
            case 40005:
                int id = msg.arg1;
                int progress = msg.arg2;
                int index = -1;
                // Every post with a matching id is updated, and index ends at the last match. Only
                // that page's holder shows the text. With no holder, the progress is still kept on
                // the post.
                for (int i = 0; i < posts.size(); i++) {
                    if (posts.get(i).id == id) {
                        posts.get(i).progress = progress;
                        index = i;
                    }
                }
                if (index > -1) {
                    CommunityAdapter.PageHolder holder = adapter.getHolder(index);
                    if (holder != null) {
                        holder.progressText.setText(String.valueOf(progress + "%"));
                    }
                }
                break;
            case 40006:
                int _id = msg.arg1;
                int idx = -1;
                // Marking the post CACHED here is what later lets playPost and shareVideo use the
                // file. The video is bound only if its page is built and on screen.
                for (int i = 0; i < posts.size(); i++) {
                    if (posts.get(i).id == _id) {
                        posts.get(i).progress = 100;
                        posts.get(i).cacheState = CommunityPost.CacheState.CACHED;
                        idx = i;
                    }
                }
                if (idx > -1) {
                    CommunityAdapter.PageHolder holder = adapter.getHolder(idx);
                    if (holder != null) {
                        holder.progressLayout.setVisibility(View.GONE);
                        // Only the page on screen plays; a page swiped away plays when shown again.
                        if (idx == position) {
                            bindVideo(holder, posts.get(idx).fileName);
                        }
                    }
                }
                break;
            case 20038:
                // A like reply is ignored once there is no user or the id is 0 or less, because
                // the action log needs the user's id and name.
                if (userInfo == null || userInfo.id <= 0) {
                    break;
                }
                if (msg.obj instanceof LikeResponse) {
                    LikeResponse result = (LikeResponse) msg.obj;
                    CommunityPost post = result.post;
                    ActionLogRequest request = new ActionLogRequest(context, userInfo.id, userInfo.name, post.userId, post.id, 1);
                    requestSender.addRequest(request);
                    // Gold is saved only when the reply carries a positive value, so a zero leaves
                    // the stored balance unchanged.
                    if (result.gold > 0) {
                        userInfo.gold = result.gold;
                        UserManager.getInstance().saveUserInfo(context, userInfo);
                    }
                    if (result.rewardGold > 0) {
                        tipsText.setText(context.getString(R.string.txt_like_give_gold, result.rewardGold));
                        AnimationUtil.showSlideIn(context, tipsText);
                        String today = DateUtil.format(new Date());
                        int goldnum = 0;
                        // The stored count carries over only while its date equals today;
                        // otherwise it starts again from zero. For example, a count of 5 stored
                        // today and a reward of 3 gives 8, while a count stored on an earlier day
                        // gives 3.
                        if (DailyCounterPrefs.getDate(context).equals(today)) {
                            goldnum = DailyCounterPrefs.getCount(context);
                        }
                        DailyCounterPrefs.setDate(context, today);
                        int totalnum = goldnum + result.rewardGold;
                        DailyCounterPrefs.setCount(context, totalnum);
                    }
                }
                break;
            case 20046:
                ToastUtils.showLong(context, R.string.txt_report_success);
                dismissProgress();
                // Logs the report against selectedPost, which still holds the post the menu was
                // opened for.
                if (userInfo != null) {
                    ActionLogRequest request = new ActionLogRequest(context, userInfo.id, userInfo.name, selectedPost.userId, selectedPost.id, 3);
                    requestSender.addRequest(request);
                }
                break;
            case 20045:
                ToastUtils.show(context, R.string.txt_report_fail);
                dismissProgress();
                break;
            case 20057:
                dismissProgress();
                ToastUtils.show(context, R.string.txt_del_success);
                // msg.obj holds the boxed post id from onRequestSuccess. The post is removed from
                // UserManager's list and from this list, through the iterator so that removal
                // during iteration is allowed, and the pager then jumps back to the first page.
                int delId = (int) msg.obj;
                UserManager.getInstance().removePost(delId);
                Iterator<CommunityPost> it = posts.iterator();
                while (it.hasNext()) {
                    CommunityPost post = it.next();
                    if (post.id == delId) {
                        it.remove();
                    }
                }
                adapter.notifyDataSetChanged();
                // With no posts left nothing is played, and the empty pager stays open.
                if (posts.size()>0) {
                    viewPager.setCurrentItem(0);
                    playPost(0);
                    requestGiftRecords(position);
                }
                break;
            case 20056:
                dismissProgress();
                ToastUtils.show(context, R.string.txt_del_fail);
                break;
            case 40025:
                if (msg.obj instanceof GiftRecordResponse) {
                    final GiftRecordResponse gResult = (GiftRecordResponse) msg.obj;
                    // Records are shown only if the user is still on the page they were requested
                    // for; if position has moved on, the reply is dropped. An empty record list
                    // leaves the barrage as it was.
                    if (gResult.records.size() > 0) {
                        if (position >= 0 && position < posts.size() && posts.get(position).id == gResult.postId) {
                            CommunityAdapter.PageHolder holder = adapter.getHolder(position);
                            if (holder != null) {
                                holder.barrageList.setVisibility(View.VISIBLE);
                                holder.barrageAdapter.setData(gResult.records);
                            }
                        }
                    }
                }
                break;
            case 40012:
                dismissProgress();
                // In message mode this list started empty, so the fetched posts become the whole
                // pager content and page 0 is shown and played.
                PostInfoResponse result2 = (PostInfoResponse) msg.obj;
                if (result2.posts.size() > 0) {
                    posts.addAll(result2.posts);
                    adapter.notifyDataSetChanged();
                    viewPager.setCurrentItem(0);
                    playPost(0);
                    requestGiftRecords(position);
                }
                break;
        }
    }

    /**
     * A tap on any page toggles one flag shared by all pages. The activity's top and bottom bars
     * and each built page's options and footer are hidden with GONE, while barrageList uses
     * INVISIBLE, which keeps its layout space.
     */
    @Override
    public void onPageClick(CommunityAdapter.PageHolder holder) {
        adapter.hideActions = !adapter.hideActions;
        topLayout.setVisibility(adapter.hideActions ? View.GONE : View.VISIBLE);
        bottomLayout.setVisibility(adapter.hideActions ? View.GONE : View.VISIBLE);
        for (int i = 0; i < posts.size(); i++) {
            CommunityAdapter.PageHolder _holder = adapter.getHolder(i);
            if (_holder != null) {
                _holder.optionLayout.setVisibility(adapter.hideActions ? View.GONE : View.VISIBLE);
                _holder.bottomView.setVisibility(adapter.hideActions ? View.GONE : View.VISIBLE);
                _holder.barrageList.setVisibility(adapter.hideActions ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    @Override
    public void onMoreClick(CommunityPost post) {
    }

    /**
     * post.id is what is guarded, while the profile opened is the author's, post.userId.
     */
    @Override
    public void onHeadClick(CommunityPost post) {
        if (post != null && post.id > 0) {
            // This local UserInfo describes the post's author and shadows the field. this.userInfo
            // is still the signed-in user, so isMy is true only when the author is the current
            // user.
            UserInfo userInfo = new UserInfo();
            Intent intent = new Intent(context, UserInfoActivity.class);
            userInfo.id = post.userId;
            userInfo.name = post.userName;
            userInfo.headUrl = post.headUrl;
            intent.putExtra("INTENT_PERSONAL_INFO_KEY", userInfo);
            intent.putExtra("isMy", this.userInfo != null && userInfo.id == this.userInfo.id);
            startActivity(intent);
        }
    }

    @Override
    public void onLikeClick(CommunityPost post) {
        if (userInfo == null || userInfo.id <= 0) {
            return;
        }
        // Only a post not yet liked is sent. The count and icon change at once, before the server
        // answers, and the 20038 reply handles only the action log and gold. The holder updated is
        // the one at position.
        if (position >= 0 && position < posts.size() && !post.liked) {
            LikeRequest request = new LikeRequest(context, userInfo.id, post);
            requestSender.addRequest(request);
            post.likeCount++;
            post.liked = true;
            CommunityAdapter.PageHolder holder = adapter.getHolder(position);
            if (holder != null) {
                holder.like.setImageResource(R.mipmap.btn_like_p);
                holder.likeCount.setText(String.valueOf(post.likeCount));
            }

        }
    }

    /**
     * 播放帖子视频
     */
    private void playPost(int p) {
        // Any running video is stopped first, so only one page plays at a time.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            mediaPlayer.reset();
        }
        final CommunityAdapter.PageHolder holder = adapter.getHolder(p);
        // Nothing happens without a built holder. onPageSelected and the delayed call in initData
        // call this again once pages exist.
        if (holder != null && p >= 0 && p < posts.size()) {
            CommunityPost post = posts.get(p);
            File cache = new File(StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media", post.fileName);
            // There are three cache cases. CACHED with the file present plays at once. CACHING
            // only shows progress, so no second download starts for the same post. Anything else,
            // including CACHED with a deleted file or a state cleared after an error, shows
            // progress and starts a download.
            if (post.cacheState == CommunityPost.CacheState.CACHED && cache.exists()) {
                bindVideo(holder, post.fileName);
            } else if (post.cacheState == CommunityPost.CacheState.CACHING) {
                holder.progressLayout.setVisibility(View.VISIBLE);
            } else {
                holder.progressLayout.setVisibility(View.VISIBLE);
                post.cacheState = CommunityPost.CacheState.CACHING;
                cachePost(post);
            }
        }
    }

    /**
     * 为视频贴图
     */
    private void bindVideo(final CommunityAdapter.PageHolder holder, final String vid) {
        // The path is rebuilt from the file name and checked with isInsideDir, so a name that
        // resolves outside the media folder, for example one containing "..", is not played.
        final String path = StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media" + File.separator + vid;
        File cache = new File(path);
        if (cache.exists() && holder != null
                && isInsideDir(new File(StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media"), cache)) {
            // isAvailable means the TextureView already has a SurfaceTexture, so playback can
            // start now.
            if (holder.preview.isAvailable()) {
                SurfaceTexture texture = holder.preview.getSurfaceTexture();
                if (texture != null) {
                    playVideo(holder, texture, path);
                }
            } else {
                // If the surface is not ready yet, playback starts from onSurfaceTextureAvailable.
                // Nothing keeps the SurfaceTexture once its page is gone, so returning true from
                // onSurfaceTextureDestroyed lets the TextureView release it.
                holder.preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                    @Override
                    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                        playVideo(holder, surfaceTexture, path);
                    }

                    @Override
                    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
                    }

                    @Override
                    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                        return true;
                    }

                    @Override
                    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
                    }
                });
            }
        }
    }

    private void playVideo(final CommunityAdapter.PageHolder holder, final SurfaceTexture texture, final String path) {
        try {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            // MediaPlayer accepts setDataSource only in its idle state, so the player is reset
            // first whatever it was doing.
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            // The reset player no longer draws to the last video's surface, so it is released.
            if (surface != null) {
                surface.release();
            }
            surface = new Surface(texture);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            // Preparation runs asynchronously; playback begins in onPrepared below, not here.
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int i, int i1) {
                    // An unknown media error deletes the file. The post stays CACHED, but
                    // playPost's cache.exists() check then fails, so the video is downloaded again
                    // the next time the page is shown.
                    if (i == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
                        File file = new File(path);
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                    // Returning false reports the error as not handled, so MediaPlayer goes on to
                    // its completion listener; none is set here.
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Once the video is prepared, the thumbnail is hidden, the picture is fitted
                    // to the view and playback starts from the beginning. If the activity is
                    // paused, onResume restarts it later.
                    holder.thumb.setVisibility(View.GONE);
                    fitVideoToView(holder.preview, mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                    mediaPlayer.seekTo(0);
                    if (!paused) {
                        mediaPlayer.start();
                    }
                }
            });
        } catch (Exception e) {
            // A failure during setup is only logged, and the page keeps showing its thumbnail.
            e.printStackTrace();
        }
    }

    /**
     * The download goes to "<fileName>_temp" and only becomes "<fileName>" when onDownloadComplete
     * renames it. A half-written file therefore never matches the name that playPost and bindVideo
     * look for. A name that resolves outside the cache folder is refused with the same 40001
     * message as a download error.
     */
    public void cachePost(CommunityPost post) {
        String cachePath = StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media";
        File temp = new File(cachePath, post.fileName + "_temp");
        if (!isInsideDir(new File(cachePath), temp)) {
            handler.sendEmptyMessage(40001);
            return;
        }
        // The download id is the post id, which is how the download callbacks and handleMessage
        // find the post again.
        downloader.download(post.id, post.videoUrl, temp.getAbsolutePath());
    }

    private static boolean isInsideDir(File dir, File file) {
        // Compares canonical paths, which resolve ".." and symbolic links, and appends a separator
        // to the folder so that a sibling folder does not pass. For example, base "/root/media"
        // becomes "/root/media/", so "/root/media/a.mp4" passes and "/root/media2/a.mp4" fails. A
        // path that cannot be resolved counts as outside.
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //视频适应view的bounds
    private void fitVideoToView(TextureView textureView, int videoWidth, int videoHeight) {
        // Keeps the video's aspect ratio inside the view and centres it. For example, a 1920x1080
        // video in a 1080x1920 view gives yScale 0.5625, so a width of 1080 needs a height of 607,
        // and the offsets are 0 and 656.
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();

        // Get scaling factors to scale the video uniformly
        double yScale = (double) videoHeight / videoWidth;

        // 根据宽度缩放的大小
        int newWidth = viewWidth;
        int newHeight = (int) (newWidth * yScale);

        // When the full width would need the full view height or more, the video is fitted to the
        // height instead. For example, a 720x1440 video (yScale 2.0) in a 1080x1920 view would
        // need 2160, so it becomes 960 by 1920 with an x offset of 60.
        if (viewHeight <= newHeight) {
            newHeight = viewHeight;
            newWidth = (int) (newHeight / yScale);
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Log.v("123", "video=" + videoWidth + "x" + videoHeight +
                " view=" + viewWidth + "x" + viewHeight +
                " newView=" + newWidth + "x" + newHeight +
                " off=" + xoff + "," + yoff);

        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        // Scales the content relative to the view size, then moves it by the offsets, which leaves
        // equal bars on both sides.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        textureView.setTransform(txform);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the page index is saved across recreation.
        outState.putInt("mPosition", position);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onCreate has already used the Intent's index by the time this runs; the restored value
        // is seen by later calls that read position.
        position = savedInstanceState.getInt("mPosition");
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        // Set before pausing, so that an onPrepared arriving in the background does not start the
        // video.
        paused = true;
        super.onPause();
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

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Playback is restarted through playPost only after a real pause. On first start
            // paused is false, and initData's delayed call plays the video instead.
            if (paused && mediaPlayer != null && !mediaPlayer.isPlaying()) {
                if (position >= 0 && position < posts.size()) {
                    playPost(position);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared after playPost has begun preparing, so the later onPrepared sees false and
        // starts the video.
        paused = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops UserManager from calling into this activity; releasePlayer
        // then frees the player and the surface.
        UserManager.getInstance().removeListener(pageListener);
        releasePlayer();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            mediaPlayer.release();
            // Null marks the player as gone; playPost and onPause check for that.
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
        }
    }

    /**
     * 打开打赏列表
     */
    private void openGiftDialog() {
        // Called only from the gift button after UserManager.isLogin(), so userInfo is read here
        // without a null check. Users cannot send a gift to their own post.
        if (position >= 0 && position < posts.size()) {
            CommunityPost post = posts.get(position);
            if (post.userId == userInfo.id) {
                ToastUtils.show(context, R.string.txt_gift_own);
            } else {
                // This activity is both the select listener, which plays the gift animation, and
                // the sent listener, which reloads the gift records.
                new GiftMenuDialog(context, userInfo, post.userId, post.id, this, this).show();
            }
        }
    }

    /**
     * 分享视频
     */
    private void shareVideo() {
        if (userInfo == null || userInfo.id <= 0) {
            ToastUtils.show(context, R.string.txt_to_login);
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            if (position >= 0 && position < posts.size()) {
                CommunityPost post = posts.get(position);
                // Only a fully cached video can be shared, because the share screen receives a
                // local path. While the download runs, a toast is shown instead.
                if (post.cacheState == CommunityPost.CacheState.CACHED) {

                    String path = StorageUtils.getRootPath() + "/toolwiz/faceswap/cache/media" + File.separator + post.fileName;
                    Intent intent = new Intent(this, SharePreviewActivity.class);
                    intent.putExtra("path", path);
                    intent.putExtra("kind", "video");
                    intent.putExtra("fromCommunity", "true");
                    startActivity(intent);
                } else {
                    ToastUtils.show(context, R.string.txt_downloading);
                }
            }
        }
    }

    /**
     * 操作1是删除
     */
    @Override
    public void onAction1() {
        // selectedPost was set when the more menu opened. The loading dialog stays until the 10022
        // reply or failure arrives.
        if (UserManager.getInstance().isLogin()) {
            progressDialog.show();
            DeletePostRequest request = new DeletePostRequest(context, userInfo.id, selectedPost.id);
            requestSender.addRequest(request);
        } else {
            ToastUtils.show(context, R.string.txt_to_login);
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * 操作2是举报
     */
    @Override
    public void onAction2() {
        if (UserManager.getInstance().isLogin()) {
            sendReport();
        } else {
            ToastUtils.show(context, R.string.txt_to_login);
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * 请求举报
     */
    private void sendReport() {
        // The user is read from UserManager again rather than from the field. With a null user
        // nothing is sent and no dialog is shown.
        UserInfo user = UserManager.getInstance().getUserInfo(context);
        if (user != null) {
            progressDialog.show();
            ReportPostRequest request = new ReportPostRequest(context, user.id, selectedPost.id);
            requestSender.addRequest(request);
        }
    }

    @Override
    public void onGiftSelected(Gift gift) {
        if (giftAnimView != null) {
            // Gift ids start at 1 while GiftManager.gifts starts at 0, so id 1 plays gifts[0]. Ids
            // outside the array play nothing.
            int index = gift.id - 1;
            if (index >= 0 && index < GiftManager.gifts.length) {
                giftAnimView.startAnim(GiftManager.loadGift(context, GiftManager.gifts[index]));
            }
        }
    }

    @Override
    public void onGiftSent(Gift gift) {
        // The sender's name and picture are copied onto the gift, and the current page's records
        // are fetched again so the new gift appears in the barrage. Nothing is fetched if the page
        // has no holder.
        if (position >= 0 && position < posts.size()) {
            CommunityAdapter.PageHolder holder = adapter.getHolder(position);
            if (holder != null) {
                gift.userName = userInfo.name;
                gift.headUrl = userInfo.headUrl;
                requestGiftRecords(position);
            }
        }
    }
}
