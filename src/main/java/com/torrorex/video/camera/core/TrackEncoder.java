/*
 * write pushes raw bytes into the codec and, after each push, drains whatever encoded output is
 * ready into the muxer without waiting. The muxer can start only once the codec's output format is
 * known, so the single track is added on the first output event. finish queues end of stream,
 * drains with waits until the codec signals the end, then stops and releases both objects, after
 * which the instance is done. Nothing here is synchronized; its callers use it from one thread or
 * under their own lock.
 */
package com.torrorex.video.camera.core;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One encoder (MediaCodec) whose output goes, as the single track, into an MP4 file (MediaMuxer).
 * Used for the video and for the microphone record file of a take.
 */
final class TrackEncoder {
    private static final String TAG = "TrackEncoder";
    /**
     * Each wait for a buffer lasts up to 10 ms; with MAX_TRIES, this limits a stalled write or the
     * final drain to about one second of waiting.
     */
    private static final long TIMEOUT_US = 10000;
    private static final int MAX_TRIES = 100;

    private final MediaCodec codec;
    private final MediaMuxer muxer;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * -1 until the muxer has started, so it also serves as the started flag for finish.
     */
    private int track = -1;

    TrackEncoder(MediaFormat format, File file, int orientation) throws IOException {
        muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // Stored as a rotation flag in the file; the pixels themselves are not turned.
        muxer.setOrientationHint(orientation);
        codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /**
     * Encodes length bytes of raw media taken at ptsUs. Data larger than an input buffer goes in
     * parts; after MAX_TRIES waits for a free input buffer the rest is dropped.
     */
    void write(byte[] data, int length, long ptsUs) {
        int offset = 0;
        int tries = 0;
        while (offset < length && tries < MAX_TRIES) {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                tries++;
                // Draining while no input buffer is free lets the codec hand buffers back.
                drain(false);
                continue;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            // All parts of one chunk carry the same ptsUs.
            int size = Math.min(input.remaining(), length - offset);
            input.put(data, offset, size);
            codec.queueInputBuffer(index, 0, size, ptsUs, 0);
            offset += size;
        }
        drain(false);
    }

    /** Ends the stream, writes what the encoder still holds and closes the file. */
    void finish() {
        try {
            int index = codec.dequeueInputBuffer(TIMEOUT_US);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            drain(true);
            codec.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "finish", e);
        }
        codec.release();
        try {
            // A muxer that never started has nothing to stop, and stop on it would throw; release
            // runs either way.
            if (track >= 0) {
                muxer.stop();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "muxer stop", e);
        }
        muxer.release();
    }

    private void drain(boolean end) {
        int tries = 0;
        while (tries < MAX_TRIES) {
            // Mid-stream it polls without waiting and leaves at the first empty answer; at the end
            // it waits up to 10 ms each time and counts only empty answers toward MAX_TRIES.
            int index = codec.dequeueOutputBuffer(info, end ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                startMuxer();
            } else if (index >= 0) {
                // A buffer that arrives first also starts the muxer, since writeSampleData needs a
                // started muxer and a track.
                startMuxer();
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec data also travels in the output format given to the muxer.
                    info.size = 0;
                }
                if (info.size > 0) {
                    ByteBuffer output = codec.getOutputBuffer(index);
                    // Position and limit are set to the reported range, because writeSampleData
                    // reads between them.
                    output.position(info.offset);
                    output.limit(info.offset + info.size);
                    muxer.writeSampleData(track, output, info);
                }
                codec.releaseOutputBuffer(index, false);
                // The end-of-stream buffer is the last one, so draining stops there without
                // further waits.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!end) {
                    return;
                }
                tries++;
            }
        }
    }

    private void startMuxer() {
        if (track < 0) {
            // The output format is read once, because a started muxer accepts no new tracks.
            track = muxer.addTrack(codec.getOutputFormat());
            muxer.start();
        }
    }
}
