// Stand-in for the Facebook SDK's LoginManager. A login opens the stand-in Facebook screen
// (com.facebook.FacebookActivity) for a result, which the host passes to its CallbackManager:
// RESULT_OK is a completed login, anything else a cancelled one. The stand-in screen answers
// cancelled; a test's own call answers RESULT_OK (see FacebookActivity).
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;

public class LoginManager {

    /** The SDK's request code for a login's activity result. */
    private static final int REQUEST_CODE = 64206;

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new LoginResult());
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        // The permissions are ignored here, whereas the SDK asks the user to grant them.
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), REQUEST_CODE);
    }

    public void logOut() {
        // The SDK's logOut also clears the current access token; this stub clears only the
        // profile.
        Profile.setCurrentProfile(null);
    }
}
