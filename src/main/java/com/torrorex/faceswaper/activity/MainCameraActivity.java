/*
 * Runs a portrait camera screen that shows the preview through an OpenGL renderer with selectable
 * stickers, colour filters and three beauty levels, takes photos or records clips, and plays a
 * background music track. The camera manager feeds preview frames and a SurfaceTexture to the
 * renderer. The renderer and the background tasks report back through CameraHandler messages,
 * which bind the preview, save photos and open the share preview screen. A horizontal sticker
 * carousel snaps one of five visible items to the centre, and that centred index picks both the
 * renderer effect and the default music file. A finished recording goes to a stitch task that adds
 * either microphone sound or the music, never both. onCreate builds the camera objects before the
 * renderer that takes them, onResume opens the camera, and onPause and onStop release the camera,
 * the recorder and the music.
 */
package com.torrorex.faceswaper.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.OnScrollListener;
import android.support.v7.widget.SnapHelper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.AppConfig;
import com.torrorex.faceswaper.adapter.MusicEditAdapter;
import com.torrorex.faceswaper.app.LaunchActivity;
import com.torrorex.faceswaper.dialog.GiftAdDialog;
import com.torrorex.faceswaper.dialog.UnlockDialog;
import com.torrorex.faceswaper.effect.EffectManager;
import com.torrorex.faceswaper.effect.EffectManager.FilterItem;
import com.torrorex.faceswaper.effect.EffectManager.StickerItem;
import com.torrorex.faceswaper.manager.AccountListener;
import com.torrorex.faceswaper.manager.AccountListenerAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.net.account.AccountSyncRequest;
import com.torrorex.faceswaper.request.music.MusicListRequest;
import com.torrorex.faceswaper.request.music.MusicListResponse;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.prefs.PreferenceCache;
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
import com.torrorex.video.camera.util.CameraManager;
import com.torrorex.video.camera.util.CameraUtils;
import com.torrorex.video.camera.ui.AspectFrameLayout;
import com.torrorex.video.camera.ui.CameraRenderer;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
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
 * Acts as the listener for SurfaceTexture frames, camera preview buffers, music downloads, HTTP
 * results and music player events, so each of those callbacks lands on a method of this activity.
 */
public class MainCameraActivity extends BaseActivity implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback, Downloader.DownloadListener, HttpRequestQueue.HttpCallback, MusicPlayer.MusicCallback{
    private static final String TAG = MainCameraActivity.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Static, so the background save task and the delayed release runnable reach the same
     * instance; initRenderer replaces it each time onCreate runs.
     */
    private static CameraManager cameraManager;
    private GLSurfaceView previewView;
    private CameraRenderer renderer;
    /**
     * Camera-side message handler, separate from super.handler in BaseActivity; download, HTTP and
     * music-loop messages go to super.handler and are handled in handleMessage at the end of the
     * class.
     */
    private CameraHandler handler;
    /**
     * True while a clip is being captured. startRecord sets it only after the audio recorder has
     * started, and stopRecord clears it. GL-thread runnables read it when they run, and the music
     * panel and gift dialog refuse to open while it is set.
     */
    private boolean recording;
    private CameraFilterHelper mediaHelper;
    /**
     * Preview aspect ratio computed in startPreview, compared in onRatioChanged and passed to the
     * share preview screen with each photo or video.
     */
    private double previewRatio;
    private TextView tipsText;
    private TextView infoText;
    private TextView musicText;
    private ImageView waitIcon;
    private ImageView musicIcon;
    private ImageView animCircle;
    private ImageView flashButton;
    private TextView changeButton;
    private ImageView beautyButton;
    private ImageView photoButton;
    private ImageView filterButton;
    private AnimationSet circleAnim;
    private Animation rotateAnim;
    private Animation tipsAnim;
    private Animation infoAnim;
    private RecyclerView effectList;
    private RelativeLayout waitLayout;
    private RecyclerView filterList;
    private RecyclerView musicList;
    protected AudioRecorder audioRecorder;
    private ShowRecordView recordView;
    private AnimationDrawable waitDrawable;


    private int previewWidth;
    private int previewHeight;
    /**
     * previewBuffer holds a private copy of the latest preview frame and previewBufferLength its
     * size; onPreviewFrame reallocates the buffer whenever a frame of a different length arrives.
     */
    private int previewBufferLength;
    private byte[] previewBuffer = null;

    /**
     * Index into effects of the centred sticker. 2 is the middle of the five items shown while the
     * list is unscrolled, and the scroll listener keeps it equal to the first visible index plus
     * 2.
     */
    private int currentEffect = 2;
    /**
     * Index into filters of the applied colour filter; filterAdapter marks only this row as
     * selected.
     */
    private int currentFilter = 0;
    /**
     * Beauty step, always 0, 1 or 2, advanced by cycleBeautyLevel and mapped to renderer values by
     * applyBeautyLevel.
     */
    private int beautyLevel = 0;
    /**
     * Wall-clock start of the current clip, set in onRecordStart and compared against the 3000 ms
     * minimum in finishRecording.
     */
    private long recordStartTime;
    /**
     * Both in pixels: screenWidth is the display width, itemWidth the width of one carousel cell,
     * set once in initViews.
     */
    private int screenWidth = 0;
    private int itemWidth = 0;

    /**
     * The two toggle methods keep the microphone and music mutes opposite whenever either is
     * unmuted; the microphone starts muted and music starts on, since muteMusic defaults to false.
     */
    boolean muteMicro = true;
    boolean firstFocus = true;

    private boolean fullscreenEnabled = true;
    /**
     * Lets resumeAudio skip the first onStart, because initCamera has just created the audio
     * recorder.
     */
    private boolean firstStart = true;

    /**
     * Set in onPause and cleared in onResume; while set, onRecordStop refuses to finish a clip.
     */
    private boolean paused = false;

    private LayoutInflater inflater;
    private EffectManager effectManager;
    private ArrayList<StickerItem> effects;
    private ArrayList<FilterItem> filters;
    private ExecutorService executor;

    private View controlLayout;
    private View musicLayout;
    private ImageView muteIcon;
    private ImageView microphoneIcon;
    private View hideView;
    private View stopButton;
    private CameraConfig cameraConfig;
    private ImageView musicRightIcon;

    /**
     * Set when the camera could not be created or opened, or permission is missing; onPause then
     * skips the preview and camera teardown.
     */
    private boolean cameraFailed;
    private HttpRequestQueue httpQueue;
    private Downloader downloader;
    private AccountListener accountListener;
    private boolean muteMusic;
    private MusicEditAdapter musicAdapter;
    private UnlockDialog promptDialog;

    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Rows of the music panel: the UserManager list with cached and downloaded server entries
     * appended, shared with musicAdapter.
     */
    private List<MusicItem> musicItems;
    private String musicPath;
    /**
     * Index into AppConfig.musicFiles matching the centred effect, equal to currentEffect minus 2.
     */
    private int musicPosition;
    /**
     * File name picked in the music panel. When it is non-empty it overrides the per-effect
     * default in selectMusic and showMusicPanel; picking row 0 empties it again.
     */
    private String chosenMusicName;
    /**
     * musicStopped is true from onPause until onResume or onRestart and blocks both playMusic and
     * the automatic replay in musicStoped. musicActive marks that a track should keep looping;
     * playMusic and the account listener set it and onStop clears it.
     */
    boolean musicStopped;
    boolean musicActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced here, so startPreview normally takes its portrait branch.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        PageTracker.onEvent(context, "ACTIVITY_MAIN_CAMERA");

        // The queue and downloader must exist before initViews, which queues the music list
        // request only when httpQueue is non-null and hands downloads to downloader.
        if (httpQueue == null) {
            httpQueue = new HttpRequestQueue();
            httpQueue.setCallback(this);
        }
        if (downloader == null) {
            downloader = new Downloader();
            downloader.setListener(this);
        }

        // Order matters: initServices builds the effects, filters and camera objects that
        // initViews and its adapters read, syncAccountIfNeeded needs httpQueue, and initRenderer
        // needs both previewView from initViews and the handler, config and helper from
        // initCamera.
        initServices();
        initViews();
        syncAccountIfNeeded();
        initRenderer();

        Log.d(TAG, "onCreate complete: " + this);

        // Runs SaveImageTask and StitchVideoTask off the UI thread; onDestroy shuts it down.
        executor = Executors.newCachedThreadPool();

        // UserManager reports music changes here. A non-empty path becomes the current track and
        // marks music active; an empty one clears both. Either way the title is refreshed.
        accountListener = new AccountListenerAdapter() {
            @Override
            public void onMusicChanged(String path) {
                super.onMusicChanged(path);
                if (!StringUtils.isEmpty(path)) {
                    musicActive = true;
                    musicPath = path;
                } else {
                    musicActive = false;
                    musicPath = "";
                }
                updateMusicTitle();
            }
        };
        UserManager.getInstance().addListener(accountListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        int draw = recordView.getDrawStatus();
        // Only photo mode survives a restart; any other draw state is stored as idle, so a
        // recording in progress is never restored.
        draw = draw == ShowRecordView.STATE_PHOTO ? draw : ShowRecordView.STATE_IDLE;
        outState.putInt("cameraState", draw);
        outState.putInt("mCurrentItemOffset", scrollOffset);
        outState.putInt("current_effect", currentEffect);
        outState.putInt("current_filter", currentFilter);
        outState.putInt("current_face_level", beautyLevel);
        outState.putString("current_lastaudiofile", musicPath);
        outState.putString("current_chooseMusicName", chosenMusicName);
        outState.putBoolean("mMuteMusic", muteMusic);
        outState.putBoolean("mMuteMicro", muteMicro);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Each value falls back to the same default as its field declaration, for example effect 2
        // and filter 0. The two mute flags fall back to false when missing.
        scrollOffset = savedInstanceState.getInt("mCurrentItemOffset", 0);

        int saveDraw = savedInstanceState.getInt("cameraState", 0);
        // Restores photo or idle mode and swaps the mode button to the photo icon to match.
        recordView.setDrawStatus(saveDraw);
        if (recordView.isPhotoMode()) {
            photoButton.setImageResource(R.mipmap.model_icon_photo);
        }

        currentEffect = savedInstanceState.getInt("current_effect", 2);
        currentFilter = savedInstanceState.getInt("current_filter", 0);
        beautyLevel = savedInstanceState.getInt("current_face_level", 0);

        musicPath = savedInstanceState.getString("current_lastaudiofile", "");

        chosenMusicName = savedInstanceState.getString("current_chooseMusicName", "");

        muteMusic = savedInstanceState.getBoolean("mMuteMusic");
        muteMicro = savedInstanceState.getBoolean("mMuteMicro");

        // The mute icons are refreshed from the restored flags, so they show the saved state
        // rather than the defaults set in initViews.
        if(muteIcon != null) {
            if (muteMusic) {
                muteIcon.setImageResource(R.mipmap.iv_music_un);
            } else {
                muteIcon.setImageResource(R.mipmap.iv_music);
            }
        }
        if(microphoneIcon != null) {
            if (muteMicro) {
                microphoneIcon.setImageResource(R.mipmap.iv_micre_un);
            } else {
                microphoneIcon.setImageResource(R.mipmap.iv_micre);
            }
        }
    }


    /**
     * Uses immersive mode when the device supports it and fullscreen is enabled; otherwise falls
     * back to the plain fullscreen window flag.
     */
    private void setupFullscreen() {
        if (CameraUtils.isImmersiveSupported() && fullscreenEnabled) {
            if (fullscreenEnabled) {
                enableImmersiveMode();
            }
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            if (firstFocus) {
                firstFocus = false;
            }
        }
    }

    /**
     * A camera failure is recorded in cameraFailed but does not stop the rest of setup, so the
     * views and adapters are still built and onPause later skips the camera teardown.
     */
    private void initServices() {
        try {
            initCamera();
        } catch (Exception e) {
            cameraFailed = true;
            e.printStackTrace();
        }

        effectManager = new EffectManager(context);
        effects = effectManager.getStickers();
        filters = effectManager.getFilters();

        inflater = LayoutInflater.from(context);

        // Any failure here, Errors included, is only logged and does not stop setup.
        try {
            // Fb init
            FacebookSdk.sdkInitialize(getApplicationContext());
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(this);
            shareDialog.registerCallback(callbackManager, shareCallback);
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

    }

    /**
     * Clears earlier recording files, builds a config from the device and prepares the handler,
     * filter helper and audio recorder that initRenderer and startRecord use.
     */
    private void initCamera() {
        CameraUtils.reset();
        CameraUtils.clearRecordFiles(this, true, true);

        cameraConfig = CameraUtils.createConfig(this);
        CameraUtils.reset();

        handler = new CameraHandler(this);
        mediaHelper = new CameraFilterHelper();
        recording = mediaHelper.isRecording();
        try {
            // On IOException audioRecorder stays null, and startRecord then only shows a toast
            // instead of recording.
            audioRecorder = new AudioRecorder(cameraConfig);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * onStop releases the recorder and sets it to null, so every onStart after the first builds a
     * fresh one from the current cameraConfig.
     */
    private void resumeAudio() {
        if (firstStart) {
            firstStart = false;
        } else {
            try {
                audioRecorder = new AudioRecorder(cameraConfig);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Called from onStop. Each release is wrapped on its own, so a failing helper does not keep
     * the audio recorder alive; the recorder field is nulled so resumeAudio recreates it.
     */
    private void releaseResources() {
        if (mediaHelper != null) {
            try {
                mediaHelper.stop();
                mediaHelper.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (audioRecorder != null) {
            try {
                if (audioRecorder.isRecording()) {
                    audioRecorder.stopRecording();
                }
                audioRecorder.release();
                audioRecorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drives the sticker carousel: selection happens when scrolling settles, and item scaling is
     * updated on every scroll step.
     */
    OnScrollListener effectScrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);
            // Kept so item clicks are ignored unless the list is idle.
            scrollState = state;
            if (state == RecyclerView.SCROLL_STATE_IDLE) {
                // With five items across the list, the snapped centre item is the first visible
                // one plus 2. Effect index i pairs with music index i - 2, so effect 2 (the
                // default currentEffect) plays AppConfig.musicFiles[0].
                int firstIndex = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() + 2;
                StickerItem effect = effects.get(firstIndex);
                // A "none" entry is never selected, and settling on the already-current index does
                // nothing, so the effect and music are not reloaded needlessly.
                if (!"none".equals(effect.fileName) && currentEffect != firstIndex) {
                    applyEffect(effect.fileName);
                    // recordView is locked whenever the centred effect has its used flag set; the
                    // Facebook share callback is the path that clears it.
                    if (effect.used) {
                        recordView.setLocked(true);
                    } else {
                        recordView.setLocked(false);
                    }
                    animCircle.startAnimation(circleAnim);
                    currentEffect = firstIndex;
                    // Rebinds every item so scale and tip badges match the new centre.
                    effectAdapter.notifyDataSetChanged();
                    // A tipsRes of -1 marks an effect with no tip; the tip text is then hidden
                    // instead of faded in.
                    if (effect.tipsRes != -1) {
                        tipsText.clearAnimation();
                        tipsText.setText(effect.tipsRes);
                        tipsText.startAnimation(tipsAnim);
                    } else {
                        tipsText.clearAnimation();
                        tipsText.setVisibility(View.INVISIBLE);
                    }
                    musicPosition = firstIndex - 2;
                    selectMusic(firstIndex - 2);
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // scrollOffset is the total horizontal distance scrolled since the list was laid out,
            // so item centres can be computed without reading view positions.
            scrollOffset += dx;
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
            int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
            // Example: itemWidth 200, scrollOffset 0 and first visible 0 give centres 100, 300,
            // 500, 700 and 900 for items 0 to 4.
            float firstVisibleItemCenter = (firstVisibleIndex + 0.5f) * itemWidth - scrollOffset;
            for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++) {
                float itemCenter = firstVisibleItemCenter + (i - firstVisibleIndex) * itemWidth;
                // With screenWidth 1000 the item at 500 gets scale 1, the item at 300 gets 1 -
                // 0.25 * 200 / 200 = 0.75, and the item at 100 computes 0.5, which the clamp
                // raises to 0.75.
                float scale = 1f
                        - RANGE_SCALE * Math.abs(screenWidth / 2 - itemCenter)
                        / (itemWidth * SCALE_DISTANCE);
                scale = Math.min(Math.max(scale, ITEM_SCALE_MIN), 1f);
                // Each item view carries its EffectViewHolder as a tag, set in the holder
                // constructor.
                EffectViewHolder itemHolder = (EffectViewHolder) layoutManager.findViewByPosition(i).getTag();
                itemHolder.mainLayout.setScaleX(scale);
                itemHolder.mainLayout.setScaleY(scale);
                // The tip badge shows only on items with the used flag that sit away from the
                // centre; scale below 0.9 means more than 0.4 item widths off centre.
                if (effects.get(i).used && scale < 0.9f) {
                    itemHolder.tipsView.setVisibility(View.VISIBLE);
                } else {
                    itemHolder.tipsView.setVisibility(View.INVISIBLE);
                }
            }
        }
    };


    /**
     * Coming back from stopped, the beauty level, filter and sticker are pushed to the renderer
     * again. musicStopped is cleared first because playMusic ignores calls while it is set.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        applyBeautyLevel();
        applyFilter(currentFilter);
        applyEffect(effects.get(currentEffect).fileName);
        musicStopped = false;
        playMusic(musicPath);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Recreates the audio recorder that onStop released.
        resumeAudio();
    }

    /**
     * Carousel scaling: an item shrinks by RANGE_SCALE for each SCALE_DISTANCE item widths away
     * from the screen centre, down to ITEM_SCALE_MIN.
     */
    final float ITEM_SCALE_MIN = 0.75f;
    private static final float RANGE_SCALE = 0.25f;
    private static final float SCALE_DISTANCE = 1f;
    /**
     * scrollOffset is saved and restored across instance state; scrollState holds the last
     * RecyclerView scroll state.
     */
    int scrollOffset = 0;
    int scrollState = 0;

    /**
     * Builds every view, wires listeners and animations, starts the music list request and sizes
     * the carousel so five cells fit.
     */
    private void initViews() {
        screenWidth = ScreenUtil.getScreenWidth(context);
        float density = context.getResources().getDisplayMetrics().density;
        int screenH = ScreenUtil.getScreenHeight(context);
        int offset = screenH;

        // Screens narrower than 360 dp get 72 dp cells, so five cells span exactly 360 dp; wider
        // screens use 80 dp cells.
        if (screenWidth / density < 360) {
            itemWidth = ScreenUtil.dp2px(context, 72);
        } else {
            itemWidth = ScreenUtil.dp2px(context, 80);
        }
        // In immersive mode the layout can extend under the system bars, so offset becomes the
        // real screen height and the difference to the reported height is used as a bottom margin
        // below.
        if (CameraUtils.isImmersiveSupported()) {
            enableImmersiveMode();
            offset = getRealScreenHeight();
        }

        setContentView(R.layout.activity_main_camera);
        controlLayout = findViewById(R.id.layout_control);
        musicLayout = findViewById(R.id.layout_music);
        recordView = (ShowRecordView) findViewById(R.id.view_record);
        flashButton = (ImageView) findViewById(R.id.iv_flash);
        musicIcon = (ImageView) findViewById(R.id.iv_music);
        changeButton = (TextView) findViewById(R.id.iv_change);
        filterButton = (ImageView) findViewById(R.id.iv_filter);
        photoButton = (ImageView) findViewById(R.id.iv_photo);
        animCircle = (ImageView) findViewById(R.id.iv_anim_circle);
        waitIcon = (ImageView) findViewById(R.id.iv_wait_anim);
        beautyButton = (ImageView) findViewById(R.id.iv_beauty);
        waitLayout = (RelativeLayout) findViewById(R.id.layout_wait);
        previewView = (GLSurfaceView) findViewById(R.id.cameraPreview_surfaceView);
        infoText = (TextView) findViewById(R.id.tv_info);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        musicText = (TextView) findViewById(R.id.tv_music);
        musicRightIcon = (ImageView) findViewById(R.id.iv_music_right);
        muteIcon = (ImageView) findViewById(R.id.iv_mute);
        microphoneIcon = (ImageView) findViewById(R.id.iv_microphone);
        effectList = (RecyclerView) findViewById(R.id.rv_effect);
        effectList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        effectList.setAdapter(effectAdapter);
        effectList.addOnScrollListener(effectScrollListener);

        filterList = (RecyclerView) findViewById(R.id.rv_filter);
        filterList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        filterList.setAdapter(filterAdapter);
        musicList = (RecyclerView) findViewById(R.id.rv_music);
        musicList.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Cached server entries are appended to the list UserManager returns; when the cache is
        // empty or missing only the UserManager entries are shown.
        musicItems = UserManager.getInstance().getMusicList();
        MusicListRequest request = new MusicListRequest(context);
        MusicListResponse response = request.getCache();
        if (response != null && response.musicList.size() > 0) {
            musicItems.addAll(response.musicList);
        }

        // The server request is made only while the request_music_v2 preference key is empty;
        // handleMessage sets that key once a response arrives.
        if (httpQueue != null && StringUtils.isEmpty(PreferenceCache.get(context).getString("request_music_v2"))) {
            httpQueue.addRequest(request);
        }
        musicAdapter = new MusicEditAdapter(context, musicItems, musicItemListener);
        musicList.setAdapter(musicAdapter);


        hideView = findViewById(R.id.view_hide);
        stopButton = findViewById(R.id.btn_stop);

        // Fill-and-stroke text draws a thicker outline around the tip and info labels, scaled by
        // density so it looks the same on every screen.
        TextPaint tipsPaint = tipsText.getPaint();
        tipsPaint.setStrokeWidth(density);
        tipsPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        TextPaint infoPaint = infoText.getPaint();
        infoPaint.setStrokeWidth(0.5f * density);
        infoPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Spins the wait icon once every 800 ms until cleared, shown while a photo is saved or a
        // clip is stitched.
        rotateAnim = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnim.setDuration(800);
        rotateAnim.setInterpolator(new AccelerateInterpolator());
        rotateAnim.setRepeatCount(Animation.INFINITE);

        // Fades in for 1500 ms and reverses once, so a tip stays on screen about 3000 ms;
        // animListener shows the text at start and hides it at the end.
        tipsAnim = new AlphaAnimation(0f, 1f);
        tipsAnim.setDuration(1500);
        tipsAnim.setInterpolator(new LinearInterpolator());
        tipsAnim.setRepeatCount(1);
        tipsAnim.setRepeatMode(Animation.REVERSE);
        tipsAnim.setAnimationListener(animListener);


        infoAnim = new AlphaAnimation(0f, 1f);
        infoAnim.setDuration(1500);
        infoAnim.setInterpolator(new LinearInterpolator());
        infoAnim.setRepeatCount(1);
        infoAnim.setRepeatMode(Animation.REVERSE);
        infoAnim.setAnimationListener(animListener);

        // Flash ring around the centre item: it fades from opaque to clear while shrinking from
        // 1.5x to 1x over 600 ms.
        circleAnim = new AnimationSet(true);
        circleAnim.addAnimation(new AlphaAnimation(1f, 0f));
        circleAnim.addAnimation(new ScaleAnimation(1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        circleAnim.setDuration(600);
        circleAnim.setInterpolator(new AccelerateInterpolator());
        circleAnim.setFillAfter(true);
        circleAnim.setAnimationListener(animListener);

        // Snapping makes the list always settle with one item centred, which the +2 index in the
        // scroll listener relies on.
        SnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(effectList);

        tipsText.setVisibility(View.INVISIBLE);
        waitLayout.setVisibility(View.INVISIBLE);
        waitIcon.clearAnimation();
        previewView.setOnClickListener(clickListener);
        flashButton.setOnClickListener(clickListener);
        musicIcon.setOnClickListener(clickListener);
        musicText.setOnClickListener(clickListener);
        musicRightIcon.setOnClickListener(clickListener);
        filterButton.setOnClickListener(clickListener);
        photoButton.setOnClickListener(clickListener);
        beautyButton.setOnClickListener(clickListener);
        stopButton.setOnClickListener(clickListener);
        musicLayout.setOnClickListener(clickListener);
        muteIcon.setOnClickListener(clickListener);
        microphoneIcon.setOnClickListener(clickListener);
        // With a single camera the switch button is hidden and never receives a listener.
        if (Camera.getNumberOfCameras() == 1) {
            changeButton.setVisibility(View.INVISIBLE);
        } else {
            changeButton.setOnClickListener(clickListener);
        }

        recordView.setRecordListener(recordListener);


        // Only when the immersive branch above changed offset: both bottom panels are lifted by
        // the real-minus-reported height difference so they stay clear of the navigation area.
        // Example: real 1920 and reported 1794 give a 126 px margin.
        if (screenH != offset) {
            LayoutParams layoutParams = (LayoutParams) controlLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, offset - screenH);
            controlLayout.requestLayout();

            layoutParams = (LayoutParams) musicLayout.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, offset - screenH);
            musicLayout.requestLayout();
        }

        // The carousel is made exactly five cells wide. Example: screen 1080 and cell 200 give
        // side margins of 40 each. On a narrower screen the list is scrolled by half the overflow
        // instead.
        if (screenWidth > itemWidth * 5) {
            offset = (screenWidth - itemWidth * 5) / 2;
            LayoutParams layoutParams = (LayoutParams) effectList.getLayoutParams();
            layoutParams.setMargins(offset, 0, offset, 0);
            effectList.requestLayout();
        } else {
            offset = (itemWidth * 5 - screenWidth) / 2;
            effectList.smoothScrollBy(offset, 0);
        }

        // Index 0 is the music for the default effect 2.
        selectMusic(0);
    }

    /**
     * Asks the renderer, so the answer is false until initRenderer has run.
     */
    public boolean isRecording() {
        if (renderer == null) {
            return false;
        }
        return renderer.isRecording();
    }


    ShowRecordView.RecordListener recordListener = new ShowRecordView.RecordListener() {
        @Override
        public boolean onPhotoTaken() {
            // Returns false when there is no renderer, telling recordView the photo was not taken.
            // The analytics event name drops ".mp3" from the sticker file name.
            if (renderer != null) {
                renderer.takePicture();

                StickerItem item = effects.get(currentEffect);
                PageTracker.onEvent(context, "EFFECT_PHOTO_" + item.fileName.replace(".mp3",""));
                return true;
            }
            return false;
        }

        @Override
        public boolean onRecordStart() {
            // A second start while the renderer is already recording is refused with false.
            if (!isRecording()) {
                startRecord();
                recordStartTime = System.currentTimeMillis();
                StickerItem item = effects.get(currentEffect);
                PageTracker.onEvent(context, "EFFECT_VIDEO_" + item.fileName.replace(".mp3",""));
                return true;
            }

            return false;
        }

        @Override
        public boolean onRecordStop() {
            // A clip can only be finished while the activity is not paused.
            if (isRecording() && !paused) {
                finishRecording();
                return true;
            }

            return false;
        }

        @Override
        public boolean onRecordCancel() {
            // Deletes every recording file before stopping, so the cancelled take is never
            // stitched, then fades in either the locked notice or the finished notice.
            CameraUtils.clearRecordFiles(context, true, true);
            stopRecord();

            if (effects.get(currentEffect).used) {
                infoText.setText(R.string.camera_txt_locked);
            } else {
                infoText.setText(R.string.camera_txt_video_finish);
            }
            infoText.clearAnimation();
            infoText.startAnimation(infoAnim);

            return false;
        }

        private void finishRecording() {
            stopRecord();

            // Takes shorter than 3000 ms are dropped and the preview goes on. Longer ones are
            // stitched 600 ms later on the UI handler.
            long recordTime = System.currentTimeMillis() - recordStartTime;
            if (recordTime < 3000) {
                CameraUtils.clearRecordFiles(context, true, false);
                ToastUtils.show(context, R.string.video_tooshort);
            } else {
                MainCameraActivity.super.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stitchVideos();
                    }
                }, 600);
            }
        }
    };

    /**
     * Starts audio capture before flagging recording, then switches the renderer on the GL thread;
     * the music restarts there too, so the track and the clip begin together.
     */
    public void startRecord() {
        Log.e(TAG, " start record");
        hideView.setVisibility(View.VISIBLE);
        if (audioRecorder == null) {
            Toast.makeText(this, "MicroPhone could not init!", Toast.LENGTH_LONG).show();
        } else {
            audioRecorder.startRecording();
            recording = true;
            cameraManager.setRecording(recording);
            previewView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    renderer.changeRecordingState(recording);
                    if (!StringUtils.isEmpty(musicPath)) {
                        restartMusic();
                    }
                }
            });
            Log.e(TAG, " start record end");
        }
    }

    /**
     * hideView is hidden even when nothing was recording. Otherwise audio is stopped, a new config
     * is built, and the audio recorder, renderer and camera manager all take it before the
     * renderer is switched off on the GL thread.
     */
    public void stopRecord() {
        hideView.setVisibility(View.INVISIBLE);
        if (!recording)
            return;
        recording = false;
        audioRecorder.stopRecording();
        this.onRecordStopped();
        reloadCamera();
        try {
            audioRecorder.setConfig(cameraConfig);
            renderer.setConfig(cameraConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }

        cameraManager.setRecording(recording);
        previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.changeRecordingState(recording);
            }
        });
        Log.e("jdoe-click", "stoprecord");
    }

    public void onRecordStopped() {

    }

    /**
     * OpenGL ES 2 with render-when-dirty mode: frames are drawn only when onFrameAvailable calls
     * requestRender. The static camera manager is created here with the same config the renderer
     * got.
     */
    private void initRenderer() {
        previewView.setEGLContextClientVersion(2);
        renderer = new CameraRenderer(handler, cameraConfig, mediaHelper, this);
        previewView.setRenderer(renderer);
        previewView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        cameraManager = new CameraManager(this, cameraConfig);
    }

    /**
     * The renderer gets a private copy of the frame. data is then returned to the camera with
     * addCallbackBuffer, so the camera can fill it again without allocating.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (renderer != null && data != null) {
            if (data.length != previewBufferLength) {
                previewBuffer = new byte[data.length];
                previewBufferLength = previewBuffer.length;
            }
            System.arraycopy(data, 0, previewBuffer, 0, previewBufferLength);
            renderer.onPreviewFrame(previewBuffer, camera);
        }
        camera.addCallbackBuffer(data);
    }

    /**
     * An entry with an empty path matches when no track is set; otherwise the first entry whose
     * path occurs inside musicPath wins. The title is the text before " - ", so "Song - Artist"
     * shows "Song".
     */
    private void updateMusicTitle() {
        List<MusicItem> musicItems = UserManager.getInstance().getMusicList();
        if (musicItems != null) {
            for (MusicItem item : musicItems) {
                if (TextUtils.isEmpty(musicPath) && "".equals(item.path)) {
                    musicText.setText(item.name.split(" - ")[0]);
                    break;
                } else if (!"".equals(item.path) && musicPath != null && musicPath.contains(item.path)) {
                    musicText.setText(item.name.split(" - ")[0]);
                    break;
                }
            }
        }
    }

    /**
     * Without camera permission the launch screen is opened through the handler; otherwise the
     * camera is opened and failures are reported.
     */
    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
        if (!PermissionUtil.hasCameraPermissions(this)) {
            cameraFailed = true;
            handler.sendEmptyMessage(CameraHandler.MSG_GO_TO_LAUNCH);
        } else {
            cameraFailed = false;
            openCamera(true);
        }

        musicStopped = false;

        // Music only resumes when a track was already active; a fresh screen waits for the
        // carousel or the music panel.
        if (musicActive && !TextUtils.isEmpty(musicPath)) {
            playMusic(musicPath);
        }

    }

    void onPreviewSizeChanged() {

    }

    /**
     * When reportFailure is true a failure posts MSG_ON_CAMERA_FAILED, which shows a toast and
     * closes the screen; switchCamera passes false, so its failures are only logged.
     */
    private void openCamera(boolean reportFailure) {
        try {
            cameraManager.openCamera(cameraConfig.getWidth(), cameraConfig.getHeight());
            startPreview();
        } catch (Exception ex) {
            ex.printStackTrace();
            if (reportFailure) {
                cameraFailed = true;
                handler.sendEmptyMessage(CameraHandler.MSG_ON_CAMERA_FAILED);
            }
        }
    }

    /**
     * Sets the display rotation and container aspect from the preview size, resumes the GL view,
     * and then sends the preview size to the renderer on the GL thread.
     */
    private void startPreview() {
        AspectFrameLayout layout = (AspectFrameLayout) findViewById(R.id.cameraPreview_afl);
        int deviceOrientation = getResources().getConfiguration().orientation;
        int screenWidth = ScreenUtil.getScreenWidth(this);
        int screenHeight = ScreenUtil.getScreenHeight(this);

        if (deviceOrientation == Configuration.ORIENTATION_PORTRAIT) {
            cameraManager.getCamera().setDisplayOrientation(90);
            // In portrait the sensor image is rotated 90 degrees, so the ratio is height over
            // width; a 1280x720 preview gives 0.5625.
            previewRatio = (double) cameraManager.getPreviewHeight() / cameraManager.getPreviewWidth();
            layout.setAspectRatio(previewRatio, screenWidth, screenHeight);

        } else if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            cameraManager.getCamera().setDisplayOrientation(0);
            previewRatio = (double) cameraManager.getPreviewWidth() / cameraManager.getPreviewHeight();
            layout.setAspectRatio(previewRatio, screenWidth, screenHeight);
        }

        // previewView.onResume must come before queueEvent, so the renderer's thread is running
        // when the size runnable is queued.
        previewView.onResume();
        previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setCameraPreviewSize(cameraManager.getPreviewWidth(), cameraManager.getPreviewHeight());
            }
        });

        Log.d(TAG, "onResume complete: " + this);
    }

    /**
     * The renderer is told to pause on its own thread before previewView.onPause stops that
     * thread.
     */
    private void stopPreview() {
        cameraManager.stopPreview();
        previewView.queueEvent(new Runnable() {
            @Override public void run() {
                renderer.notifyPausing();
            }
        });

        previewView.onPause();
        Log.d(TAG, "onPause complete");
    }


    /**
     * paused is set first, so a recordView stop during teardown cannot finish a clip.
     */
    @Override
    protected void onPause() {
        paused = true;
        Log.d(TAG, "onPause -- releasing camera");
        super.onPause();
        if (!cameraFailed) {
            try {
                stopPreview();
                releaseCamera();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // musicStopped is set before stopMusic so the player's stop callback does not replay the
        // track.
        musicStopped = true;
        stopMusic();
    }

    /**
     * Unregistering the player callback and clearing musicActive stop the automatic replay in
     * musicStoped; releaseResources then frees the recorder and filter helper.
     */
    @Override
    protected void onStop() {
        MusicPlayer.getInstance().unRegCallback(this);
        musicActive = false;
        Log.e("jdoe-activity", musicActive + "");
        super.onStop();
        releaseResources();
    }

    /**
     * shutdownNow interrupts running save or stitch tasks. The handler's activity reference is
     * cleared so messages that arrive later do nothing.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            if (!executor.isShutdown()) {
                executor.shutdownNow();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        handler.clearActivity();

        CameraUtils.clearRecordFiles(this, true, true);
        if (recordView != null) {
            recordView.releaseBitmaps();
        }
        UserManager.getInstance().removeListener(accountListener);
        super.onDestroy();
    }

    /**
     * Called after each recording: a fresh config replaces cameraConfig and is pushed to the
     * camera manager; stopRecord then hands it to the audio recorder and renderer.
     */
    private void reloadCamera() {
        cameraConfig = CameraUtils.createConfig(this);
        CameraUtils.reset();
        try {
            cameraManager.setConfig(cameraConfig);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread for MSG_BIND_PREVIEW. It attaches the renderer's texture to the
     * camera, sizes the frame buffer, registers frame callbacks, restores the current sticker and
     * only then starts the preview.
     */
    private void bindPreviewTexture(SurfaceTexture surface) {
        surface.setOnFrameAvailableListener(this);
        try {
            cameraManager.getCamera().setPreviewTexture(surface);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        previewWidth = cameraManager.getPreviewWidth();
        previewHeight = cameraManager.getPreviewHeight();

        // The buffer starts at the size the camera manager reports; onPreviewFrame reallocates it
        // if real frames differ.
        previewBuffer = new byte[cameraManager.getPreviewBufferSize()];
        previewBufferLength = previewBuffer.length;

        if (renderer != null) {
            cameraManager.getCamera().setPreviewCallback(MainCameraActivity.this);
        }
        if (renderer != null) {
            renderer.setCameraPreviewSize(previewWidth, previewHeight);
            // Index 0 is skipped, so the first entry's effect is never restored here.
            if (currentEffect > 0) {
                StickerItem item = effects.get(currentEffect);
                renderer.setEffect(item.fileName);
            }
        }
        cameraManager.getCamera().startPreview();
    }

    private void onRatioChanged(double ratio) {
        if (previewRatio != ratio) {
            onPreviewSizeChanged();
        }
    }

    /**
     * A null buffer is ignored. Otherwise the task runs on the executor while the spinning wait
     * overlay is shown; onSaveFinished hides it again.
     */
    private void savePhoto(IntBuffer pixelBuffer) {
        if (pixelBuffer == null) {
            return;
        }
        final SaveImageTask task = new SaveImageTask(this, pixelBuffer);
        task.executeOnExecutor(executor, "save photo");
        waitLayout.setVisibility(View.VISIBLE);
        waitIcon.startAnimation(rotateAnim);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        previewView.requestRender();
    }

    /**
     * Stops an active recording right away, then releases the camera manager and clears recording
     * files 100 ms later on the base handler.
     */
    private void releaseCamera() {
        if (isRecording()) {
            stopRecord();
        }

        super.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cameraManager != null) {
                    if (cameraManager.isRecording()) {
                        cameraManager.stopRecording();
                    }
                    cameraManager.release();
                }
                CameraUtils.clearRecordFiles(context, true, false);
            }
        }, 100);
    }

    /**
     * Queues the stitch task, shows the spinner and releases the camera manager; StitchVideoTask
     * works only on files already written.
     */
    private void stitchVideos() {
        StitchVideoTask task = new StitchVideoTask(this);
        Log.e("jdoe-click", "done");
        task.executeOnExecutor(executor, "AsyncStitcherTask Task");
        Log.e("jdoe-click", "ogogo");
        if (cameraManager != null && cameraManager.isRecording()) {
            this.onRecordStopped();
        }
        waitLayout.setVisibility(View.VISIBLE);
        waitIcon.startAnimation(rotateAnim);
        if (cameraManager != null) {
            cameraManager.release();
        }
    }

    /**
     * The button's selected state is flipped first and picks the icon; the camera manager toggles
     * the torch separately, so both flip once per tap.
     */
    private void toggleFlash() {
        if (cameraManager != null) {
            flashButton.setSelected(!flashButton.isSelected());
            if (flashButton.isSelected()) {
                flashButton.setImageResource(R.drawable.flash_on);
            } else {
                flashButton.setImageResource(R.drawable.flash_off);
            }
            cameraManager.toggleFlash();
        }
    }

    /**
     * The camera manager switches cameras first; the preview is then stopped and reopened so the
     * preview sizes are read again.
     */
    private void switchCamera() {
        cameraManager.switchCamera();
        stopPreview();
        openCamera(false);
    }

    private void showGiftDialog() {
        if (!recording) {
            new GiftAdDialog(context, "YOUR_PLACEMENT_ID").show();
        }
    }

    /**
     * Shared by the circle, tips and info animations: each view is made visible when its animation
     * starts and invisible when it ends. The view is matched by animation identity.
     */
    AnimationListener animListener = new AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            if (animation == circleAnim) {
                animCircle.setVisibility(View.VISIBLE);
            } else if (animation == tipsAnim) {
                tipsText.setVisibility(View.VISIBLE);
            } else if (animation == infoAnim) {
                infoText.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (animation == circleAnim) {
                animCircle.setVisibility(View.INVISIBLE);
            } else if (animation == tipsAnim) {
                tipsText.setVisibility(View.INVISIBLE);
            } else if (animation == infoAnim) {
                infoText.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * One listener for every control. A tap on the preview itself closes the filter list.
     */
    OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == flashButton) {
                toggleFlash();
            } else if (v == changeButton) {
                switchCamera();
            } else if (v == musicIcon || v == musicText || v == musicRightIcon) {
                showMusicPanel();
            } else if (v == musicLayout) {
                hideMusicPanel();
            } else if (v == filterButton) {
                toggleFilterPanel();
            } else if (v == photoButton) {
                togglePhotoVideo();
            } else if (v == beautyButton) {
                cycleBeautyLevel();
            } else if (v == stopButton) {
                recordView.handleShutterTap();
            } else if (v == previewView) {
                filterButton.setSelected(false);
                filterList.setVisibility(View.INVISIBLE);
            } else if (v == muteIcon) {
                toggleMusic();
            } else if (v == microphoneIcon) {
                toggleMicrophone();
            }
        }
    };

    /**
     * Unmuting music first mutes the microphone if it was live, then plays the current track.
     * Muting only stops playback. With the microphone live, a tap here turns on music and mutes
     * the microphone.
     */
    private void toggleMusic() {
        if (muteMusic) {
            muteMusic = false;
            muteIcon.setImageResource(R.mipmap.iv_music);

            if (!muteMicro) {
                toggleMicrophone();
            }
            playMusic(musicPath);
        } else {
            muteMusic = true;
            muteIcon.setImageResource(R.mipmap.iv_music_un);
            stopMusic();
        }
    }

    /**
     * Unmuting the microphone mutes music if it was playing, calling toggleMusic, whose mute
     * branch stops the player. The two toggles never recurse, because each only calls the other's
     * mute branch.
     */
    private void toggleMicrophone() {
        if (muteMicro) {
            muteMicro = false;
            microphoneIcon.setImageResource(R.mipmap.iv_micre);

            if (!muteMusic) {
                toggleMusic();
            }
        } else {
            muteMicro = true;
            microphoneIcon.setImageResource(R.mipmap.iv_micre_un);
        }
    }

    /**
     * Refused during recording. Swaps the control panel for the music panel and highlights the row
     * for musicPosition, naming it by the chosen track or else the effect's default file.
     */
    private void showMusicPanel() {
        if (!recording) {

            controlLayout.setVisibility(View.INVISIBLE);
            musicLayout.setVisibility(View.VISIBLE);
            musicAdapter.highlightTrack(musicPosition, StringUtils.isEmpty(chosenMusicName) ? AppConfig.musicFiles[musicPosition] : chosenMusicName);
            musicList.scrollToPosition(0);
        }
    }

    private void hideMusicPanel() {
        controlLayout.setVisibility(View.VISIBLE);
        musicLayout.setVisibility(View.INVISIBLE);
    }

    private void toggleFilterPanel() {
        if (filterButton.isSelected()) {
            filterButton.setSelected(false);
            filterList.setVisibility(View.INVISIBLE);
        } else {
            filterButton.setSelected(true);
            filterList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches only between photo and idle; in any other draw state, such as during a recording, a
     * tap does nothing. Locked effects show the locked notice instead of the mode hint.
     */
    private void togglePhotoVideo() {
        if (recordView.getDrawStatus() == ShowRecordView.STATE_PHOTO) {
            recordView.setDrawStatus(ShowRecordView.STATE_IDLE);
            photoButton.setImageResource(R.mipmap.model_icon_video);
            if (effects.get(currentEffect).used) {
                infoText.setText(R.string.camera_txt_locked);
            } else {
                infoText.setText(R.string.camera_txt_video_start);
            }
            infoText.clearAnimation();
            infoText.startAnimation(infoAnim);
        } else if (recordView.getDrawStatus() == ShowRecordView.STATE_IDLE) {
            recordView.setDrawStatus(ShowRecordView.STATE_PHOTO);
            photoButton.setImageResource(R.mipmap.model_icon_photo);
            if (effects.get(currentEffect).used) {
                infoText.setText(R.string.camera_txt_locked);
            } else {
                infoText.setText(R.string.camera_txt_photo);
            }
            infoText.clearAnimation();
            infoText.startAnimation(infoAnim);
        }
    }

    /**
     * Steps 0, 1, 2 and back to 0, applies the level and fades in the matching label.
     */
    private void cycleBeautyLevel() {
        beautyLevel = (beautyLevel + 1) % 3;
        applyBeautyLevel();
        if (beautyLevel == 0) {
            tipsText.clearAnimation();
            tipsText.setText(R.string.face_beauty_level_0);
            tipsText.startAnimation(tipsAnim);
        } else if (beautyLevel == 1) {
            tipsText.clearAnimation();
            tipsText.setText(R.string.face_beauty_level_1);
            tipsText.startAnimation(tipsAnim);
        } else if (beautyLevel == 2) {
            tipsText.clearAnimation();
            tipsText.setText(R.string.face_beauty_level_2);
            tipsText.startAnimation(tipsAnim);
        }
    }

    /**
     * Beauty pairs are (1, 1), (2, 4) and (3, 8) for levels 0 to 2; the button icon follows the
     * level.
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

    /**
     * Renderer changes go through queueEvent so they run on the GL thread that owns the renderer's
     * state.
     */
    private void applyEffect(final String effect) {
        previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setEffect(effect);
            }
        });
    }

    /**
     * The filter name is read on the UI thread; only the renderer call is queued to the GL thread.
     */
    private void applyFilter(final int pos) {
        Log.d(TAG, "filter: " + pos);
        final String name = filters.get(pos).name;
        previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.setFilter(name);
            }
        });
    }

    private void onCameraFailed() {
        Toast.makeText(this, R.string.failed_opencamera, Toast.LENGTH_LONG).show();
        finish();
    }

    private void goToLaunch() {
        Intent intent = new Intent(this, LaunchActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * An empty path is ignored. The share preview gets the file plus the preview size and ratio,
     * and the recording overlay is hidden.
     */
    private void openPhotoPreview(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        Intent intent = new Intent(this, SharePreviewActivity.class);
        intent.putExtra("path", fileName);
        intent.putExtra("kind", "image");
        intent.putExtra("width", previewWidth);
        intent.putExtra("height", previewHeight);
        intent.putExtra("ratio", previewRatio);
        Log.e("jdoe-path", fileName);
        startActivity(intent);
        hideView.setVisibility(View.INVISIBLE);
    }

    /**
     * Same as openPhotoPreview but marks the file as a video; MSG_RETURN_TO_PLAYBACK from
     * StitchVideoTask lands here.
     */
    public void openVideoPreview(String fileName) {
        Log.e("jdoe-gogogo", "playvideo");
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        Intent intent = new Intent(this, SharePreviewActivity.class);
        intent.putExtra("path", fileName);
        intent.putExtra("kind", "video");
        intent.putExtra("width", previewWidth);
        intent.putExtra("height", previewHeight);
        intent.putExtra("ratio", previewRatio);
        Log.e("jdoe-path", fileName);
        startActivity(intent);
        hideView.setVisibility(View.INVISIBLE);
    }

    /**
     * Static and holding the activity weakly, so queued messages do not keep a destroyed activity
     * alive.
     */
    static class CameraHandler extends Handler {
        private WeakReference<MainCameraActivity> activityRef;

        public CameraHandler(MainCameraActivity activity) {
            activityRef = new WeakReference<MainCameraActivity>(activity);
        }

        public void clearActivity() {
            activityRef.clear();
        }

        /**
         * Any exception thrown by a message action is logged, so one bad message cannot crash the
         * UI thread.
         */
        @Override
        public void handleMessage(Message inputMessage) {
            try {
                handleCameraMessage(inputMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * msg.obj carries the payload: a SurfaceTexture for BIND_PREVIEW, a Double for
         * RATIO_CHANGED, an IntBuffer for SAVE_PHOTO, and a file path String for the playback and
         * album messages.
         */
        public static final int MSG_BIND_PREVIEW = 0;
        public static final int MSG_RATIO_CHANGED = 1;
        public static final int MSG_SAVE_PHOTO = 2;
        public static final int MSG_RETURN_TO_PLAYBACK = 3;
        public static final int MSG_RETURN_TO_ALBUM = 4;
        public static final int MSG_GO_TO_LAUNCH = 5;

        public static final int MSG_ON_CAMERA_FAILED = 6;

        public void handleCameraMessage(Message msg) {
            int what = msg.what;

            Log.d(TAG, "CameraHandler [" + this + "]: what=" + what);

            // After clearActivity or collection of the activity, every message is dropped here.
            MainCameraActivity activity = activityRef.get();
            if (activity == null) {
                Log.w(TAG, "CameraHandler.handleMessage: activity is null");
                return;
            }

            switch (what) {
                case MSG_BIND_PREVIEW:
                    activity.bindPreviewTexture((SurfaceTexture) msg.obj);
                    break;
                case MSG_RATIO_CHANGED:
                    activity.onRatioChanged((Double) (msg.obj));
                    break;
                case MSG_SAVE_PHOTO:
                    activity.savePhoto((IntBuffer) (msg.obj));
                    break;
                case MSG_RETURN_TO_PLAYBACK:
                    activity.openVideoPreview((String) (msg.obj));
                    break;
                case MSG_RETURN_TO_ALBUM:
                    activity.openPhotoPreview((String) (msg.obj));
                    break;
                case MSG_GO_TO_LAUNCH:
                    activity.goToLaunch();
                    break;
                case MSG_ON_CAMERA_FAILED:
                    activity.onCameraFailed();
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Turns the renderer's RGBA pixel buffer into a rotated, watermarked JPEG in the public DCIM
     * folder, then asks the handler to open the photo preview.
     */
    private class SaveImageTask extends AsyncTask<String, Void, Boolean> {
        WeakReference<MainCameraActivity> activityRef;
        Context context;
        IntBuffer pixelBuffer;

        SaveImageTask(MainCameraActivity activity, IntBuffer pixelBuffer) {
            this.activityRef = new WeakReference<MainCameraActivity>(activity);
            this.context = activity.getApplicationContext();
            this.pixelBuffer = pixelBuffer;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean ret = false;
            try {
                File directory = new File(FileUtils.getWorkDir(context), CameraConfig.RECORD_DIR);

                File cameraDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (!cameraDirectory.exists()) {
                    cameraDirectory.mkdir();
                }

                // The bitmap size is taken from the static camera manager's preview size, so the
                // buffer must hold exactly width times height pixels.
                int width = cameraManager.getPreviewWidth();
                int height = cameraManager.getPreviewHeight();
                // Rewinds the buffer so copyPixelsFromBuffer reads from the first pixel.
                pixelBuffer.position(0);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(pixelBuffer);
                // A 270 degree turn makes a 1280x720 buffer a 720x1280 portrait image.
                Bitmap bitmap2 = rotateAndWatermark(bitmap, 270);
                // The current time in milliseconds keeps names distinct between shots.
                File photoFile = new File(cameraDirectory, "IMG_" + System.currentTimeMillis() + ".jpg");
                FileOutputStream out = new FileOutputStream(photoFile);
                bitmap2.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.close();
                // The media scanner broadcast makes the new file show up in gallery apps.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.fromFile(photoFile);
                mediaScanIntent.setData(contentUri);
                context.sendBroadcast(mediaScanIntent);
                String name = photoFile.getPath();
                // Sent only after the file is written, so any exception skips the preview and the
                // task returns false.
                handler.sendMessage(handler.obtainMessage(CameraHandler.MSG_RETURN_TO_ALBUM, name));
                ret = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ret;
        }

        /**
         * Rotates by rotateDegree with filtering, then draws the water1 image 48 px in from the
         * bottom-right corner.
         */
        public Bitmap rotateAndWatermark(Bitmap bitmap, int rotateDegree) {
            Bitmap pendantBitmap = BitmapFactory.decodeResource(context.getResources(), R.mipmap.water1);
            Matrix matrix = new Matrix();
            matrix.postRotate(rotateDegree);
            Bitmap bitmap2 = null;
            try {
                bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
            // If rotation fails the unrotated bitmap is used; the source is recycled only when a
            // new bitmap replaced it.
            if (bitmap2 == null) {
                bitmap2 = bitmap;
            }
            if (bitmap != bitmap2) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }

            Canvas canvas = new Canvas(bitmap2);
            // Example: a 720x1280 image and a 100x40 watermark place it at (572, 1192).
            canvas.drawBitmap(pendantBitmap, bitmap2.getWidth() - 48 - pendantBitmap.getWidth(), bitmap2.getHeight() - 48 - pendantBitmap.getHeight(), null);
            if (pendantBitmap != null) {
                pendantBitmap.recycle();
            }
            return bitmap2;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.onSaveFinished(result);
        }

        /**
         * The failure toast uses the application context, so it shows even after the activity is
         * gone; the wait layout is hidden only when the activity still exists.
         */
        protected void onSaveFinished(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(context, R.string.failed_savephoto, Toast.LENGTH_SHORT).show();
            }
            MainCameraActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            waitLayout.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Joins the recorded segments into one file in the public Movies folder and sends its path to
     * the handler, which opens the video preview.
     */
    private class StitchVideoTask extends AsyncTask<String, Void, Boolean> {
        WeakReference<MainCameraActivity> activityRef;
        Context context;

        StitchVideoTask(MainCameraActivity activity) {
            this.activityRef = new WeakReference<MainCameraActivity>(activity);
            this.context = activity.getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean ret = false;
            Log.e("jdoe-gogog", "stichvideos");
            try {
                File directory = new File(FileUtils.getWorkDir(context), CameraConfig.RECORD_DIR);

                File movieDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                if (!movieDir.exists()) {
                    movieDir.mkdir();
                }
                String outputFile = null;

                // Only one audio source is used. The microphone wins when unmuted, then music from
                // musicPath; with both muted, stitchVideo is called with its last flag set to
                // true.
                if (!muteMicro) {
                    outputFile = CameraUtils.stitchVideo(context, directory.getPath(), movieDir.getPath(), false);
                } else if (!muteMusic) {
                    outputFile = CameraUtils.stitchVideoWithMusic(context, directory.getPath(), musicPath, movieDir.getPath());
                } else {
                    outputFile = CameraUtils.stitchVideo(context, directory.getPath(), movieDir.getPath(), true);
                }
                // The path is sent even if it is null; only an exception skips the message.
                handler.sendMessage(handler.obtainMessage(CameraHandler.MSG_RETURN_TO_PLAYBACK, outputFile));
                ret = true;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.onStitchFinished(result);
        }

        /**
         * Hides the overlay and stops the spinner started in stitchVideos; the failure toast still
         * shows if the activity is gone.
         */
        protected void onStitchFinished(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                Toast.makeText(context, R.string.failed_stichvideo, Toast.LENGTH_SHORT).show();
            }
            MainCameraActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            waitLayout.setVisibility(View.INVISIBLE);
            waitIcon.clearAnimation();
        }
    }


    /**
     * Binds sticker cells. The scale is computed with the same formula as onScrolled, so recycled
     * cells appear at the right size before the next scroll event.
     */
    Adapter<EffectViewHolder> effectAdapter = new Adapter<EffectViewHolder>() {
        @Override
        public EffectViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.item_res_effect, viewGroup, false);
            return new EffectViewHolder(view);
        }

        @Override
        public void onBindViewHolder(EffectViewHolder holder, int i) {
            StickerItem effect = effects.get(i);
            holder.position = i;
            holder.imageView.setImageResource(effect.iconRes);
            // A "none" entry gets no circle background, marking it as empty.
            if ("none".equals(effect.fileName)) {
                holder.imageView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                holder.imageView.setBackgroundResource(R.drawable.item_bg_circle);
            }

            int firstIndex = ((LinearLayoutManager) effectList.getLayoutManager()).findFirstVisibleItemPosition();
            float firstVisibleItemCenter = (firstIndex + 0.5f) * itemWidth - scrollOffset;
            float itemCenter = firstVisibleItemCenter + (i - firstIndex) * itemWidth;
            float scale = 1f - RANGE_SCALE * Math.abs(screenWidth / 2 - itemCenter) / (itemWidth * SCALE_DISTANCE);
            scale = Math.min(Math.max(scale, ITEM_SCALE_MIN), 1f);
            holder.mainLayout.setScaleX(scale);
            holder.mainLayout.setScaleY(scale);
            if (effect.used && scale < 0.9f) {
                holder.tipsView.setVisibility(View.VISIBLE);
            } else {
                holder.tipsView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            return effects.size();
        }
    };


    /**
     * Receives the Facebook share result through callbackManager; only success unlocks anything,
     * while cancel and error are just logged.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onSuccess(Sharer.Result result) {
            handleShareResult(result);
        }

        @Override
        public void onCancel() {
            Log.d("demo4", "onCancel");
        }

        @Override
        public void onError(FacebookException e) {
            Log.d("demo4", "onError");
        }

        // Clears the used flag on the current effect, refreshes the carousel, unlocks recordView
        // and saves usage 0 for that file through the effect manager.
        public void handleShareResult(Sharer.Result result) {
            Log.d("demo4", "share success");
            StickerItem effect = effects.get(currentEffect);
            PageTracker.onEvent(context, "EFFECT_UNLOCK_" + effect.fileName.replace(".mp3",""));
            effect.used = false;
            effectAdapter.notifyDataSetChanged();
            recordView.setLocked(false);
            effectManager.saveUsage(effect.fileName, 0);
        }
    };

    /**
     * Holds one sticker cell. Its position is refreshed in onBindViewHolder, and the click handler
     * reads it to pick or scroll to the sticker.
     */
    class EffectViewHolder extends RecyclerView.ViewHolder {
        View itemView;
        ImageView tipsView;
        ImageView imageView;
        View mainLayout;

        int position;

        public EffectViewHolder(View itemView) {
            super(itemView);
            position = 0;
            this.itemView = itemView;
            // Cells are itemWidth wide and 200 dp tall, so five fill the width set up in
            // initViews.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, ScreenUtil.dp2px(context, 200)));
            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            tipsView = (ImageView) itemView.findViewById(R.id.iv_tips);
            mainLayout = itemView.findViewById(R.id.layout_main);
            mainLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks during a scroll or fling are ignored so a tap cannot fight the snap.
                    if (scrollState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Tapping the centred sticker either opens the unlock dialog when it has
                        // the used flag set, or acts as a shutter tap.
                        if (currentEffect == position) {
                            if (effects.get(position).used) {
                                showShareDialog();
                            } else {
                                recordView.handleShutterTap();
                            }
                        } else {
                            Log.d(TAG, "onItemSelected: " + position);
                            if (!"none".equals(effects.get(position).fileName)) {
                                // Another sticker is reached by scrolling, and the scroll listener
                                // then selects it. Example: current 2 and tapped 4 scroll two
                                // cells right; "none" cells are never scrolled to.
                                effectList.smoothScrollBy(itemWidth * (position - currentEffect), 0);
                            }

                        }
                    }
                }
            });
            // onScrolled finds this holder through the tag to rescale the cell.
            itemView.setTag(this);
        }
    }

    /**
     * Binds filter cells; only the row equal to currentFilter is marked selected.
     */
    Adapter<FilterViewHolder> filterAdapter = new Adapter<FilterViewHolder>() {
        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.item_res_filter, viewGroup, false);
            return new FilterViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int i) {
            FilterItem filter = filters.get(i);
            holder.position = i;
            holder.imageView.setImageResource(filter.iconRes);
            holder.nameText.setText(filter.labelRes);
            holder.itemView.setSelected(currentFilter == i);
        }

        @Override
        public int getItemCount() {
            return filters.size();
        }
    };

    class FilterViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        ImageView imageView;
        ImageView checkView;
        View itemView;
        int position = 0;

        public FilterViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            imageView = (ImageView) itemView.findViewById(R.id.iv_image);
            checkView = (ImageView) itemView.findViewById(R.id.iv_check);
            // Applies the tapped filter and then rebinds all rows, so the selection mark moves.
            itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    applyFilter(position);
                    currentFilter = position;
                    filterAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * The dialog is created once and reused; its OK button starts the Facebook share and closes
     * the dialog.
     */
    private void showShareDialog() {
        if (promptDialog == null) {
            promptDialog = new UnlockDialog(context, new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getId() == R.id.tv_ok) {
                        shareToFacebook();
                        promptDialog.dismiss();
                    }
                }
            });
        }
        promptDialog.show();

    }

    /**
     * The share is attempted only when the share dialog can show photo content; the return value
     * is always true.
     */
    private boolean shareToFacebook() {
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            Bitmap image = BitmapFactory.decodeResource(this.getResources(), R.mipmap.share_us_img);
            SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
            SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
            shareDialog.show(content);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook screen's answer reaches shareCallback through the CallbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Runs only when a sync is pending, a sync key is stored and a user with id above 0 exists.
     * Any failure is logged and ignored.
     */
    private void syncAccountIfNeeded() {
        try {
            boolean pending = DailyCounterPrefs.isSyncPending(context);
            if (pending) {
                String syncKey = DailyCounterPrefs.getSyncKey(context);
                if (!StringUtils.isEmpty(syncKey)) {
                    UserInfo userInfo = UserManager.getInstance().getUserInfo(context);
                    if (userInfo != null && userInfo.id > 0) {
                        syncAccount(userInfo.id, syncKey);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The request goes on the shared queue, and its result arrives in onRequestSuccess.
     */
    private void syncAccount(int uid, String syncKey) {
        AccountSyncRequest request = new AccountSyncRequest(getApplicationContext(), uid, syncKey);
        httpQueue.addRequest(request);
    }

    @Override
    public void onDownloadStart(int id) {

    }

    @Override
    public void onDownloadComplete(int id, String filePath) {
        // Downloader callbacks are forwarded to super.handler, and handleMessage updates the music
        // list there. handleMessage here has no case for 40010.
        Message msg = new Message();
        msg.what = 40009;
        msg.arg1 = id;
        msg.obj = filePath;
        super.handler.sendMessage(msg);
    }


    @Override
    public void onDownloadProgress(int id, long downloadedSize, long progress) {
        // progress is narrowed to an int so it fits in arg2.
        Message msg = new Message();
        msg.what = 40010;
        msg.arg1 = id;
        msg.arg2 = (int) progress;
        super.handler.sendMessage(msg);
    }

    @Override
    public void onDownloadError(int id, Downloader.DownloadError error) {
        // Only the download id is passed; handleMessage resets that item's download state.
        Message msg = new Message();
        msg.what = 40011;
        msg.arg1 = id;

        super.handler.sendMessage(msg);
    }

    @Override
    public void onRequestFailed(int requestId) {
    }

    @Override
    public void onRequestSuccess(int requestId, HttpResponse response) {
        // Task 10025 clears the pending-sync flag. Task 10027 carries the music list response on
        // to handleMessage as 40008.
        switch (requestId) {
            case 10025:
                DailyCounterPrefs.setSyncPending(context, false);
                break;
            case 10027:
                Message msg = new Message();
                msg.what = 40008;
                msg.obj = response;
                super.handler.sendMessage(msg);
                break;
        }
    }


    /**
     * Does nothing while musicStopped is set, for an empty path or for a missing file. Otherwise
     * the path and title are updated even when music is muted, and the player starts only when it
     * is not.
     */
    private void playMusic(String path) {
        if (!musicStopped && !TextUtils.isEmpty(path)) {
            File musicFile = new File(path);
            if (musicFile.exists()) {
                Log.e("jdoe-player", "start");
                musicPath = path;
                updateMusicTitle();
                if (!muteMusic) {
                    MusicPlayer.getInstance().startPlayer(path);
                    MusicPlayer.getInstance().registerCallback(this);
                    musicActive = true;
                }
            }
        }
    }

    /**
     * Called on the GL thread in startRecord when a track is set, so the music lines up with the
     * new clip.
     */
    private void restartMusic() {
        MusicPlayer.getInstance().restartPlayer(musicPath);
    }

    private void stopMusic() {
        Log.e("jdoe-player", "stop");
        MusicPlayer.getInstance().stopPlayer(musicPath);
    }


    /**
     * Positions outside AppConfig.musicFiles are ignored. A chosen track name overrides the
     * per-effect default, and the file is looked up under filesDir/aac_music.
     */
    private void selectMusic(int position) {
        if(position < 0 || position >= AppConfig.musicFiles.length){
            return;
        }
        String fileName = StringUtils.isEmpty(chosenMusicName) ? AppConfig.musicFiles[position] : chosenMusicName;
        musicPath = this.context.getFilesDir().getAbsolutePath() + File.separator + "aac_music" + File.separator + fileName;
        playMusic(musicPath);
        updateMusicTitle();
    }

    @Override
    public void musicStarted(String path) {
        Log.e("jdoe-musicstart", path + "");

    }

    /**
     * The player reports a stop; if the activity did not stop music itself and this is the current
     * track, it is played again after 100 ms, so the track loops.
     */
    @Override
    public void musicStoped(String path) {
        Log.e("jdoe-musicstop", path + "");
        if(!musicStopped && musicActive && !TextUtils.isEmpty(musicPath) && musicPath.equals(path)){
            super.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playMusic(musicPath);
                }
            }, 100);
        }
    }


    /**
     * Handles rows in the music panel: stop hides the panel, play toggles a track, download
     * fetches one.
     */
    MusicEditAdapter.MusicActionListener musicItemListener = new MusicEditAdapter.MusicActionListener() {
        @Override
        public void onMusicStop(int position, MusicItem music) {
            hideMusicPanel();
        }

        // The tapped row's file name becomes chosenMusicName; every other row is reset to play
        // state 0.
        @Override
        public void onMusicPlay(int position, MusicItem music) {
            for (MusicItem item : musicItems) {
                if (item.id == music.id) {
                    File musicFile = new File(item.path);
                    chosenMusicName = musicFile.getName();

                    // The row with id -1 always stops playback.
                    if (item.id == -1) {
                        item.playState = 0;
                        stopMusic();
                    } else {
                        // Play states cycle 0 to 1 (play), 1 to 2 (stop) and 2 back to 1 (play).
                        if (item.playState == 0) {
                            item.playState = 1;
                            playMusic(music.path);
                        } else if (item.playState == 1) {
                            item.playState = 2;
                            stopMusic();
                        } else if (item.playState == 2) {
                            item.playState = 1;
                            playMusic(music.path);
                        }
                    }
                } else {
                    item.playState = 0;
                }
            }
            // Row 0 clears the chosen name, so selectMusic returns to each effect's default track.
            if(position == 0){
                chosenMusicName = "";
            }
            musicAdapter.notifyDataSetChanged();
            musicList.scrollBy(-1, 0);
        }

        // Marks the row as downloading (state 1) and downloads to the path plus "_temp";
        // handleMessage renames the file once it completes.
        @Override
        public void onMusicDownload(int position, MusicItem model) {
            model.downloadState = 1;
            musicAdapter.notifyDataSetChanged();
            File tempFile = new File(model.path + "_temp");
            downloader.download(model.id, model.url, tempFile.getAbsolutePath());
        }
    };

    /**
     * Runs on super.handler for the codes this activity posts: 40008 is the music list result,
     * 40009 a finished download and 40011 a failed one.
     */
    @Override
    protected void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 40008:
                if (msg.obj instanceof MusicListResponse) {
                    PreferenceCache.get(context).put("request_music_v2", "request_music_v2", 3600 * 24); //24小时
                    MusicListResponse response = (MusicListResponse) msg.obj;
                    if (response.musicList.size() > 0) {
                        // Server entries are appended only while the list holds 31 items or fewer.
                        if (musicItems.size() <= 31) {
                            musicItems.addAll(response.musicList);
                            musicAdapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case 40009: {
                int id = msg.arg1;
                String fileName = (String) msg.obj;
                File oldFile = new File(fileName);
                // The temporary file is renamed to the final path, so "song.aac_temp" becomes
                // "song.aac", and the row is marked downloaded (state 2); if the rename fails the
                // row stays in state 1.
                if (fileName.endsWith("_temp")) {
                    String newName = fileName.replace("_temp", "");
                    File newFile = new File(newName);

                    if (oldFile.exists()) {
                        if (oldFile.renameTo(newFile)) {
                            //下载成功
                            for (MusicItem item : musicItems) {
                                if (item.id == id) {
                                    item.downloadState = 2;
                                    break;
                                }
                            }
                            musicAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 40011: {
                //下载失败
                ToastUtils.show(context, R.string.txt_download_fail);
                // Resets the first row with this id to state 0, so it can be downloaded again.
                int id = msg.arg1;
                for (MusicItem item : musicItems) {
                    if (item.id == id) {
                        item.downloadState = 0;
                        break;
                    }
                }

                musicAdapter.notifyDataSetChanged();
            }
            break;
        }
    }
}
