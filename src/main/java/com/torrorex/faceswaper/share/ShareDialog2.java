/*
 * Shows a dialog of share targets for one media file and sends the file to the target the user
 * taps. show() first asks ShareHelper for targets matching the mime type and login state, and only
 * then lets the dialog create its window. As a result, onCreate finds shareItems already filled
 * when it builds the adapter. Tapping the backdrop dismisses the dialog. Tapping a cell builds the
 * media URI, shares and dismisses.
 */
package com.torrorex.faceswaper.share;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.faceswaper.app.R;
import com.torrorex.faceswaper.manager.UserManager;

import java.util.List;

/**
 * Grid of share targets for one photo or video; choosing a target shares it and closes the dialog.
 */
public class ShareDialog2 extends Dialog implements AdapterView.OnItemClickListener {
    private Context context;
    boolean loggedIn;
    private List<ShareItem> shareItems;
    private ShareAdapter adapter;

    private RelativeLayout rootLayout;
    private LinearLayout mainLayout;
    private TextView titleView;
    private GridView gridView;
    private View titleBar;
    private String mediaPath, mimeType;

    public ShareDialog2(Context context, String mediaPath, String mimeType) {
        super(context,R.style.MyDialog);
        this.context = context;
        this.mediaPath = mediaPath;
        this.mimeType = mimeType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share_more);
        gridView = (GridView) findViewById(R.id.gv_share);
        rootLayout = (RelativeLayout) findViewById(R.id.layout_root_wallpaper);
        mainLayout = (LinearLayout) findViewById(R.id.layout_main);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleBar = findViewById(R.id.view_title);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog2.this.dismiss();
            }
        });
        // shareItems is set only in show(), so the dialog must be opened through show() for the
        // adapter to get a list; the adapter and onItemClick share this same list.
        adapter = new ShareAdapter(context, shareItems);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void show() {
        // Login state is read on every show, so the list of targets follows the current session.
        loggedIn = UserManager.getInstance().isLogin();
        shareItems = ShareHelper.getShareItems(context, mimeType, loggedIn);
        // With no targets the dialog is not shown (a dismiss inside onCreate comes before the window
        // is up and would leave an empty sheet).
        if (shareItems == null || shareItems.isEmpty()){
            return;
        }
        super.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the same list the adapter draws, so a tapped cell maps to its own
        // target.
        String packageName = shareItems.get(position).packageName;
        String className = shareItems.get(position).className;
        // The media URI is built per tap, for the chosen target.
        Uri uri = ShareHelper.getMediaUri(context, mimeType, mediaPath);
        ShareHelper.shareTo(context, packageName, className, mimeType, "", uri);
        dismiss();
    }
}
