// Stand-in for the transition library's launcher (not served anywhere): starts the activity with the
// transition options, which the platform then plays.
package com.transition.options;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    public static void startActivity(Activity activity, Intent intent, Bundle options) {
        ActivityCompat.startActivity(activity, intent, options);
    }
}
