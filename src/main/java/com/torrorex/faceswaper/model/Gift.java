/*
 * One gift record shared by the catalogue, received-gift lists and per-post barrage answers; which
 * fields are filled depends on the answer it came in.
 */
package com.torrorex.faceswaper.model;

/**
 * A gift from the catalogue, or a record of gifts given to a post or a user: who gave it
 * (userId, userName, headUrl) and how many (count).
 */
public class Gift {
    /** 1-based index into GiftManager's animations; -1 marks an empty barrage row. */
    public int id;
    public String name;
    public int price;
    public String thumbUrl;
    public int count;
    public int userId;
    public String userName;
    public String headUrl;
}
