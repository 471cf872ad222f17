/*
 * Covers the post detail screen, PostInfo2Activity, and the standalone feed, Community2Activity.
 * Each test has two server users and is logged in locally as the first. Posts are added to
 * CommunityArea and copied into list items by listed(). UserManager.setPostList hands them over,
 * and the detail screen picks one by the index in POST_INFO_KEY. Pages are made by the pager on
 * the looper, so tests await the adapter's holders before touching them. Media playback runs on
 * Robolectric's ShadowMediaPlayer, with durations registered per file path.
 */
package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.adapter.CommunityAdapter;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.net.sendgift.SendGiftRequest;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import server.AccountArea;
import server.CommunityArea;
import server.GiftArea;

/** The post detail screen and the standalone community screen. */
@RunWith(RobolectricTestRunner.class)
public class CommunityActivitiesTest extends AppTest {
    private CommunityArea community;
    private AccountArea.User ann, bob;

    @Before
    public void addUsers() {
        community = server.area(CommunityArea.class);
        ann = server.area(AccountArea.class).addUser("ann@example.com", "Ann", "pw");
        bob = server.area(AccountArea.class).addUser("bob@example.com", "Bob", "pw");
        // A local login only, so the saved user has no server token.
        logIn(ann);
    }

    /**
     * Climbs from the holder's like view to the page that is a direct child of the ViewPager, then
     * reads that page's title. A view outside any pager ends the loop with a null or cast failure.
     */
    private static String title(CommunityAdapter.PageHolder holder) {
        View page = holder.like;
        while (!(page.getParent() instanceof ViewPager)) {
            page = (View) page.getParent();
        }
        return ((TextView) page.findViewById(R.id.tv_title)).getText().toString();
    }

    private static CommunityPost listed(CommunityArea.Post post) {
        CommunityPost item = new CommunityPost();
        item.id = post.id;
        item.userId = post.userId;
        item.title = post.title;
        item.videoUrl = post.videoUrl;
        // The name matches the cache files the tests create under the media cache directory. For
        // example, post id 7 gives "post_7.mp4".
        item.fileName = "post_" + post.id + ".mp4";
        return item;
    }

    @Test
    public void aListedPostOpensAtItsPlaceAndALikeCountsOnce() throws Exception {
        final CommunityArea.Post first = community.addPost(bob.id, "first", "v", null);
        final CommunityArea.Post second = community.addPost(bob.id, "second", "v", null);
        List<CommunityPost> list = new ArrayList<>();
        list.add(listed(first));
        list.add(listed(second));
        UserManager.getInstance().setPostList(list);
        final PostInfo2Activity detail = Robolectric.buildActivity(PostInfo2Activity.class,
                new Intent(context, PostInfo2Activity.class).putExtra(PostInfo2Activity.POST_INFO_KEY, 1)).setup().get();
        await(() -> detail.adapter.getHolder(1) != null);
        assertEquals(1, detail.viewPager.getCurrentItem());
        assertEquals("second", title(detail.adapter.getHolder(1)));
        // the detail hides the post's more button, and with it its word
        ArrayList<View> shown = new ArrayList<>();
        // Finds any view whose text matches the "more" label. An empty result means none is shown.
        detail.adapter.getHolder(1).optionLayout.findViewsWithText(shown, context.getString(R.string.label_more), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(shown.isEmpty());

        detail.adapter.getHolder(1).like.performClick();
        // A second click on the same like.
        detail.adapter.getHolder(1).like.performClick();
        // The server count must reach 1 and stay there: two clicks count one like.
        await(() -> second.likeCount() == 1);
        assertEquals("1", detail.adapter.getHolder(1).likeCount.getText().toString());
        assertEquals(0, first.likeCount());
    }

    @Test
    public void aDownloadEndingAfterASwipeLeavesTheShownPagePlaying() throws Exception {
        // The first video's route blocks until the latch opens, so its download is still in flight
        // during the swipe.
        final CountDownLatch served = new CountDownLatch(1);
        server.handle("first.mp4", call -> {
            served.await();
            return new byte[1000];
        });
        CommunityArea.Post first = community.addPost(bob.id, "first", server.baseUrl() + "first.mp4", null);
        CommunityArea.Post second = community.addPost(bob.id, "second", "v", null);
        List<CommunityPost> list = new ArrayList<>();
        list.add(listed(first));
        list.add(listed(second));
        // the second post's video is in the cache already
        File media = new File(Environment.getExternalStorageDirectory(), "toolwiz/faceswap/cache/media");
        media.mkdirs();
        final File firstFile = new File(media, list.get(0).fileName);
        final File secondFile = new File(media, list.get(1).fileName);
        // An empty file marked CACHED gives the second post a cached video with no download.
        new FileOutputStream(secondFile).close();
        list.get(1).cacheState = CommunityPost.CacheState.CACHED;
        // a minute long, so the looping player does not wrap round while the test runs
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(firstFile.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(secondFile.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        UserManager.getInstance().setPostList(list);
        final PostInfo2Activity detail = Robolectric.buildActivity(PostInfo2Activity.class,
                new Intent(context, PostInfo2Activity.class).putExtra(PostInfo2Activity.POST_INFO_KEY, 0)).setup().get();
        await(() -> detail.adapter.getHolder(1) != null);
        // both pages' surfaces are up, as on a device
        ReflectionHelpers.setField(detail.adapter.getHolder(0).preview, "mSurface", new SurfaceTexture(0));
        ReflectionHelpers.setField(detail.adapter.getHolder(1).preview, "mSurface", new SurfaceTexture(0));

        // swiped on while the first video still downloads: the second plays, and goes on playing when the first arrives
        detail.viewPager.setCurrentItem(1);
        // The second post's video must start while the first is still downloading.
        await(() -> shadowOf(detail.mediaPlayer).getState() == ShadowMediaPlayer.State.STARTED);
        // Releases the held response, so the first download completes after the swipe.
        served.countDown();
        // Page 0's progress layout hiding marks the first download as finished.
        await(() -> detail.adapter.getHolder(0).progressLayout.getVisibility() == View.GONE);
        // The player must still hold the second file and still be playing.
        assertEquals(DataSource.toDataSource(secondFile.getPath()), shadowOf(detail.mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(detail.mediaPlayer).getState());
    }

    @Test
    public void aMessageOpensItsPostFromTheServerWithItsBarrage() throws Exception {
        CommunityArea.Post post = community.addPost(bob.id, "clip", "v", null);
        // Gives the sender gold before the gift is sent.
        ann.gold = 10;
        // Fire and forget on a fresh queue. The server's gift record is what the test waits on.
        new HttpRequestQueue().addRequest(new SendGiftRequest(context, ann.id, bob.id, post.id, 1));
        await(() -> server.area(GiftArea.class).records().size() == 1);
        final PostInfo2Activity detail = Robolectric.buildActivity(PostInfo2Activity.class,
                new Intent(context, PostInfo2Activity.class).putExtra("from", "message").putExtra("postid", post.id))
                .setup().get();
        await(() -> detail.adapter.getCount() == 1 && detail.adapter.getHolder(0) != null);
        assertEquals("clip", title(detail.adapter.getHolder(0)));
        // Waits for the barrage list to hold three items.
        await(() -> detail.adapter.getHolder(0).barrageList.getAdapter().getItemCount() == 3);
    }

    @Test
    public void theStandaloneFeedShowsPostsAndItsFollowTabAsksALoggedOutUserToLogIn() throws Exception {
        // Logged out, so the follow tab must send the user to log in.
        logOut();
        community.addPost(bob.id, "bob's", "v", null);
        org.robolectric.android.controller.ActivityController<Community2Activity> controller =
                Robolectric.buildActivity(Community2Activity.class).setup();
        final Community2Activity feed = controller.get();
        // The featured fragment's view exists and its pager holds the one post.
        await(() -> feed.featuredFragment.getView() != null
                && ((ViewPager) feed.featuredFragment.getView().findViewById(R.id.vvp)).getAdapter().getCount() == 1);

        feed.followTab.performClick();
        assertEquals(1, feed.viewPager.getCurrentItem());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
        // logged in from there, the user's unread message shows the badge back on the feed
        assertTrue(send(new com.torrorex.faceswaper.net.actionlog.ActionLogRequest(context, bob.id, bob.name, ann.id, 0, 2)) != null);
        logIn(ann);
        // The local login is announced, and the pause and resume lets the feed reload its message
        // state.
        UserManager.getInstance().notifyLogin();
        controller.pause().resume();
        await(() -> feed.messageBadge.getVisibility() == View.VISIBLE);
        // The first back press does not finish the feed. The second one does.
        feed.onBackPressed();
        assertFalse(feed.isFinishing());
        feed.onBackPressed();
        assertTrue(feed.isFinishing());
    }
}
