/*
 * Process-wide setup. onCreate starts the Facebook SDK and app events, the image loader with its
 * default configuration, and crash reporting, then listens for the community message broadcast.
 * getTracker creates the Analytics tracker lazily on its first call. attachBaseContext installs
 * MultiDex before any of this runs.
 */
package com.torrorex.faceswaper.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.arcsoft.photo.faceswap.R;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tencent.bugly.crashreport.CrashReport;
import com.torrorex.faceswaper.manager.UserManager;

public class MyApplication extends Application {

    private Tracker tracker;
    private static final String CRASH_REPORT_APP_ID = "YOUR_BUGLY_APP_ID";

    /**
     * Synchronized so concurrent first calls build only one tracker, configured to collect the
     * advertising ID and not to track activities automatically.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(R.xml.global_tracker);
            tracker.enableAdvertisingIdCollection(true);//打开广告ID收集
            tracker.enableAutoActivityTracking(false);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.e("tooken-app", "begin create");

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        // ImageLoader must be initialised before any displayImage call, such as the community
        // grid's.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        try {
            // Wrapped so a crash reporting failure does not stop startup.
            CrashReport.initCrashReport(this, CRASH_REPORT_APP_ID, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("tooken-app", "end create");
        // The broadcast of a pushed message reaches the screens through UserManager's listeners.
        registerReceiver(new BroadcastReceiver() {
            // Registered on the application and never unregistered here, so the receiver stays
            // active for the life of the process.
            @Override
            public void onReceive(Context context, Intent intent) {
                UserManager.getInstance().notifyNewMessage();
            }
        }, new IntentFilter("com.torrorex.faceswaper.broadcast.communityMessageReceiver"));
    }

    protected boolean multiDexEnabled = false;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate; since multiDexEnabled starts false, MultiDex.install runs unless
        // the field is changed.
        if (!multiDexEnabled)
            MultiDex.install(this);
    }
}
