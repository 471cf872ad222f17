/*
 * Small animation helpers. One makes a banner view slide in, stay for two seconds and slide out.
 * Others launch activities with a scale-up and apply transitions through a transitions library.
 */
package com.torrorex.faceswaper.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.arcsoft.faceswaper.app.R;
import com.transition.options.ActivityLauncher;
import com.transition.options.TransitionOptions;
import com.transition.options.compat.TransitionCompat;

public class AnimationUtil {

    /**
     * The view becomes VISIBLE only when the slide-in ends, then hideSlideOut is posted 2000 ms
     * later; calling this again before then queues a second hide.
     */
    public static void showSlideIn(final Context context, final View view) {
        Animation slideIn = AnimationUtils.loadAnimation(context, R.anim.login_day_push_bottom_in);
        slideIn.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideSlideOut(context, view);
                        }
                    }, 2000L);
                }
            }
        });
        view.startAnimation(slideIn);
    }

    public static void hideSlideOut(final Context context, final View view) {
        // INVISIBLE rather than GONE keeps the view's layout space after it slides out, so
        // neighbouring views do not move.
        final Animation slideIn = AnimationUtils.loadAnimation(context, R.anim.login_day_push_top_out);
        slideIn.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (view != null) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
        view.startAnimation(slideIn);
    }

    public static void startActivityWithTransition(Activity activity, View sharedView, Intent intent) {
        // The scale-up starts from the shared view's bounds: its top-left corner at its current
        // width and height. A view not yet laid out has size 0.
        ActivityLauncher.startActivity(activity, intent,
                TransitionOptions.makeScaleUp(sharedView, 0, 0, sharedView.getWidth(), sharedView.getHeight()).toBundle());
    }

    public static void applyActivityTransition(Activity activity) {
        TransitionCompat.applyTransition(activity);
    }
}
