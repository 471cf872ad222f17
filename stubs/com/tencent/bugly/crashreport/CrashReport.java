// Stand-in for Tencent Bugly crash reporting: no crash-report service can be had here, so nothing
// is set up and crashes go to the log as usual.
package com.tencent.bugly.crashreport;

import android.content.Context;

public final class CrashReport {
    private CrashReport() {
    }

    /**
     * Every argument is ignored here, whereas Bugly's own call starts its crash handler under
     * appId.
     */
    public static void initCrashReport(Context context, String appId, boolean debug) {
    }
}
