// Stand-in for the transition library's compat step (not served anywhere), which a started activity
// calls to play its entering transition itself. ActivityLauncher hands the transition to the
// platform, which has played it already, so there is nothing left to apply.
package com.transition.options.compat;

import android.app.Activity;

public final class TransitionCompat {
    private TransitionCompat() {
    }

    public static void applyTransition(Activity activity) {
    }
}
