/*
 * Opens one android.hardware.Camera at a time and keeps what later callers need from it: the
 * preview size in force, the facing to open next and the wanted flash state. openCamera always
 * releases any open camera first, then picks the first camera of the wanted facing. It sets the
 * nearest supported preview size, NV21 frames, continuous video focus when offered and the flash,
 * and reads back the preview size that took effect. switchCamera only changes state that the next
 * openCamera applies, and toggleFlash does too, but it also updates an open camera at once. The
 * recording flag is only stored and returned here.
 */
package com.torrorex.video.camera.util;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;

import com.torrorex.video.camera.core.CameraConfig;

import java.io.IOException;
import java.util.List;

/**
 * Owns the android.hardware.Camera: opens the chosen facing (the front one first) at the preview
 * size nearest the configured one, switches facing, drives the flash and keeps the recording flag.
 */
public class CameraManager {
    private static final String TAG = "CameraManager";

    private Camera camera;
    private boolean front = true;
    private boolean flashOn;
    private boolean recording;
    private int previewWidth;
    private int previewHeight;

    /** The preview size is given to openCamera, so neither argument is kept. */
    public CameraManager(Context context, CameraConfig config) {
    }

    /** Opens the camera of the chosen facing; throws a RuntimeException when there is none. */
    public void openCamera(int width, int height) {
        release();
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            throw new RuntimeException("no camera");
        }
        // When no camera has the wanted facing, id stays 0 and the first camera is opened instead.
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < count; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                id = i;
                break;
            }
        }
        camera = Camera.open(id);
        Camera.Parameters params = camera.getParameters();
        Camera.Size best = null;
        for (Camera.Size size : params.getSupportedPreviewSizes()) {
            // Strict less-than keeps the earlier size on a tie; for 1280x720 asked, 1920x1080
            // scores 640+360=1000 while 1280x720 scores 0 and wins.
            if (best == null || distance(size, width, height) < distance(best, width, height)) {
                best = size;
            }
        }
        // With an empty size list the camera's default preview size stays in place.
        if (best != null) {
            params.setPreviewSize(best.width, best.height);
        }
        params.setPreviewFormat(ImageFormat.NV21);
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // Applied on every open, so a flash toggled while no camera was open, or before a switch,
        // still takes effect on the new camera.
        applyFlash(params);
        camera.setParameters(params);
        // Read back from the camera rather than from best, so the fields hold the size actually in
        // force, including the default when no size was chosen.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        Log.d(TAG, "opened camera " + id + " at " + previewWidth + "x" + previewHeight);
    }

    private static int distance(Camera.Size size, int width, int height) {
        return Math.abs(size.width - width) + Math.abs(size.height - height);
    }

    public Camera getCamera() {
        return camera;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    /** Bytes of one NV21 preview frame. */
    public int getPreviewBufferSize() {
        // NV21 takes 12 bits a pixel, so 1280x720 gives 1280*720*12/8 = 1,382,400 bytes; before
        // the first openCamera this is 0.
        return previewWidth * previewHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
    }

    public void stopPreview() {
        if (camera != null) {
            // The callback is cleared first so no frames are delivered while the preview winds
            // down.
            camera.setPreviewCallback(null);
            camera.stopPreview();
        }
    }

    public void release() {
        if (camera != null) {
            stopPreview();
            camera.release();
            // With the field nulled, a second release or a later stopPreview does nothing.
            camera = null;
        }
    }

    /** Turns the torch on or off; kept for the next camera opened. */
    public void toggleFlash() {
        flashOn = !flashOn;
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            applyFlash(params);
            camera.setParameters(params);
        }
    }

    private void applyFlash(Camera.Parameters params) {
        List<String> modes = params.getSupportedFlashModes();
        if (modes == null) {
            return;
        }
        // Torch is preferred because it stays lit continuously; ON is the fallback, and with
        // neither the flash is left untouched.
        String on = modes.contains(Camera.Parameters.FLASH_MODE_TORCH) ? Camera.Parameters.FLASH_MODE_TORCH
                : modes.contains(Camera.Parameters.FLASH_MODE_ON) ? Camera.Parameters.FLASH_MODE_ON : null;
        // The mode is set only when OFF is also supported, so a lit flash can always be turned
        // back off; a camera reporting no flash modes keeps its parameters as they are.
        if (on != null && modes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            params.setFlashMode(flashOn ? on : Camera.Parameters.FLASH_MODE_OFF);
        }
    }

    /** Releases the open camera; the next openCamera opens the other facing. */
    public void switchCamera() {
        release();
        // No camera is open after this until openCamera is called again.
        front = !front;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    public boolean isRecording() {
        return recording;
    }

    public void stopRecording() {
        recording = false;
    }

    /** Makes the record folder of the next take's config. */
    public void setConfig(CameraConfig config) throws IOException {
        config.prepareRecordDir();
    }
}
