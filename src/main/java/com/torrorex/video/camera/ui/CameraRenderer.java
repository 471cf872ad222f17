/*
 * Two sides meet here. Preview frames, pictures and settings come in through onPreviewFrame,
 * takePicture and the setters, while the GL thread owns the texture, SurfaceTexture and program
 * made in onSurfaceCreated and removed in notifyPausing. The preview size and latest frame are
 * guarded by the renderer's own lock; filter, beauty and recording are volatile fields read once
 * per use. The colour pipeline exists twice, as the fragment shader for the screen and as
 * toPicture on the CPU for photos, so a change to one must be made in the other as well. Recording
 * sends raw preview bytes, so recorded video carries neither filter nor beauty.
 */
package com.torrorex.video.camera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.util.Log;

import com.torrorex.video.camera.core.CameraConfig;
import com.torrorex.video.camera.core.CameraFilterHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the camera preview on the GL thread. It makes the camera's texture and SurfaceTexture and
 * hands the SurfaceTexture to the screen's handler (message 0), draws each frame with the chosen
 * filter and beauty, answers takePicture with the pixels of the latest preview frame
 * (message 2), and while recording is on writes the preview frames to the take's video file.
 * The face-sticker drawing inside it is a plain stand-in that only keeps the chosen effect.
 */
public class CameraRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "CameraRenderer";
    /**
     * Message numbers that the screen's handler switches on; each carries its payload in obj.
     */
    private static final int MSG_TEXTURE_READY = 0;
    private static final int MSG_PICTURE = 2;

    /** Filters by name; "nature" leaves the colours as they are. */
    private static final String[] FILTER_NAMES = {"nature", "delta", "electric", "slowlived", "tokyo", "warm"};
    /** Per filter: saturation, red, green and blue gain, red, green and blue offset. */
    private static final float[][] FILTER_VALUES = {
            {1f, 1f, 1f, 1f, 0f, 0f, 0f},
            {1.1f, 1f, 1.05f, 1.15f, -0.03f, -0.02f, 0f},
            {1.6f, 1f, 1f, 1f, 0f, 0f, 0f},
            {0.6f, 0.9f, 0.9f, 0.9f, 0.08f, 0.07f, 0.06f},
            {0.9f, 0.95f, 0.95f, 1.1f, 0.03f, 0f, 0.05f},
            {1.05f, 1.12f, 1.03f, 0.85f, 0.02f, 0.01f, 0f},
    };
    /**
     * Rec. 709 luma weights, summing to 1; colourMatrix mixes each channel toward this grey to set
     * saturation.
     */
    private static final float[] LUMA = {0.213f, 0.715f, 0.072f};

    /**
     * The quad is already in clip space, so only the texture coordinates go through the
     * SurfaceTexture's transform.
     */
    private static final String VERTEX_SHADER = "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = aPosition;\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /** Beauty: a 5-tap smoothing mixed in by uSmooth, then a log brightening curve by uWhite; the filter last. */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "uniform mat3 uColor;\n"
            + "uniform vec3 uOffset;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform float uSmooth;\n"
            + "uniform float uWhite;\n"
            + "void main() {\n"
            + "  vec3 c = texture2D(sTexture, vTexCoord).rgb;\n"
            + "  vec3 sum = c + texture2D(sTexture, vTexCoord + vec2(uTexel.x, 0.0)).rgb\n"
            + "      + texture2D(sTexture, vTexCoord - vec2(uTexel.x, 0.0)).rgb\n"
            + "      + texture2D(sTexture, vTexCoord + vec2(0.0, uTexel.y)).rgb\n"
            + "      + texture2D(sTexture, vTexCoord - vec2(0.0, uTexel.y)).rgb;\n"
            + "  c = mix(c, sum / 5.0, uSmooth);\n"
            + "  if (uWhite > 1.0) {\n"
            + "    c = log(c * (uWhite - 1.0) + 1.0) / log(uWhite);\n"
            + "  }\n"
            + "  gl_FragColor = vec4(clamp(c * uColor + uOffset, 0.0, 1.0), 1.0);\n"
            + "}\n";
    /**
     * Two triangles drawn as a strip that covers the whole viewport, with corners bottom-left,
     * bottom-right, top-left, top-right.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    /**
     * The matching texture corners, one pair for each vertex of QUAD.
     */
    private static final float[] QUAD_TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final Handler handler;
    private final CameraFilterHelper filterHelper;
    /**
     * Read when a take starts, so a config set during a take applies from the next take.
     */
    private volatile CameraConfig config;

    /** Filter colour matrix, rows of 3, then the 3 offsets. */
    private volatile float[] colour = colourMatrix(FILTER_VALUES[0]);
    /**
     * 0 means no smoothing; setBeauty keeps it at most 1.
     */
    private volatile float smooth;
    /**
     * 1 means no brightening, since both the shader and toPicture test for a value above 1.
     */
    private volatile float white = 1f;
    /**
     * Stand-in for the face-sticker engine: no served package draws face stickers, so the chosen
     * effect ("" for none) is only kept.
     */
    private volatile String effect = "";
    private volatile boolean recording;

    private int previewWidth;
    private int previewHeight;
    /**
     * The latest preview array exactly as handed in, not a copy; takePicture reads it under the
     * same lock.
     */
    private byte[] frame;

    private SurfaceTexture surfaceTexture;
    private int textureId;
    private int program;
    private final float[] texMatrix = new float[16];
    private final FloatBuffer quad = floatBuffer(QUAD);
    private final FloatBuffer quadTexture = floatBuffer(QUAD_TEXTURE);

    public CameraRenderer(Handler handler, CameraConfig config, CameraFilterHelper filterHelper, Context context) {
        this.handler = handler;
        this.config = config;
        this.filterHelper = filterHelper;
    }

    public void setConfig(CameraConfig config) {
        this.config = config;
    }

    /**
     * takePicture and each new take read frame bytes with these dimensions, so they should follow
     * every change of the camera's preview size.
     */
    public synchronized void setCameraPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setEffect(String effect) {
        this.effect = effect;
    }

    public void setFilter(String name) {
        // An unknown or null name falls back to index 0, "nature"; the colour matrix is built once
        // here, not per frame.
        int index = 0;
        for (int i = 0; i < FILTER_NAMES.length; i++) {
            if (FILTER_NAMES[i].equals(name)) {
                index = i;
            }
        }
        colour = colourMatrix(FILTER_VALUES[index]);
    }

    /** Beauty levels are (1, 1), (2, 4) and (3, 8): (1, 1) is off, and smoothing and brightening grow above it. */
    public void setBeauty(float smoothLevel, float whiteLevel) {
        // (2, 4) gives smooth 1/6 and white 1.75, (3, 8) gives 1/3 and 2.75, and (1, 1) gives 0
        // and 1, which counts as off.
        smooth = Math.min(1f, (smoothLevel - 1f) / 6f);
        white = 1f + (whiteLevel - 1f) / 4f;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Starts or ends the take: the preview frames go to the config's video file while it runs. */
    public void changeRecordingState(boolean enabled) {
        // A repeated call with the same state does nothing, so a second start cannot reopen the
        // file.
        if (enabled == recording) {
            return;
        }
        // The flag is set before the file is opened; if opening fails it stays on, and writeFrame
        // drops every frame because the helper has no encoder.
        recording = enabled;
        if (enabled) {
            try {
                config.prepareRecordDir();
                int width;
                int height;
                synchronized (this) {
                    // Read under the lock so width and height come from the same
                    // setCameraPreviewSize call.
                    width = previewWidth;
                    height = previewHeight;
                }
                filterHelper.start(config.getVideoFile(), width, height);
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "cannot start the video file", e);
            }
        } else {
            filterHelper.stop();
        }
    }

    /** Takes an NV21 preview frame: kept for the next photo, and written to the take while recording. */
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            frame = data;
        }
        if (recording) {
            // Encoding runs on the calling thread, so its time adds to each preview callback.
            filterHelper.writeFrame(data);
        }
    }

    /** Posts message 2 with the latest preview frame's pixels, filter and beauty applied. */
    public void takePicture() {
        byte[] data;
        int width;
        int height;
        synchronized (this) {
            data = frame;
            width = previewWidth;
            height = previewHeight;
        }
        // A 640x480 preview needs 460800 bytes; a missing or smaller frame, such as one from
        // before a size change, posts nothing.
        if (data == null || width * height * 3 / 2 > data.length) {
            Log.w(TAG, "no preview frame for the picture");
            return;
        }
        // The conversion runs on the calling thread before the message is sent.
        handler.sendMessage(handler.obtainMessage(MSG_PICTURE, toPicture(data, width, height)));
    }

    /**
     * The pixels come as a GL read-back gives them: rows from the bottom up, each pixel in the byte
     * order of the platform's own ARGB_8888 bitmap (what Bitmap.copyPixelsFromBuffer takes).
     */
    private IntBuffer toPicture(byte[] nv21, int width, int height) {
        int[] rgb = new int[width * height];
        for (int y = 0; y < height; y++) {
            // Each chroma row serves two luma rows and starts after the width*height luma bytes.
            int uv = width * height + (y / 2) * width;
            for (int x = 0; x < width; x++) {
                int luma = Math.max(0, (nv21[y * width + x] & 0xff) - 16);
                // x & ~1 picks the same chroma pair for both pixels of a column pair; in NV21, V
                // comes before U.
                int v = (nv21[uv + (x & ~1)] & 0xff) - 128;
                int u = (nv21[uv + (x & ~1) + 1] & 0xff) - 128;
                // Video-range conversion in fixed point scaled by 1024, with 1192 about 1.164 x
                // 1024: luma 235 with neutral chroma gives (1192 x 219) >> 10 = 254 in every
                // channel.
                int r = clamp((1192 * luma + 1634 * v) >> 10);
                int g = clamp((1192 * luma - 833 * v - 400 * u) >> 10);
                int b = clamp((1192 * luma + 2066 * u) >> 10);
                rgb[y * width + x] = (r << 16) | (g << 8) | b;
            }
        }
        // A snapshot of the volatile settings, so one picture uses one consistent set even if they
        // change meanwhile.
        float[] m = colour;
        float smoothing = smooth;
        float whitening = white;
        int[] pixels = new int[width * height];
        float[] c = new float[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int centre = rgb[y * width + x];
                // Edge pixels reuse themselves for missing neighbours, much as clamp-to-edge
                // sampling does in the shader.
                int left = rgb[y * width + Math.max(x - 1, 0)];
                int right = rgb[y * width + Math.min(x + 1, width - 1)];
                int up = rgb[Math.max(y - 1, 0) * width + x];
                int down = rgb[Math.min(y + 1, height - 1) * width + x];
                for (int i = 0; i < 3; i++) {
                    int shift = 16 - 8 * i;
                    float value = ((centre >> shift) & 0xff) / 255f;
                    float sum = value + (((left >> shift) & 0xff) + ((right >> shift) & 0xff)
                            + ((up >> shift) & 0xff) + ((down >> shift) & 0xff)) / 255f;
                    // The same as mixing with the 5-tap mean: smoothing 1/3 moves a value a third
                    // of the way toward the mean.
                    value += (sum / 5f - value) * smoothing;
                    if (whitening > 1f) {
                        // The log curve keeps 0 and 1 fixed and lifts the middle: with whitening
                        // 2.75, 0.5 becomes about 0.62.
                        value = (float) (Math.log(value * (whitening - 1f) + 1f) / Math.log(whitening));
                    }
                    c[i] = value;
                }
                int pixel = 0xff000000;
                for (int i = 0; i < 3; i++) {
                    // Row i of the matrix plus offset i gives output channel i, as in the shader.
                    float value = m[3 * i] * c[0] + m[3 * i + 1] * c[1] + m[3 * i + 2] * c[2] + m[9 + i];
                    pixel |= clamp(Math.round(value * 255f)) << (16 - 8 * i);
                }
                pixels[(height - 1 - y) * width + x] = pixel;
            }
        }
        Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(IntBuffer.wrap(pixels));
        return IntBuffer.wrap(pixels);
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : value > 255 ? 255 : value;
    }

    private static float[] colourMatrix(float[] filter) {
        float[] m = new float[12];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Each row sums to 1 before its gain because the luma weights do, so greys stay
                // grey; "electric" (saturation 1.6) gives the red row 1.472, -0.429, -0.043.
                float saturated = (1f - filter[0]) * LUMA[col] + (row == col ? filter[0] : 0f);
                m[3 * row + col] = saturated * filter[1 + row];
            }
            // The offsets are stored unscaled in slots 9 to 11, after the nine matrix entries.
            m[9 + row] = filter[4 + row];
        }
        return m;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig eglConfig) {
        // Runs for every new GL context, so everything made here is made fresh each time.
        program = createProgram();
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];
        // Camera frames can be sampled only through the external OES target, which allows just
        // linear or nearest filtering and clamp-to-edge wrapping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        surfaceTexture = new SurfaceTexture(textureId);
        handler.sendMessage(handler.obtainMessage(MSG_TEXTURE_READY, surfaceTexture));
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Before onSurfaceCreated or after notifyPausing there is nothing to draw.
        if (surfaceTexture == null) {
            return;
        }
        // Latches the newest camera image into the texture; this must run on the GL thread whose
        // context owns the texture.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);
        int width;
        int height;
        synchronized (this) {
            // At least 1, so the texel size below never divides by zero before the preview size is
            // known.
            width = Math.max(previewWidth, 1);
            height = Math.max(previewHeight, 1);
        }
        float[] m = colour;
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        // Sent as columns, the rows of m make "c * uColor" the row-by-row product.
        GLES20.glUniformMatrix3fv(GLES20.glGetUniformLocation(program, "uColor"), 1, false, m, 0);
        GLES20.glUniform3f(GLES20.glGetUniformLocation(program, "uOffset"), m[9], m[10], m[11]);
        // One texel step in the preview's own pixels, used for the smoothing's neighbour taps.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uTexel"), 1f / width, 1f / height);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uSmooth"), smooth);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uWhite"), white);
        bindAttribute("aPosition", quad);
        bindAttribute("aTexCoord", quadTexture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void bindAttribute(String name, FloatBuffer values) {
        int location = GLES20.glGetAttribLocation(program, name);
        GLES20.glEnableVertexAttribArray(location);
        // Two floats per vertex, tightly packed.
        GLES20.glVertexAttribPointer(location, 2, GLES20.GL_FLOAT, false, 0, values);
    }

    /** Called on the GL thread before the surface goes: the texture and program go with it. */
    public void notifyPausing() {
        // The texture is deleted together with its SurfaceTexture, and the next onSurfaceCreated
        // makes both again.
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        // 0 marks no program, so a repeated call does nothing.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
    }

    private static int createProgram() {
        int created = GLES20.glCreateProgram();
        GLES20.glAttachShader(created, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(created, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(created);
        int[] status = new int[1];
        GLES20.glGetProgramiv(created, GLES20.GL_LINK_STATUS, status, 0);
        // A link or compile failure throws on the GL thread with the driver's log text.
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("link: " + GLES20.glGetProgramInfoLog(created));
        }
        return created;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // GL reads vertex data straight from memory, so the buffer must be direct and in native
        // byte order.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position goes back to 0 after put, because glVertexAttribPointer reads from the
        // current position.
        buffer.put(values).position(0);
        return buffer;
    }
}
