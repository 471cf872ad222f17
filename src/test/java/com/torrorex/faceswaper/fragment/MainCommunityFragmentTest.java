package com.torrorex.faceswaper.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torrorex.faceswaper.activity.BaseFragmentActivity;
import com.torrorex.faceswaper.activity.LoginActivity;
import com.torrorex.faceswaper.activity.MessageActivity;
import com.torrorex.faceswaper.activity.UserInfoActivity;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.net.actionlog.ActionLogRequest;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.AccountArea;
import server.CommunityArea;
import server.ServerReplacement;

/** The community page: its featured and follow tabs, the message badge and the top buttons. */
@RunWith(RobolectricTestRunner.class)
public class MainCommunityFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServerReplacement server;
    private AccountArea.User ann, bob;
    private BaseFragmentActivity activity;

    @Before
    public void startServer() throws Exception {
        server = ServerReplacement.start();
        server.pointAt(context);
        ann = server.area(AccountArea.class).addUser("ann@example.com", "Ann", "pw");
        bob = server.area(AccountArea.class).addUser("bob@example.com", "Bob", "pw");
    }

    @After
    public void stopServer() {
        server.stop();
        UserManager.getInstance().saveUserInfo(context, null);
    }

    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        assertTrue(condition.call());
    }

    private MainCommunityFragment open() {
        activity = Robolectric.buildActivity(BaseFragmentActivity.class).setup().get();
        MainCommunityFragment main = new MainCommunityFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, main).commitNow();
        return main;
    }

    private String nextStarted() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void loggedOutTheFollowTabAsksForLoginAndProfileOpensLogin() throws Exception {
        server.area(CommunityArea.class).addPost(bob.id, "bob's", "v", null);
        final MainCommunityFragment main = open();
        await(() -> main.featuredFragment.adapter != null && main.featuredFragment.adapter.getCount() == 1);

        main.layoutFollow.performClick();
        assertEquals(1, main.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, main.followFragment.loginTipsLayout.getVisibility());
        main.ivRight.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    @Test
    public void anUnreadMessageShowsTheBadgeAndTheButtonsOpenMessagesAndProfile() throws Exception {
        final boolean[] logged = {false};
        HttpRequestQueue queue = new HttpRequestQueue();
        queue.setCallback(new HttpRequestQueue.HttpCallback() {
            @Override
            public void onRequestFailed(int requestId) {
            }

            @Override
            public void onRequestSuccess(int requestId, HttpResponse response) {
                logged[0] = true;
            }
        });
        queue.addRequest(new ActionLogRequest(context, bob.id, bob.name, ann.id, 0, 2));
        await(() -> logged[0]);
        UserInfo me = new UserInfo();
        me.id = ann.id;
        me.name = ann.name;
        UserManager.getInstance().saveUserInfo(context, me);

        final MainCommunityFragment main = open();
        await(() -> main.ivMessage.getVisibility() == View.VISIBLE);
        main.ivLeft.performClick();
        assertEquals(View.INVISIBLE, main.ivMessage.getVisibility());
        assertEquals(MessageActivity.class.getName(), nextStarted());

        main.ivRight.performClick();
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ann.id, ((UserInfo) profile.getSerializableExtra("INTENT_PERSONAL_INFO_KEY")).id);
        assertTrue(profile.getBooleanExtra("isMy", false));
    }
}
