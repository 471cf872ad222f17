/*
 * Every AccountListener method is implemented with an empty body. A screen can therefore register
 * an anonymous subclass that overrides just the events it shows, such as onGoldChanged, and the
 * rest of UserManager's broadcasts are ignored for it. Adding a method to AccountListener needs a
 * matching empty one here, or this class stops compiling.
 */
package com.torrorex.faceswaper.manager;

import com.torrorex.faceswaper.model.CommunityPost;
import com.torrorex.faceswaper.model.UserInfo;

/** An AccountListener that ignores every event; override the ones needed. */
public class AccountListenerAdapter implements AccountListener {
    @Override
    public void onLogin() {
    }

    @Override
    public void onLogout() {
    }

    @Override
    public void onProfileUpdated() {
    }

    @Override
    public void onGoldChanged(int gold) {
    }

    @Override
    public void onGoldAwarded(int gold) {
    }

    @Override
    public void onPostsCountChanged(int userId, int num) {
    }

    @Override
    public void onFollowingCountChanged(int userId, int num) {
    }

    @Override
    public void onFollowersCountChanged(int userId, int num) {
    }

    @Override
    public void onGiftCountChanged(int userId, int num) {
    }

    @Override
    public void onFollowAdded(UserInfo user) {
    }

    @Override
    public void onFollowRemoved(int userId) {
    }

    @Override
    public void onPostPublished(CommunityPost post) {
    }

    @Override
    public void onPostRemoved(int postId) {
    }

    @Override
    public void onNewMessage() {
    }

    @Override
    public void onMusicChanged(String path) {
    }
}
