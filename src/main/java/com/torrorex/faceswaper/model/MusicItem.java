/*
 * Mutable track entry whose two int state fields use the codes listed on them; the entry with id
 * -1 and an empty path stands for playing nothing.
 */
package com.torrorex.faceswaper.model;

/** A background music track of the camera. */
public class MusicItem {
    /** -1 is the "no music" entry. */
    public int id;
    /** "Title - Artist". */
    public String name;
    /** Local file path; "" for the entry without a file. */
    public String path;
    public String url;
    /** 0 idle, 1 playing, 2 stopped. */
    public int playState;
    /** 0 not downloaded, 1 downloading, 2 downloaded. */
    public int downloadState;
}
