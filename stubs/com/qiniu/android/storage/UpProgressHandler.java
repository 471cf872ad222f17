/*
 * Stand-in for the Qiniu upload SDK's UpProgressHandler: told on the main thread what share (0 to 1)
 * of the file has been sent.
 */
package com.qiniu.android.storage;

public interface UpProgressHandler {
    void progress(String key, double percent);
}
