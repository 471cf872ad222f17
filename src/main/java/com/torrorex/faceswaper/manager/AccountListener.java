/*
 * The callback set UserManager broadcasts to. Each of its notify and update methods loops over the
 * registered listeners and calls one method here with the arguments it was given. An
 * implementation can extend AccountListenerAdapter and override only what it needs.
 */
package com.torrorex.faceswaper.manager;

import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.UserInfo;

/** Account and app-state events, fired by UserManager on the caller's thread. */
public interface AccountListener {
    /** A user logged in or registered. */
    void onLogin();

    void onLogout();

    /** The logged-in user's name or avatar changed. */
    void onProfileUpdated();

    /** The logged-in user's gold balance is now {@code gold}. */
    void onGoldChanged(int gold);

    /** The logged-in user was awarded {@code gold} (for a published post). */
    void onGoldAwarded(int gold);

    /**
     * Count events carry a user id because UserManager accepts counts for any user, not only the
     * one logged in.
     */
    void onPostsCountChanged(int userId, int num);

    void onFollowingCountChanged(int userId, int num);

    void onFollowersCountChanged(int userId, int num);

    void onGiftCountChanged(int userId, int num);

    void onFollowAdded(UserInfo user);

    void onFollowRemoved(int userId);

    /** The logged-in user published a post. */
    void onPostPublished(CommunityPost post);

    void onPostRemoved(int postId);

    void onNewMessage();

    /** The chosen background music changed; an empty path means none. */
    void onMusicChanged(String path);
}
