/*
 * Tests CommunityFragment inside a plain FragmentActivity against the server areas of AppTest.
 * Each test seeds users and posts in AccountArea and CommunityArea, opens the feed with a `type`
 * argument, and waits until the first page's holder exists or the empty view shows. It then drives
 * the feed with clicks, touch events and requests, and checks both the views and what the server
 * recorded. page() climbs from a holder's view to the ViewPager child that holds that page,
 * store() uploads bytes through the server's token and storage endpoints, and texts() collects the
 * text of a view tree depth-first.
 */
package com.torrorex.faceswaper.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.activity.LoginActivity;
import com.torrorex.faceswaper.adapter.CommunityAdapter;
import com.torrorex.faceswaper.dialog.BottomTipsDialog;
import com.torrorex.faceswaper.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import server.AccountArea;
import server.CommunityArea;
import server.GiftArea;

/** The community feed, driven as a user would: pages of the server's posts, like, report, delete, video. */
@RunWith(RobolectricTestRunner.class)
public class CommunityFragmentTest extends AppTest {
    /**
     * Holds the posts, follows, likes and reports that the tests seed and read back.
     */
    private CommunityArea community;
    private AccountArea.User ann, bob;
    /**
     * Replaced by each open(), so getNextStartedActivity reads the activity of the feed opened
     * last.
     */
    private FragmentActivity activity;

    @Before
    public void addUsers() {
        // Two users for every test: `bob` usually owns the posts, and `ann` logs in where a test
        // needs it.
        community = server.area(CommunityArea.class);
        ann = server.area(AccountArea.class).addUser("ann@example.com", "Ann", "pw");
        bob = server.area(AccountArea.class).addUser("bob@example.com", "Bob", "pw");
    }

    private CommunityFragment open(int type) throws Exception {
        // A new host activity for each call, so a feed opened again after logIn starts fresh.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final CommunityFragment fragment = new CommunityFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        // commitNow creates the view at once, so the await below can read the adapter and the
        // empty view.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // The second condition lets a feed with no posts pass as well.
        await(() -> fragment.adapter.getHolder(0) != null || fragment.emptyView.isShown());
        return fragment;
    }

    /** The page's root view: the pager's child that holds the page's views. */
    private static android.view.View page(CommunityFragment fragment, int index) {
        // Starts at the holder's like view, so it throws a NullPointerException if the page at
        // `index` has not been created yet.
        android.view.View view = fragment.adapter.getHolder(index).like;
        // Climbs until the parent is the pager; the view reached is the page's root.
        while (!(view.getParent() instanceof android.support.v4.view.ViewPager)) {
            view = (android.view.View) view.getParent();
        }
        return view;
    }

    private static String title(CommunityFragment fragment, int index) {
        return ((TextView) page(fragment, index).findViewById(R.id.tv_title)).getText().toString();
    }

    /** Uploads bytes to the storage area and answers the URL they are served at. */
    private String store(String key, byte[] bytes) throws Exception {
        // A GET on the token endpoint; its JSON body's "token" field is needed for the upload.
        String token = new com.google.gson.JsonParser().parse(read(new URL(server.baseUrl() + "app/gettoken.php")
                .openConnection())).getAsJsonObject().get("token").getAsString();
        // The key goes into the query as it is, with no encoding, so it must already be URL-safe.
        HttpURLConnection upload = (HttpURLConnection) new URL(server.baseUrl() + "storage?key=" + key + "&token=" + token).openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "application/octet-stream");
        OutputStream out = upload.getOutputStream();
        out.write(bytes);
        out.close();
        // Reading the response completes the upload; HttpURLConnection's getInputStream throws on
        // an error status, which fails the test.
        read(upload);
        return server.baseUrl() + "storage/" + key;
    }

    private static String read(java.net.URLConnection connection) throws Exception {
        InputStream in = connection.getInputStream();
        // The "\\A" delimiter makes the whole stream a single token; an empty body gives "".
        java.util.Scanner scanner = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
        String text = scanner.hasNext() ? scanner.next() : "";
        in.close();
        return text;
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
    public void adPagesShowTheNativeAd_orFallBackToTheBanner() throws Exception {
        // Two posts, both marked to show an ad.
        community.addPost(bob.id, "banner", "v", null).showAd = true;
        community.addPost(bob.id, "native", "v", null).showAd = true;
        // Primes a single native-ad load with a title, a body and a call-to-action, and a single
        // banner load.
        com.facebook.ads.NativeAd.setNextAdLoaded("Play now", "A puzzle game", "Install");
        com.google.android.gms.ads.AdView.setNextAdLoaded();
        final CommunityFragment feed = open(CommunityFragment.TYPE_HOT);
        // Waits until each of the first two pages holds exactly one ad view.
        await(() -> feed.adapter.getHolder(1) != null && feed.adapter.getHolder(1).adContainer.getChildCount() == 1
                && feed.adapter.getHolder(0).adContainer.getChildCount() == 1);
        // page 0 got the native ad; page 1's native ad had no fill, so the banner took its place
        TextView adTitle = (TextView) feed.adapter.getHolder(0).adContainer.findViewById(R.id.ad_title);
        assertEquals("Play now", adTitle.getText().toString());
        assertTrue(feed.adapter.getHolder(1).adContainer.getChildAt(0) instanceof com.google.android.gms.ads.AdView);

        // the whole ad lies between the top bar and the bottom bar, over the post's title row
        android.graphics.Rect ad = new android.graphics.Rect();
        CommunityAdapter.PageHolder page = feed.adapter.getHolder(0);
        // The drawing rect is in the container's own coordinates; the next line maps it into the
        // fragment root's coordinates, where the bars are measured.
        page.adContainer.getDrawingRect(ad);
        ((android.view.ViewGroup) feed.getView()).offsetDescendantRectToMyCoords(page.adContainer, ad);
        // The ad's top is at or below the title bar's height, and its bottom at or above the
        // bottom layout's top.
        assertTrue(ad.top >= activity.getResources().getDimensionPixelSize(R.dimen.title_bar_height));
        assertTrue(ad.bottom <= feed.bottomLayout.getTop());
        // and its title and call-to-action show inside it
        for (int id : new int[] {R.id.ad_title, R.id.ad_call_to_action}) {
            android.view.View shown = page.adContainer.findViewById(id);
            android.graphics.Rect bounds = new android.graphics.Rect();
            shown.getDrawingRect(bounds);
            ((android.view.ViewGroup) feed.getView()).offsetDescendantRectToMyCoords(shown, bounds);
            // Each part has a real height and lies wholly inside the ad's rect.
            assertTrue(shown.getHeight() > 0 && ad.contains(bounds));
        }
        android.view.ViewGroup root = (android.view.ViewGroup) page.adLayout.getParent();
        // A ViewGroup draws its children in index order by default, so the higher index puts the
        // ad layout over the title row's container.
        assertTrue(root.indexOfChild(page.adLayout) > root.indexOfChild((android.view.View) root.findViewById(R.id.tv_title).getParent()));
    }

    @Test
    public void featuredShowsEveryPostAndFollowOnlyFollowedUsers() throws Exception {
        AccountArea.User cy = server.area(AccountArea.class).addUser("cy@example.com", "Cy", "pw");
        // Two posts by two users. `cy`'s post, added second, comes first in the feed, as the title
        // check shows.
        community.addPost(bob.id, "bob's", "v", null);
        community.addPost(cy.id, "cy's", "v", null);
        logIn(ann);
        CommunityFragment featured = open(CommunityFragment.TYPE_HOT);
        assertEquals(2, featured.adapter.getCount());
        assertEquals("cy's", title(featured, 0));
        // Tapping the author's head opens that author's profile.
        page(featured, 0).findViewById(R.id.iv_head).performClick();
        android.content.Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.torrorex.faceswaper.activity.UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen receives the post author's UserInfo, matched by id.
        assertEquals(cy.id, ((UserInfo) profile.getSerializableExtra("INTENT_PERSONAL_INFO_KEY")).id);

        // the Following page is empty until Ann follows Bob; then a pull down loads his posts
        final CommunityFragment follow = open(CommunityFragment.TYPE_FOLLOW);
        // The follow goes through the app's own request queue, so the server records it as it
        // would from the app.
        new com.torrorex.photo.httplibrary.core.HttpRequestQueue().addRequest(new com.torrorex.faceswaper.net.follow.FollowRequest(
                context, ann.id, bob.id, com.torrorex.faceswaper.net.follow.FollowRequest.FollowType.TYPE_ADD));
        // The follow is only checked on the server; the Following page does not yet show it.
        await(() -> community.following(ann.id).contains(bob.id));
        // A 300 px pull down at x 160: ACTION_DOWN at y 100, ACTION_MOVE at 150 through 350,
        // ACTION_UP at 400.
        for (int y = 100; y <= 400; y += 50) {
            int action = y == 100 ? MotionEvent.ACTION_DOWN : y == 400 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            follow.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 160, y, 0));
        }
        assertTrue(follow.refreshLayout.isRefreshing());
        // the end of the spinner's settling animation (Robolectric never ends it) starts the refresh
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(
                org.robolectric.util.ReflectionHelpers.getField(follow.refreshLayout, "mCircleView"), "onAnimationEnd");
        await(() -> follow.adapter.getHolder(0) != null);
        // Only the followed user's post: `cy`'s is left out.
        assertEquals(1, follow.adapter.getCount());
        assertEquals("bob's", title(follow, 0));
    }

    @Test
    public void aLikeCountsOnceAndShowsButLoggedOutItOpensLogin() throws Exception {
        final CommunityArea.Post post = community.addPost(bob.id, "clip", "v", null);
        CommunityFragment feed = open(CommunityFragment.TYPE_HOT);
        // While logged out, a like opens the login screen instead of counting.
        feed.adapter.getHolder(0).like.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        logIn(ann);
        // Opened again after logIn, so the new feed is built as the logged-in user.
        feed = open(CommunityFragment.TYPE_HOT);
        CommunityAdapter.PageHolder page = feed.adapter.getHolder(0);
        // Two taps: the server must count the like once.
        page.like.performClick();
        page.like.performClick();
        await(() -> post.likeCount() == 1);
        // The page's count matches the server's.
        assertEquals("1", page.likeCount.getText().toString());
        // the day's first like pays the like task: the tip shows and the gold goes up
        final CommunityFragment shown = feed;
        // The tip text is formatted with 2, the same amount as the gold checked next.
        await(() -> activity.getString(R.string.txt_like_give_gold, 2).equals(shown.tipsText.getText().toString()));
        assertEquals(2, com.torrorex.faceswaper.manager.UserManager.getInstance().getUserInfo(context).gold);
    }

    @Test
    public void ownPostIsDeletedAndAnotherIsReported() throws Exception {
        final CommunityArea.Post others = community.addPost(bob.id, "bob's", "v", null);
        final CommunityArea.Post own = community.addPost(ann.id, "mine", "v", null);
        logIn(ann);
        final CommunityFragment feed = open(CommunityFragment.TYPE_HOT);

        // The user's own post, added last, is page 0.
        page(feed, 0).findViewById(R.id.iv_more).performClick();
        // On the user's own post the first action deletes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_action_1).performClick();
        await(() -> feed.adapter.getCount() == 1 && community.post(own.id) == null);   // the server is read once it has answered
        assertEquals("bob's", title(feed, 0));

        page(feed, 0).findViewById(R.id.iv_more).performClick();
        BottomTipsDialog menu = (BottomTipsDialog) ShadowDialog.getLatestDialog();
        // On another user's post the first action is hidden.
        assertEquals(android.view.View.GONE, menu.findViewById(R.id.tv_action_1).getVisibility());
        // The second action reports the post.
        menu.findViewById(R.id.tv_action_2).performClick();
        await(() -> others.reportCount() == 1);
    }

    @Test
    public void theBarrageShowsThePostsGifts() throws Exception {
        CommunityArea.Post post = community.addPost(bob.id, "clip", "v", null);
        // Enough gold for the gift sent next.
        ann.gold = 10;
        new com.torrorex.photo.httplibrary.core.HttpRequestQueue().addRequest(
                new com.torrorex.faceswaper.net.sendgift.SendGiftRequest(context, ann.id, bob.id, post.id, 1));
        // Waits until the server holds exactly one gift record.
        await(() -> server.area(GiftArea.class).records().size() == 1);
        CommunityFragment feed = open(CommunityFragment.TYPE_HOT);
        final android.support.v7.widget.RecyclerView barrage = feed.adapter.getHolder(0).barrageList;
        // Waits until the barrage adapter has loaded its items.
        await(() -> barrage.getAdapter().getItemCount() == 3);
        // Measured and laid out by hand so that the list creates its child views, which texts()
        // reads.
        barrage.measure(0, 0);
        barrage.layout(0, 0, 400, 400);
        assertTrue(texts(barrage).contains("Ann"));
    }

    private static java.util.List<String> texts(android.view.View view) {
        // A TextView adds its text; a ViewGroup adds its children's texts in child order; any
        // other view adds nothing.
        java.util.List<String> list = new java.util.ArrayList<>();
        if (view instanceof TextView) {
            list.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                list.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return list;
    }

    @Test
    public void aPostsVideoIsDownloadedAndPlayed() throws Exception {
        // 100000 zero bytes: only their count is checked.
        byte[] video = new byte[100000];
        // The post's video is the URL the storage serves the uploaded bytes at.
        CommunityArea.Post post = community.addPost(bob.id, "clip", store("clip.mp4", video), null);
        // The cache file is named after the post's id, the file the feed downloads the video to.
        final File cached = new File(Environment.getExternalStorageDirectory(), "toolwiz/faceswap/cache/media/post_" + post.id + ".mp4");
        // Registers a 1000 ms media with no preparation delay for that path, so ShadowMediaPlayer
        // can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final CommunityFragment feed = open(CommunityFragment.TYPE_HOT);
        // Equal lengths mean the download has finished.
        await(() -> cached.length() == video.length);
        // Simulates the system giving the page's video view its surface, which starts playback.
        feed.adapter.getHolder(0).preview.getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 100, 100);
        await(() -> shadowOf(feed.player).getState() == ShadowMediaPlayer.State.STARTED);
        // The player plays the cached file, not the remote URL.
        assertEquals(DataSource.toDataSource(cached.getAbsolutePath()), shadowOf(feed.player).getDataSource());
    }

    @Test
    public void aPageLeftBehindReleasesItsVideoTexture() throws Exception {
        // Three pages, so that moving to the third leaves the first behind.
        for (String title : new String[] {"a", "b", "c"}) community.addPost(bob.id, title, "v", null);
        final CommunityFragment feed = open(CommunityFragment.TYPE_HOT);
        // A one-element array, because the anonymous class below can only write to an effectively
        // final variable.
        final boolean[] released = {false};
        // the texture the system gives the page's video view when it is drawn
        feed.adapter.getHolder(0).preview.setSurfaceTexture(new SurfaceTexture(0) {
            @Override
            public void release() {
                released[0] = true;
                super.release();
            }
        });
        feed.viewPager.setCurrentItem(2, false);    // as a swipe ends, once its scroll has settled
        // A null holder means the page at index 0 has been destroyed.
        await(() -> feed.adapter.getHolder(0) == null);
        assertTrue(released[0]);
    }
}
