/*
 * Exercises the profile screen's tabs and the contribution ranking against the test server.
 * addUsers creates four users and logs in as me. follow and give seed relations and gifts through
 * the real requests, and openProfile starts UserInfoActivity and keeps its controller so
 * closeScreen can tear it down after each test. RecyclerView lays out no rows until it is
 * measured, so layOut and texts force a layout before reading row text. list finds a tab's list by
 * fragment class, and await polls until the asynchronous loads settle.
 */
package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.yizdmf.gucdxj.R;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.fragment.FollowersFragment;
import com.torrorex.faceswaper.fragment.FollowingFragment;
import com.torrorex.faceswaper.fragment.GiftFragment;
import com.torrorex.faceswaper.fragment.MyPostsFragment;
import com.torrorex.faceswaper.net.follow.FollowRequest;
import com.torrorex.faceswaper.net.sendgift.SendGiftRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.AccountArea;
import server.CommunityArea;

/** A profile's tabs and the contribution ranking, as the server replacement has them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {
    private AccountArea.User me, bob, cat, dan;
    /**
     * Holds the last opened profile so closeScreen can end its lifecycle; it stays null when a
     * test opened none.
     */
    private ActivityController<?> controller;

    @Before
    public void addUsers() {
        AccountArea accounts = server.area(AccountArea.class);
        me = accounts.addUser("me@example.org", "Me", "pw");
        bob = accounts.addUser("bob@example.org", "Bob", "pw");
        cat = accounts.addUser("cat@example.org", "Cat", "pw");
        dan = accounts.addUser("dan@example.org", "Dan", "pw");
        logIn(me);
    }

    @After
    public void closeScreen() {
        if (controller != null) {
            // Pausing, stopping and destroying releases the screen before the next test's setup.
            controller.pause().stop().destroy();
        }
    }

    private void follow(AccountArea.User from, AccountArea.User to) throws Exception {
        // A null response means the follow never got an answer, so the helper fails at once.
        assertNotNull(send(new FollowRequest(context, from.id, to.id, FollowRequest.FollowType.TYPE_ADD)));
    }

    private void give(AccountArea.User from, int giftId) throws Exception {
        // Sets the sender's gold to 100 before each gift, so it can pay even for the 50-gold Car
        // and consecutive gifts never run short.
        from.gold = 100;
        assertNotNull(send(new SendGiftRequest(context, from.id, me.id, 0, giftId)));
    }

    private UserInfoActivity openMyProfile() {
        return openProfile(me);
    }

    private UserInfoActivity openProfile(AccountArea.User user) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        intent.putExtra(UserInfoActivity.INTENT_PERSONAL_INFO_KEY, info(user));
        // isMy is true only for the logged-in user, which separates the own profile from
        // another's.
        intent.putExtra("isMy", user == me);
        ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class, intent).setup();
        // Kept for closeScreen; each call overwrites the previous controller.
        controller = c;
        return c.get();
    }

    private static <T extends Fragment> RecyclerView list(UserInfoActivity activity, Class<T> type) {
        // Searches all of the activity's fragments, since the tabs are pager pages rather than
        // views looked up by id; the first fragment of the class wins.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return (RecyclerView) fragment.getView().findViewById(R.id.recyclerView);
            }
        }
        // Fails with the class name when the tab was never created.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static void layOut(RecyclerView list) {
        // At 480 by 2000 pixels the list is tall enough for every row these tests create, so all
        // of them become children.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        // Measuring alone positions no children; the layout call is what binds and attaches the
        // rows.
        list.layout(0, 0, 480, 2000);
    }

    private static List<String> texts(RecyclerView list, int textId) {
        layOut(list);
        List<String> texts = new ArrayList<>();
        // Reads only attached children, so rows outside the laid-out area are not counted.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileListsPostsFollowingAndFollowersAndUnfollowRemovesTheUser() throws Exception {
        CommunityArea community = server.area(CommunityArea.class);
        // Two posts of mine and one of Bob's: the posts count must be 2, so other users' posts are
        // left out.
        community.addPost(me.id, "first", null, null);
        community.addPost(me.id, "second", null, null);
        community.addPost(bob.id, "not mine", null, null);
        follow(me, bob);
        follow(me, cat);
        follow(dan, me);

        final UserInfoActivity activity = openMyProfile();
        // The three counters load independently, so the test waits until each one shows its seeded
        // value.
        await(() -> "2".equals(text(activity, R.id.tv_posts_num)) && "2".equals(text(activity, R.id.tv_following_num))
                && "1".equals(text(activity, R.id.tv_followers_num)));
        assertEquals(2, list(activity, MyPostsFragment.class).getAdapter().getItemCount());
        RecyclerView following = list(activity, FollowingFragment.class);
        // Bob then Cat is the order the following list is expected to come back in.
        assertEquals(Arrays.asList("Bob", "Cat"), texts(following, R.id.tv_following_name));
        assertEquals(Arrays.asList("Dan"), texts(list(activity, FollowersFragment.class), R.id.tv_following_name));

        // unfollow Bob from the list: confirm in the bottom dialog
        following.getChildAt(0).findViewById(R.id.iv_follow).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.tv_action).performClick();
        // The unfollow is first awaited on the server; then the list and the counter must drop
        // from 2 to 1.
        await(() -> !community.following(me.id).contains(bob.id));
        assertEquals(Arrays.asList("Cat"), texts(following, R.id.tv_following_name));
        assertEquals("1", text(activity, R.id.tv_following_num));
    }

    @Test
    public void giftsReceivedAndContributionRankingGoByGold() throws Exception {
        give(bob, 3);   // Cake, 10 gold
        give(cat, 4);   // Car, 50 gold
        give(dan, 1);   // Rose, 1 gold
        give(dan, 1);

        final UserInfoActivity activity = openMyProfile();
        // Four gifts arrive in total, with Dan's two roses counted separately.
        await(() -> "4".equals(text(activity, R.id.tv_gift_num)));
        RecyclerView gifts = list(activity, GiftFragment.class);
        // Rows are expected in the order Car 50, Cake 10, Rose 1, with the two roses merged into
        // one row of count 2.
        assertEquals(Arrays.asList("Car", "Cake", "Rose"), texts(gifts, R.id.tv_name));
        assertEquals(Arrays.asList("1", "1", "2"), texts(gifts, R.id.tv_num));

        activity.findViewById(R.id.layout_contribution).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        final ContributionListActivity ranking = Robolectric.buildActivity(ContributionListActivity.class, started).setup().get();
        // The top giver, Cat with 50 gold, appears in header fields outside the list.
        await(() -> "Cat".equals(text(ranking, R.id.tv_name)));
        assertEquals("50", text(ranking, R.id.tv_num));
        RecyclerView rows = (RecyclerView) ranking.findViewById(R.id.recyclerView);
        // The remaining rows go by gold total: Bob with 10, then Dan with two 1-gold roses, which
        // make 2.
        assertEquals(Arrays.asList("Bob", "Dan"), texts(rows, R.id.tv_name));
        assertEquals(Arrays.asList("10", "2"), texts(rows, R.id.tv_num));
        assertFalse(ranking.isFinishing());
    }

    @Test
    public void ownProfileShowsTheGoldGivenInGiftsAfterTheNextLogin() throws Exception {
        me.gold = 7;
        // 5 + 1 + 1 spends exactly the 7 gold set above.
        for (int giftId : new int[] {2, 1, 1}) {   // Kiss 5, Rose 1, Rose 1
            assertNotNull(send(new SendGiftRequest(context, me.id, bob.id, 0, giftId)));
        }
        // The login helper must return null here; the profile opened after it reads the gold given
        // as of that new login.
        assertNull(AccountTest.login("me@example.org", "pw"));
        // tv_contribution must show the 7 gold given away.
        assertEquals("7", text(openMyProfile(), R.id.tv_contribution));
    }

    @Test
    public void aGiftListThatFailsShowsTheEmptyViewAndStopsTheSpinner() throws Exception {
        // The handler answers with HTML instead of the data the gift list expects, so loading the
        // list fails.
        server.handle("app/usergifts.php", call -> "<html>busy</html>".getBytes("UTF-8"));
        // The empty view and the spinner sit beside the list, so they are found through its
        // parent.
        final View gifts = (View) list(openMyProfile(), GiftFragment.class).getParent();
        await(() -> gifts.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, gifts.findViewById(R.id.processView).getVisibility());
    }

    @Test
    public void longPressDeletesOwnPost() throws Exception {
        final CommunityArea community = server.area(CommunityArea.class);
        community.addPost(me.id, "keep", null, null);
        community.addPost(me.id, "drop", null, null);
        final UserInfoActivity activity = openMyProfile();
        final RecyclerView posts = list(activity, MyPostsFragment.class);
        await(() -> posts.getAdapter().getItemCount() == 2);
        layOut(posts);
        // Row 0 holds the post added last, since "keep" is the one that remains after the delete.
        posts.getChildAt(0).findViewById(R.id.layout_root).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_action).performClick();
        // Both the server and the adapter must drop to one post before the counter is checked.
        await(() -> community.postsOf(me.id).size() == 1 && posts.getAdapter().getItemCount() == 1);
        assertEquals("keep", community.postsOf(me.id).get(0).title);
        assertEquals("1", text(activity, R.id.tv_posts_num));
    }

    @Test
    public void followListsThatFailToLoadHideTheirProgress() throws Exception {
        // Refusing both list endpoints checks that each fragment hides its spinner on failure, not
        // only on success.
        server.handle("app/followers.php", call -> call.refuse("down"));
        server.handle("app/following.php", call -> call.refuse("down"));
        final UserInfoActivity activity = openMyProfile();
        final View followers = ((View) list(activity, FollowersFragment.class).getParent()).findViewById(R.id.processView);
        final View following = ((View) list(activity, FollowingFragment.class).getParent()).findViewById(R.id.processView);
        await(() -> followers.getVisibility() == View.GONE && following.getVisibility() == View.GONE);
    }

    @Test
    public void followButtonOnAnotherProfileFollowsAndUnfollows() throws Exception {
        final CommunityArea community = server.area(CommunityArea.class);
        final UserInfoActivity activity = openProfile(bob);
        final View button = activity.findViewById(R.id.iv_right);
        // The button shows only once the other user's profile has loaded.
        await(() -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        // The same button toggles: the first click follows and the second unfollows, each checked
        // on the server.
        await(() -> community.following(me.id).contains(bob.id));
        button.performClick();
        await(() -> !community.following(me.id).contains(bob.id));
    }

    @Test
    public void followListsShowTheirRowsAgainWhenTheirViewsAreRebuilt() throws Exception {
        follow(me, bob);
        follow(dan, me);
        final UserInfoActivity activity = openMyProfile();
        await(() -> "1".equals(text(activity, R.id.tv_following_num)) && "1".equals(text(activity, R.id.tv_followers_num)));
        // as a pager does with a page that leaves its window and comes back: the fragment stays, its view is new
        FragmentManager pages = activity.getSupportFragmentManager();
        // Iterates over a copy, since committing transactions changes the manager's fragment list.
        for (Fragment page : new ArrayList<>(pages.getFragments())) {
            if (page instanceof FollowingFragment || page instanceof FollowersFragment) {
                // commitNow runs each step at once, so the detach drops the view and the attach
                // builds a new one before the next fragment is handled.
                pages.beginTransaction().detach(page).commitNow();
                pages.beginTransaction().attach(page).commitNow();
            }
        }
        await(() -> Arrays.asList("Bob").equals(texts(list(activity, FollowingFragment.class), R.id.tv_following_name))
                && Arrays.asList("Dan").equals(texts(list(activity, FollowersFragment.class), R.id.tv_following_name)));
    }

    @Test
    public void aFollowThatFailsOnTheNetworkShowsAnError() throws Exception {
        follow(dan, me);
        final UserInfoActivity activity = openMyProfile();
        final RecyclerView followers = list(activity, FollowersFragment.class);
        await(() -> Arrays.asList("Dan").equals(texts(followers, R.id.tv_following_name)));
        // The follow endpoint is refused only after the list has loaded, so the failure hits the
        // tap on the row's follow button.
        server.handle("app/follow.php", call -> call.refuse("down"));
        followers.getChildAt(0).findViewById(R.id.iv_follow).performClick();
        await(() -> context.getString(R.string.network_connacation_err).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTabTapAfterASwipeShowsThatTabsPage() throws Exception {
        UserInfoActivity activity = openMyProfile();
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // Setting the page directly leaves the tab selection stale, as a swipe would; the posts
        // tab must still move the pager back to 0.
        pager.setCurrentItem(2);   // as a swipe to the followers page ends
        activity.findViewById(R.id.layout_posts).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    private static Object avatar(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // callers read only positions on screen.
        return ((ImageView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.iv_head)).getDrawable();
    }

    @Test
    public void aFollowerWithoutAvatarScrolledIntoAReusedRowShowsNoAvatar() throws Exception {
        AccountArea accounts = server.area(AccountArea.class);
        for (int i = 0; i < 8; i++) {   // the last follower has no avatar
            AccountArea.User fan = accounts.addUser("fan" + i + "@example.org", "Fan " + i, "pw");
            // Seven followers get a served image as their avatar and the eighth gets none.
            fan.headUrl = i < 7 ? server.baseUrl() + "app/gift/1.png" : null;
            follow(fan, me);
        }
        final RecyclerView followers = list(openMyProfile(), FollowersFragment.class);
        await(() -> followers.getAdapter().getItemCount() == 8);
        // A 128-pixel list shows two rows, so the other six must come from recycled row views once
        // the list is scrolled.
        await(() -> {   // two rows on screen
            followers.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(128, View.MeasureSpec.EXACTLY));
            followers.layout(0, 0, 480, 128);
            return avatar(followers, 0) != null && avatar(followers, 1) != null;
        });
        // 512 pixels is more than the scrollable range, so the list stops at the last row and
        // reuses views that showed avatars.
        followers.scrollBy(0, 64 * 8);   // to the end: the rows that leave the top are reused below
        await(() -> avatar(followers, 6) != null);
        // The recycled row for the follower without an avatar must not keep the previous
        // follower's image.
        assertNull(avatar(followers, 7));
    }
}
