/*
 * Shows the user agreement page from a remote address in a WebView, under a title bar whose back
 * icon closes the screen.
 */
package com.torrorex.faceswaper.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;

public class UserAgreementActivity extends BaseActivity implements View.OnClickListener {

    WebView webView;
    TextView titleText;
    ImageView backButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_agreement);
        backButton = (ImageView) findViewById(R.id.iv_left);
        titleText = (TextView) findViewById(R.id.tv_title);
        webView = (WebView) findViewById(R.id.web_view);
        backButton.setOnClickListener(this);
        titleText.setText(R.string.txt_user_agreement_title);
        WebSettings webSettings = webView.getSettings();
        // If settings are null, the screen keeps its title and back button but never loads the
        // page.
        if (webSettings == null) {
            return;
        }
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);

        // Fetches the page fresh on every open instead of using the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);



        webSettings.setAllowFileAccess(false);// The page is on the web and reads no local files.
        //设置支持数据库
        webSettings.setDatabaseEnabled(true);
        // getDir creates the private "database" folder if needed and returns its path.
        String dbPath=webView.getContext().getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(dbPath);
        //设置支持地理数据库
        webSettings.setGeolocationEnabled(true);
        //请求指定View解析触摸
        webView.requestFocus(View.FOCUS_DOWN);
        webSettings.setGeolocationEnabled(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                //禁止WebView长按屏幕
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                webView.loadUrl(s);
                return true;
            }
        });
        webView.loadUrl("https://www.appvendor.example/appvendor_photos/privacy_policy/faceswap");
    }

    @Override
    public void onClick(View view) {
        // Only the title bar's left icon is handled; it acts as the back key.
        if(view.getId() == R.id.iv_left){
            onBackPressed();
        }
    }
}
