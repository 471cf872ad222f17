/*
 * Base for Robolectric tests that run the app against a ServerReplacement. Before each test a
 * fresh server starts and is pointed at the application context. After each test the saved user is
 * cleared and the server stops. The static helpers are used by every subclass: await polls a
 * condition while driving the main looper, send runs one request outside the app's own flow, info
 * and logIn build and save a local user record, and restartProcess clears UserManager's singleton
 * so the next test starts from saved state only.
 */
package com.torrorex.faceswaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.photo.httplibrary.core.HttpRequest;
import com.torrorex.photo.httplibrary.core.HttpRequestQueue;
import com.torrorex.photo.httplibrary.core.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import server.AccountArea;
import server.ServerReplacement;

/** Base of the tests that drive the app against the server replacement: a fresh server each test, logged out after. */
public abstract class AppTest {
    /**
     * The Robolectric application. Every helper and subclass reads and writes preferences and
     * UserManager state through it.
     */
    protected final Context context = RuntimeEnvironment.getApplication();
    protected ServerReplacement server;

    @Before
    public void startServer() throws Exception {
        // The server must be started and pointed at the context before any activity is built, so
        // that the app's first requests reach it.
        server = ServerReplacement.start();
        server.pointAt(context);
    }

    @After
    public void stopServer() {
        // The user is logged out before the server stops, so the two steps run in this order on
        // every test.
        logOut();
        server.stop();
    }

    /** Idles the main looper (and its clock) until the condition holds; the server answers on another thread. */
    public static void await(Callable<Boolean> condition) throws Exception {
        // Polls at most 500 times. Each round advances the main looper's clock by 100 ms and
        // sleeps 10 ms of real time, so a condition gets about 50 s of virtual time and at least 5
        // s of real time. A condition that is already true returns without idling.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives the server thread time to answer. The next idle then runs
            // whatever that answer posted to the main looper.
            Thread.sleep(10);
        }
        // The condition is evaluated once more, so a condition still false after the last round
        // fails the test with "timed out".
        assertTrue("timed out", condition.call());
    }

    /** Sends a request as another user's app does and waits for it: the answer, or null when it failed. */
    public static HttpResponse send(HttpRequest<?> request) throws Exception {
        // Single-element arrays let the anonymous callback write results back, since it can only
        // capture effectively final locals.
        final HttpResponse[] answer = {null};
        final boolean[] done = {false};
        // A queue of its own, separate from any the app holds, so the request is sent as another
        // client would send it.
        HttpRequestQueue queue = new HttpRequestQueue();
        queue.setCallback(new HttpRequestQueue.HttpCallback() {
            @Override
            public void onRequestFailed(int requestId) {
                // A failure sets only the flag, so the caller gets null.
                done[0] = true;
            }

            @Override
            public void onRequestSuccess(int requestId, HttpResponse response) {
                answer[0] = response;
                done[0] = true;
            }
        });
        queue.addRequest(request);
        // await both polls the flag and idles the main looper, so a callback posted there is
        // delivered.
        await(() -> done[0]);
        return answer[0];
    }

    /** The app's record of a server user, as the login answer gives it. */
    public static UserInfo info(AccountArea.User user) {
        // Only id and name are copied. Every other field, the token included, keeps the UserInfo
        // default.
        UserInfo info = new UserInfo();
        info.id = user.id;
        info.name = user.name;
        return info;
    }

    protected void logIn(AccountArea.User user) {
        // Saves the user locally without calling the server, so the saved record carries no
        // session token.
        UserManager.getInstance().saveUserInfo(context, info(user));
    }

    protected void logOut() {
        UserManager.getInstance().saveUserInfo(context, null);
    }

    /** Drops UserManager's in-memory state, as a new process would. */
    public static void restartProcess() throws Exception {
        // Reflection on UserManager's private static field named instance.
        Field instance = UserManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The receiver is null because the field is static.
        instance.set(null, null);
    }
}
