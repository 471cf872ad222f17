/*
 * Mutable post record whose identity is its id alone; the enum, progress and fileName fields track
 * a local video download alongside the fields the server sends.
 */
package com.torrorex.faceswaper.model;

/**
 * A community post (a video with its cover). Two posts are equal when their ids are equal, so a
 * reloaded page can be merged into a list without repeats.
 */
public class CommunityPost {

    public enum CacheState {
        CACHING, CACHED
    }

    public int id;
    /** The author. */
    public int userId;
    public String userName;
    public String headUrl;
    public String title;
    public String thumbUrl;
    public String videoUrl;
    /** Name of the cached video file under the media cache folder. */
    public String fileName;
    public int likeCount;
    public boolean liked;
    public boolean hot;
    /** The page carries an ad slot. */
    public boolean showAd;
    /** The post itself is an ad. */
    public boolean isAd;
    /** Download percent of the video. */
    public int progress;
    /** Null until a download starts. */
    public CacheState cacheState;

    /**
     * Compares only id, so two copies with different like counts or cache states still count as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof CommunityPost && ((CommunityPost) o).id == id;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, matching equals, so posts with one id land in the same hash
        // bucket.
        return id;
    }
}
