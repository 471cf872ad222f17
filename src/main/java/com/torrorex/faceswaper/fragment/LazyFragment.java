/*
 * Turns the pager's setUserVisibleHint calls into four hooks. The first load needs a visible hint
 * and a finished onActivityCreated, and whichever of the two comes second triggers it. Later
 * visible hints call onUserVisible. Hidden hints go to onFirstUserInvisible once, then to
 * onUserInvisible.
 */
package com.torrorex.faceswaper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A pager page that builds its content the first time the user sees it. The pager's visible hint
 * drives the hooks; the first visible one waits until the views exist, and {@code isLoaded} is
 * set when it runs.
 */
public abstract class LazyFragment extends Fragment {

    protected boolean isLoaded = false;
    /**
     * Set in onActivityCreated; until then a visible hint can't load, because the views aren't
     * built.
     */
    private boolean prepared = false;
    /**
     * Lets the first hidden hint go to onFirstUserInvisible; every later one goes to
     * onUserInvisible.
     */
    private boolean firstInvisible = true;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prepared = true;
        if (getUserVisibleHint()) loadOnce();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (isLoaded) onUserVisible();
            else loadOnce();
        } else if (firstInvisible) {
            firstInvisible = false;
            onFirstUserInvisible();
        } else {
            onUserInvisible();
        }
    }

    private void loadOnce() {
        if (prepared && !isLoaded) {
            isLoaded = true;
            onFirstUserVisible();
        }
    }

    public abstract void onFirstUserVisible();

    public abstract void onUserVisible();

    public abstract void onFirstUserInvisible();

    public abstract void onUserInvisible();
}
