/*
 * Subclasses implement only onAnimationEnd. Because the class is abstract, that method has to be
 * supplied before it can be used.
 */
package com.torrorex.faceswaper.util;

import android.view.animation.Animation;

/** An animation listener that only needs the end: start and repeat do nothing. */
public abstract class AnimationEndListener implements Animation.AnimationListener {

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
