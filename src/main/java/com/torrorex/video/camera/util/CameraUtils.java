/*
 * Holds the one CameraConfig shared by a take's parts, clears the record folder under the app's
 * files directory, and turns a recorded take into an MP4. stitchVideo and stitchVideoWithMusic
 * only choose the inputs; merge reads the video track and an optional audio track through
 * MediaExtractor and adds both to a MediaMuxer. It copies every video sample first and then the
 * audio samples, and it removes a half-written output when it fails. copySamples returns the last
 * video time, which lets music be cut to the video's length.
 */
package com.torrorex.video.camera.util;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;

import com.torrorex.video.camera.core.CameraConfig;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The take's config and record files, the device check, and the merge of a take's video with its
 * microphone track, with a music file or with no audio into an MP4 (MediaExtractor/MediaMuxer).
 */
public final class CameraUtils {
    private static final int PREVIEW_WIDTH = 1280;
    private static final int PREVIEW_HEIGHT = 720;
    private static final int SAMPLE_BUFFER_SIZE = 1024 * 1024;

    /**
     * Created lazily under the class lock and kept until reset; the context passed to later
     * createConfig calls is not read.
     */
    private static CameraConfig config;

    private CameraUtils() {
    }

    /** Drops the config handed out by createConfig, so the next call makes a new one. */
    public static synchronized void reset() {
        config = null;
    }

    /** The config shared by the camera, the recorder and the renderer until the next reset. */
    public static synchronized CameraConfig createConfig(Context context) {
        if (config == null) {
            config = new CameraConfig(new File(context.getFilesDir(), CameraConfig.RECORD_DIR), PREVIEW_WIDTH, PREVIEW_HEIGHT);
        }
        return config;
    }

    /** Deletes the record files when files is set, then the record folder itself when folder is set. */
    public static void clearRecordFiles(Context context, boolean files, boolean folder) {
        File dir = new File(context.getFilesDir(), CameraConfig.RECORD_DIR);
        // listFiles returns null when the folder does not exist, which skips the deletion loop.
        File[] list = dir.listFiles();
        if (files && list != null) {
            for (File file : list) {
                file.delete();
            }
        }
        if (folder) {
            // File.delete removes a folder only when it is empty, so with files false and record
            // files present the folder stays.
            dir.delete();
        }
    }

    /** Whether the system bars can be hidden for a full-screen (immersive) window. */
    public static boolean isImmersiveSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Merges the take in recordDir into a new MP4 in outDir, with the take's microphone track, or
     * with no audio when noAudio is set. Returns the MP4's path.
     */
    public static String stitchVideo(Context context, String recordDir, String outDir, boolean noAudio) throws IOException {
        // A null audio file, like a missing one, gives an MP4 with only the video track.
        File audio = noAudio ? null : new File(recordDir, CameraConfig.AUDIO_FILE);
        return merge(new File(recordDir, CameraConfig.VIDEO_FILE), audio, false, outDir);
    }

    /** Merges the take in recordDir with the music file, cut at the video's end, into a new MP4 in outDir. */
    public static String stitchVideoWithMusic(Context context, String recordDir, String musicPath, String outDir) throws IOException {
        return merge(new File(recordDir, CameraConfig.VIDEO_FILE), new File(musicPath), true, outDir);
    }

    private static String merge(File video, File audio, boolean cutAudio, String outDir) throws IOException {
        // Named by the current time in milliseconds, for example VID_ followed by the millisecond
        // count and .mp4.
        File output = new File(outDir, "VID_" + System.currentTimeMillis() + ".mp4");
        MediaExtractor videoIn = new MediaExtractor();
        MediaExtractor audioIn = null;
        MediaMuxer muxer = null;
        boolean done = false;
        try {
            videoIn.setDataSource(video.getPath());
            MediaFormat videoFormat = selectTrack(videoIn, "video/");
            if (videoFormat == null) {
                throw new IOException("no video track in " + video);
            }
            MediaFormat audioFormat = null;
            // A missing audio file, or one without any audio track, leaves audioFormat null and
            // the output silent.
            if (audio != null && audio.isFile()) {
                audioIn = new MediaExtractor();
                audioIn.setDataSource(audio.getPath());
                audioFormat = selectTrack(audioIn, "audio/");
            }
            muxer = new MediaMuxer(output.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The rotation hint and every addTrack must come before muxer.start, because
            // MediaMuxer accepts no new tracks or hints once started.
            if (videoFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(videoFormat.getInteger(MediaFormat.KEY_ROTATION));
            }
            int videoTrack = muxer.addTrack(videoFormat);
            // -1 marks that no audio track was added, which skips the audio copy below.
            int audioTrack = audioFormat == null ? -1 : muxer.addTrack(audioFormat);
            muxer.start();
            // One direct buffer is reused for every sample of both tracks, so each sample has to
            // fit in its 1 MiB.
            ByteBuffer buffer = ByteBuffer.allocateDirect(SAMPLE_BUFFER_SIZE);
            // The video is copied whole first; end is its latest sample time in microseconds.
            long end = copySamples(videoIn, muxer, videoTrack, buffer, Long.MAX_VALUE);
            if (audioTrack >= 0) {
                // With cutAudio, music samples later than the last video sample are dropped, so a
                // last video sample at 9,966,000 µs keeps music up to that time; otherwise the
                // whole audio track is written.
                copySamples(audioIn, muxer, audioTrack, buffer, cutAudio ? end : Long.MAX_VALUE);
            }
            // stop finalises the MP4; done is set only after it returns, so any exception before
            // this leaves done false for the cleanup below.
            muxer.stop();
            done = true;
            return output.getPath();
        } finally {
            // Extractors and muxer are released on every path, success or failure, before the
            // output is judged.
            videoIn.release();
            if (audioIn != null) {
                audioIn.release();
            }
            if (muxer != null) {
                muxer.release();
            }
            // only a file this merge began is removed; a failure before the muxer leaves any
            // earlier take of the same name alone
            if (!done && muxer != null) {
                output.delete();
            }
        }
    }

    /** Selects the first track whose type starts with prefix and returns its format, or null. */
    private static MediaFormat selectTrack(MediaExtractor extractor, String prefix) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) {
                // Selecting the track makes readSampleData and advance walk only that track's
                // samples.
                extractor.selectTrack(i);
                return format;
            }
        }
        return null;
    }

    /** Copies the selected track's samples up to endUs; returns the last sample time written. */
    private static long copySamples(MediaExtractor in, MediaMuxer out, int track, ByteBuffer buffer, long endUs) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Stays 0 when the track has no samples at all.
        long last = 0;
        while (true) {
            buffer.clear();
            int size = in.readSampleData(buffer, 0);
            long time = in.getSampleTime();
            // readSampleData returns a negative size at the end of the stream; a sample exactly at
            // endUs is still written.
            if (size < 0 || time > endUs) {
                return last;
            }
            // Only the sync flag carries over, translated into the muxer's key-frame flag.
            int flags = (in.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            info.set(0, size, time, flags);
            out.writeSampleData(track, buffer, info);
            // The maximum rather than the latest time is kept, since presentation times need not
            // rise from one sample to the next.
            last = Math.max(last, time);
            in.advance();
        }
    }
}
