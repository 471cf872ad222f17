/*
 * Every method synchronizes on the helper, so frames from the camera thread never overlap a start
 * or stop. A take lives from start to stop: start makes a TrackEncoder and a reusable frame
 * buffer, writeFrame converts each frame and encodes it into them, and stop finishes the file.
 */
package com.torrorex.video.camera.core;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;

/**
 * Writes the camera's NV21 preview frames of a take, H.264 encoded, to the take's video file.
 * The renderer starts and feeds it while recording is on.
 */
public class CameraFilterHelper {
    private static final int FRAME_RATE = 30;
    /** The preview frames are landscape; the take plays in portrait, turned as the photos are. */
    private static final int ORIENTATION = 270;

    private TrackEncoder encoder;
    private byte[] nv12;
    private long startNanos;

    public synchronized boolean isRecording() {
        return encoder != null;
    }

    /** Starts a take of width x height frames into file, ending a running one. */
    public synchronized void start(File file, int width, int height) throws IOException {
        // A running take is finished first, so two files are never written at once.
        stop();
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Four bits per pixel: 640x480 gives 1228800 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = new TrackEncoder(format, file, ORIENTATION);
        nv12 = new byte[width * height * 3 / 2];
        startNanos = System.nanoTime();
    }

    /** Encodes one NV21 frame of the running take; the encoder takes NV12 (U before V). */
    public synchronized void writeFrame(byte[] nv21) {
        // Testing encoder first keeps the buffer nulled by release from being read; frames shorter
        // than one full picture, such as after a preview size change, are skipped.
        if (encoder == null || nv21.length < nv12.length) {
            return;
        }
        // Luma is two thirds of a 4:2:0 frame: at 640x480 the frame is 460800 bytes, of which
        // 307200 are luma, copied unchanged.
        int ySize = nv12.length * 2 / 3;
        System.arraycopy(nv21, 0, nv12, 0, ySize);
        // Chroma is stored as interleaved pairs; NV21 holds V then U, so each pair is swapped.
        for (int i = ySize; i + 1 < nv12.length; i += 2) {
            nv12[i] = nv21[i + 1];
            nv12[i + 1] = nv21[i];
        }
        // Timestamps are microseconds since start, taken from the clock when the frame is encoded
        // rather than from the camera.
        encoder.write(nv12, nv12.length, (System.nanoTime() - startNanos) / 1000);
    }

    /** Ends the running take; its video file is then complete. */
    public synchronized void stop() {
        if (encoder != null) {
            TrackEncoder ended = encoder;
            encoder = null;
            ended.finish();
        }
    }

    public synchronized void release() {
        stop();
        nv12 = null;
    }
}
