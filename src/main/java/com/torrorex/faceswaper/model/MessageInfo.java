/*
 * Plain mutable holder for one message; type and status are bare ints with the codes listed on the
 * fields, so callers compare against those numbers directly.
 */
package com.torrorex.faceswaper.model;

/** A message to the user (like, follow, gift), from the message list or from a push. */
public class MessageInfo {
    /** 0 gift, 1 like, 2 follow, 4 profile. */
    public int type;
    public String message;
    /** The sender. */
    public int userId;
    public String userName;
    public String avatarUrl;
    public int postId;
    public int picId;
    public int funId;
    public String link;
    public String msgType;
    /** 2 is read. */
    public int status;
    /** Epoch milliseconds. */
    public long time;
}
