/*
 * Checks the music screen's list, download and playback against the test server. Setup makes every
 * media source report a 1000 ms duration and hooks a callback into the shared MusicPlayer that
 * records started paths. It then waits until the list holds the bundled tracks plus five server
 * rows. Rows are tapped through the RecyclerView so the screen's own click handling runs. A server
 * row's downloadState moves 0, 1, 2 as the assertions expect, and a second tap on a downloaded row
 * plays it. Teardown unhooks the callback and stops playback, because the player instance outlives
 * each test.
 */
package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.spoledge.aacplayer.MusicPlayer;
import com.torrorex.faceswaper.AppConfig;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.faceswaper.request.music.MusicListRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The music screen: local default tracks and the server's list, download of a track, playback. */
@RunWith(RobolectricTestRunner.class)
public class EditMusicActivityTest extends AppTest {
    /**
     * Paths reported by musicStarted, in order; read after a tap to confirm playback began.
     */
    private final List<String> started = new ArrayList<>();
    private final MusicPlayer.MusicCallback playerCallback = new MusicPlayer.MusicCallback() {
        @Override
        public void musicStarted(String path) {
            started.add(path);
        }

        @Override
        public void musicStoped(String path) {
        }
    };
    private EditMusicActivity activity;

    @Before
    public void openScreen() throws Exception {
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
        // playback can start under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MusicPlayer.getInstance().registerCallback(playerCallback);
        activity = Robolectric.buildActivity(EditMusicActivity.class).setup().get();
        // The row count is the bundled files plus five from the server list; waiting on it makes
        // the server rows present before any test taps them.
        await(() -> rows().getAdapter().getItemCount() == AppConfig.musicFiles.length + 5);
    }

    @After
    public void stopPlayer() {
        MusicPlayer.getInstance().unRegCallback(playerCallback);
        MusicPlayer.getInstance().stopPlayer("");
    }

    private RecyclerView rows() {
        return (RecyclerView) activity.findViewById(R.id.recyclerView);
    }

    /** Scrolls the row into view and taps it. */
    private void tap(int position) {
        // Scrolling and then idling lays the row out first; otherwise
        // findViewHolderForAdapterPosition returns null for a row that is off screen.
        rows().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        rows().findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private MusicItem item(int position) {
        return activity.musicList.get(position);
    }

    @Test
    public void showsDefaultTracksThenTheServersList() throws Exception {
        // Row 0 has id -1, and row 1's path is musicFiles[1] under aac_music in the files
        // directory, already holding data.
        assertEquals(-1, item(0).id);
        File firstDefault = new File(context.getFilesDir(), "aac_music/" + AppConfig.musicFiles[1]);
        assertEquals(firstDefault.getPath(), item(1).path);
        assertTrue(firstDefault.length() > 0);
        // Server rows start at index musicFiles.length; the first one has id 101 and is not yet
        // downloaded.
        int first = AppConfig.musicFiles.length;
        rows().scrollToPosition(first);
        ShadowLooper.idleMainLooper();
        TextView title = rows().findViewHolderForAdapterPosition(first).itemView.findViewById(R.id.tv_title);
        assertEquals("Sunny Walk", title.getText().toString());
        assertEquals(101, item(first).id);
        assertEquals(0, item(first).downloadState);
    }

    @Test
    public void serverTrackDownloadsThenPlays() throws Exception {
        final int position = AppConfig.musicFiles.length;
        tap(position);
        assertEquals(1, item(position).downloadState);
        await(() -> item(position).downloadState == 2);
        File track = new File(item(position).path);
        // The finished file has the expected 44 + 8000 bytes, and the _temp file used during the
        // download has been removed.
        assertEquals(44 + 8000, track.length());
        assertFalse(new File(track.getPath() + "_temp").exists());

        tap(position);
        await(() -> !started.isEmpty());
        assertEquals(track.getPath(), started.get(0));
        assertEquals(1, item(position).playState);
        // a list read back later knows the track is on the device
        assertEquals(2, new MusicListRequest(context).getCache().musicList.get(0).downloadState);
    }

    @Test
    public void failedDownloadCanBeTriedAgain() throws Exception {
        final int position = AppConfig.musicFiles.length;
        final int[] calls = {0};
        server.handle("music/track101.wav", call -> {
            // Post-increment trace: the first call throws, the second sees calls equal to 2 and
            // sends a short body, and the third returns 3000 bytes in full.
            if (calls[0]++ == 0) {
                throw new IOException("busy");
            }
            if (calls[0] == 2) {
                // cut short: 3000 of the 8000 bytes announced
                call.exchange.sendResponseHeaders(200, 8000);
                call.exchange.getResponseBody().write(new byte[3000]);
                return null;
            }
            return new byte[3000];
        });
        // The first two taps both fail. Each must reset the row to 0, show the failure toast and
        // leave no _temp file, so that a retry starts clean.
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            tap(position);
            await(() -> item(position).downloadState == 0);
            assertEquals(context.getString(R.string.txt_download_fail), ShadowToast.getTextOfLatestToast());
            assertFalse(new File(item(position).path + "_temp").exists());
        }

        tap(position);
        await(() -> item(position).downloadState == 2);
        // The third try keeps exactly the 3000 bytes the server sent.
        assertEquals(3000, new File(item(position).path).length());
    }
}
