/*
 * Launches the camera screen under Robolectric with camera and audio permissions granted and one
 * registered camera, then checks the preview layout and the photo flow. The renderer's
 * surface-created callback is invoked directly, and the main looper is advanced in 500 ms steps
 * through settle. After one preview frame is fed in, the shutter and stop buttons must lead to
 * SharePreviewActivity for an image saved in the public DCIM directory.
 */
package com.torrorex.faceswaper.activity;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.faceswaper.util.ScreenUtil;
import com.torrorex.video.camera.ui.CameraRenderer;
import com.torrorex.video.camera.util.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

@RunWith(RobolectricTestRunner.class)
public class MainCameraActivityTest {

    @Test
    public void previewCoversTheScreenAndTheShutterOpensThePhotoPreview() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Only camera 0 is registered, so the screen sees a single camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // The launch screen has loaded the local music list.
        UserManager.getInstance().setMusicList(new ArrayList<MusicItem>());
        MainCameraActivity activity = Robolectric.buildActivity(MainCameraActivity.class).setup().get();
        ((CameraRenderer) getField(activity, "renderer")).onSurfaceCreated(null, null);
        settle();

        // The preview box is as high as the screen, not as high as the screen is wide.
        View box = activity.findViewById(R.id.cameraPreview_afl);
        assertTrue(box.getHeight() >= ScreenUtil.getScreenHeight(activity));
        // one camera: neither the switch button nor its word shows
        ArrayList<View> shown = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(shown, activity.getString(R.string.screens_switch), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(shown.isEmpty());

        Camera camera = ((CameraManager) getField(activity, "cameraManager")).getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Feeds one YUV 4:2:0 frame of width × height × 3 / 2 bytes; for example, 640×480 gives
        // 460800.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        activity.findViewById(R.id.iv_photo).performClick();
        activity.findViewById(R.id.btn_stop).performClick();
        Intent preview = null;
        // The capture finishes asynchronously, so the test polls up to 100 times with 100 ms
        // sleeps, settling the looper each time, until an activity is started.
        for (int i = 0; i < 100 && preview == null; i++) {
            Thread.sleep(100);
            settle();
            preview = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(SharePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals("image", preview.getStringExtra("kind"));
        // The saved photo's parent directory must be the public DCIM directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                new File(preview.getStringExtra("path")).getParentFile());
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
