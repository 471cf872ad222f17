/*
 * Checks and requests runtime camera and storage permissions, and keeps the last known outcome of
 * each in static flags that start false and last for the process. A request helper asks the system
 * directly. When any permission in the group needs an explanation, it first shows an indefinite
 * Snackbar whose OK button makes the request. The activity's permission callback receives the
 * answer. handlePermissionResult turns those callback arguments into the flags, matched by request
 * code.
 */
package com.torrorex.faceswaper.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.arcsoft.faceswaper.app.R;

public class PermissionUtil {
    private static final String TAG = "2wiz-permission";

    /**
     * The request codes tell the two groups apart when the result comes back; only these two
     * values update a flag.
     */
    public static final int CAMERA_REQUEST_CODE = 1;
    public static final int STORAGE_REQUEST_CODE = 2;

    /**
     * Evaluated once at class load; below API 23 permissions come with installation, so the has*
     * checks return true without asking.
     */
    private static boolean preMarshmallow = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    private static boolean storageGranted = false;
    private static boolean cameraGranted = false;

    /*
     * Camera & Recorder Permission
     ************************************************************************************/
    public static boolean hasCameraPermissions(Activity activity) {
        // True only when both camera and audio recording are granted, or on devices before API 23.
        return preMarshmallow ||
                (hasPermission(activity, Manifest.permission.CAMERA) &&
                        hasPermission(activity, Manifest.permission.RECORD_AUDIO));
    }

    public static void requestCameraPermissions(Activity activity, View rootView) {
        // Unlike hasCameraPermissions, this check does not look at preMarshmallow.
        if (!(hasPermission(activity, Manifest.permission.CAMERA) &&
                hasPermission(activity, Manifest.permission.RECORD_AUDIO))) {
            String[] permissions = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
            requestPermissionsWithRationale(activity, permissions, CAMERA_REQUEST_CODE,
                    rootView, R.string.request_camera);
        } else {
            // No callback follows in this branch, so the flag is set here directly.
            cameraGranted = true;
        }
    }

    /*
     * Storage Permission
     ************************************************************************************/
    public static boolean hasStoragePermissions(Activity activity) {
        return preMarshmallow ||
                (hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                        hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE));
    }

    public static void requestStoragePermissions(Activity activity, View rootView) {
        if (!(hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE))) {
            // Read is listed before write, and grantResults come back in this order.
            String[] permissions = new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            requestPermissionsWithRationale(activity, permissions, STORAGE_REQUEST_CODE,
                    rootView, R.string.request_storeage);
        } else {
            storageGranted = true;
        }
    }

    /*
     * Results
     ************************************************************************************/
    public static boolean allGranted(int[] grantResults) {
        // An empty array returns false, so a result with no entries counts as denied. Example:
        // {GRANTED, DENIED} breaks at the second entry and returns false.
        boolean result = false;
        if (grantResults.length >= 1) {
            result = true;
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissionsWithRationale(final Activity activity, final String[] permissions, final int requestCode, final View rootView,
                                                       @StringRes final int promptResId) {
        boolean showRationale = false;
        for (String permission : permissions) {
            // One permission needing an explanation is enough to show the prompt for the whole
            // group.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                showRationale = true;
                break;
            }
        }

        if (showRationale) {
            // The request is made only when OK is tapped, so until then nothing is asked and no
            // result arrives.
            Snackbar.make(rootView, promptResId, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void requestPermissionWithRationale(final Activity activity, final String permission, final int requestCode, final View rootView,
                                                      @StringRes final int promptResId) {
        // Same flow as the group version, for a single permission wrapped in a one-element array.
        boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        if (showRationale) {
            Snackbar.make(rootView, promptResId, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
                        }
                    })
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[] {permission}, requestCode);
        }
    }

    /*************************** Result handler ***************************/
    public static boolean handlePermissionResult(int requestCode,
                                                 @NonNull String[] permissions,
                                                 @NonNull int[] grantResults) {
        // Any other request code still returns the combined result but leaves both flags
        // unchanged.
        boolean result = allGranted(grantResults);
        if (requestCode == PermissionUtil.CAMERA_REQUEST_CODE) {
            cameraGranted = result;
        } else if (requestCode == PermissionUtil.STORAGE_REQUEST_CODE) {
            storageGranted = result;
        }
        return result;
    }

    public static boolean isCameraGranted() {
        return cameraGranted;
    }

    public static boolean isStorageGranted() {
        return storageGranted;
    }

    /**
     * Sets both flags without asking the system. They then read true until a denied result for the
     * matching request code resets them.
     */
    public static void markAllGranted() {
        cameraGranted = true;
        storageGranted = true;
    }
}
