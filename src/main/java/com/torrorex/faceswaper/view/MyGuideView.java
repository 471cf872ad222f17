/*
 * A centred, white hint text that removes itself from the layout the first time it is tapped.
 */
package com.torrorex.faceswaper.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.arcsoft.faceswap.app.R;

/** The first-run guide over the feed: tells how to page through posts, and hides itself when tapped. */
public class MyGuideView extends TextView {

    public MyGuideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setText(R.string.community_guide);
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // GONE rather than INVISIBLE, so the view stops taking space and touches; super still
        // runs, so a click listener set on it still hears the tap.
        setVisibility(GONE);
        return super.performClick();
    }
}
