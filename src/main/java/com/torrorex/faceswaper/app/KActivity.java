/*
 * Full-screen WebView activity whose load call depends on the int extra flg, with Back stepping
 * through the WebView's history before leaving. onCreate builds the layout in code and configures
 * JavaScript, zoom, layout and storage settings. It also installs a WebViewClient that keeps URLs
 * whose scheme contains http in the view and hands other schemes to the system. onDestroy clears
 * all cookies and the cache and tears down the WebView.
 */
package com.torrorex.faceswaper.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class KActivity extends Activity implements View.OnClickListener {
    private WebView webView;
    /**
     * Value of the flg extra, 0 when absent; only 1 and 2 lead to a loadUrl call.
     */
    private int entryFlag;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        entryFlag = getIntent().getIntExtra("flg", 0);

        LinearLayout layout = new LinearLayout(KActivity.this);
        layout.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(lp);
        setContentView(layout);

        webView = new WebView(KActivity.this);
        LinearLayout.LayoutParams webLP = new LinearLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.addView(webView, webLP);

        WebSettings settings = webView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This call exists only from API 19, hence the version check. It is static and applies
            // to every WebView in the process; only a debuggable build turns it on.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true); //允许弹出框
        settings.setUseWideViewPort(true);//设置此属性，可任意比例缩放。大视图模式
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDisplayZoomControls(false);//去掉缩放按钮

        settings.setJavaScriptEnabled(true);  //支持js
        settings.setAllowFileAccess(true);
        settings.setBuiltInZoomControls(true);//支持缩放
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);//缩放值至屏幕宽度

        DisplayMetrics metrics =  new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Default zoom by screen density: high, extra-high and TV use FAR, low uses CLOSE, and
        // medium or any other density uses MEDIUM.
        int density = metrics.densityDpi;
        if (density == DisplayMetrics.DENSITY_HIGH) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (density == DisplayMetrics.DENSITY_MEDIUM) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else if(density == DisplayMetrics.DENSITY_LOW){
            settings.setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        } else if(density == DisplayMetrics.DENSITY_XHIGH || density == DisplayMetrics.DENSITY_TV) {
            settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else {
            settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }

        // Applied after the SINGLE_COLUMN choice above, so NARROW_COLUMNS is the one in effect.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);

        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        //开启localStorage
        settings.setDomStorageEnabled(true);

        // 设置数据库
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);//支持js
        if (entryFlag == 1) {
            webView.loadUrl("");
        }
        if (entryFlag == 2) {
            webView.loadUrl("");
        }


        webView.setWebViewClient(new WebViewClient() {
            /**
             * 页面加载完毕
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A scheme containing http, such as https, is loaded in this view; anything else
                // becomes a browsable ACTION_VIEW intent in a new task. A URL with no scheme makes
                // getScheme return null and the contains call throw, and an intent no app can
                // handle also throws; in both cases the catch closes this activity and returns
                // false.
                try {
                    Uri uri = Uri.parse(url);
                    String scheme = uri.getScheme();
                    if (!scheme.contains("http")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Clearing the component and selector leaves the system to resolve the
                        // intent from the URI alone.
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } else {
                        view.loadUrl(url);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    finish();
                    return false;
                }
                // Returning true tells the WebView the URL was handled here.
                return true;
            }

        });
    }

    @Override
    public void onClick(View v) {
        finish();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView's history; only when there is no page to return to does the
        // default handling close the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // createInstance is called before getInstance so the sync manager exists. All cookies are
        // removed each time this activity is destroyed, not only those set by its page.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cm = CookieManager.getInstance();
        cm.removeAllCookie();
        CookieSyncManager.getInstance().sync();
        if (webView != null) {
            // Clients are detached first so no callback reaches the finishing activity during
            // teardown.
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            // JavaScript is switched off, the cache cleared and the view removed and destroyed
            // before the reference is dropped.
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearCache(true);
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

}
