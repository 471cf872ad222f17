/*
 * Tests reviewing posts on CommunityManagerActivity. Before each test there is a reviewer and an
 * author with two posts, whose media URLs point at the server's storage/none route. open() sets
 * the server's admin flag as asked but always saves the local user as an admin. It then opens the
 * profile editor, clicks its admin row and builds the manager from the intent that click started,
 * so the server alone decides review rights. The tests cover passing and rejecting posts, deleting
 * the reviewer's own post, liking across sign-out and login elsewhere, retrying failed playback,
 * and refusal for a non-reviewer.
 */
package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.adapter.CommunityAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import server.AccountArea;
import server.CommunityArea;

/** Reviewing posts on the community manager screen. */
@RunWith(RobolectricTestRunner.class)
public class CommunityManagerTest extends AppTest {
    private CommunityArea community;
    private AccountArea.User me;
    private CommunityArea.Post newer;
    private CommunityManagerActivity manager;

    @Before
    public void addPosts() {
        community = server.area(CommunityArea.class);
        AccountArea accounts = server.area(AccountArea.class);
        me = accounts.addUser("rita@example.com", "Rita", "secret");
        int author = accounts.addUser("ann@example.com", "Ann", "secret").id;
        // Only the playback test gives this route an answer. Elsewhere the video downloads may
        // fail, which is why toasts are searched rather than read last.
        String media = server.baseUrl() + "storage/none";
        community.addPost(author, "older", media + ".mp4", media + ".jpg");
        // Added last. After the other post is rejected, it is the one left.
        newer = community.addPost(author, "newer", media + ".mp4", media + ".jpg");
    }

    /** Opens the manager from the profile editor's admin row; the app thinks the user may review. */
    private View open(boolean admin) throws Exception {
        // The server's flag follows the argument.
        me.isAdmin = admin;
        UserInfo user = info(me);
        // The local flag is always true, so the editor shows the admin row whatever the server
        // allows.
        user.isAdmin = true;
        UserManager.getInstance().saveUserInfo(context, user);
        EditorPersonalActivity editor = Robolectric.buildActivity(EditorPersonalActivity.class).setup().get();
        editor.findViewById(R.id.layout_admin).performClick();
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(CommunityManagerActivity.class.getName(), next.getComponent().getClassName());
        manager = Robolectric.buildActivity(CommunityManagerActivity.class, next).setup().get();
        // The fragment's root view, which holds the pager and the review buttons.
        return manager.managerFragment.getView();
    }

    /** The pager's page for a post, once the pager has made it. */
    private static CommunityAdapter.PageHolder page(final ViewPager pager, final int index) throws Exception {
        // Awaits, then fetches the holder again for the caller.
        await(() -> ((CommunityAdapter) pager.getAdapter()).getHolder(index) != null);
        return ((CommunityAdapter) pager.getAdapter()).getHolder(index);
    }

    @Test
    public void reviewerPassesOnePostAndRejectsTheOther() throws Exception {
        View screen = open(true);
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.vvp);
        await(() -> pager.getAdapter().getCount() == 2);

        // the newest post is on screen: pass it, and it leaves the review list
        screen.findViewById(R.id.layout_examine).performClick();
        // A passed post leaves the review list, dropping the count from 2 to 1.
        await(() -> pager.getAdapter().getCount() == 1);
        // the shown post's video download may fail and toast after it, so look through every toast
        assertTrue(ShadowToast.showedToast(context.getString(R.string.txt_examine_success)));

        // flush rejects the one left, which leaves the feed
        screen.findViewById(R.id.layout_flush).performClick();
        // The rejected post is removed from the server, leaving only the newer one.
        await(() -> community.posts().size() == 1);
        assertEquals(newer, community.posts().get(0));
    }

    @Test
    public void reviewerDeletesOwnPost() throws Exception {
        // A third post, by the reviewer, reusing the newer post's media URLs.
        final CommunityArea.Post own = community.addPost(me.id, "mine", newer.videoUrl, newer.thumbUrl);
        View screen = open(true);
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.vvp);
        View shown = page(pager, 0).like;
        // Climbs to the pager's direct child, the page that holds the more button.
        while (shown.getParent() != pager) {
            shown = (View) shown.getParent();
        }
        shown.findViewById(R.id.iv_more).performClick();
        // The first action in the dialog the more button opens.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_action_1).performClick();
        await(() -> pager.getAdapter().getCount() == 2 && community.post(own.id) == null);   // the server is read once it has answered
        assertTrue(ShadowToast.showedToast(context.getString(R.string.txt_del_success)));
    }

    /** Signed out on another screen, a like asks to log in; logged in again, it counts. */
    @Test
    public void likeFollowsSignOutAndLoginElsewhere() throws Exception {
        View screen = open(true);
        CommunityAdapter.PageHolder shown = page((ViewPager) screen.findViewById(R.id.vvp), 0);
        // Signs out through a second editor instance, not through the manager screen.
        Robolectric.buildActivity(EditorPersonalActivity.class).setup().get().findViewById(R.id.tv_sign_up).performClick();
        shown.like.performClick();
        // Signed out, a like only asks to log in, and the server count stays 0.
        assertTrue(ShadowToast.showedToast(context.getString(R.string.txt_to_login)));
        assertEquals(0, newer.likeCount());

        // A real login through the screen, which saves a session token.
        assertEquals(null, AccountTest.login("rita@example.com", "secret"));
        shown.like.performClick();
        await(() -> newer.likeCount() == 1);
        // the day's first like pays the like task
        await(() -> UserManager.getInstance().getUserInfo(context).gold == 2);
    }

    /** A cached video the player fails on is tried once more; one it cannot read is downloaded again. */
    @Test
    public void failedPlaybackRetriesOnceAndUnreadableVideoIsDownloadedAgain() throws Exception {
        // Serves 1000 zero bytes, so the video download succeeds and the cached file appears.
        server.handle("storage/none.mp4", call -> new byte[1000]);
        // The cache path built from the post id, such as post_7.mp4 under the media cache
        // directory.
        final File cached = new File(Environment.getExternalStorageDirectory(), "toolwiz/faceswap/cache/media/post_" + newer.id + ".mp4");
        View screen = open(true);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.vvp);
        await(() -> cached.exists());
        for (int what : new int[] {MediaPlayer.MEDIA_ERROR_SERVER_DIED, MediaPlayer.MEDIA_ERROR_UNKNOWN}) {
            // A 1000 ms video with the error scheduled at 100 ms, registered for the cached path,
            // so each attempt fails at 100 ms.
            ShadowMediaPlayer.MediaInfo video = new ShadowMediaPlayer.MediaInfo(1000, 0);
            video.scheduleErrorAtOffset(100, what, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), video);
            // the user swipes away and back to the post, and its page's surface comes up
            pager.setCurrentItem(1);
            pager.setCurrentItem(0);
            // Idles the looper so the pager makes page 0 again before its surface is reported.
            shadowOf(Looper.getMainLooper()).idle();
            page(pager, 0).preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
            // Three seconds of looper time cover both attempts, each failing at 100 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // the player failed, was tried once more, failed again and was left stopped
            assertEquals(ShadowMediaPlayer.State.IDLE,
                    shadowOf((MediaPlayer) ReflectionHelpers.getField(manager.managerFragment, "mediaPlayer")).getState());
            // only the unknown error deletes the cached file
            assertEquals(what != MediaPlayer.MEDIA_ERROR_UNKNOWN, cached.exists());
        }
        // The unknown error deleted the cache, so returning to the post must download the video
        // again.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        await(() -> cached.exists());
    }

    /** Rights are the server's: a user it does not let review gets no list. */
    @Test
    public void userWithoutReviewRightsIsRefused() throws Exception {
        final View screen = open(false);
        // With server rights refused, the manager shows its empty view and toasts the refresh
        // failure, and both posts remain on the server.
        await(() -> screen.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.txt_refresh_posts_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(2, community.posts().size());
    }
}
