// Stand-in for the Facebook SDK's ShareDialog. Showing it opens the stand-in Facebook screen
// (com.facebook.FacebookActivity) for a result, which the host passes to its CallbackManager:
// RESULT_OK is a completed share, anything else a cancelled one. The stand-in screen answers
// cancelled; a test's own call answers RESULT_OK (see FacebookActivity). Showing never completes a
// share by itself.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog {

    /** The SDK's request code for a share's activity result. */
    private static final int REQUEST_CODE = 64207;

    private final Activity activity;
    private final Fragment fragment;

    public ShareDialog(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public ShareDialog(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    /** The stand-in Facebook screen takes every kind of content. */
    public static boolean canShow(Class<? extends ShareContent> contentType) {
        // Unlike this stub, the SDK's canShow answers false when neither the Facebook app nor its
        // web dialog can take the content type.
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(new Sharer.Result());
                } else {
                    callback.onCancel();
                }
            }
        });
    }

    /**
     * The content is not used here, while the SDK hands it to its share dialog.
     */
    public void show(ShareContent content) {
        if (fragment != null) {
            fragment.startActivityForResult(new Intent(fragment.getActivity(), FacebookActivity.class), REQUEST_CODE);
        } else {
            activity.startActivityForResult(new Intent(activity, FacebookActivity.class), REQUEST_CODE);
        }
    }
}
