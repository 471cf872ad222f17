/*
 * Checks that DataLoaderImpl.load still answers its callback exactly once when a plain file
 * already occupies the aac_music path under the files directory. The single list it delivers must
 * hold one item, whose id is -1.
 */
package com.torrorex.faceswaper.loader;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torrorex.faceswaper.model.MusicItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLoaderImplTest {

    /** The splash screen waits for the list, so it comes even when no track can be installed. */
    @Test
    public void answersWhenTheTracksCannotBeInstalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new File(context.getFilesDir(), "aac_music").createNewFile();
        final List<List<MusicItem>> answers = new ArrayList<>();
        new DataLoaderImpl().load(context, new Handler(Looper.getMainLooper()), answers::add);
        // Polls up to 500 times, about 5 s in all, idling the main looper each round so an answer
        // posted through the main-looper handler gets delivered.
        for (int i = 0; i < 500 && answers.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(1, answers.size());
        assertEquals(1, answers.get(0).size());
        assertEquals(-1, answers.get(0).get(0).id);
    }
}
