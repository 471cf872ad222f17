/*
 * Starts KActivity with a "flg" extra and checks its WebView: JavaScript is on, remote debugging
 * is never switched on, and links are routed correctly. DebuggingShadow replaces the static
 * debugging switch so the test can read what the screen asked for. Links are then fed straight to
 * shouldOverrideUrlLoading, and the results are read from the WebView and activity shadows.
 */
package com.torrorex.faceswaper.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The web page screen: http links stay in its view, other links go to the app that takes them. */
@RunWith(RobolectricTestRunner.class)
public class KActivityTest {

    /** Keeps the last remote-debugging switch of the WebViews. */
    @Implements(WebView.class)
    public static class DebuggingShadow extends ShadowWebView {
        /**
         * Null until the screen calls the switch; the assertion below passes for null and false
         * alike.
         */
        static Boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggingShadow.class)
    public void httpLinksLoadHere_otherSchemesOpenAnotherApp() {
        // The intent carries only the flg extra, and buildActivity is given the class to start.
        Intent start = new Intent().putExtra("flg", 1);
        KActivity activity = Robolectric.buildActivity(KActivity.class, start).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is the first child of the first view in the content area.
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // the app is not a debuggable build, so its pages can't be debugged remotely
        assertFalse(Boolean.TRUE.equals(DebuggingShadow.debugging));

        String page = "http://127.0.0.1/help.html";
        // Both links are handled by the client and return true, but only the http one loads into
        // the view, and it starts no activity.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page));
        assertEquals(page, shadowOf(webView).getLastLoadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());

        String store = "market://details?id=com.example.game";
        // A link with a non-http scheme becomes a VIEW intent in the browsable category, so only
        // apps that accept links from browsers receive it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, store));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(store, opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
