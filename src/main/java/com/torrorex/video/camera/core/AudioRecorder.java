/*
 * startRecording launches one worker thread that owns the microphone and encoder for the whole
 * take, and the volatile recording flag is the only signal between the threads. stopRecording
 * clears the flag and joins the worker, whose loop ends after its current read; its finally then
 * stops the microphone and finishes the audio file. Each take captures the config that is current
 * at its start, so setConfig during a take affects only the next take. A failure in the worker is
 * logged and ends the take.
 */
package com.torrorex.video.camera.core;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;

/**
 * Records the microphone (AudioRecord), AAC encoded, to the take's audio file while a take runs.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;

    private CameraConfig config;
    private volatile boolean recording;
    private Thread thread;

    public AudioRecorder(CameraConfig config) throws IOException {
        // Fails at construction when the record folder cannot be made, before any take starts.
        config.prepareRecordDir();
        this.config = config;
    }

    public void setConfig(CameraConfig config) {
        this.config = config;
    }

    public boolean isRecording() {
        return recording;
    }

    public synchronized void startRecording() {
        if (recording) {
            return;
        }
        recording = true;
        final CameraConfig take = config;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(take);
            }
        }, TAG);
        thread.start();
    }

    /** Stops the take and returns once the audio file is complete. */
    public synchronized void stopRecording() {
        recording = false;
        if (thread != null) {
            try {
                // Waits until the worker has finished the file, so the caller can use it straight
                // away; this blocks for the rest of one read plus the encoder's finish.
                thread.join();
            } catch (InterruptedException e) {
                // The interrupt flag is set again for the caller; the thread reference is still
                // cleared, so the worker may outlive this call.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
    }

    public void release() {
        stopRecording();
    }

    private void record(CameraConfig take) {
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // At least 4096 bytes, which is 2048 mono 16-bit samples or about 46 ms at 44100 Hz.
        byte[] pcm = new byte[Math.max(minSize, 4096)];
        AudioRecord mic = null;
        TrackEncoder encoder = null;
        try {
            take.prepareRecordDir();
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, pcm.length);
            encoder = new TrackEncoder(format, take.getAudioFile(), 0);
            mic = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, pcm.length * 2);
            mic.startRecording();
            long start = System.nanoTime();
            long samples = 0;
            while (recording) {
                int read = mic.read(pcm, 0, pcm.length);
                if (read < 0) {
                    throw new IOException("AudioRecord.read " + read);
                }
                // The timestamp comes from the samples written so far, not from the clock: after
                // 44100 samples the next chunk is stamped 1000000 µs.
                encoder.write(pcm, read, samples * 1000000L / SAMPLE_RATE);
                // Each 16-bit mono sample takes two bytes.
                samples += read / 2;
                // read blocks until the samples are there; a source that answers at once is kept
                // to real time so the track matches the take's length.
                long ahead = samples * 1000L / SAMPLE_RATE - (System.nanoTime() - start) / 1000000L;
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "record", e);
        } finally {
            if (mic != null) {
                try {
                    // stop throws when the recorder never started; release runs either way.
                    mic.stop();
                } catch (IllegalStateException e) {
                    Log.e(TAG, "stop", e);
                }
                mic.release();
            }
            if (encoder != null) {
                encoder.finish();
            }
            // Cleared here as well, so a take that ended on an error reads as stopped.
            recording = false;
        }
    }
}
