/*
 * Holds only the Callback interface. The private constructor stops instances from being made. Each
 * callback receives both animation kinds and a reversed flag.
 */
package com.torrorex.faceswaper.transition;

import android.animation.Animator;
import android.view.animation.Animation;

/** What a transition reports to: one of the two animations is set, the other is null. */
public final class TransitionController {

    public interface Callback {
        void onTransitionStart(Animator animator, Animation animation, boolean reversed);

        void onTransitionEnd(Animator animator, Animation animation, boolean reversed);

        void onTransitionCancel(Animator animator, Animation animation, boolean reversed);
    }

    private TransitionController() {
    }
}
