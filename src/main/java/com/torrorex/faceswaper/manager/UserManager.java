/*
 * A process-wide singleton, reached through getInstance, that holds the current user and the state
 * screens hand to each other, and broadcasts changes. The user is cached in memory and written as
 * a serialized, Base64-encoded object into the "user_manager" preferences; the other fields are
 * plain in-memory values. The notify, update and add methods store nothing: they only call each
 * listener synchronously on the calling thread.
 */
package com.torrorex.faceswaper.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.torrorex.faceswaper.model.AppInfo;
import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.MusicItem;
import com.torrorex.faceswaper.model.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's shared state. The current user is kept in preferences and read back after a
 * restart; "logged in" means a stored user with an id above 0, and logging out stores an empty
 * user. Everything else (lists handed between screens, the music list, the user type) lives
 * for the process. Changes are announced to the registered AccountListeners.
 */
public class UserManager {
    private static final String PREFS = "user_manager";
    private static final String KEY_USER = "user";

    /**
     * Created lazily by getInstance, which is synchronized so two threads can't make two
     * instances.
     */
    private static UserManager instance;

    /**
     * Copy-on-write, so a listener can add or remove listeners while an event is being delivered;
     * each loop walks a snapshot.
     */
    private final List<AccountListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Application context remembered from the last getUserInfo or saveUserInfo call, which isLogin
     * needs to read preferences.
     */
    private Context appContext;
    /**
     * Cached user; null until it is first read or saved.
     */
    private UserInfo user;
    private List<CommunityPost> postList;
    private List<MusicItem> musicList;
    private List<AppInfo> appList = new ArrayList<>();
    private boolean pendingPost;
    private int userType;

    private UserManager() {
    }

    public static synchronized UserManager getInstance() {
        if (instance == null) {
            instance = new UserManager();
        }
        return instance;
    }

    /** The current user, never null: an empty user (id 0) when nobody is logged in. */
    public synchronized UserInfo getUserInfo(Context context) {
        // Stored on every call so that a later isLogin can reach preferences.
        appContext = context.getApplicationContext();
        if (user == null) {
            user = load(appContext);
        }
        return user;
    }

    public synchronized void saveUserInfo(Context context, UserInfo info) {
        appContext = context.getApplicationContext();
        // A null info stores an empty user, which isLogin treats as logged out.
        user = info == null ? new UserInfo() : info;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Java serialization of the whole UserInfo; Base64 NO_WRAP turns the bytes into a
            // single-line string for the preference.
            out.writeObject(user);
            out.close();
            // apply writes in the background, but the in-memory user is already set, so reads see
            // it at once.
            prefs(appContext).edit()
                    .putString(KEY_USER, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP))
                    .apply();
        } catch (Exception e) {
            // A write failure is only printed; the user stays set in memory for this process.
            e.printStackTrace();
        }
    }

    public synchronized boolean isLogin() {
        // Before any getUserInfo or saveUserInfo call there is no context, so this returns false
        // without reading preferences.
        if (user == null && appContext != null) {
            user = load(appContext);
        }
        return user != null && user.id > 0;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static UserInfo load(Context context) {
        // A missing stored value, or one that fails to decode, falls back to an empty user, so
        // callers never get null.
        String stored = prefs(context).getString(KEY_USER, null);
        if (stored != null) {
            try {
                ObjectInputStream in = new ObjectInputStream(
                        new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
                try {
                    return (UserInfo) in.readObject();
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new UserInfo();
    }

    public void addListener(AccountListener listener) {
        // Null and repeated listeners are ignored, so each registered listener hears an event
        // once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Accepts null, for screens whose listener was never created. */
    public void removeListener(AccountListener listener) {
        listeners.remove(listener);
    }

    public void notifyLogin() {
        for (AccountListener l : listeners) {
            l.onLogin();
        }
    }

    public void notifyLogout() {
        for (AccountListener l : listeners) {
            l.onLogout();
        }
    }

    public void notifyUserInfoChanged() {
        for (AccountListener l : listeners) {
            l.onProfileUpdated();
        }
    }

    /** A gold task was accepted. No screen listens for it, so nothing is announced. */
    public void notifyTaskAccepted() {
    }

    /** A message was pushed (MyFirebaseMessagingService's broadcast): screens show the message badge. */
    public void notifyNewMessage() {
        for (AccountListener l : listeners) {
            l.onNewMessage();
        }
    }

    /**
     * Only announces the balance; the stored user is not changed here.
     */
    public void updateGold(int gold) {
        for (AccountListener l : listeners) {
            l.onGoldChanged(gold);
        }
    }

    public void addScore(int gold) {
        for (AccountListener l : listeners) {
            l.onGoldAwarded(gold);
        }
    }

    public void addFollowing(UserInfo followed) {
        for (AccountListener l : listeners) {
            l.onFollowAdded(followed);
        }
    }

    public void removeFollowing(int userId) {
        for (AccountListener l : listeners) {
            l.onFollowRemoved(userId);
        }
    }

    public void setPostCount(int userId, int count) {
        for (AccountListener l : listeners) {
            l.onPostsCountChanged(userId, count);
        }
    }

    public void updateFollowingCount(int userId, int count) {
        for (AccountListener l : listeners) {
            l.onFollowingCountChanged(userId, count);
        }
    }

    public void updateFollowerCount(int userId, int count) {
        for (AccountListener l : listeners) {
            l.onFollowersCountChanged(userId, count);
        }
    }

    public void updateGiftCount(int userId, int count) {
        for (AccountListener l : listeners) {
            l.onGiftCountChanged(userId, count);
        }
    }

    public void addPost(CommunityPost post) {
        for (AccountListener l : listeners) {
            l.onPostPublished(post);
        }
    }

    /** The screens holding the post take it out of their lists. */
    public void removePost(int postId) {
        for (AccountListener l : listeners) {
            l.onPostRemoved(postId);
        }
    }

    /** The list a post detail screen pages through. */
    public void setPostList(List<CommunityPost> posts) {
        // Stored by reference, so later changes to the caller's list show through getPostList.
        postList = posts;
    }

    public List<CommunityPost> getPostList() {
        return postList;
    }

    /** A post asked for before logging in, to be opened after login. */
    public boolean isPendingPost() {
        return pendingPost;
    }

    public void setPendingPost(boolean pending) {
        pendingPost = pending;
    }

    public List<MusicItem> getMusicList() {
        // Null until setMusicList is called.
        return musicList;
    }

    public void setMusicList(List<MusicItem> list) {
        musicList = list;
    }

    public void setMusicPath(String path) {
        for (AccountListener l : listeners) {
            l.onMusicChanged(path);
        }
    }

    /** The apps offered for download; empty until the gold info arrives. */
    public List<AppInfo> getAppList() {
        return appList;
    }

    public void setAppList(List<AppInfo> apps) {
        // A null list becomes an empty one, so getAppList never returns null.
        appList = apps == null ? new ArrayList<AppInfo>() : apps;
    }

    /** 2 when the app runs limited (offline, or limited by the server), else 1. */
    public int getUserType() {
        // 0 until setUserType is called.
        return userType;
    }

    public void setUserType(int type) {
        userType = type;
    }
}
