/*
 * Tests the launch splash under Robolectric against a local server replacement. Each test builds
 * LaunchActivity, answers its permission requests through the shadow activity, and moves the main
 * looper to see which screen the splash opens, which toast it shows and which user type it
 * records. setUp clears state that lives for the whole process (PermissionUtil's grant flags, set
 * by reflection, and the music list), then starts the server and points the application at it;
 * tearDown stops it. The helpers poll in bounded loops: answerPermissions moves the clock while it
 * answers, waitFor runs queued work with the clock held, and nextScreen passes over permission
 * intents.
 */
package com.torrorex.faceswaper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.arcsoft.faceswap.app.R;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.util.PermissionUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.Callable;

import server.ServerReplacement;
import server.StartArea;

/** The splash: permissions, then the main screen after its delay; the server's limit state. */
@RunWith(RobolectricTestRunner.class)
// the splash counts its 2 s on System.currentTimeMillis(): instrumented, that is the clock the test moves
@Config(instrumentedPackages = "com.torrorex.faceswaper.app")
public class SplashTest {
    /**
     * Compared with the class name in the component of the intent the splash starts.
     */
    private static final String MAIN = "com.torrorex.faceswaper.activity.MainFragmentActivity";
    /**
     * A new one for each test: started in setUp, stopped in tearDown.
     */
    private ServerReplacement server;
    /**
     * Each test sets this before it calls answerPermissions or nextScreen, which read it.
     */
    private LaunchActivity activity;

    @Before
    public void setUp() throws Exception {
        // the grant flags are process-wide: each test starts as a fresh process would
        for (String name : new String[] {"cameraGranted", "storageGranted"}) {
            // getDeclaredField throws NoSuchFieldException if a flag is renamed, so setUp fails
            // rather than leaving a grant from an earlier test in place.
            Field flag = PermissionUtil.class.getDeclaredField(name);
            flag.setAccessible(true);
            // The target is null because the flags are static fields.
            flag.setBoolean(null, false);
        }
        // so is the music list: waiting for it waits for this splash's own load
        UserManager.getInstance().setMusicList(null);
        // The server must be running and the application pointed at it before any test builds the
        // activity, because the splash makes its requests as it starts.
        server = ServerReplacement.start();
        server.pointAt(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Answers each permission dialog the splash shows, until `until` holds (5 s at most). */
    private void answerPermissions(boolean allow, Callable<Boolean> until) throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        // Holds the request object answered last; getLastRequestedPermission keeps returning it
        // until a new request is made, so the identity check below answers each request once.
        ShadowActivity.PermissionsRequest answered = null;
        // At most 500 rounds, each moving the clock 100 ms and sleeping 10 ms of real time.
        // `until` is checked before every round, so nothing runs if it already holds. There is no
        // assert at the end: callers check the outcome themselves.
        for (int i = 0; i < 500 && !until.call(); i++) {
            // idleFor moves Robolectric's clock and runs the tasks that fall due; the sleep gives
            // background threads real time to finish.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            if (request != null && request != answered) {
                answered = request;
                if (allow) {
                    // The grant is given before the result is dispatched, so any permission check
                    // the activity makes on the result already sees it.
                    shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                }
                // One result for each requested permission, and all of them the same: allowed or
                // denied.
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // the system's answer ends the pending request (the activity asks one at a time)
                shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                        Activity.RESULT_OK, new Intent()
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
            }
        }
    }

    /** Runs the main thread's work without moving the clock until `done` holds (5 s at most). */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            // idle() runs only tasks that are due now and leaves the clock where it is, so the
            // splash's delay does not pass while this waits.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Unlike answerPermissions, a timeout here fails the test.
        assertTrue(done.call());
    }

    /** The next screen the splash opened; the system's permission dialogs are passed over. */
    private Intent nextScreen() {
        Intent next;
        do {
            // getNextStartedActivity removes the intent it returns, so each call consumes one. The
            // loop returns the first intent that is not a permission request, or null when the
            // queue runs out.
            next = shadowOf(activity).getNextStartedActivity();
        } while (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction()));
        return next;
    }

    private Intent startSplashAndAllow() throws Exception {
        // setup() takes the activity through create, start and resume.
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Returns only after both flags are set, or after the 5 s bound.
        answerPermissions(true, () -> PermissionUtil.isCameraGranted() && PermissionUtil.isStorageGranted());
        // setUp cleared the list, so a non-empty list means this splash's own load has finished.
        waitFor(() -> UserManager.getInstance().getMusicList() != null
                && !UserManager.getInstance().getMusicList().isEmpty());
        return nextScreen();
    }

    @Test
    public void splash_opensMainScreenAfterItsDelay_oncePermissionsAreGranted() throws Exception {
        assertNull(startSplashAndAllow());
        // One second of the two-second delay: nothing must have opened yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(nextScreen());
        // The second second reaches the delay, and the main screen opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent main = nextScreen();
        assertEquals(MAIN, main.getComponent().getClassName());
        // The default is -1, so a missing extra fails the check instead of reading as 0.
        assertEquals(0, main.getIntExtra("FIRST_FRAGMENT", -1));
        // Only one screen was started.
        assertNull(nextScreen());
        assertTrue(activity.isFinishing());
        assertEquals(1, UserManager.getInstance().getUserType());
    }

    @Test
    public void splash_refusedPermissions_showsToastAndStays() throws Exception {
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        String toast = activity.getString(R.string.must_allow_permissions);
        // Every request is refused until the toast shows.
        answerPermissions(false, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // Ten seconds is well past the two-second delay, so a delayed start would have shown up by
        // now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(nextScreen());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void limitStateTwoFromServer_makesUserTypeTwo() throws Exception {
        // Set before the activity is built, so the first answer the splash gets already carries
        // it.
        server.area(StartArea.class).setLimitState(2);
        activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // 0 is the default when the key is missing, so this waits until the splash has stored the
        // server's value.
        waitFor(() -> activity.getSharedPreferences("network_utils", 0).getInt("limit_state", 0) == 2);
        // Permissions are granted until the splash finishes on its own.
        answerPermissions(true, () -> activity.isFinishing());
        assertEquals(MAIN, nextScreen().getComponent().getClassName());
        // A limit state of 2 from the server gives user type 2.
        assertEquals(2, UserManager.getInstance().getUserType());
    }
}
