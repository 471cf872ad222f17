/*
 * Holds one take's preview size and file locations. Every take that uses the same folder writes to
 * the same two fixed file names.
 */
package com.torrorex.video.camera.core;

import java.io.File;
import java.io.IOException;

/**
 * Settings of a take: the preview size asked of the camera and the record files the take is
 * written to (the video from the camera frames and the microphone track), kept in RECORD_DIR
 * under the app's files folder.
 */
public class CameraConfig {
    public static final String RECORD_DIR = "record";
    public static final String VIDEO_FILE = "video.mp4";
    public static final String AUDIO_FILE = "audio.m4a";

    private final File recordDir;
    private final int width;
    private final int height;

    public CameraConfig(File recordDir, int width, int height) {
        this.recordDir = recordDir;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A new File object on each call; nothing on disk is created or checked here.
     */
    public File getVideoFile() {
        return new File(recordDir, VIDEO_FILE);
    }

    public File getAudioFile() {
        return new File(recordDir, AUDIO_FILE);
    }

    /** Creates the record folder when it is missing. */
    public void prepareRecordDir() throws IOException {
        // Throws only when the folder is absent and mkdirs cannot make it, so repeated calls cost
        // little once it exists.
        if (!recordDir.isDirectory() && !recordDir.mkdirs()) {
            throw new IOException("cannot create " + recordDir);
        }
    }
}
