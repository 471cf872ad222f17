/*
 * Shares a file in three steps: getShareItems lists the apps that accept ACTION_SEND for a MIME
 * type, getMediaUri turns a file path into the URI to send, and shareTo builds and starts the
 * intent. The three fixed-package helpers chain getMediaUri into shareTo. Nothing is kept between
 * calls. A missing target app is caught in shareTo and shown as a toast instead of being thrown.
 */
package com.torrorex.faceswaper.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.arcsoft.faceswaper.app.R;
import com.torrorex.faceswaper.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends a photo or video to other apps with ACTION_SEND. The mimeType arguments are "image/*" or
 * "video/*", as the share preview passes them.
 */
public class ShareHelper {
    /**
     * Package names of the three apps that the helpers below share to directly, with no chooser.
     */
    private static final String FACEBOOK = "com.facebook.katana";
    private static final String INSTAGRAM = "com.instagram.android";
    private static final String TWITTER = "com.twitter.android";

    /** The apps that take a file of this type, in the package manager's order; the list is the same logged in or not. */
    public static List<ShareItem> getShareItems(Context context, String mimeType, boolean loggedIn) {
        PackageManager pm = context.getPackageManager();
        List<ShareItem> items = new ArrayList<>();
        // Flags 0 means no filtering. An app with several send activities yields one item per
        // activity, since each item keeps its own className.
        for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType(mimeType), 0)) {
            ShareItem item = new ShareItem();
            // Icon and label are loaded from the package manager on every call, so the list is
            // rebuilt fresh each time.
            item.icon = info.loadIcon(pm);
            item.name = info.loadLabel(pm);
            item.packageName = info.activityInfo.packageName;
            item.className = info.activityInfo.name;
            items.add(item);
        }
        return items;
    }

    /** The media store's content URI of the file when it is scanned (photos and videos the camera saved), else a file URI. */
    public static Uri getMediaUri(Context context, String mimeType, String path) {
        Uri table = mimeType.startsWith("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Matches the DATA column against the exact path string. A path written in another form
        // finds no row and falls back to a file URI.
        Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // The row's _ID appended to the table URI; for example, id 42 gives the table
                    // URI followed by "/42".
                    return Uri.withAppendedPath(table, String.valueOf(cursor.getLong(0)));
                }
            } finally {
                // Closes the cursor whether or not a row was found, including on the early return.
                cursor.close();
            }
        }
        // Reached when the query returns no cursor or no matching row.
        return Uri.fromFile(new File(path));
    }

    /** Opens the app's share screen (its given activity, or the one it picks when className is null). */
    public static void shareTo(Context context, String packageName, String className, String mimeType, String text, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Null or empty text adds no EXTRA_TEXT, so the target app gets the file alone.
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        // setPackage lets the system pick the activity within that package. setClassName targets
        // exactly the activity that getShareItems reported.
        if (className == null) {
            intent.setPackage(packageName);
        } else {
            intent.setClassName(packageName, className);
        }
        // Lets the receiving app read a content URI from the media store for this intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            // An activity started from a context that is not an Activity needs its own task;
            // without this flag, startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtils.show(context, R.string.share_app_not_installed);
        }
    }

    public static void shareFacebook(Context context, String mimeType, String text, String path) {
        shareTo(context, FACEBOOK, null, mimeType, text, getMediaUri(context, mimeType, path));
    }

    public static void shareInstagram(Context context, String mimeType, String text, String path) {
        shareTo(context, INSTAGRAM, null, mimeType, text, getMediaUri(context, mimeType, path));
    }

    public static void shareTwitter(Context context, String mimeType, String text, String path) {
        shareTo(context, TWITTER, null, mimeType, text, getMediaUri(context, mimeType, path));
    }
}
