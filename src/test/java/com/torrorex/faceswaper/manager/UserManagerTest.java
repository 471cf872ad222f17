package com.torrorex.faceswaper.manager;

import android.content.Context;

import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.model.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void restart() throws Exception {
        AppTest.restartProcess();
    }

    private UserInfo login() {
        UserInfo user = new UserInfo();
        user.id = 42;
        user.name = "ann";
        user.gold = 30;
        UserManager.getInstance().saveUserInfo(context, user);
        UserManager.getInstance().notifyLogin();
        return user;
    }

    @Test
    public void loggedInUserSurvivesRestart() throws Exception {
        assertFalse(UserManager.getInstance().isLogin());
        login();
        restart();

        UserInfo restored = UserManager.getInstance().getUserInfo(context);
        assertEquals(42, restored.id);
        assertEquals("ann", restored.name);
        assertEquals(30, restored.gold);
        assertTrue(UserManager.getInstance().isLogin());
    }

    @Test
    public void logoutClearsUserAndTellsListeners() throws Exception {
        login();
        final int[] logouts = {0};
        UserManager.getInstance().addListener(new AccountListenerAdapter() {
            @Override
            public void onLogout() {
                logouts[0]++;
            }
        });

        // What the profile screen's sign-out does.
        UserManager.getInstance().saveUserInfo(context, new UserInfo());
        UserManager.getInstance().notifyLogout();

        assertEquals(1, logouts[0]);
        assertFalse(UserManager.getInstance().isLogin());
        restart();
        assertEquals(0, UserManager.getInstance().getUserInfo(context).id);
        assertFalse(UserManager.getInstance().isLogin());
    }
}
