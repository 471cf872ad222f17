/*
 * Two local steps end the session: the Facebook SDK's sign-out, then clearing the daily-login day
 * kept by NetworkUtils. No server call is made, and the order of the two steps does not matter.
 */
package com.torrorex.faceswaper.account;

import android.content.Context;

import com.facebook.login.LoginManager;
import com.torrorex.faceswaper.util.NetworkUtils;

/** Ends the signed-in session on this device, beside the stored user that UserManager clears. */
public class AccountHelper {

    /**
     * Signs out of Facebook, and forgets the day of the last daily login, so that the next user
     * to log in today gets the daily-login reward too.
     */
    public static void logout(Context context) {
        LoginManager.getInstance().logOut();
        NetworkUtils.setLoginDate(context, "");
    }
}
