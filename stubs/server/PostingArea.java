/*
 * Part of the server replacement (see ServerReplacement): publishing. app/release.php makes a post of
 * a photo or video that the app has put in the storage area: userId (a known user), key (the stored
 * media), cover (the stored cover, or empty), title, kind (1 video, else a photo). The post goes into
 * the community's posts (CommunityArea.addPost), so it is in the feed and in the user's posts. A video
 * pays the daily "share a video" task (GiftArea). It answers {"code": 0, "score": gold paid, "post"}
 * with the post under the app's CommunityPost names, or code 1 for an unknown user or media that is
 * not stored.
 */
package server;

public final class PostingArea {
    private final ServerReplacement server;

    PostingArea(ServerReplacement server) {
        this.server = server;
        server.handle("app/release.php", this::release);
    }

    private Object release(ServerReplacement.Call call) {
        AccountArea.User user = server.area(AccountArea.class).user(call.intParam("userId"));
        StorageArea storage = server.area(StorageArea.class);
        String mediaUrl = storage.url(call.param("key"));
        if (user == null || mediaUrl == null) {
            return ServerReplacement.json("code", 1);
        }
        CommunityArea community = server.area(CommunityArea.class);
        CommunityArea.Post post = community.addPost(user.id, call.param("title"), mediaUrl, storage.url(call.param("cover")));
        int gold = call.intParam("kind") == 1 ? server.area(GiftArea.class).reward(user, GiftArea.TASK_SHARE_VIDEO, 0) : 0;
        return ServerReplacement.json("code", 0, "score", gold, "post", community.view(post, user.id));
    }
}
