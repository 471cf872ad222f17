package com.torrorex.faceswaper.transition;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;

import com.arcsoft.yizdmf.gucdxj.R;

public abstract class ActivityTransition {
    private Activity activity;
    private Drawable background;
    private View contentView;

    private long duration = 300;
    private long delay = 0;
    private TimeInterpolator interpolator = new AccelerateDecelerateInterpolator();
    private TransitionController.Callback listener;

    public ActivityTransition(Activity activity) {
        this.activity = activity;

        // The window background starts fully transparent and is faded in by the transition
        background = activity.getResources().getDrawable(
	            R.mipmap.background);
        background.setAlpha(0);

        if (activity != null)
            contentView = ((ViewGroup) activity.getWindow().getDecorView()).getChildAt(0);

        this.activity.getWindow().setBackgroundDrawable(background);
    }

    public abstract void onEnter();

    public abstract void onExit();

    public void showContent() {
    	contentView.setAlpha(1f);
    	background.setAlpha(255);
    }
    
    public void finishWithFade() {
    	contentView.setAlpha(0);
    	background.setAlpha(0);
    	
    	activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    public Activity getActivity() {
        return activity;
    }

    public View getContentView() {
        return contentView;
    }

    public Drawable getBackground() {
        return background;
    }
    
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public long getDelay() {
        return delay;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public TimeInterpolator getInterpolator() {
        return interpolator;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }
    
    public void setListener(TransitionController.Callback listener) {
        this.listener = listener;
    }

    public class TransitionListener implements Animator.AnimatorListener, Animation.AnimationListener {

        protected TransitionListener() {

        }

        @Override
        public void onAnimationCancel(Animator animation) {
            if (listener != null) {
                listener.onTransitionCancel(animation, null, false);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (listener != null) {
                listener.onTransitionEnd(animation, null, false);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationStart(Animator animation) {
            if (listener != null) {
                listener.onTransitionStart(animation, null, false);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            if (listener != null) {
                listener.onTransitionEnd(null, animation, false);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation)
        {

        }

        @Override
        public void onAnimationStart(Animation animation)
        {
            if (listener != null) {
                listener.onTransitionStart(null, animation, false);
            }
        }
    }
}
