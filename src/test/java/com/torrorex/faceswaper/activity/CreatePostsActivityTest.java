/*
 * Drives the post-creation screen from start to finish against the test server. Each case logs in
 * a fresh author and opens the screen with a media path and a kind extra. It then types a caption,
 * taps send, and checks the toast, whether the screen closed, and what the server stored. The post
 * helper is the shared path for the first two tests and polls the screen's progressDialog field.
 * The timeout test instead blocks the token endpoint to keep the upload open, then steps virtual
 * time past the loading dialog's own limit.
 */
package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.dialog.LoadingDialog;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.net.postlist.PostListResponse;
import com.torrorex.faceswaper.request.hot.HotPostsRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.AccountArea;
import server.CommunityArea;

/** Posting from the post screen: caption, upload of the media and its cover, release. */
@RunWith(RobolectricTestRunner.class)
public class CreatePostsActivityTest extends AppTest {
    /**
     * Server account created before every test; its id and gold are read back after posting to
     * check where the posts and the reward went.
     */
    private AccountArea.User author;

    /**
     * Runs before each test, so every case posts as a known, logged-in server user with no earlier
     * posts.
     */
    @Before
    public void logInAuthor() {
        author = server.area(AccountArea.class).addUser("ann@example.com", "Ann", "secret");
        logIn(author);
    }

    /** Types the caption, taps send and waits for the screen to settle; true when it closed. */
    private boolean post(String path, int kind, String caption) throws Exception {
        // Kind 0 is used for a photo and 1 for a video throughout these tests, and the path is a
        // file in the cache directory.
        Intent intent = new Intent(context, CreatePostsActivity.class).putExtra("path", path).putExtra("kind", kind);
        CreatePostsActivity activity = Robolectric.buildActivity(CreatePostsActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_say)).setText(caption);
        activity.findViewById(R.id.iv_share).performClick();
        // Polls for at most 500 rounds of 10 ms, about 5 seconds of real time, while the upload
        // runs. Idling the looper each round delivers any posted result that would hide the
        // dialog.
        for (int i = 0; i < 500 && activity.progressDialog.isShowing(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One last idle lets the toast and finish call posted after the dialog closes run before
        // isFinishing is read.
        ShadowLooper.idleMainLooper();
        return activity.isFinishing();
    }

    /**
     * Writes a JPEG at quality 90 when an image is given, otherwise 2048 zero bytes, so the path
     * exists with a non-empty body.
     */
    private File file(String name, Bitmap image) throws Exception {
        File file = new File(context.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        if (image != null) {
            image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } else {
            out.write(new byte[2048]);
        }
        out.close();
        return file;
    }

    @Test
    public void photoAndVideoArePostedWithCaptionMediaAndCover() throws Exception {
        Bitmap frame = Bitmap.createBitmap(32, 48, Bitmap.Config.ARGB_8888);
        File photo = file("photo.jpg", frame);
        assertTrue(post(photo.getPath(), 0, "My photo"));
        assertEquals(context.getString(R.string.txt_release_success), ShadowToast.getTextOfLatestToast());

        File video = file("video.mp4", null);
        // Registers the frame for the video's path at time 0, so a cover frame can be read from
        // the file even though its bytes are not a real video.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 0, frame);
        assertTrue(post(video.getPath(), 1, "My video"));

        // The hot feed lists newest first, so the video, posted second, comes before the photo.
        List<CommunityPost> feed = ((PostListResponse) send(new HotPostsRequest(context))).posts;
        assertEquals(2, feed.size());
        assertEquals("My video", feed.get(0).title);
        assertEquals("My photo", feed.get(1).title);
        for (CommunityPost post : feed) {
            assertEquals(author.id, post.userId);
            // Both the photo and the video carry their media in videoUrl under the server's
            // storage prefix; the assertion message prints the actual URL when it doesn't match.
            assertTrue(post.videoUrl, post.videoUrl.startsWith(server.baseUrl() + "storage/"));
            assertNotNull(post.thumbUrl);
        }
        assertTrue(feed.get(0).videoUrl.endsWith(".mp4"));
        // The server side agrees: exactly two posts are stored for the author.
        assertEquals(2, server.area(CommunityArea.class).postsOf(author.id).size());
        // the video did the daily "share a video" task
        assertEquals(10, author.gold);
    }

    @Test
    public void longCaptionAndFailedUploadAreRefused() throws Exception {
        File photo = file("photo.jpg", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        StringBuilder caption = new StringBuilder();
        // Builds a 141-character caption, which the screen must refuse with the "too long" toast
        // while staying open.
        for (int i = 0; i < 141; i++) {
            caption.append('a');
        }
        assertFalse(post(photo.getPath(), 0, caption.toString()));
        assertEquals(context.getString(R.string.txt_say_something_long), ShadowToast.getTextOfLatestToast());

        // the file is gone before it could be uploaded
        assertFalse(post(new File(context.getCacheDir(), "gone.mp4").getPath(), 1, "Lost"));
        // A missing file fails at the upload step: the screen stays open and shows the
        // photo-upload failure toast, even though the kind is video.
        assertEquals(context.getString(R.string.toast_upload_photo_fail), ShadowToast.getTextOfLatestToast());

        // a user the server does not know: the release is refused, and "posted" is not claimed
        UserManager.getInstance().getUserInfo(context).id = author.id + 1;
        // With an id the server does not know, the screen still closes, but only the generic
        // upload failure is shown and no post with id 1 is stored.
        assertTrue(post(photo.getPath(), 0, "Stranger"));
        assertEquals(context.getString(R.string.toast_upload_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast(context.getString(R.string.txt_release_success)));
        assertNull(server.area(CommunityArea.class).post(1));
    }

    @Test
    public void uploadingDialogClosesItselfWhenTheServerDoesNotAnswer() throws Exception {
        // Holds the token request open for up to 10 seconds and then returns nothing; the
        // countDown at the end of the test frees the server thread.
        final CountDownLatch answer = new CountDownLatch(1);
        server.handle("app/gettoken.php", call -> {
            answer.await(10, TimeUnit.SECONDS);
            return null;
        });
        File photo = file("photo.jpg", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Intent intent = new Intent(context, CreatePostsActivity.class).putExtra("path", photo.getPath()).putExtra("kind", 0);
        CreatePostsActivity activity = Robolectric.buildActivity(CreatePostsActivity.class, intent).setup().get();
        activity.findViewById(R.id.iv_share).performClick();
        // Advances virtual time to one second short of LoadingDialog.DEFAULT_TIMEOUT, when the
        // dialog must still show. The final 1000 ms then makes it dismiss itself while the request
        // is still blocked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LoadingDialog.DEFAULT_TIMEOUT - 1000));
        assertTrue(activity.progressDialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(activity.progressDialog.isShowing());
        answer.countDown();
    }
}
