/*
 * Opens SharePreviewActivity with a file path and a kind extra and checks both kinds. A photo must
 * be shown, offered in the share sheet only to activities that accept images, sent to the chosen
 * one and deleted after confirmation. A video must play on a provided surface, play again after
 * the screen returns, and open no sheet when no activity accepts it. Before opening the screen,
 * the tests register the receiving activity with the package manager and the video's media info
 * with the media player shadow.
 */
package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.share.ShareDialog2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/** The share preview: it shows the photo or plays the video it is given, shares it to the apps that take it, deletes it. */
@RunWith(RobolectricTestRunner.class)
public class SharePreviewActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A receiving activity known only to the package manager; it is never started, only named in
     * the sent intent.
     */
    private static final ComponentName CHAT = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");

    private SharePreviewActivity open(String path, String kind) {
        // The screen reads the file from "path" and chooses between photo and video from "kind".
        Intent intent = new Intent(context, SharePreviewActivity.class).putExtra("path", path).putExtra("kind", kind);
        return Robolectric.buildActivity(SharePreviewActivity.class, intent).setup().get();
    }

    @Test
    public void photoIsShownAndSentToTheAppChosenInTheShareSheet() throws Exception {
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(CHAT);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        // The filter accepts ACTION_SEND for image types only, which is why the video test finds
        // no receiving app.
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(CHAT, filter);
        File photo = new File(context.getCacheDir(), "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        // A 30 by 40 JPEG is enough to check that the preview decoded the real file.
        Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        SharePreviewActivity activity = open(photo.getPath(), "image");
        ImageView preview = (ImageView) activity.findViewById(R.id.preview_image);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_image_parent).getVisibility());
        // A height of 40 shows the bitmap was decoded from the file at full size.
        assertEquals(40, ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());

        activity.findViewById(R.id.share_ims_more).performClick();
        ShareDialog2 sheet = (ShareDialog2) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        GridView grid = (GridView) sheet.findViewById(R.id.gv_share);
        // There is exactly one entry, because the registered activity is the only one matching an
        // image share.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(CHAT, sent.getComponent());
        // The photo is shared as a file Uri in EXTRA_STREAM.
        assertEquals(Uri.fromFile(photo), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        // delete, confirmed in its dialog, removes the photo and closes the screen
        activity.findViewById(R.id.iv_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        assertFalse(photo.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoPlaysAgainAfterLeavingAndNoSheetOpensWhenNoAppTakesIt() throws Exception {
        File video = new File(context.getCacheDir(), "video.mp4");
        // An empty file is enough, since the player shadow takes its duration and behavior from
        // the registered media info.
        new FileOutputStream(video).close();
        // The media info gives a 2000 ms duration and a 0 ms preparation delay, so preparation
        // completes on the next looper idle.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));

        ActivityController<SharePreviewActivity> controller = Robolectric.buildActivity(SharePreviewActivity.class,
                new Intent(context, SharePreviewActivity.class).putExtra("path", video.getPath()).putExtra("kind", "video")).setup();
        SharePreviewActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_video_parent).getVisibility());
        TextureView view = (TextureView) activity.findViewById(R.id.preview_video);
        // The surface callback is called by hand because no real surface is created here, and the
        // screen starts playback from this callback.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 720, 1280);
        shadowOf(Looper.getMainLooper()).idle();
        // mediaPlayer is private, so it is read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertTrue(player.isPlaying());
        // left for another app and back, the surface kept: the new player plays the video again
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        player = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertTrue(player.isPlaying());

        // Clears the remembered dialog so that a null afterwards proves this click opened none.
        ShadowDialog.reset();
        activity.findViewById(R.id.share_ims_more).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
