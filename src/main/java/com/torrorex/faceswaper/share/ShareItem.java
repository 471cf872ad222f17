/*
 * Plain holder filled by ShareHelper.getShareItems. packageName and className go back into
 * ShareHelper.shareTo unchanged.
 */
package com.torrorex.faceswaper.share;

import android.graphics.drawable.Drawable;

/** One app that takes a shared file: its icon and name for the grid, its package and activity for the intent. */
public class ShareItem {
    public Drawable icon;
    public CharSequence name;
    public String packageName;
    public String className;
}
