/*
 * Tests MainCameraFragment inside a BaseFragmentActivity, using Robolectric's camera and media
 * shadows with native graphics. setUp grants camera and audio permissions, registers one front
 * camera, sets an empty music list and builds the host. openPage adds the fragment, calls the
 * renderer's onSurfaceCreated by hand and then reads the camera and its preview size; width and
 * height size every frame buffer, so openPage must run first. Tests press buttons with click(),
 * which settles the main looper for 500 ms, feed frames through the shadow camera, wait for the GL
 * thread with awaitGl and poll awaitStarted for the screen the background work opens.
 */
package com.torrorex.faceswaper.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.activity.BaseFragmentActivity;
import com.torrorex.faceswaper.activity.SharePreviewActivity;
import com.torrorex.faceswaper.effect.EffectManager;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.faceswaper.view.ShowRecordView;
import com.torrorex.video.camera.core.CameraConfig;
import com.torrorex.video.camera.ui.CameraRenderer;
import com.torrorex.video.camera.util.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** The camera page as the main pager shows it: Robolectric's camera gives the preview frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainCameraFragmentTest {
    private static final int FACEBOOK_SHARE_REQUEST = 64207;

    /**
     * Kept so tests can drive the activity's lifecycle: pause, stop, restart.
     */
    private ActivityController<BaseFragmentActivity> host;
    private BaseFragmentActivity activity;
    private MainCameraFragment fragment;
    private CameraRenderer renderer;
    private GLSurfaceView previewView;
    /**
     * Read again after each surfaceCreated, since a restart can give a new camera.
     */
    private Camera camera;
    /**
     * The preview size; set by openPage.
     */
    private int width, height;

    @Before
    public void setUp() {
        // Granted before the activity is built, so the fragment finds both permissions already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A single camera at id 0, facing front; the switch test relies on there being only one.
        ShadowCamera.addCameraInfo(0, info);
        // The launch screen has loaded the local music list.
        UserManager.getInstance().setMusicList(new ArrayList<MusicItem>());
        host = Robolectric.buildActivity(BaseFragmentActivity.class).setup();
        activity = host.get();
    }

    /** The pager shows the camera page; its GL surface comes up and the camera starts. */
    private void openPage() throws Exception {
        fragment = new MainCameraFragment();
        // Set before the fragment is added, as the pager would for its visible page.
        fragment.setUserVisibleHint(true);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        // Read by reflection; getField fails if the field is renamed.
        renderer = (CameraRenderer) getField(fragment, "renderer");
        previewView = (GLSurfaceView) fragment.getView().findViewById(R.id.cameraPreview_surfaceView);
        surfaceCreated();
        Camera.Size size = camera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
    }

    /** The GL surface comes up: the renderer hands the camera its texture (message 0). */
    private void surfaceCreated() throws Exception {
        renderer.onSurfaceCreated(null, null);
        // Lets the message the renderer posted reach the camera before the camera is read.
        settle();
        camera = ((CameraManager) getField(fragment, "camera")).getCamera();
    }

    @Test
    public void shutterSavesTheTurnedWatermarkedFrameAndOpensThePreview() throws Exception {
        openPage();
        // After this, the stop button takes a photo, as the "image" kind below shows.
        click(R.id.iv_photo);
        // The preview's left half black, its right half red.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Luma 16 on the left half and 81 on the right.
                frame[y * width + x] = (byte) (x < width / 2 ? 16 : 81);
                // The chroma plane starts at width*height and has one row for every two luma rows,
                // so row y/2. On the right half its bytes alternate 240 at even x and 90 at odd x.
                if (x >= width / 2) frame[width * height + y / 2 * width + x] = (byte) (x % 2 == 0 ? 240 : 90);
            }
        }
        // The frame is fed once, before the shutter.
        shadowOf(camera).invokePreviewCallback(frame);
        click(R.id.btn_stop);

        Intent preview = awaitStarted();
        assertEquals(SharePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("image", preview.getStringExtra("kind"));
        File photo = new File(preview.getStringExtra("path"));
        // Photos are saved in the public DCIM directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), photo.getParentFile());
        Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath());
        // Turned to portrait: the preview's right half is the photo's top.
        assertEquals(height, bitmap.getWidth());
        assertEquals(width, bitmap.getHeight());
        // A point a quarter of the way down the middle column falls in the red half.
        int top = bitmap.getPixel(height / 2, width / 4);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
        // A point three-quarters of the way down falls in the black half.
        assertTrue(brightness(bitmap.getPixel(height / 4, width * 3 / 4)) < 40);
        // The 96x32 watermark, 48 px in from the bottom-right corner.
        int markX = height - 48 - 48, markY = width - 48 - 16;
        // The mark is bright over the black area.
        assertTrue(brightness(bitmap.getPixel(markX, markY)) > 100);
        // 40 px up is above the mark's 32 px height, back on plain black.
        assertTrue(brightness(bitmap.getPixel(markX, markY - 40)) < 40);
    }

    @Test
    public void takeOfThreeSecondsIsMergedWithTheChosenAudio() throws Exception {
        openPage();
        Context context = activity;
        // The recording directory, where the take's separate video and audio files are read from.
        File take = new File(context.getFilesDir(), CameraConfig.RECORD_DIR);
        // Robolectric's MediaExtractor reads no MP4: it serves the tracks registered for a path.
        track(take, CameraConfig.VIDEO_FILE, MediaFormat.createVideoFormat("video/avc", width, height), 1, 2, 3, 4);
        track(take, CameraConfig.AUDIO_FILE, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), 5, 6);
        File music = track(context.getFilesDir(), "song.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), 7, 8, 9);
        // The track chosen in the music screen; the music plays and the microphone is off.
        UserManager.getInstance().setMusicPath(music.getPath());

        // 3100 ms is just over the three-second minimum.
        Intent preview = record(3100);
        assertEquals(SharePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("video", preview.getStringExtra("kind"));
        File video = new File(preview.getStringExtra("path"));
        // Videos are saved in the public MOVIES directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), video.getParentFile());
        // Robolectric's MediaMuxer writes the samples' bytes one after another: video, then music.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 7, 8, 9}, Files.readAllBytes(video.toPath()));

        // Back from the preview, with the microphone on instead (which turns the music off);
        // back again, with the microphone off too: the video alone.
        for (byte[] merged : new byte[][]{{1, 2, 3, 4, 5, 6}, {1, 2, 3, 4}}) {
            // Settling between stop and restart lets the work posted on stop run first.
            host.pause().stop();
            settle();
            host.restart().start().resume();
            // The GL surface comes up again, and the camera is read again.
            surfaceCreated();
            // Toggles the microphone: on in the first round, off in the second.
            click(R.id.iv_microphone);
            preview = record(3100);
            assertArrayEquals(merged, Files.readAllBytes(new File(preview.getStringExtra("path")).toPath()));
        }
    }

    @Test
    public void takeThatFailsToMergeSavesNothing() throws Exception {
        openPage();
        // No track is registered for the take, so the merge finds no video.
        take(3100);
        // The toast text is read from the host activity's resources.
        final String failed = activity.getString(R.string.failed_stichvideo);
        AppTest.await(() -> ShadowToast.showedToast(failed));
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // list() gives null when the directory does not exist, so both cases count as nothing
        // saved.
        String[] movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).list();
        assertTrue(movies == null || movies.length == 0);
    }

    @Test
    public void takeUnderThreeSecondsIsDropped() throws Exception {
        openPage();
        // The shutter starts a take.
        click(R.id.btn_stop);
        awaitGl();
        // Stopped at once, well under three seconds.
        click(R.id.btn_stop);
        settle();
        assertEquals(activity.getString(R.string.video_tooshort), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        String[] movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).list();
        assertTrue(movies == null || movies.length == 0);

        // The preview goes on: the next take records the camera's frames and gives its video.
        File take = track(new File(activity.getFilesDir(), CameraConfig.RECORD_DIR), CameraConfig.VIDEO_FILE,
                MediaFormat.createVideoFormat("video/avc", width, height), 1);
        assertEquals("video", record(3500).getStringExtra("kind"));
        // track() created the file empty, so any length shows the recorder wrote the camera's
        // frames into it.
        assertTrue(take.length() > 0);
    }

    @Test
    public void lockedStickerIsUnlockedOnlyByACompletedShare() throws Exception {
        // Locked before: the sticker next to the empty one, as a first run locks item0502/item0510.
        new EffectManager(activity).saveUsage("EatRabbi.mp3", 1);
        openPage();
        ShowRecordView recordView = (ShowRecordView) fragment.getView().findViewById(R.id.view_record);
        // Position 3 is the sticker the usage saved above has locked.
        tapSticker(3);
        assertTrue(recordView.isLocked());
        // no stop button lies over the centred sticker until a take starts, so a tap reaches the sticker
        assertFalse(fragment.getView().findViewById(R.id.btn_stop).isShown());
        // the shutter refuses a locked sticker: no take starts
        click(R.id.btn_stop);
        // The record view stays idle.
        assertEquals(ShowRecordView.STATE_IDLE, recordView.getDrawStatus());

        tapSticker(3);
        // A second tap on the locked sticker offers to unlock it.
        Dialog unlock = ShadowDialog.getLatestDialog();
        assertTrue(unlock.isShowing());
        // Confirming starts a share for a result; answerFacebook answers it.
        unlock.findViewById(R.id.tv_ok).performClick();
        // A cancelled share leaves the sticker locked but marked used.
        answerFacebook(Activity.RESULT_CANCELED);
        assertTrue(recordView.isLocked());
        assertTrue(new EffectManager(activity).getStickers().get(3).used);

        tapSticker(3);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // A completed share unlocks the sticker and clears its used flag.
        answerFacebook(Activity.RESULT_OK);
        assertFalse(recordView.isLocked());
        assertFalse(new EffectManager(activity).getStickers().get(3).used);
    }

    @Test
    public void chosenFilterBeautyAndStickerReachTheRenderer() throws Exception {
        openPage();
        // one camera: neither the switch button nor its word shows
        ArrayList<android.view.View> shown = new ArrayList<>();
        // Finds every view showing the switch label; with one camera there should be none.
        fragment.getView().findViewsWithText(shown, activity.getString(R.string.screens_switch), android.view.View.FIND_VIEWS_WITH_TEXT);
        assertTrue(shown.isEmpty());
        click(R.id.iv_filter);
        settle();
        RecyclerView filters = (RecyclerView) fragment.getView().findViewById(R.id.rv_filter);
        // The filter at position 3 is chosen.
        filters.findViewHolderForAdapterPosition(3).itemView.performClick();
        click(R.id.iv_beauty);
        // Sticker 4 is chosen.
        tapSticker(4);
        // The renderer's settings are applied on the GL thread, so this waits for them.
        awaitGl();

        // A reference renderer, given the same filter, beauty and effect directly; its fields are
        // what the chosen items must produce.
        CameraRenderer expected = new CameraRenderer(null, null, null, activity);
        expected.setFilter("slowlived");
        expected.setBeauty(2f, 4f);
        expected.setEffect("hartshorn.mp3");
        // The four fields are compared by reflection, one by one.
        for (String name : new String[]{"colour", "smooth", "white", "effect"}) {
            Object want = getField(expected, name), got = getField(renderer, name);
            if (want instanceof float[]) {
                // float arrays must match exactly: the delta is 0.
                assertArrayEquals(name, (float[]) want, (float[]) got, 0f);
            } else {
                assertEquals(name, want, got);
            }
        }
    }

    /** Starts a take by the shutter, feeds frames for the given time, stops it and waits for the preview. */
    private Intent record(long millis) throws Exception {
        take(millis);
        return awaitStarted();
    }

    /** Starts a take by the shutter, feeds frames for the given time and stops it. */
    private void take(long millis) throws Exception {
        click(R.id.btn_stop);
        awaitGl();
        // An all-zero frame: only the frames' arrival is needed.
        byte[] frame = new byte[width * height * 3 / 2];
        // Real time, not Robolectric's clock: a frame about every 100 ms, so 3100 ms gives about
        // 31 frames.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(100);
        }
        click(R.id.btn_stop);
        // The stop is handled on the GL thread, so this waits until it has run.
        awaitGl();
    }

    /** An empty file for which Robolectric's MediaExtractor serves one track of these samples. */
    private static File track(File dir, String name, MediaFormat format, int... samples) throws IOException {
        // The directory may not exist yet.
        dir.mkdirs();
        File file = new File(dir, name);
        // The file only has to exist: the extractor serves the registered samples, not its
        // contents.
        file.createNewFile();
        byte[] data = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) {
            // Each sample becomes one byte of the track's data.
            data[i] = (byte) samples[i];
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, data);
        return file;
    }

    private void tapSticker(int position) throws Exception {
        RecyclerView stickers = (RecyclerView) fragment.getView().findViewById(R.id.rv_effect);
        // The click goes to the item's layout_main view, not to the item view itself.
        stickers.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layout_main).performClick();
        settle();
    }

    private void answerFacebook(int resultCode) {
        // getNextStartedActivityForResult removes the request it returns, so each answer consumes
        // one request.
        ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(share);
        // Delivers the result with no data to the activity, for the intent's request code.
        shadowOf(activity).receiveResult(share.intent, resultCode, null);
        settle();
    }

    private void click(int id) {
        fragment.getView().findViewById(id).performClick();
        settle();
    }

    private static void settle() {
        // Moves the clock 500 ms and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for what was queued on the GL thread to run. */
    private void awaitGl() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The GL thread runs queued events in order, so this one runs only after everything queued
        // before it.
        previewView.queueEvent(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        // Fails the test if the GL thread has not reached the event within 5 s.
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    /** The photo and the merge run off the main thread; their result opens the next screen. */
    private Intent awaitStarted() throws InterruptedException {
        // At most 100 rounds, each settling 500 ms on the clock and sleeping 100 ms of real time:
        // about 10 s of real time in all.
        for (int i = 0; i < 100; i++) {
            settle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no screen opened");
    }

    private static int brightness(int color) {
        // The mean of the red, green and blue channels, from 0 to 255.
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }
}
