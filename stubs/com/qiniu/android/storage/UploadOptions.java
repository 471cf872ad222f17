/*
 * Stand-in for the Qiniu upload SDK's UploadOptions: the file's MIME type and the handlers of one
 * upload. The callers pass no custom parameters and no CRC check, so those two are not kept.
 */
package com.qiniu.android.storage;

import java.util.Map;

public final class UploadOptions {
    final String mimeType;
    final UpProgressHandler progressHandler;
    final UpCancellationSignal cancellationSignal;

    public UploadOptions(Map<String, String> params, String mimeType, boolean checkCrc,
                         UpProgressHandler progressHandler, UpCancellationSignal cancellationSignal) {
        // Null handlers stay null here, while the SDK's options put defaults in their place.
        this.mimeType = mimeType;
        this.progressHandler = progressHandler;
        this.cancellationSignal = cancellationSignal;
    }
}
