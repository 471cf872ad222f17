/*
 * Plain data holder for one offered app; callers read and write its public fields directly, with
 * no checks.
 */
package com.torrorex.faceswaper.model;

/** An app offered for download in return for gold. */
public class AppInfo {
    public int id;
    public String name;
    public String packageName;
    public String iconUrl;
    public String downloadUrl;
    /** The gold it earns. */
    public int count;
    public boolean installed;
}
