/*
 * Implemented by the main screen and called by its pages to switch between them, by tag or by
 * position.
 */
package com.torrorex.faceswaper.fragment;

/**
 * What the main screen's pages ask of it: to show another page, named by its fragment's tag
 * ("MainCameraFragment", "MainCommunityFragment"), or by its position.
 */
public interface MainCallback {
    void showFragment(String tag);

    void onPositionSelected(int position);
}
