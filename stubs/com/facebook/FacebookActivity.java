// Stand-in for the Facebook SDK's login and share screen. No Facebook service can be had here, so it
// answers at once with RESULT_CANCELED: the login or share is reported cancelled. Test hook: a test
// answers for it with Robolectric's shadowOf(host).receiveResult(startedIntent, RESULT_OK, null)
// to complete a share or a login (see Profile.setCurrentProfile for the signed-in profile).
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
