package com.torrorex.faceswaper.fragment;

/** Lets a page of the main screen ask the host to show another page, by the page's fragment tag. */
public interface MainCallback {
    void showFragment(String tag);
}
