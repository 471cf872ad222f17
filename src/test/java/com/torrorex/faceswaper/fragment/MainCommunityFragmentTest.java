/*
 * Runs MainCommunityFragment inside a BaseFragmentActivity under Robolectric, using the server
 * areas and helpers of AppTest (server, send, logIn, await). Before each test, Ann and Bob are
 * added as accounts. A test may then store a message from Bob to Ann and log Ann in, calls open to
 * attach a fresh fragment, and waits with await for the page's loads before it clicks. nextStarted
 * and getNextStartedActivity hand out started intents one at a time, in start order, so a second
 * call sees the next activity that was started.
 */
package com.torrorex.faceswaper.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.activity.BaseFragmentActivity;
import com.torrorex.faceswaper.activity.LoginActivity;
import com.torrorex.faceswaper.activity.MessageActivity;
import com.torrorex.faceswaper.activity.UserInfoActivity;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.net.actionlog.ActionLogRequest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AccountArea;
import server.CommunityArea;

/** The community page: its featured and follow tabs, the message badge and the top buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainCommunityFragmentTest extends AppTest {
    private AccountArea.User ann, bob;
    private BaseFragmentActivity activity;
    /**
     * Kept so a test can drive the activity's lifecycle after open, as the last test does with its
     * pause and resume.
     */
    private org.robolectric.android.controller.ActivityController<BaseFragmentActivity> controller;

    @Before
    public void addUsers() {
        ann = server.area(AccountArea.class).addUser("ann@example.com", "Ann", "pw");
        bob = server.area(AccountArea.class).addUser("bob@example.com", "Bob", "pw");
    }

    private MainCommunityFragment open() {
        // setup() takes the activity through create, start and resume, so the fragment below is
        // added to a running activity.
        controller = Robolectric.buildActivity(BaseFragmentActivity.class).setup();
        activity = controller.get();
        MainCommunityFragment main = new MainCommunityFragment();
        // commitNow adds the fragment at once rather than on a later looper turn, so its views and
        // fields can be used as soon as open returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, main).commitNow();
        return main;
    }

    private String nextStarted() {
        // Takes the oldest started intent not yet read; if nothing was started, the intent is null
        // and getComponent throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loggedOutTheFollowTabAsksForLoginAndProfileOpensLogin() throws Exception {
        // No one is logged in here, and Bob's single post makes the featured feed's count exactly
        // 1 once it has loaded.
        server.area(CommunityArea.class).addPost(bob.id, "bob's", "v", null);
        final MainCommunityFragment main = open();
        await(() -> main.featuredFragment.adapter != null && main.featuredFragment.adapter.getCount() == 1);

        // The follow tab turns the pager to page 1, where the logged-out follow feed shows its
        // login tip; the profile button then opens LoginActivity instead of a profile.
        main.layoutFollow.performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, main.followFragment.loginTipsLayout.getVisibility());
        main.ivRight.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    /** Hidden and shown again by the main pager, the shown feed again follows the activity's pause and resume. */
    @Test
    public void shownAgainTheCurrentFeedGetsItsVisibleHintBack() throws Exception {
        final MainCommunityFragment main = open();
        await(() -> main.featuredFragment.adapter != null);
        // Of the two feeds, only the featured one (page 0, the current page) gets its visible hint
        // back.
        main.setUserVisibleHint(false);
        main.setUserVisibleHint(true);
        assertTrue(main.featuredFragment.getUserVisibleHint());
        assertFalse(main.followFragment.getUserVisibleHint());
    }

    @Test
    public void anUnreadMessageShowsTheBadgeAndTheButtonsOpenMessagesAndProfile() throws Exception {
        // The message is stored before anyone logs in, so it is already unread for Ann when the
        // page first checks.
        assertNotNull(send(new ActionLogRequest(context, bob.id, bob.name, ann.id, 0, 2)));
        logIn(ann);

        final MainCommunityFragment main = open();
        await(() -> main.ivMessage.getVisibility() == View.VISIBLE);
        // Opening messages hides the badge straight away, as the assertion runs right after the
        // click.
        main.ivLeft.performClick();
        assertEquals(View.INVISIBLE, main.ivMessage.getVisibility());
        assertEquals(MessageActivity.class.getName(), nextStarted());

        // Now that Ann is logged in, the same button that opened LoginActivity in the first test
        // opens her own profile, marked isMy.
        main.ivRight.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann.id, ((UserInfo) profile.getSerializableExtra("INTENT_PERSONAL_INFO_KEY")).id);
        assertTrue(profile.getBooleanExtra("isMy", false));
    }

    /** Logged in after the page was made, the user's unread message shows the badge when the page comes back. */
    @Test
    public void aLoginAfterTheStartChecksThatUsersMessages() throws Exception {
        assertNotNull(send(new ActionLogRequest(context, bob.id, bob.name, ann.id, 0, 2)));
        // The page is made while nobody is logged in; the badge is awaited only after the login
        // notice and a pause and resume of the activity.
        final MainCommunityFragment main = open();
        logIn(ann);
        com.torrorex.faceswaper.manager.UserManager.getInstance().notifyLogin();
        controller.pause().resume();
        await(() -> main.ivMessage.getVisibility() == View.VISIBLE);
    }
}
