/*
 * Stand-in for the Qiniu upload SDK's Zone (the cloud storage region whose upload hosts the SDK uses).
 * The cloud storage can't be had: uploads go to the storage part of the server replacement, whose
 * address UploadManager reads through ServerConfig, so a zone is only the value the callers pass.
 */
package com.qiniu.android.common;

public final class Zone {
    public static final Zone zone0 = new Zone();

    private Zone() {
    }
}
