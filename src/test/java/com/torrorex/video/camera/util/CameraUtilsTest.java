package com.torrorex.video.camera.util;

import android.content.Context;
import android.media.MediaFormat;

import com.torrorex.video.camera.core.CameraConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

    @Test
    public void mergedVideoCarriesOnlyTheChosenAudio() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File take = new File(context.getFilesDir(), CameraConfig.RECORD_DIR);
        File movies = new File(context.getFilesDir(), "movies");
        movies.mkdirs();
        // Robolectric's MediaExtractor reads no MP4: it serves the tracks registered for a path.
        File video = track(take, CameraConfig.VIDEO_FILE, MediaFormat.createVideoFormat("video/avc", 4, 2), 1, 2, 3, 4);
        track(take, CameraConfig.AUDIO_FILE, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), 5, 6);
        File music = track(context.getFilesDir(), "song.m4a", MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), 7, 8, 9);

        // Robolectric's MediaMuxer writes the samples' bytes one after another.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6},
                read(CameraUtils.stitchVideo(context, take.getPath(), movies.getPath(), false)));
        assertArrayEquals(new byte[]{1, 2, 3, 4, 7, 8, 9},
                read(CameraUtils.stitchVideoWithMusic(context, take.getPath(), music.getPath(), movies.getPath())));
        assertArrayEquals(new byte[]{1, 2, 3, 4},
                read(CameraUtils.stitchVideo(context, take.getPath(), movies.getPath(), true)));

        CameraUtils.clearRecordFiles(context, true, true);
        int saved = movies.list().length;
        try {
            CameraUtils.stitchVideo(context, new File(movies, "none").getPath(), movies.getPath(), false);
            fail("merged a take that has no video");
        } catch (IOException expected) {
            assertEquals(saved, movies.list().length);
        }
        assertEquals(false, video.exists() || take.exists());
    }

    public static File track(File dir, String name, MediaFormat format, int... samples) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        file.createNewFile();
        byte[] data = new byte[samples.length];
        for (int i = 0; i < samples.length; i++) {
            data[i] = (byte) samples[i];
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, data);
        return file;
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }
}
