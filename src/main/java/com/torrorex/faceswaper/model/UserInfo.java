/*
 * Account record passed between screens by serialization; only the public fields carry state, and
 * callers fill and read them directly.
 */
package com.torrorex.faceswaper.model;

import java.io.Serializable;

/**
 * A user: the logged-in account (kept by UserManager) or another user shown in a list or profile.
 * It travels in intents as a Serializable extra. An id above 0 is a real account.
 */
public class UserInfo implements Serializable {
    /**
     * Fixed at 1 so serialized copies keep matching the class; without an explicit value the JVM
     * derives one from the class shape, and field changes could break reading them back.
     */
    private static final long serialVersionUID = 1L;

    public int id;
    public String name;
    public String headUrl;
    /** The Facebook profile id for a Facebook account. */
    public String account;
    public String deviceId;
    /** 1 is a Facebook account, 0 an email account. */
    public int loginType;
    public String userKey;
    public String token;
    public boolean isAdmin;
    /** Whether the viewer follows this user. */
    public boolean following;
    public int gold;
    public int score;
    public int contribution;
    public int postStatus;
}
