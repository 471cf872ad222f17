package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.AccountArea;
import server.CommunityArea;

/** Reviewing posts on the community manager screen. */
@RunWith(RobolectricTestRunner.class)
public class CommunityManagerTest extends AppTest {
    private CommunityArea community;
    private AccountArea.User me;
    private CommunityArea.Post newer;

    @Before
    public void addPosts() {
        community = server.area(CommunityArea.class);
        AccountArea accounts = server.area(AccountArea.class);
        me = accounts.addUser("rita@example.com", "Rita", "secret");
        int author = accounts.addUser("ann@example.com", "Ann", "secret").id;
        String media = server.baseUrl() + "storage/none";
        community.addPost(author, "older", media + ".mp4", media + ".jpg");
        newer = community.addPost(author, "newer", media + ".mp4", media + ".jpg");
    }

    /** Opens the manager from the profile editor's admin row; the app thinks the user may review. */
    private View open(boolean admin) throws Exception {
        me.isAdmin = admin;
        UserInfo user = info(me);
        user.isAdmin = true;
        UserManager.getInstance().saveUserInfo(context, user);
        EditorPersonalActivity editor = Robolectric.buildActivity(EditorPersonalActivity.class).setup().get();
        editor.findViewById(R.id.layout_admin).performClick();
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(CommunityManagerActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(CommunityManagerActivity.class, next).setup().get().managerFragment.getView();
    }

    @Test
    public void reviewerPassesOnePostAndRejectsTheOther() throws Exception {
        View screen = open(true);
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.vvp);
        await(() -> pager.getAdapter().getCount() == 2);

        // the newest post is on screen: pass it, and it leaves the review list
        screen.findViewById(R.id.layout_examine).performClick();
        await(() -> pager.getAdapter().getCount() == 1);
        // the shown post's video download may fail and toast after it, so look through every toast
        assertTrue(ShadowToast.showedToast(context.getString(R.string.txt_examine_success)));

        // flush rejects the one left, which leaves the feed
        screen.findViewById(R.id.layout_flush).performClick();
        await(() -> community.posts().size() == 1);
        assertEquals(newer, community.posts().get(0));
    }

    /** Rights are the server's: a user it does not let review gets no list. */
    @Test
    public void userWithoutReviewRightsIsRefused() throws Exception {
        final View screen = open(false);
        await(() -> screen.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.txt_refresh_posts_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(2, community.posts().size());
    }
}
