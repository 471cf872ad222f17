/*
 * Drives CameraRenderer with hand-made 4x2 NV21 preview frames and checks its two outputs: the
 * photo, posted to the handler as a pixel buffer, and the bytes the recording writes to the
 * config's video file. The handler runs on the main looper and stores each message's what and obj
 * in posted, so the main looper must be idled before posted is read.
 */
package com.torrorex.video.camera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torrorex.video.camera.core.CameraConfig;
import com.torrorex.video.camera.core.CameraFilterHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraRendererTest {
    /** A 4x2 NV21 frame: row 0 white, black, red, red; row 1 black, grey, red, red. */
    private static final byte[] FRAME = bytes(235, 16, 81, 81, 16, 130, 81, 81, 128, 128, 240, 90);

    private final Context context = RuntimeEnvironment.getApplication();
    private final CameraConfig config = new CameraConfig(new File(context.getFilesDir(), "take"), 4, 2);
    private final List<Object> posted = new ArrayList<>();
    /**
     * Each message adds two entries to posted, what then obj, so the first message lands at
     * indices 0 and 1.
     */
    private final CameraRenderer renderer = new CameraRenderer(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            posted.add(msg.what);
            posted.add(msg.obj);
        }
    }, config, new CameraFilterHelper(), context);

    @Test
    public void photoIsTheLatestPreviewFrame() {
        renderer.setCameraPreviewSize(4, 2);
        // Beauty off, as the camera page starts.
        renderer.setBeauty(1f, 1f);
        // A blank frame comes first, so the photo must show FRAME, the latest frame, not the first
        // one.
        renderer.onPreviewFrame(new byte[12], null);
        renderer.onPreviewFrame(FRAME, null);
        renderer.takePicture();
        // Delivers the message that carries the photo, which fills posted.
        shadowOf(Looper.getMainLooper()).idle();

        // The photo is the first message: what is 2, and obj is an IntBuffer holding the 8 pixels.
        assertEquals(2, posted.get(0));
        // Rows bottom-up as a GL read-back, in the order the platform's bitmap takes them.
        Bitmap bitmap = Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer((IntBuffer) posted.get(1));
        int[] pixels = new int[8];
        bitmap.getPixels(pixels, 0, 4, 0, 0, 4, 2);
        // White and red come out at 254 rather than 255 through the renderer's conversion, and
        // grey, from luma 130, comes out at 132.
        int white = Color.rgb(254, 254, 254), grey = Color.rgb(132, 132, 132), black = Color.BLACK, red = Color.rgb(254, 0, 0);
        assertArrayEquals(new int[]{black, grey, red, red, white, black, red, red}, pixels);
    }

    @Test
    public void recordingWritesThePreviewFramesToTheVideoFile() throws Exception {
        renderer.setCameraPreviewSize(4, 2);
        // Frames sent before changeRecordingState(true) or after changeRecordingState(false) must
        // not reach the file, so only the two in between are written.
        renderer.onPreviewFrame(FRAME, null);
        renderer.changeRecordingState(true);
        renderer.onPreviewFrame(FRAME, null);
        renderer.onPreviewFrame(FRAME, null);
        renderer.changeRecordingState(false);
        renderer.onPreviewFrame(FRAME, null);

        // Robolectric's encoder passes the frames through: NV12, U before V, once per recorded frame.
        byte[] nv12 = bytes(235, 16, 81, 81, 16, 130, 81, 81, 128, 128, 90, 240);
        // Two recorded frames of 12 bytes each, 24 bytes in all.
        byte[] twice = new byte[24];
        System.arraycopy(nv12, 0, twice, 0, 12);
        System.arraycopy(nv12, 0, twice, 12, 12);
        assertArrayEquals(twice, Files.readAllBytes(config.getVideoFile().toPath()));
    }

    /**
     * Values above 127 wrap to negative bytes but keep their bit pattern, so 235 becomes -21.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }
}
