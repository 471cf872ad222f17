/*
 * Drives a camera screen that previews, takes photos and records video through a GL renderer. It
 * also lets the user pick a sticker effect, a filter, a beauty level and background music. Setup
 * runs in lifecycle order: onCreate builds the handler, config, audio recorder and effect lists,
 * bindViews wires the views and creates the renderer and CameraManager, and doResume opens the
 * camera only while the fragment is visible. The renderer and background tasks report back through
 * CameraHandler, while network, download and music-player callbacks arrive on the base class
 * handler. The selected effect, filter, beauty level, music path and mute flags are shared fields,
 * saved and restored across recreation.
 */
package com.torrorex.faceswaper.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.AppConfig;
import com.torrorex.faceswaper.activity.BaseFragmentActivity;
import com.torrorex.faceswaper.activity.SharePreviewActivity;
import com.torrorex.faceswaper.adapter.MusicEditAdapter;
import com.torrorex.faceswaper.app.LaunchActivity;
import com.torrorex.faceswaper.dialog.GiftAdDialog;
import com.torrorex.faceswaper.dialog.UnlockDialog;
import com.torrorex.faceswaper.effect.EffectManager;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.prefs.PreferenceCache;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.net.account.AccountSyncRequest;
import com.torrorex.faceswaper.request.music.MusicListRequest;
import com.torrorex.faceswaper.request.music.MusicListResponse;
import com.torrorex.faceswaper.util.FileUtils;
import com.torrorex.faceswaper.util.PageTracker;
import com.torrorex.faceswaper.util.PermissionUtil;
import com.torrorex.faceswaper.util.ScreenUtil;
import com.torrorex.faceswaper.util.StringUtils;
import com.torrorex.faceswaper.util.ToastUtils;
import com.torrorex.faceswaper.view.ShowRecordView;
import com.torrorex.photo.httplibrary.download.Downloader;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;
import com.torrorex.video.camera.core.AudioRecorder;
import com.torrorex.video.camera.core.CameraConfig;
import com.torrorex.video.camera.core.CameraFilterHelper;
import com.torrorex.video.camera.ui.AspectFrameLayout;
import com.torrorex.video.camera.ui.CameraRenderer;
import com.torrorex.video.camera.util.CameraManager;
import com.torrorex.video.camera.util.CameraUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.spoledge.aacplayer.MusicPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 主页摄像机拍摄控制
 */

public class MainCameraFragment extends BaseFragment implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback, Downloader.DownloadListener, HttpRequestQueue.HttpCallback, MusicPlayer.MusicCallback {

    private static final String TAG = MainCameraFragment.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Created in initCamera before initRenderer hands it to the renderer; the two capture tasks
     * also post their results through it, so it must exist before any capture starts.
     */
    private CameraHandler handler;
    private CameraFilterHelper cameraHelper;
    /**
     * Static, so every instance of the fragment shares one CameraManager. Each run of initRenderer
     * replaces it; closeCamera and startStitch release it.
     */
    private static CameraManager camera;

    private CameraRenderer renderer;
    private GLSurfaceView previewView;
    /**
     * Fragment-side recording flag that startRecord and stopRecord copy into both the
     * CameraManager and, on the GL thread, the renderer; isRecording asks the renderer instead.
     */
    private boolean recording;

    private View controlLayout, musicLayout;
    private ImageView flashButton;
    private ImageView communityButton;
    private TextView changeButton;
    private ImageView filterButton;
    private ImageView photoButton;
    private ImageView beautyButton;
    private View stopButton;
    private ImageView musicButton;


    private ShowRecordView recordView;
    private RecyclerView effectList;
    private RecyclerView filterList;
    private RecyclerView musicList;
    private TextView infoText;
    private TextView tipsText;
    private TextView musicText;
    private ImageView animCircle;
    private ImageView waitImage;
    private RelativeLayout waitLayout;
    private ImageView musicRightButton;
    private ImageView muteButton, micButton;
    private AspectFrameLayout previewLayout;
    private AnimationDrawable loadingDrawable;
    private Animation rotateAnimation;
    private Animation tipAnimation;
    private Animation infoAnimation;
    private AnimationSet circleAnimation;

    /**
     * Made visible when recording starts and hidden again when recording stops or a preview screen
     * is opened.
     */
    private View hideView;

    /**
     * Cached pool on which SavePhotoTask and StitchVideoTask run; onDestroy shuts it down with
     * shutdownNow.
     */
    private ExecutorService executor;

    private LayoutInflater inflater;
    private EffectManager effectManager;
    private ArrayList<EffectManager.StickerItem> effects;
    private ArrayList<EffectManager.FilterItem> filters;

    /**
     * itemWidth is the width of one effect carousel cell: 72dp on screens narrower than 360dp,
     * otherwise 80dp. Both the cell layout and the carousel scale formula depend on it.
     */
    private int screenWidth = 0, screenHeight = 0, itemWidth = 0;


    /**
     * Private copy of the latest preview frame handed to the renderer, while the camera's own
     * buffer is returned for reuse; bufferLength tracks its size so it is only reallocated when
     * the frame size changes.
     */
    private byte[] frameBuffer = null;
    private int bufferLength = 0;
    private int previewWidth = 0, previewHeight = 0;
    /**
     * Preview aspect ratio set by applyOrientation, as height/width in portrait and width/height
     * in landscape, and forwarded to the share preview screen.
     */
    private double ratio;
    /**
     * effectIndex defaults to 2 because the carousel treats the item two places after the first
     * visible one as centred, so at scroll position zero item 2 is selected. filterIndex indexes
     * filters, and beautyLevel cycles through 0, 1 and 2.
     */
    private int effectIndex = 2, filterIndex = 0, beautyLevel = 0;
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Lets reopenRecorder skip the first onStart, because initCamera has just built an
     * AudioRecorder at that point.
     */
    private boolean firstStart = true;
    /**
     * visible follows setUserVisibleHint and gates doResume and playMusic; cameraUnavailable makes
     * doPause skip releasing a camera that was never opened; cameraPaused makes onRecordStop
     * ignore stop events.
     */
    private boolean cameraPaused = false, visible = false, cameraUnavailable = false;


    /**
     * Set only when the host is a BaseFragmentActivity; doResume casts getActivity() again if it
     * is still null.
     */
    BaseFragmentActivity activity;

    private UnlockDialog shareTipDialog;

    /**
     * Replaced with a fresh config after each recording by reopenCamera, then pushed into the
     * recorder and renderer by stopRecord.
     */
    CameraConfig cameraConfig;
    AccountListener accountListener;


    /**
     * Stays null if construction throws, and is nulled by releaseCamera in onStop; startRecord
     * shows a toast instead of recording while it is null.
     */
    protected AudioRecorder audioRecorder;

    /**
     * muteMusic and micMuted are kept mutually exclusive by the two toggle methods, so music and
     * microphone are never both on after a toggle. StitchVideoTask reads them to choose which
     * audio ends up in the video.
     */
    boolean muteMusic;
    boolean micMuted = true;

    MusicEditAdapter musicAdapter;
    List<MusicItem> musicTracks;
    /**
     * Set to the centred carousel index minus 2 and used as the index into AppConfig.musicFiles
     * for the default track of that effect.
     */
    int musicIndex;


    private HttpRequestQueue httpQueue;
    private Downloader downloader;

    /**
     * File name of the track picked in the music list. When non-empty it overrides the effect's
     * default track in selectMusic and showMusicPanel; tapping row 0 clears it.
     */
    String chosenMusicName;


    boolean enabled = true;
    /**
     * Set by doPause and cleared by onStart and doResume. playMusic refuses to start and
     * musicStoped refuses to loop while it is true.
     */
    boolean paused;
    MainCallback mainCallback;
    public void setCallback(MainCallback m) {
        mainCallback = m;
    }

    /**
     * Runs on the base class handler, so list and adapter updates happen on the UI thread even
     * though the requests and downloads that trigger them report elsewhere. Codes 40008, 40009 and
     * 40011 are posted by onRequestSuccess, onDownloadComplete and onDownloadError respectively.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 40008:
                if (msg.obj instanceof MusicListResponse) {
                    //记录请求，一天内不再重复请求
                    PreferenceCache.get(activity).put("request_music_v2", "request_music_v2", 86400);
                    MusicListResponse res;
                    res = (MusicListResponse) msg.obj;
                    if (res.musicList.size() > 0) {
                        // Fetched tracks are appended only while the list holds 31 or fewer
                        // entries, and only when the response is non-empty.
                        if (musicTracks.size() <= 31) {
                            musicTracks.addAll(res.musicList);
                            musicAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 40009://处理下载完成
                Log.e("123", "HANDLER_MSG_DOWNLOAD_MUSIC_SUCCESS");
                int id = msg.arg1;
                Log.e("123", "1" + id);
                String path = (String) msg.obj;
                Log.e("123", "2" + path);
                File oldFile = new File(path);
                // Downloads are written to the item's path plus "_temp" (see onMusicDownload).
                // Only after the file is renamed to its final name does the item get downloadState
                // 2, so playMusic's existence check never sees a partial file. If the rename
                // fails, the state is left as it was.
                if (path.endsWith("_temp")) {
                    String newPath = path.replace("_temp", "");
                    File newFile = new File(newPath);
                    Log.e("123", "3" + newFile.getAbsolutePath());
                    if (oldFile.exists()) {
                        Log.e("123", "4" + newFile.getAbsolutePath());
                        if (oldFile.renameTo(newFile)) {
                            Log.e("123", "5");
                            for (MusicItem music : musicTracks) {
                                Log.e("123", "music.id:" + music.id);
                                if (music.id == id) {
                                    music.downloadState = 2;
                                    break;
                                }
                            }
                            musicAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 40011://下载失败
                ToastUtils.show(activity, R.string.txt_download_fail);
                // Resets the failed item's downloadState to 0 after the toast; onMusicDownload had
                // set it to 1.
                id = msg.arg1;
                for (MusicItem music : musicTracks) {
                    if (music.id == id) {
                        music.downloadState = 0;
                        break;
                    }
                }
                musicAdapter.notifyDataSetChanged();
                break;
        }
    }


    /**
     * The host activity is resolved first because initEffects, initCamera and syncAccountIfNeeded
     * all use it, and httpQueue must exist before syncAccountIfNeeded queues a request on it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FragmentActivity host = getActivity();
        if (host instanceof BaseFragmentActivity) {
            activity = (BaseFragmentActivity) host;
        }
        PageTracker.onEvent(activity, "ACTIVITY_MAIN_CAMERA");
        if(httpQueue==null){
            httpQueue = new HttpRequestQueue();
            httpQueue.setCallback(this);
        }
        if(downloader==null){
            downloader = new Downloader();
            downloader.setListener(this);
        }
        initEffects();
        syncAccountIfNeeded();
        executor = Executors.newCachedThreadPool();

        accountListener = new AccountListenerAdapter() {

            // An empty path turns off audioContinue so musicStoped stops looping, and clears
            // lastAudioFile; either way the music label is refreshed.
            @Override
            public void onMusicChanged(String audiofile) {
                super.onMusicChanged(audiofile);
                if (!StringUtils.isEmpty(audiofile)) {
                    audioContinue = true;
                    lastAudioFile = audiofile;
                } else {
                    audioContinue = false;
                    lastAudioFile = "";
                }
                updateMusicName();
            }
        };
        UserManager.getInstance().addListener(accountListener);
        Log.d(TAG, "onCreate:" + getActivity());
    }

    /**
     * All view lookup, listener wiring, music list loading and renderer creation happen in
     * bindViews.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView:" + getActivity());
        View view = inflater.inflate(R.layout.fragment_main_camera, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated:" + getActivity());
    }

    /**
     * Only photo mode is kept; any other ShowRecordView state is saved as idle, so a recreated
     * fragment never restores into a recording state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        int drawStatus = recordView.getDrawStatus();
        if (drawStatus != ShowRecordView.STATE_PHOTO) {
            drawStatus = ShowRecordView.STATE_IDLE;
        }
        outState.putInt("cameraState", drawStatus);
        outState.putInt("mCurrentItemOffset", scrollOffset);
        outState.putInt("current_effect", effectIndex);
        outState.putInt("current_filter", filterIndex);
        outState.putInt("current_face_level", beautyLevel);

        outState.putString("current_lastaudiofile", lastAudioFile);
        outState.putString("current_chooseMusicName", chosenMusicName);
        outState.putBoolean("isAudioContinue", audioContinue);
        outState.putBoolean("mMuteMusic", muteMusic);
        outState.putBoolean("mMuteMicro", micMuted);


        super.onSaveInstanceState(outState);
    }

    /**
     * The defaults match the field initialisers (effect 2, filter 0, level 0). The mute icons are
     * refreshed here because bindViews leaves them as the layout defines them.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            scrollOffset = savedInstanceState.getInt("mCurrentItemOffset", 0);


            int drawstatus = savedInstanceState.getInt("cameraState", 0);
            recordView.setDrawStatus(drawstatus);
            if (recordView.isPhotoMode()) {
                photoButton.setImageResource(R.mipmap.model_icon_photo);
            }
            effectIndex = savedInstanceState.getInt("current_effect", 2);
            filterIndex = savedInstanceState.getInt("current_filter", 0);
            beautyLevel = savedInstanceState.getInt("current_face_level", 0);

            lastAudioFile = savedInstanceState.getString("current_lastaudiofile", "");
            chosenMusicName = savedInstanceState.getString("current_chooseMusicName", "");
            audioContinue = savedInstanceState.getBoolean("isAudioContinue");
            muteMusic = savedInstanceState.getBoolean("mMuteMusic");
            micMuted = savedInstanceState.getBoolean("mMuteMicro");
            if (muteButton != null) {
                if (muteMusic == true) {
                    muteButton.setImageResource(R.mipmap.iv_music_un);
                } else {
                    muteButton.setImageResource(R.mipmap.iv_music);
                }
            }
            if (null != micButton) {
                if (micMuted) {
                    micButton.setImageResource(R.mipmap.iv_micre_un);
                } else {
                    micButton.setImageResource(R.mipmap.iv_micre);
                }
            }

        }
    }

    /**
     * A camera setup failure only sets cameraUnavailable; effect and filter lists are still loaded
     * so the adapters can bind. The share dialog setup also catches Error, so a failure there just
     * leaves callbackManager and shareDialog unset.
     */
    private void initEffects() {
        try {
            initCamera();
        } catch (Exception ex) {
            cameraUnavailable = true;
            ex.printStackTrace();
        }

        effectManager = new EffectManager(activity);
        effects = effectManager.getStickers();
        filters = effectManager.getFilters();

        inflater = LayoutInflater.from(activity);

        try {
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(callbackManager, shareCallback);
        } catch (Exception | Error ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Deletes earlier recording files before building the config. It creates the handler and the
     * filter helper that initRenderer later passes to the renderer. An IOException from
     * AudioRecorder is logged and leaves audioRecorder null.
     */
    private void initCamera() {
        CameraUtils.reset();
        CameraUtils.clearRecordFiles(activity, true, true);
        cameraConfig = CameraUtils.createConfig(activity);
        CameraUtils.reset();
        handler = new CameraHandler(this);
        cameraHelper = new CameraFilterHelper();
        recording = cameraHelper.isRecording();
        try {
            audioRecorder = new AudioRecorder(cameraConfig);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * On every onStart after the first, builds a new AudioRecorder, since onStop's releaseCamera
     * released and nulled the previous one.
     */
    private void reopenRecorder() {
        if (firstStart) {
            firstStart = false;
        } else {
            try {
                audioRecorder = new AudioRecorder(cameraConfig);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The helper and the recorder are each released in their own try block, so a failure in one
     * does not skip the other. audioRecorder is nulled so startRecord cannot use a released
     * recorder.
     */
    private void releaseCamera() {
        if (cameraHelper != null) {
            try {
                cameraHelper.stop();
                cameraHelper.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (audioRecorder != null) {
            try {
                if (audioRecorder.isRecording()) {
                    audioRecorder.stopRecording();
                }
                audioRecorder.release();
                audioRecorder = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reapplies beauty level, filter and effect, which may have been restored from state.
     * effects.get(effectIndex) requires effectIndex to be within the sticker list. paused is
     * cleared before playMusic because playMusic does nothing while paused.
     */
    @Override
    public void onStart() {
        super.onStart();
        reopenRecorder();
        applyBeautyLevel();
        applyFilter(filterIndex);
        applyEffect(effects.get(effectIndex).fileName);

        paused = false;


        playMusic(lastAudioFile);

    }

    private void bindViews(View view) {
        // itemWidth example: 1080 px at density 3 is 360dp, not under 360, so cells are 80dp (240
        // px); 1080 px at density 3.5 is about 308dp, so cells are 72dp (252 px).
        screenWidth = ScreenUtil.getScreenWidth(activity);
        screenHeight = ScreenUtil.getScreenHeight(activity);
        float density = activity.getResources().getDisplayMetrics().density;
        ScreenUtil.getScreenHeight(activity);
        if (screenWidth / density < 360) {
            itemWidth = ScreenUtil.dp2px(activity, 72);
        } else {
            itemWidth = ScreenUtil.dp2px(activity, 80);
        }
        if (CameraUtils.isImmersiveSupported()) {
            activity.enterFullScreen();
            activity.hideSystemBars();
        }


        controlLayout = view.findViewById(R.id.layout_control);
        musicLayout = view.findViewById(R.id.layout_music);
        recordView = (ShowRecordView) view.findViewById(R.id.view_record);
        flashButton = (ImageView) view.findViewById(R.id.iv_flash);
        communityButton = (ImageView) view.findViewById(R.id.iv_community);
        musicButton = (ImageView) view.findViewById(R.id.iv_music);
        changeButton = (TextView) view.findViewById(R.id.iv_change);
        filterButton = (ImageView) view.findViewById(R.id.iv_filter);
        photoButton = (ImageView) view.findViewById(R.id.iv_photo);
        animCircle = (ImageView) view.findViewById(R.id.iv_anim_circle);
        waitImage = (ImageView) view.findViewById(R.id.iv_wait_anim);
        beautyButton = (ImageView) view.findViewById(R.id.iv_beauty);
        waitLayout = (RelativeLayout) view.findViewById(R.id.layout_wait);
        previewView = (GLSurfaceView) view.findViewById(R.id.cameraPreview_surfaceView);
        infoText = (TextView) view.findViewById(R.id.tv_info);
        tipsText = (TextView) view.findViewById(R.id.tv_tips);
        musicText = (TextView) view.findViewById(R.id.tv_music);
        musicRightButton = (ImageView) view.findViewById(R.id.iv_music_right);
        muteButton = (ImageView) view.findViewById(R.id.iv_mute);
        micButton = (ImageView) view.findViewById(R.id.iv_microphone);

        // The effect carousel is horizontal. scrollListener turns the centred item into the
        // selection when scrolling stops, and the LinearSnapHelper attached below snaps an item to
        // the centre.
        effectList = (RecyclerView) view.findViewById(R.id.rv_effect);
        effectList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        effectList.setAdapter(effectAdapter);
        effectList.addOnScrollListener(scrollListener);

        filterList = (RecyclerView) view.findViewById(R.id.rv_filter);
        filterList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        filterList.setAdapter(filterAdapter);

        musicList = (RecyclerView) view.findViewById(R.id.rv_music);

        previewLayout = (AspectFrameLayout) view.findViewById(R.id.cameraPreview_afl);

        musicList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        musicTracks = UserManager.getInstance().getMusicList();

        // Tracks from the cached response are shown at once; a network request is queued only when
        // the one-day marker written in handleMessage is absent.
        MusicListRequest request = new MusicListRequest(activity);
        MusicListResponse cacheResponse = request.getCache();
        if (cacheResponse != null) {
            if (cacheResponse.musicList.size() > 0) {
                musicTracks.addAll(cacheResponse.musicList);
            }
        }
        if(httpQueue!=null){
            String needRead = PreferenceCache.get(activity).getString("request_music_v2");
            Log.e("123", "needRead:" + needRead);
            if (StringUtils.isEmpty(needRead)) {
                httpQueue.addRequest(request);
            }
        }
        musicAdapter = new MusicEditAdapter(activity, musicTracks, musicListener);
        musicList.setAdapter(musicAdapter);

        hideView = view.findViewById(R.id.view_hide);
        stopButton = view.findViewById(R.id.btn_stop);

        // Tip and info text are drawn filled and stroked so they get an outline, the tips about
        // one dp wide and the info half that.
        TextPaint paint = tipsText.getPaint();
        paint.setStrokeWidth(density);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        paint = infoText.getPaint();
        paint.setStrokeWidth(density * 0.5f);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Endless spinner for waitImage while a photo is saved or a video stitched.
        rotateAnimation = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(800);
        rotateAnimation.setInterpolator(new AccelerateInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        // Fades in over 1500 ms and, with one REVERSE repeat, fades back out, 3000 ms in all;
        // animListener shows the text at the start and hides it at the end.
        tipAnimation = new AlphaAnimation(0, 1);
        tipAnimation.setDuration(1500);
        tipAnimation.setInterpolator(new LinearInterpolator());
        tipAnimation.setRepeatCount(1);
        tipAnimation.setRepeatMode(Animation.REVERSE);
        tipAnimation.setAnimationListener(animListener);

        infoAnimation = new AlphaAnimation(0, 1);
        infoAnimation.setDuration(1500);
        infoAnimation.setInterpolator(new LinearInterpolator());
        infoAnimation.setRepeatCount(1);
        infoAnimation.setRepeatMode(Animation.REVERSE);
        infoAnimation.setAnimationListener(animListener);

        // Alpha 1 to 0 combined with a scale from 1.5 down to 1 over 600 ms, played on animCircle
        // each time the carousel selects a new effect.
        circleAnimation = new AnimationSet(true);
        circleAnimation.addAnimation(new AlphaAnimation(1, 0));
        circleAnimation.addAnimation(new ScaleAnimation(1.5f, 1, 1.5f, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        circleAnimation.setDuration(600);
        circleAnimation.setInterpolator(new AccelerateInterpolator());
        circleAnimation.setFillAfter(true);
        circleAnimation.setAnimationListener(animListener);

        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(effectList);

        tipsText.setVisibility(View.INVISIBLE);

        waitLayout.setVisibility(View.INVISIBLE);
        waitImage.clearAnimation();

        previewView.setOnClickListener(clickListener);
        flashButton.setOnClickListener(clickListener);
        communityButton.setOnClickListener(clickListener);
        musicButton.setOnClickListener(clickListener);
        musicText.setOnClickListener(clickListener);
        musicRightButton.setOnClickListener(clickListener);
        filterButton.setOnClickListener(clickListener);
        photoButton.setOnClickListener(clickListener);
        beautyButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);
        musicLayout.setOnClickListener(clickListener);
        muteButton.setOnClickListener(clickListener);
        micButton.setOnClickListener(clickListener);

        // With only one camera the switch button is hidden and gets no listener.
        if (Camera.getNumberOfCameras() == 1) {
            changeButton.setVisibility(View.INVISIBLE);
        } else {
            changeButton.setOnClickListener(clickListener);
        }

        recordView.setRecordListener(recordListener);

        // center five effect items on screen
        if (screenWidth > itemWidth * 5) {
            // Example: screen 1440 px, itemWidth 240: five items take 1200 px, so gap = 120 px
            // margin on each side.
            int gap = (screenWidth - itemWidth * 5) / 2;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) effectList.getLayoutParams();
            layoutParams.setMargins(gap, 0, gap, 0);
            effectList.requestLayout();
        } else {
            // Example: screen 1080 px, itemWidth 240: five items take 1200 px, so the list is
            // scrolled 60 px to centre them; with itemWidth 216 the width matches exactly and gap
            // is 0.
            int gap = (itemWidth * 5 - screenWidth) / 2;
            effectList.smoothScrollBy(gap, 0);
        }

        // Starts the default track for carousel position 0, then creates the renderer, which needs
        // the handler and config built by initCamera in onCreate.
        selectMusic(0);
        initRenderer();

        Log.d(TAG, "onCreate complete: " + this);
    }

    ////////////////////////////////
    ////   record & capture   ////
    ///////////////////////////////

    public boolean isRecording() {
        // Reports the renderer's own recording state rather than the recording field.
        if (renderer == null) return false;
        return renderer.isRecording();
    }

    /**
     * Audio recording starts before the recording flag reaches the camera and, via queueEvent, the
     * renderer on the GL thread. Music is restarted inside that same GL runnable, so it begins
     * from the top together with the recorded frames.
     */
    public void startRecord() {
        Log.e(TAG, " start record");
        hideView.setVisibility(View.VISIBLE);
        if (audioRecorder == null) {
            Toast.makeText(activity, "MicroPhone could not init!", Toast.LENGTH_LONG).show();
        } else {
            audioRecorder.startRecording();
            recording = true;
            camera.setRecording(recording);
            previewView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.changeRecordingState(recording);
                    if (!StringUtils.isEmpty(lastAudioFile)) {
                        restartMusic();
                    }
                }
            });
            Log.e(TAG, " start record end");
        }
    }

    //停止录屏
    public void stopRecord() {
        // The recording flag makes repeated calls no-ops. After stopping audio, a fresh config is
        // built by reopenCamera and pushed into the recorder and renderer before the cleared flag
        // is sent to the camera and GL thread. A failure while applying the config is only logged.
        hideView.setVisibility(View.INVISIBLE);
        if (recording) {
            recording = false;
            audioRecorder.stopRecording();
            onRecordDone();
            reopenCamera();
            try {
                audioRecorder.setConfig(cameraConfig);
                renderer.setConfig(cameraConfig);
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera.setRecording(recording);
            previewView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.changeRecordingState(recording);
                }
            });
            Log.e("tooken-click", "stoprecord");
        }
    }

    public void onRecordDone() {
    }

    /**
     * OpenGL ES 2 with RENDERMODE_WHEN_DIRTY, so a frame is drawn only when onFrameAvailable calls
     * requestRender. The CameraManager is created here but opened later by openCamera.
     */
    private void initRenderer() {
        previewView.setEGLContextClientVersion(2);
        renderer = new CameraRenderer(handler, cameraConfig, cameraHelper, activity);
        previewView.setRenderer(renderer);
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        camera = new CameraManager(activity, cameraConfig);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // The frame is copied into frameBuffer and the camera's buffer is handed back through
        // addCallbackBuffer, so the camera can refill it while the renderer works on the copy; a
        // new copy buffer is allocated only when the length differs.
        if (renderer != null && data != null) {
            if (data.length != bufferLength) {
                frameBuffer = new byte[data.length];
                bufferLength = frameBuffer.length;
            }
            System.arraycopy(data, 0, frameBuffer, 0, bufferLength);
            renderer.onPreviewFrame(frameBuffer, camera);
        }
        camera.addCallbackBuffer(data);
    }

    /**
     * Picks the label for the music button. With no current file, the first track whose path is
     * empty supplies the label; otherwise it is the first track whose non-empty path occurs inside
     * lastAudioFile. Only the part before " - " is shown, so "Song - Singer" becomes "Song".
     */
    private void updateMusicName() {
        List<MusicItem> trackList = UserManager.getInstance().getMusicList();
        if (trackList == null) return;
        for (MusicItem musicItem : trackList) {
            if (TextUtils.isEmpty(lastAudioFile) && "".equals(musicItem.path)) {
                musicText.setText(musicItem.name.split(" - ")[0]);
                break;
            }
            if (!"".equals(musicItem.path)) {
                if (lastAudioFile != null && lastAudioFile.contains(musicItem.path)) {
                    musicText.setText(musicItem.name.split(" - ")[0]);
                    break;
                }
            }
        }
    }
    private void openSharePreview(String path) {
        // Opens the share preview as an image with the preview size and ratio; an empty path does
        // nothing, so the hide view stays as it was.
        if (!TextUtils.isEmpty(path)) {
            Intent intent = new Intent(activity, SharePreviewActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("kind", "image");
            intent.putExtra("width", previewWidth);
            intent.putExtra("height", previewHeight);
            intent.putExtra("ratio", ratio);
            Log.e("tooken-path", path);
            startActivity(intent);
            hideView.setVisibility(View.INVISIBLE);
        }
    }

    /////////////////
    ////  Ctrl  ////
    ////////////////
    @Override
    public void onResume() {
        // Camera work is delegated to doResume, which does nothing unless the fragment is visible,
        // because setUserVisibleHint calls the same method.
        super.onResume();
        doResume();
    }

    /**
     * Without camera permission, OPEN_ERROR is posted, which sends the user back to the launch
     * screen; otherwise the camera is opened with failure reporting on. Music resumes only if a
     * track was playing before.
     */
    public void doResume() {
        if (visible) {
            cameraPaused = false;
            if (activity == null) {
                activity = (BaseFragmentActivity) getActivity();
            }
            boolean permission = PermissionUtil.hasCameraPermissions(activity);
            if (!permission) {
                cameraUnavailable = true;
                handler.sendEmptyMessage(CameraHandler.OPEN_ERROR);
            } else {
                cameraUnavailable = false;
                openCamera(true);
            }
            Log.e("123", "doResume 2");
            paused = false;
            if (!TextUtils.isEmpty(lastAudioFile)) {
                playMusic(lastAudioFile);
            }
            Log.e("123", "doResume 3");
            super.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mainCallback != null) {

                    }
                }
            }, 3000);
        }
    }

    void handleRatioChange() {
    }

    /**
     * With tip true, a failure posts OPEN_FAILED, which shows a toast and finishes the activity.
     * switchCamera passes false, so a failed switch is only logged.
     */
    private void openCamera(boolean tip) {
        try {
            camera.openCamera(cameraConfig.getWidth(), cameraConfig.getHeight());
            applyOrientation();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (tip) {
                cameraUnavailable = true;
                handler.sendEmptyMessage(CameraHandler.OPEN_FAILED);
            }
        }
    }

    /**
     * Portrait rotates the display 90 degrees and uses height/width: a 1280x720 preview gives
     * 0.5625, while landscape gives 1280/720, about 1.778. The GL thread is resumed before the
     * preview size is queued to the renderer.
     */
    private void applyOrientation() {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            camera.getCamera().setDisplayOrientation(90);
            ratio = (double) camera.getPreviewHeight() / camera.getPreviewWidth();
            previewLayout.setAspectRatio(ratio, screenWidth, screenHeight);
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            camera.getCamera().setDisplayOrientation(0);
            ratio = (double) camera.getPreviewWidth() / camera.getPreviewHeight();
            previewLayout.setAspectRatio(ratio, screenWidth, screenHeight);
        }
        previewView.onResume();
        previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setCameraPreviewSize(camera.getPreviewWidth(), camera.getPreviewHeight());
            }
        });
        Log.d(TAG, "onResume complete: " + this);
    }

    /**
     * The camera preview stops first, then the renderer is told on the GL thread that it is
     * pausing, and only then is the GL thread paused.
     */
    private void stopPreview() {
        camera.stopPreview();
        previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.notifyPausing();
            }
        });
        previewView.onPause();
        Log.d(TAG, "onPause complete");
    }

    @Override
    public void onPause() {
        doPause();
        super.onPause();
    }

    /**
     * The camera is released only if it was opened. paused is set before stopMusic, so the stop
     * callback does not start the track again.
     */
    public void doPause() {
        Log.e("123", "doPause stopPlay 1");
        cameraPaused = true;
        Log.d(TAG, "onPause -- releasing camera");
        if (!cameraUnavailable) {
            try {
                stopPreview();
                closeCamera();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        paused = true;
        stopMusic();
        Log.e("123","doPause stopPlay 2");
    }

    /**
     * Visibility changes drive doResume and doPause. Calls made before onCreate has set activity
     * are ignored, and onResume picks the state up from the visible flag later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visible = isVisibleToUser;
        if (activity == null) return;
        if (visible) {

            doResume();
        } else {
            doPause();
        }
    }

    @Override
    public void onStop() {
        // Unregistering the music callback and clearing audioContinue prevent a late stop event
        // from restarting music. releaseCamera then frees the helper and recorder that
        // reopenRecorder rebuilds in onStart.
        MusicPlayer.getInstance().unRegCallback(this);
        audioContinue = false;
        super.onStop();
        releaseCamera();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // shutdownNow interrupts any photo or stitch task still running. handler.clear drops the
        // weak reference, so messages that arrive later are logged and ignored instead of reaching
        // this destroyed fragment.
        try {
            if (!executor.isShutdown()) {
                executor.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler.clear();
        CameraUtils.clearRecordFiles(activity, true, true);
        if (recordView != null) {
            recordView.releaseBitmaps();
        }
        MusicPlayer.getInstance().stopPlayer("");
        UserManager.getInstance().removeListener(accountListener);

        super.onDestroy();
    }

    /**
     * Smallest scale an off-centre carousel cell shrinks to.
     */
    final float minScale = 0.75f;
    /**
     * Total horizontal scroll of the effect carousel in pixels, built up from onScrolled deltas
     * and kept in saved state.
     */
    int scrollOffset = 0;
    int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    /**
     * scrollState is read by cell clicks, which are ignored unless the list is idle.
     */
    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // the centered item is two positions after the first visible one
                int curIndex = layoutManager.findFirstVisibleItemPosition() + 2;
                // The centred cell is taken as first visible position + 2, assuming five visible
                // cells. Example: first visible 3 selects effect 5 and music index 3. Items named
                // "none" and the already selected item are never applied. The record view is
                // locked when the effect's used flag is set.
                EffectManager.StickerItem effect = effects.get(curIndex);
                if (!"none".equals(effect.fileName) && effectIndex != curIndex) {
                    applyEffect(effect.fileName);
                    if (effect.used) {
                        recordView.setLocked(true);
                    } else {
                        recordView.setLocked(false);
                    }
                    animCircle.startAnimation(circleAnimation);
                    effectIndex = curIndex;
                    effectAdapter.notifyDataSetChanged();
                    if (effect.tipsRes != -1) {
                        tipsText.clearAnimation();
                        tipsText.setText(effect.tipsRes);
                        tipsText.startAnimation(tipAnimation);
                    } else {
                        tipsText.clearAnimation();
                        tipsText.setVisibility(View.INVISIBLE);
                    }
                    // The effect at carousel index i uses default track i - 2; selectMusic ignores
                    // indices outside AppConfig.musicFiles.
                    musicIndex = curIndex - 2;

                    selectMusic(curIndex - 2);
                }
            }
        }

        // Scales each visible cell by its distance from screen centre: centre = (left + 0.5) *
        // itemWidth - scrollOffset + (i - left) * itemWidth, then scale = 1 - diff / itemWidth *
        // 0.25, clamped to [0.75, 1]. Example: itemWidth 240, diff 120 gives 0.875, so a used
        // effect shows its tip icon (below 0.9).
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            scrollOffset += dx;
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int right = layoutManager.findLastVisibleItemPosition();
            int left = layoutManager.findFirstVisibleItemPosition();
            float firstCenter = (left + 0.5f) * itemWidth - scrollOffset;
            for (int i = left; i <= right; i++) {
                float p = firstCenter + (i - left) * itemWidth;
                float diff = Math.abs(screenWidth / 2 - p);
                float scale = 1f - diff / (itemWidth * 1) * (1 - minScale);
                scale = Math.min(Math.max(scale, minScale), 1);
                // Relies on EffectViewHolder storing itself as the item view's tag.
                EffectViewHolder holder = (EffectViewHolder) layoutManager.findViewByPosition(i).getTag();
                holder.layoutMain.setScaleX(scale);
                holder.layoutMain.setScaleY(scale);
                if (effects.get(i).used && scale < 0.9f) {
                    holder.tipsView.setVisibility(View.VISIBLE);
                } else {
                    holder.tipsView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };
    /**
     * Builds a new config and applies it to the existing CameraManager after each recording; an
     * IOException is only logged.
     */
    private void reopenCamera() {
        cameraConfig = CameraUtils.createConfig(activity);
        CameraUtils.reset();
        try {
            camera.setConfig(cameraConfig);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reached through TEXTURE_READY. Listener, preview texture, frame buffer, preview callback,
     * preview size and current effect are all set up before startPreview, so the first frames find
     * everything ready. The effect at index 0 is not reapplied here.
     */
    private void onTextureReady(SurfaceTexture surfaceTexture) {
        surfaceTexture.setOnFrameAvailableListener(this);
        try {
            camera.getCamera().setPreviewTexture(surfaceTexture);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        previewWidth = camera.getPreviewWidth();
        previewHeight = camera.getPreviewHeight();
        frameBuffer = new byte[camera.getPreviewBufferSize()];
        bufferLength = frameBuffer.length;
        if (renderer != null) camera.getCamera().setPreviewCallback(this);
        if (renderer != null) {
            renderer.setCameraPreviewSize(previewWidth, previewHeight);
            if (effectIndex > 0) {
                EffectManager.StickerItem effect = effects.get(effectIndex);
                renderer.setEffect(effect.fileName);
            }
        }
        camera.getCamera().startPreview();
    }

    private void onRatioChanged(double value) {
        if (ratio != value) {
            handleRatioChange();
        }
    }

    /**
     * Reached through PICTURE_FINISH; the pixels are saved on the executor, and the spinner shows
     * until onPhotoSaved hides it. A null buffer does nothing.
     */
    private void savePhoto(IntBuffer buffer) {
        if (buffer != null) {
            new SavePhotoTask(activity, buffer).executeOnExecutor(executor, new String[]{"save photo"});
            waitLayout.setVisibility(View.VISIBLE);
            waitImage.startAnimation(rotateAnimation);
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The surface texture has a new frame.
        previewView.requestRender();
    }

    /**
     * Release is posted 100 ms later on the base handler, after any stopRecord, and then temporary
     * record files are cleared with the flags true, false.
     */
    private void closeCamera() {
        // Stop recording, then release camera resources shortly after.
        if (isRecording()) {
            stopRecord();
        }
        super.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (camera != null) {
                    if (camera.isRecording()) {
                        camera.stopRecording();
                    }
                    camera.release();
                }
                CameraUtils.clearRecordFiles(activity, true, false);
            }
        }, 100);
    }


    /**
     * The stitch task is queued on the executor, the spinner is shown, and the camera is released;
     * doResume opens it again later.
     */
    private void startStitch() {
        new StitchVideoTask(activity).executeOnExecutor(executor, new String[]{"AsyncStitcherTask Task"});
        if (camera != null && camera.isRecording()) {
            onRecordDone();
        }
        waitLayout.setVisibility(View.VISIBLE);
        waitImage.startAnimation(rotateAnimation);
        if (camera != null) {
            camera.release();
        }
    }

    /**
     * The button's selected state is toggled first and decides the icon; CameraManager then
     * toggles its own flash state.
     */
    private void toggleFlash() {
        if (camera != null) {
            flashButton.setSelected(!flashButton.isSelected());
            if (flashButton.isSelected()) {
                flashButton.setImageResource(R.drawable.flash_on);
            } else {
                flashButton.setImageResource(R.drawable.flash_off);
            }
            camera.toggleFlash();
        }
    }

    /**
     * Switches to the other camera, stops the preview and reopens; a failure here does not close
     * the screen.
     */
    private void switchCamera() {
        camera.switchCamera();
        stopPreview();
        openCamera(false);
    }

    private void showGiftAd() {
        if (!recording) {
            GiftAdDialog dialog = new GiftAdDialog(activity, "YOUR_PLACEMENT_ID");
            dialog.show();
        }
    }
    /**
     * Only opens while not recording. The highlighted track is the chosen name if set, otherwise
     * the default for musicIndex, which must be a valid index into AppConfig.musicFiles.
     */
    private void showMusicPanel() {
        if (!recording) {
            controlLayout.setVisibility(View.INVISIBLE);
            musicLayout.setVisibility(View.VISIBLE);
            musicAdapter.highlightTrack(musicIndex, StringUtils.isEmpty(chosenMusicName) ? AppConfig.musicFiles[musicIndex] : chosenMusicName);
            musicList.scrollToPosition(0);
        }
    }

    private void hideMusicPanel() {
        controlLayout.setVisibility(View.VISIBLE);
        musicLayout.setVisibility(View.INVISIBLE);
    }


    /**
     * Unmuting music also mutes the microphone if it was on, then restarts lastAudioFile; muting
     * just stops playback. Muting music never turns the microphone on.
     */
    private void toggleMusicMute() {

        if (muteMusic) {
            muteMusic = false;

            muteButton.setImageResource(R.mipmap.iv_music);

            if (!micMuted)
                toggleMicMute();
            playMusic(lastAudioFile);
        } else {
            muteMusic = true;
            muteButton.setImageResource(R.mipmap.iv_music_un);
            stopMusic();
        }
    }

    /**
     * Turning the microphone on also mutes music if it was playing; turning it off leaves music
     * muted. The two toggles call each other only in the direction that turns the other off, so
     * they cannot recurse.
     */
    private void toggleMicMute() {
        if (micMuted) {
            micMuted = false;

            micButton.setImageResource(R.mipmap.iv_micre);
            if (!muteMusic)
                toggleMusicMute();
        } else {
            micMuted = true;
            micButton.setImageResource(R.mipmap.iv_micre_un);
        }
    }

    /**
     * The button's selected state doubles as the visibility flag for the filter list.
     */
    private void toggleFilterList() {
        if (filterButton.isSelected()) {
            filterButton.setSelected(false);
            filterList.setVisibility(View.INVISIBLE);
        } else {
            filterButton.setSelected(true);
            filterList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches only between photo and idle; any other record view state, such as recording, is
     * left unchanged. The info text says the effect is locked when its used flag is set, otherwise
     * it names the new mode.
     */
    private void toggleCaptureMode() {
        if (recordView.getDrawStatus() == ShowRecordView.STATE_PHOTO) {
            recordView.setDrawStatus(ShowRecordView.STATE_IDLE);
            photoButton.setImageResource(R.mipmap.model_icon_video);
            EffectManager.StickerItem effect = effects.get(effectIndex);
            if (effect.used) {
                infoText.setText(R.string.camera_txt_locked);
            } else {
                infoText.setText(R.string.camera_txt_video_start);
            }
            infoText.clearAnimation();
            infoText.startAnimation(infoAnimation);
        } else if (recordView.getDrawStatus() == ShowRecordView.STATE_IDLE) {
            recordView.setDrawStatus(ShowRecordView.STATE_PHOTO);
            photoButton.setImageResource(R.mipmap.model_icon_photo);
            EffectManager.StickerItem effect = effects.get(effectIndex);
            if (effect.used) {
                infoText.setText(R.string.camera_txt_locked);
            } else {
                infoText.setText(R.string.camera_txt_photo);
            }
            infoText.clearAnimation();
            infoText.startAnimation(infoAnimation);
        }
    }

    private void nextBeautyLevel() {
        // Cycles 0, 1, 2, 0 and shows a tip naming the new level.
        beautyLevel = (beautyLevel + 1) % 3;
        applyBeautyLevel();
        if (beautyLevel == 0) {
            tipsText.clearAnimation();
            tipsText.setText(R.string.face_beauty_level_0);
            tipsText.startAnimation(tipAnimation);
        } else if (beautyLevel == 1) {
            tipsText.clearAnimation();
            tipsText.setText(R.string.face_beauty_level_1);
            tipsText.startAnimation(tipAnimation);
        } else if (beautyLevel == 2) {
            tipsText.clearAnimation();
            tipsText.setText(R.string.face_beauty_level_2);
            tipsText.startAnimation(tipAnimation);
        }
    }

    /**
     * Each level sets its own icon and passes one of the fixed pairs (1,1), (2,4) or (3,8) to the
     * renderer. This call runs on the UI thread, not through queueEvent.
     */
    private void applyBeautyLevel() {
        if (beautyLevel == 0) {
            beautyButton.setImageResource(R.mipmap.camera_face_beauty_0);
            renderer.setBeauty(1f, 1f);
        } else if (beautyLevel == 1) {
            beautyButton.setImageResource(R.mipmap.camera_face_beauty_1);
            renderer.setBeauty(2f, 4f);
        } else if (beautyLevel == 2) {
            beautyButton.setImageResource(R.mipmap.camera_face_beauty_2);
            renderer.setBeauty(3f, 8f);
        }
    }

    private void applyEffect(final String value) {
        // Queued on the GL thread, where the renderer keeps its GL state.
        previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setEffect(value);
            }
        });
    }

    private void applyFilter(int index) {
        Log.d(TAG, "filter: " + index);
        // The filter name is looked up on the UI thread and only the name is captured for the GL
        // thread; index must be within filters.
        final String name = filters.get(index).name;
        previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setFilter(name);
            }
        });
    }

    //////////////
    ///   UI   ///
    //////////////

    View.OnClickListener clickListener = new View.OnClickListener() {
        // One listener for all controls, dispatching on view identity. The stop button triggers
        // the same shutter tap as tapping the selected effect, and a tap on the preview closes the
        // filter list.
        @Override
        public void onClick(View view) {
            if (view == flashButton) {
                toggleFlash();
            } else if (view == changeButton) {
                switchCamera();
            } else if (view == musicButton || view == musicText || view == musicRightButton) {
                showMusicPanel();
            } else if (view == musicLayout) {
                hideMusicPanel();
            } else if (view == communityButton) {
                if(mainCallback!=null){
                    mainCallback.showFragment("MainCommunityFragment");
                }
            } else if (view == filterButton) {
                toggleFilterList();
            } else if (view == photoButton) {
                toggleCaptureMode();
            } else if (view == beautyButton) {
                nextBeautyLevel();
            } else if (view == stopButton) {
                recordView.handleShutterTap();
            } else if (view == previewView) {
                filterButton.setSelected(false);
                filterList.setVisibility(View.INVISIBLE);
            } else if (view == muteButton) {
                toggleMusicMute();
            } else if (view == micButton) {
                toggleMicMute();
            }
        }
    };

    Animation.AnimationListener animListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Each animation shows its view when it starts. Because the fade animations repeat
            // once in REVERSE, they end fully faded out, and the view is then hidden.
            if (animation == circleAnimation) {
                animCircle.setVisibility(View.VISIBLE);
            } else if (animation == tipAnimation) {
                tipsText.setVisibility(View.VISIBLE);
            } else if (animation == infoAnimation) {
                infoText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == circleAnimation) {
                animCircle.setVisibility(View.INVISIBLE);
            } else if (animation == tipAnimation) {
                tipsText.setVisibility(View.INVISIBLE);
            } else if (animation == infoAnimation) {
                infoText.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    /**
     * Callbacks from ShowRecordView; each returns whether the fragment acted on the event.
     */
    ShowRecordView.RecordListener recordListener = new ShowRecordView.RecordListener() {

        @Override
        public boolean onPhotoTaken() {
            if (renderer != null) {
                renderer.takePicture();
                EffectManager.StickerItem effect = effects.get(effectIndex);
                PageTracker.onEvent(activity, "EFFECT_PHOTO_" + effect.fileName.replace(".mp3", ""));
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onRecordStart() {
            if (isRecording()) {
                return false;
            }
            startRecord();
            recordStartTime = System.currentTimeMillis();
            EffectManager.StickerItem effect = effects.get(effectIndex);
            PageTracker.onEvent(activity, "EFFECT_VIDEO_" + effect.fileName.replace(".mp3", ""));
            return true;
        }

        @Override
        public boolean onRecordStop() {
            // Stop events that arrive after doPause are ignored.
            if (cameraPaused) {
                return false;
            }
            if (isRecording()) {
                scheduleStitch();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public boolean onRecordCancel() {
            CameraUtils.clearRecordFiles(activity, true, true);
            stopRecord();
            EffectManager.StickerItem effect = effects.get(effectIndex);
            if (effect.used) {
                infoText.setText(R.string.camera_txt_locked);
            } else {
                infoText.setText(R.string.camera_txt_video_finish);
            }
            infoText.clearAnimation();
            infoText.startAnimation(infoAnimation);
            return false;
        }

        // Recording is stopped first. Clips shorter than 3000 ms are discarded with a toast, so a
        // stop at 2500 ms yields nothing while one at 4000 ms is stitched. Stitching starts 600 ms
        // later on the base handler.
        private void scheduleStitch() {
            stopRecord();
            if (System.currentTimeMillis() - recordStartTime < 3000) {
                CameraUtils.clearRecordFiles(activity, true, false);
                ToastUtils.show(activity, R.string.video_tooshort);
                return;
            }
            MainCameraFragment.super.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startStitch();
                }
            }, 600);
        }
    };

    /**
     * Static nested handler holding only a WeakReference, so queued messages do not keep the
     * fragment reachable. The obj type depends on the code: a SurfaceTexture, a Double, an
     * IntBuffer, or a path String.
     */
    static class CameraHandler extends Handler {
        public static final int TEXTURE_READY = 0;
        public static final int RATIO_CHANGED = 1;
        public static final int PICTURE_FINISH = 2;
        public static final int VIDEO_FINISH = 3;
        public static final int SHARE_FINISH = 4;
        public static final int OPEN_ERROR = 5;
        public static final int OPEN_FAILED = 6;

        private WeakReference<MainCameraFragment> fragmentRef;

        public CameraHandler(MainCameraFragment fragment) {
            fragmentRef = new WeakReference<MainCameraFragment>(fragment);
        }

        /**
         * Called from onDestroy; after this, every message is logged and dropped.
         */
        public void clear() {
            fragmentRef.clear();
        }

        @Override
        public void handleMessage(Message inputMsg) {
            try {
                processMessage(inputMsg);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        public void processMessage(Message inputMsg) {
            int what = inputMsg.what;
            Object obj = inputMsg.obj;
            Log.d(TAG, "CameraHandler [" + this + "]: what=" + what);
            MainCameraFragment fragment = fragmentRef.get();
            if (fragment == null) {
                Log.w(TAG, "CameraHandler.handleMessage: activity is null");
                return;
            }
            switch (what) {
                case TEXTURE_READY:
                    fragment.onTextureReady((SurfaceTexture) obj);
                    break;
                case RATIO_CHANGED:
                    fragment.onRatioChanged((Double) obj);
                    break;
                case PICTURE_FINISH:
                    fragment.savePhoto((IntBuffer) obj);
                    break;
                case VIDEO_FINISH:
                    fragment.openVideoPreview((String) obj);
                    break;
                case SHARE_FINISH:
                    fragment.openSharePreview((String) obj);
                    break;
                case OPEN_ERROR:
                    fragment.backToLaunch();
                    break;
                case OPEN_FAILED:
                    fragment.onCameraOpenFailed();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 显示特效滤镜
     */
    RecyclerView.Adapter<EffectViewHolder> effectAdapter = new RecyclerView.Adapter() {

        // Cells are bound from the effects list; position 0 of the adapter is effect 0.
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindEffectHolder((EffectViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createEffectHolder(parent, viewType);
        }

        // Applies the same scale formula as onScrolled, so cells bound during a scroll match the
        // ones already visible. Items named "none" get a transparent background instead of the
        // circle.
        public void bindEffectHolder(EffectViewHolder effectViewHolder, int i) {
            EffectManager.StickerItem item = effects.get(i);
            effectViewHolder.position = i;
            effectViewHolder.imageView.setImageResource(item.iconRes);
            if ("none".equals(item.fileName)) {
                effectViewHolder.imageView.setBackgroundColor(0);
            } else {
                effectViewHolder.imageView.setBackgroundResource(R.drawable.item_bg_circle);
            }
            LinearLayoutManager layoutManager = (LinearLayoutManager) effectList.getLayoutManager();
            int left = layoutManager.findFirstVisibleItemPosition();
            float firstCenter = (left + 0.5f) * itemWidth - scrollOffset;
            float p = firstCenter + (i - left) * itemWidth;
            float diff = Math.abs(screenWidth / 2 - p);
            float scale = 1f - diff / (itemWidth * 1) * (1 - minScale);
            scale = Math.min(Math.max(scale, minScale), 1);
            effectViewHolder.layoutMain.setScaleX(scale);
            effectViewHolder.layoutMain.setScaleY(scale);
            if (item.used && scale < 0.9f) {
                effectViewHolder.tipsView.setVisibility(View.VISIBLE);
            } else {
                effectViewHolder.tipsView.setVisibility(View.INVISIBLE);
            }
        }

        // Uses the inflater created in initEffects.
        public EffectViewHolder createEffectHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_res_effect, parent, false);
            return new EffectViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return effects.size();
        }
    };

    /**
     * Set when recording starts; scheduleStitch compares against it.
     */
    private long recordStartTime = 0;

    /**
     * Each cell is forced to itemWidth by 200dp and stores itself as the view tag for onScrolled.
     * position is refreshed on every bind, since holders are reused.
     */
    class EffectViewHolder extends RecyclerView.ViewHolder {

        int position = 0;
        View itemView, layoutMain;
        ImageView imageView, tipsView;


        public EffectViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ScreenUtil.dp2px(activity, 200)));
            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            tipsView = (ImageView) itemView.findViewById(R.id.iv_tips);
            layoutMain = itemView.findViewById(R.id.layout_main);
            layoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks during a scroll are ignored. Tapping the selected cell opens the
                    // unlock dialog when its used flag is set, otherwise it fires the shutter.
                    // Tapping another cell scrolls by itemWidth times the distance, for example (5
                    // - 2) * 240 = 720 px, and the scroll listener selects it once idle; "none"
                    // cells are never scrolled to.
                    if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        if (effectIndex == position) {
                            EffectManager.StickerItem effect = effects.get(position);
                            if (effect.used) {
                                showUnlockDialog();
                            } else {
                                recordView.handleShutterTap();
                            }
                        } else {
                            Log.d(TAG, "onItemSelected: " + position);
                            String value = effects.get(position).fileName;
                            if (!"none".equals(value)) {
                                effectList.smoothScrollBy(itemWidth * (position - effectIndex), 0);
                            }
                        }
                    }
                }
            });
            itemView.setTag(this);
        }
    }

    /**
     * 显示图像滤镜
     */
    RecyclerView.Adapter<FilterViewHolder> filterAdapter = new RecyclerView.Adapter() {

        // A filter cell is shown selected when its position equals filterIndex.
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFilterHolder((FilterViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createFilterHolder(parent, viewType);
        }

        public void bindFilterHolder(FilterViewHolder holder, int i) {
            EffectManager.FilterItem effect = filters.get(i);
            holder.position = i;
            holder.imageView.setImageResource(effect.iconRes);
            holder.nameText.setText(effect.labelRes);
            holder.itemView.setSelected(filterIndex == i);
        }

        public FilterViewHolder createFilterHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_res_filter, parent, false);
            return new FilterViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return filters.size();
        }
    };

    class FilterViewHolder extends RecyclerView.ViewHolder {

        int position = 0;
        TextView nameText;
        ImageView imageView, checkView;
        View itemView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            checkView = (ImageView) itemView.findViewById(R.id.iv_check);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Applies the filter, stores the index, then rebinds every cell so the
                    // selection mark moves.
                    applyFilter(position);
                    filterIndex = position;
                    filterAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Reached through OPEN_FAILED after a failed open with tip on; the activity is closed.
     */
    private void onCameraOpenFailed() {
        Toast.makeText(activity, R.string.failed_opencamera, Toast.LENGTH_LONG).show();
        activity.finish();
    }

    /**
     * Reached through OPEN_ERROR when camera permission is missing.
     */
    private void backToLaunch() {
        startActivity(new Intent(activity, LaunchActivity.class));
        activity.finish();
    }

    /**
     * 跳转到视频预览页面
     */
    public void openVideoPreview(String path) {
        // Opens the share preview as a video; an empty path does nothing.
        Log.e("tooken-gogogo", "playvideo");
        if (!TextUtils.isEmpty(path)) {
            Intent intent = new Intent(activity, SharePreviewActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("kind", "video");
            intent.putExtra("width", previewWidth);
            intent.putExtra("height", previewHeight);
            intent.putExtra("ratio", ratio);
            Log.e("tooken-path", path);
            startActivity(intent);
            hideView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The dialog is created once and reused; only the button with id tv_ok shares and dismisses
     * it.
     */
    private void showUnlockDialog() {
        if (shareTipDialog == null) {
            shareTipDialog = new UnlockDialog(activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.tv_ok) {
                        shareToFacebook();
                        shareTipDialog.dismiss();
                    }
                }
            });
        }
        shareTipDialog.show();
    }

    /**
     * 分享
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        // A successful share unlocks whichever effect is selected at that moment. Its used flag is
        // cleared, the carousel and record view are updated, and usage 0 is saved so the unlock
        // persists.
        @Override
        public void onSuccess(Sharer.Result result) {
            handleShareResult(result);
        }

        @Override
        public void onCancel() {
            Log.d("demo4", "onCancel");
        }

        @Override
        public void onError(FacebookException error) {
            Log.d("demo4", "onError");
        }

        public void handleShareResult(Sharer.Result result) {
            Log.d("demo4", "share success");
            EffectManager.StickerItem effect = effects.get(effectIndex);
            PageTracker.onEvent(activity, "EFFECT_UNLOCK_" + effect.fileName.replace(".mp3", ""));
            effect.used = false;
            effectAdapter.notifyDataSetChanged();
            recordView.setLocked(false);
            effectManager.saveUsage(effect.fileName, 0);
        }
    };

    /**
     * Shares a bundled image only when the share dialog can show photo content; the result is true
     * either way.
     */
    private boolean shareToFacebook() {
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            Bitmap image = BitmapFactory.decodeResource(getResources(), R.mipmap.share_us_img);
            SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
            shareDialog.show(content);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook screen's answer reaches shareCallback through the CallbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A sync request is sent only when a sync is pending, the key is non-empty and the user id is
     * positive. Exceptions are logged so onCreate continues.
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
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void syncAccount(int uid, String syncKey) {
        AccountSyncRequest request = new AccountSyncRequest(activity.getApplicationContext(), uid, syncKey);
        httpQueue.addRequest(request);
    }

    @Override
    public void onRequestFailed(int requestId) {

    }

    /**
     * Request id 10025 clears the pending sync flag. For id 10027 the response is posted as 40008
     * so handleMessage can update the music list on the UI thread.
     */
    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        switch (requestId) {
            case 10025:
                DailyCounterPrefs.setSyncPending(activity, false);
                break;
            case 10027://获取配乐的接口
                Message msg = new Message();

                msg.what = 40008;
                msg.obj = response;
                super.handler.sendMessage(msg);
                break;
        }
    }

    @Override
    public void onDownloadStart(int id) {
    }

    /**
     * Download events are posted to the base handler with the music id in arg1, for handling in
     * handleMessage.
     */
    @Override
    public void onDownloadComplete(int id, String path) {
        Message msg = new Message();
        msg.what = 40009;
        msg.arg1 = id;
        msg.obj = path;
        super.handler.sendMessage(msg);
    }

    @Override
    public void onDownloadProgress(int id, long size, long progress) {
        Message msg = new Message();
        msg.what = 40010;
        msg.arg1 = id;
        msg.arg2 = (int) progress;
        super.handler.sendMessage(msg);
    }

    @Override
    public void onDownloadError(int id, Downloader.DownloadError downloadError) {
        Message msg = new Message();
        msg.what = 40011;
        msg.arg1 = id;
        super.handler.sendMessage(msg);
    }

    /**
     * While true, musicStoped restarts the current track, so background music loops; onStop and an
     * empty onMusicChanged clear it.
     */
    boolean audioContinue = false;
    /**
     * An empty string means no music; restored from saved state and read by the playback methods.
     */
    private String lastAudioFile = "";

    /**
     * 播放音乐
     */
    private void playMusic(String path) {
        // Requires the fragment to be visible and not paused, and the file to exist. The path and
        // label are updated even when music is muted, so unmuting later plays the right track. The
        // callback is registered on every start.
        if (visible && !paused && !TextUtils.isEmpty(path) && new File(path).exists()) {
            Log.e("tooken-player", "start:" + muteMusic);
            lastAudioFile = path;
            updateMusicName();
            if (!muteMusic) {
                MusicPlayer.getInstance().startPlayer(path);
                MusicPlayer.getInstance().registerCallback(this);
                audioContinue = true;
            }
        }
    }

    private void restartMusic() {
        MusicPlayer.getInstance().restartPlayer(lastAudioFile);
    }

    /**
     * 停止播放
     */
    private void stopMusic() {
        // Stops the track at lastAudioFile without touching audioContinue. musicStoped may queue a
        // replay afterwards, but playMusic will not restart while muted or paused.
        Log.e("tooken-player", "stop");
        MusicPlayer.getInstance().stopPlayer(lastAudioFile);
    }

    /**
     * Builds the path filesDir/aac_music/name from the chosen name or
     * AppConfig.musicFiles[position]; an index outside that array does nothing.
     */
    private void selectMusic(int position) {
        if (position >= 0 && position < AppConfig.musicFiles.length) {
            String curMusic = StringUtils.isEmpty(chosenMusicName) ? AppConfig.musicFiles[position] : chosenMusicName;
            playMusic(activity.getFilesDir().getAbsolutePath() + File.separator + "aac_music" + File.separator + curMusic);
            updateMusicName();
        }
    }

    @Override
    public void musicStarted(String s) {
        Log.e("tooken-musicstart", "" + s);
    }

    @Override
    public void musicStoped(String s) {
        Log.e("tooken-musicstop", "" + s);
        if (!paused && audioContinue && !TextUtils.isEmpty(lastAudioFile) && lastAudioFile.equals(s)) {
            super.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playMusic(lastAudioFile);
                }
            }, 100);
        }
    }

    MusicEditAdapter.MusicActionListener musicListener = new MusicEditAdapter.MusicActionListener() {
        @Override
        public void onMusicStop(int pos, MusicItem musicItem) {
            hideMusicPanel();
        }

        // For the tapped item, playState cycles 0 to 1 (play), 1 to 2 (stop), 2 to 1 (play); id -1
        // stops music and resets to 0. Every other item goes back to 0. chosenMusicName becomes
        // the item's file name, except that row 0 clears it.
        @Override
        public void onMusicPlay(int pos, MusicItem musicItem) {
            for (MusicItem item : musicTracks) {
                if (item.id == musicItem.id) {
                    File file = new File(item.path);
                    chosenMusicName = file.getName();
                    if (item.id == -1) {//不配乐
                        item.playState = 0;
                        stopMusic();
                    } else {
                        if (item.playState == 0) {
                            item.playState = 1;
                            playMusic(musicItem.path);
                        } else if (item.playState == 1) {
                            item.playState = 2;
                            stopMusic();
                        } else if (item.playState == 2) {
                            item.playState = 1;
                            playMusic(musicItem.path);
                        }
                    }
                } else {//其他的置为暂停状态
                    item.playState = 0;
                }

            }
            if (pos == 0) {
                chosenMusicName = "";
            }
            musicAdapter.notifyDataSetChanged();
            musicList.scrollBy(-1, 0);
        }

        @Override
        public void onMusicDownload(int pos, MusicItem musicItem) {
            musicItem.downloadState = 1;
            musicAdapter.notifyDataSetChanged();
            File file = new File(musicItem.path + "_temp");
            downloader.download(musicItem.id, musicItem.url, file.getAbsolutePath());
        }
    };


    /**
     * Stitches the recorded segments into the public Movies folder and posts VIDEO_FINISH with the
     * output path, which opens the video preview. The spinner is hidden only while the activity is
     * still reachable; a failure toast uses the application context.
     */
    private class StitchVideoTask extends AsyncTask {

        WeakReference<BaseFragmentActivity> activityRef;
        Context context;

        @Override
        protected Object doInBackground(Object[] params) {
            return stitchInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object aBoolean) {
            onVideoStitched((Boolean) aBoolean);
        }

        StitchVideoTask(BaseFragmentActivity activity) {
            activityRef = new WeakReference<BaseFragmentActivity>(activity);
            context = activity.getApplicationContext();
        }

        protected Boolean stitchInBackground(String... params) {
            Log.e("tooken-gogog", "stichvideos");
            boolean success = true;
            try {
                File recordDir = new File(FileUtils.getWorkDir(context), CameraConfig.RECORD_DIR);
                File moviesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                if (!moviesDir.exists()) {
                    moviesDir.mkdir();
                }
                String outputFile;
                // Microphone on stitches the recorded audio (last argument false). Microphone off
                // with music on mixes in lastAudioFile. Both off stitches with last argument true.
                if (!micMuted) {
                    outputFile = CameraUtils.stitchVideo(context, recordDir.getPath(), moviesDir.getPath(), false);
                } else {
                    if (!muteMusic) {
                        outputFile = CameraUtils.stitchVideoWithMusic(context, recordDir.getPath(), lastAudioFile, moviesDir.getPath());
                    } else {

                        outputFile = CameraUtils.stitchVideo(context, recordDir.getPath(), moviesDir.getPath(), true);
                    }
                }
                handler.sendMessage(handler.obtainMessage(CameraHandler.VIDEO_FINISH, outputFile));
            } catch (Exception ex) {
                success = false;
                ex.printStackTrace();
            }
            return success;
        }

        protected void onVideoStitched(Boolean value) {
            super.onPostExecute(value);
            if (!value) {
                Toast.makeText(context, R.string.failed_stichvideo, Toast.LENGTH_SHORT).show();
            }

            BaseFragmentActivity fragmentActivity = activityRef.get();
            if (fragmentActivity != null) {
                waitLayout.setVisibility(View.INVISIBLE);
                waitImage.clearAnimation();
            }
        }
    }

    /**
     * Turns the renderer's pixel buffer into a photo in DCIM and asks the media scanner to index
     * it. It then posts SHARE_FINISH with the path, which opens the image preview.
     */
    private class SavePhotoTask extends AsyncTask {

        WeakReference<BaseFragmentActivity> activityRef;
        Context context;
        IntBuffer buffer;

        @Override
        protected Object doInBackground(Object[] params) {
            return savePhotoInBackground((String[]) params);
        }

        @Override
        protected void onPostExecute(Object aBoolean) {
            onPhotoSaved((Boolean) aBoolean);
        }

        SavePhotoTask(BaseFragmentActivity activity, IntBuffer buffer) {
            activityRef = new WeakReference<BaseFragmentActivity>(activity);
            context = activity.getApplicationContext();
            this.buffer = buffer;
        }

        protected Boolean savePhotoInBackground(String... params) {
            boolean success = true;
            try {
                new File(FileUtils.getWorkDir(context), CameraConfig.RECORD_DIR);
                File cameraDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (!cameraDir.exists()) {
                    cameraDir.mkdir();
                }
                // The buffer is read as a preview-width by preview-height ARGB_8888 bitmap, so it
                // must hold at least width * height pixels.
                int width = camera.getPreviewWidth();
                int height = camera.getPreviewHeight();
                buffer.position(0);
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(buffer);
                Bitmap transform = rotateBitmap(bmp, 270);
                File photoFile = new File(cameraDir, "IMG_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream fos = new FileOutputStream(photoFile);
                transform.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();

                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(photoFile));
                context.sendBroadcast(scanIntent);

                String picpath = photoFile.getPath();
                handler.sendMessage(handler.obtainMessage(CameraHandler.SHARE_FINISH, picpath));
            } catch (Exception ex) {
                success = false;
                ex.printStackTrace();
            }
            return success;
        }

        /**
         * If rotating fails, the original bitmap is used; otherwise the original is recycled. The
         * watermark sits 48 px from the bottom-right corner: a 720x1280 result with a 200x60 mark
         * draws it at (472, 1172).
         */
        public Bitmap rotateBitmap(Bitmap inputBitmap, int degrees) {
            Bitmap waterBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.water1);
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            Bitmap rotatedBmp = null;
            try {
                rotatedBmp = Bitmap.createBitmap(inputBitmap, 0, 0, inputBitmap.getWidth(), inputBitmap.getHeight(), matrix, true);
            } catch (Exception | Error ex) {
                ex.printStackTrace();
            }
            if (rotatedBmp == null) rotatedBmp = inputBitmap;
            if (inputBitmap != rotatedBmp && !inputBitmap.isRecycled()) {
                inputBitmap.recycle();
            }
            Canvas canvas = new Canvas(rotatedBmp);
            canvas.drawBitmap(waterBitmap, rotatedBmp.getWidth() - 48 - waterBitmap.getWidth(), rotatedBmp.getHeight() - 48 - waterBitmap.getHeight(), null);
            if (null != waterBitmap) {
                waterBitmap.recycle();
            }
            return rotatedBmp;
        }

        /**
         * Clears the wait layout if the activity is still reachable; a failure toast shows either
         * way.
         */
        protected void onPhotoSaved(Boolean value) {
            super.onPostExecute(value);
            if (!value) {
                Toast.makeText(context, R.string.failed_savephoto, Toast.LENGTH_SHORT).show();
            }

            BaseFragmentActivity fragmentActivity = activityRef.get();
            if (fragmentActivity != null) {
                waitLayout.setVisibility(View.INVISIBLE);
            }
        }
    }
}
