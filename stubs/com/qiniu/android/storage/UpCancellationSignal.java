/*
 * Stand-in for the Qiniu upload SDK's UpCancellationSignal: polled while a file is sent; true stops
 * the upload.
 */
package com.qiniu.android.storage;

public interface UpCancellationSignal {
    boolean isCancelled();
}
