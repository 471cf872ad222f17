// Stand-in for the transition library's options (not served anywhere): a scale-up of the new
// activity from a rectangle of a view, handed on to the platform's ActivityOptions.
package com.transition.options;

import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;

public class TransitionOptions {
    private final ActivityOptionsCompat options;

    private TransitionOptions(ActivityOptionsCompat options) {
        this.options = options;
    }

    public static TransitionOptions makeScaleUp(View source, int startX, int startY, int width, int height) {
        return new TransitionOptions(ActivityOptionsCompat.makeScaleUpAnimation(source, startX, startY, width, height));
    }

    public Bundle toBundle() {
        return options.toBundle();
    }
}
