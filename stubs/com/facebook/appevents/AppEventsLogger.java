// Stand-in for Facebook app events: there is no Facebook analytics service here, so nothing is sent.
package com.facebook.appevents;

import android.app.Application;

public final class AppEventsLogger {
    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
