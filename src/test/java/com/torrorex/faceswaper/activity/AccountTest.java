/*
 * Drives the login, register, password-reset and Facebook screens as Robolectric activities. Each
 * test types into fields, clicks, and then awaits either the activity finishing or a toast,
 * comparing the toast with the app's string resources. Server state is set up and checked through
 * AccountArea: its users, its mailbox and its per-route handlers. UserManager's singleton is
 * cleared before each test. The static login, type and clickForToast helpers are also used by
 * CommunityManagerTest.
 */
package com.torrorex.faceswaper.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;
import com.facebook.FacebookActivity;
import com.facebook.Profile;
import com.torrorex.faceswaper.AppTest;
import com.torrorex.faceswaper.manager.UserManager;
import com.torrorex.faceswaper.model.UserInfo;
import com.torrorex.faceswaper.prefs.DailyCounterPrefs;
import com.torrorex.faceswaper.request.dailylogin.DailyLoginRequest;
import com.torrorex.faceswaper.request.dailylogin.DailyLoginResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.AccountArea;
import server.ServerReplacement;

/** Login, registration, password reset and Facebook login, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTest {
    @Before
    public void restart() throws Exception {
        // Clears any in-memory user left by an earlier test, so each test starts from what is
        // saved.
        restartProcess();
    }

    /**
     * Sets the text directly. No key events are sent, so the text is whatever the screen reads on
     * click.
     */
    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Clicks and waits for the toast (the answer of a request), returning its text. */
    static String clickForToast(Activity activity, int id) throws Exception {
        // The toast record is cleared first, so a toast from an earlier step is not taken as this
        // click's answer.
        ShadowToast.reset();
        activity.findViewById(id).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private String text(int id) {
        return context.getString(id);
    }

    /**
     * Returns null when the login screen finishes, meaning the login succeeded, and otherwise the
     * refusing toast. For example, a wrong password gives the txt_login_fail_exist text and a
     * correct one gives null.
     */
    static String login(String account, String password) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_account, account);
        type(login, R.id.et_password, password);
        ShadowToast.reset();
        login.findViewById(R.id.tv_login).performClick();
        // Stops at whichever comes first, finishing or a toast.
        await(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        // Finishing is checked first, so a success returns null even if a toast was also shown.
        return login.isFinishing() ? null : ShadowToast.getTextOfLatestToast();
    }

    private RegisterActivity openRegister() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_register).performClick();
        // Pops the intent the register click started. The register screen is built from that
        // intent so its extras carry over.
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    @Test
    public void registerThenLogIn() throws Exception {
        final RegisterActivity register = openRegister();
        type(register, R.id.et_account, "ann@example.org");
        type(register, R.id.et_user_name, "Ann");
        type(register, R.id.et_password, "secret1");
        type(register, R.id.et_password_confirm, "secret1");
        // With the agreement box still unchecked, the register click answers with this toast.
        assertEquals(text(R.string.txt_user_agreement_no_check), clickForToast(register, R.id.tv_register));
        TextView agreement = register.findViewById(R.id.tv_agree);
        ((Spanned) agreement.getText()).getSpans(0, agreement.length(), ClickableSpan.class)[0].onClick(agreement);
        Intent terms = shadowOf(register).getNextStartedActivity();
        UserAgreementActivity page = Robolectric.buildActivity(UserAgreementActivity.class, terms).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The agreement page must load an https URL with the given ending, and its WebView must
        // keep file access off.
        assertTrue(url.startsWith("https://") && url.endsWith("faceswap"));
        assertFalse(web.getSettings().getAllowFileAccess());
        register.<android.widget.CheckBox>findViewById(R.id.check_box).setChecked(true);
        register.findViewById(R.id.tv_register).performClick();
        // A successful registration finishes the screen with RESULT_OK and leaves the new user
        // saved, with a server-assigned id above 0.
        await(register::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
        UserInfo user = UserManager.getInstance().getUserInfo(context);
        assertTrue(user.id > 0);
        assertEquals("Ann", user.name);

        // the same email again is refused
        RegisterActivity again = openRegister();
        type(again, R.id.et_account, "ann@example.org");
        type(again, R.id.et_user_name, "Ann 2");
        type(again, R.id.et_password, "x");
        type(again, R.id.et_password_confirm, "x");
        again.<android.widget.CheckBox>findViewById(R.id.check_box).setChecked(true);
        // The second registration with an email already taken is refused with the "exists" toast.
        assertEquals(text(R.string.txt_register_fail_exist), clickForToast(again, R.id.tv_register));

        logOut();
        // Empty account, empty password and wrong password are each refused with their own toast,
        // and the user stays logged out.
        assertEquals(text(R.string.txt_account_empty), login("", "secret1"));
        assertEquals(text(R.string.txt_password_empty), login("ann@example.org", ""));
        assertEquals(text(R.string.txt_login_fail_exist), login("ann@example.org", "wrong"));
        assertFalse(UserManager.getInstance().isLogin());
        // a pending account sync is sent at login, and cleared once the server has it
        context.getSharedPreferences("daily_counter", 0).edit().putString("sync_key", "k1").commit();
        DailyCounterPrefs.setSyncPending(context, true);
        assertEquals(null, login("ann@example.org", "secret1"));
        await(() -> !DailyCounterPrefs.isSyncPending(context));
        assertEquals("Ann", UserManager.getInstance().getUserInfo(context).name);
        // Unlike the logIn helper, a login through the screen saves the server's session token.
        assertNotNull(UserManager.getInstance().getUserInfo(context).token);

        // a refusal with any other code shows the general login failure
        server.handle("app/login.php", call -> ServerReplacement.json("code", -2));
        assertEquals(text(R.string.txt_login_fail), login("ann@example.org", "secret1"));
    }

    @Test
    public void resetPasswordWithMailedCodeThenLogIn() throws Exception {
        // The user is created directly on the server, with no registration screens.
        server.area(AccountArea.class).addUser("bob@example.org", "Bob", "old-pass");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.tv_forget).performClick();
        SendEmailPasswordActivity send = Robolectric.buildActivity(SendEmailPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        type(send, R.id.et_account, "nobody@example.org");
        // An unknown email gets the "no exist" toast.
        assertEquals(text(R.string.txt_register_fail_no_exist), clickForToast(send, R.id.tv_get_validate));
        type(send, R.id.et_account, "bob@example.org");
        assertEquals(text(R.string.txt_get_validate_success), clickForToast(send, R.id.tv_get_validate));
        String mail = server.area(AccountArea.class).mailbox.get("bob@example.org");
        // Strips every non-digit from the mail, so the code is all the digits the mail holds. For
        // example, "code 4821" becomes "4821". Any other digit in the mail would be joined into
        // the code.
        String code = mail.replaceAll("\\D", "");

        ForgetPasswordActivity reset = Robolectric.buildActivity(ForgetPasswordActivity.class,
                shadowOf(send).getNextStartedActivity()).setup().get();
        type(reset, R.id.et_password, "new-pass");
        type(reset, R.id.et_password_confirm, "new-pass");
        // The code field is still empty, so the empty-code toast comes first.
        assertEquals(text(R.string.txt_validate_code_empty), clickForToast(reset, R.id.tv_reset_pwd));
        // Picks a wrong code that cannot equal the mailed one: "111111" if the real code is
        // "000000", and otherwise "000000".
        type(reset, R.id.et_v_code, code.equals("000000") ? "111111" : "000000");
        assertEquals(text(R.string.txt_reset_pwd_validate_fail), clickForToast(reset, R.id.tv_reset_pwd));
        type(reset, R.id.et_v_code, code);
        assertEquals(text(R.string.txt_reset_pwd_success), clickForToast(reset, R.id.tv_reset_pwd));
        // A successful reset finishes the screen.
        assertTrue(reset.isFinishing());

        // The old password is refused after the reset and the new one logs in.
        assertEquals(text(R.string.txt_login_fail_exist), login("bob@example.org", "old-pass"));
        assertEquals(null, login("bob@example.org", "new-pass"));
        assertEquals("Bob", UserManager.getInstance().getUserInfo(context).name);
    }

    @Test
    public void facebookLoginWithSignedInProfile() throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.iv_facebook_login).performClick();
        Intent facebook = shadowOf(login).getNextStartedActivity();
        // The Facebook button must start the Facebook SDK's own activity.
        assertEquals(FacebookActivity.class.getName(), facebook.getComponent().getClassName());
        // cancelled: nothing happens
        shadowOf(login).receiveResult(facebook, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertFalse(login.isFinishing());

        login.findViewById(R.id.iv_facebook_login).performClick();
        facebook = shadowOf(login).getNextStartedActivity();
        // The current profile is set before the OK result, so the app finds a signed-in profile
        // when the result arrives.
        Profile.setCurrentProfile(new Profile("fb-1001", "Fay"));
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK, null);
        await(login::isFinishing);
        UserInfo user = UserManager.getInstance().getUserInfo(context);
        assertTrue(user.id > 0);
        assertEquals("Fay", user.name);
        assertEquals(1, user.loginType);
    }

    /** The daily-login reward is given once a day, and only with the user's session token. */
    @Test
    public void dailyLoginRewardOnceADay() throws Exception {
        server.area(AccountArea.class).addUser("dan@example.org", "Dan", "pw");
        assertEquals(null, login("dan@example.org", "pw"));
        UserInfo dan = UserManager.getInstance().getUserInfo(context);
        // A wrong token gets status 0.
        assertEquals(0, dailyLogin(dan.id, "not-the-token").status);
        DailyLoginResponse first = dailyLogin(dan.id, dan.token);
        assertEquals(1, first.status);
        assertEquals(AccountArea.DAILY_LOGIN_GOLD, first.rewardGold);
        // The balance after the first reward equals the reward, so the new user started at 0.
        assertEquals(AccountArea.DAILY_LOGIN_GOLD, first.gold);
        DailyLoginResponse second = dailyLogin(dan.id, dan.token);
        // A second call the same day rewards nothing and leaves the balance unchanged.
        assertEquals(0, second.rewardGold);
        assertEquals(AccountArea.DAILY_LOGIN_GOLD, second.gold);
    }

    private DailyLoginResponse dailyLogin(int userId, String token) throws Exception {
        // send returns null on failure, so reading status on the result then throws and fails the
        // test.
        return (DailyLoginResponse) send(new DailyLoginRequest(context, userId, token));
    }
}
