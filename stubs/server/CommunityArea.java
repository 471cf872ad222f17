/*
 * Part of the server replacement (see ServerReplacement): the community. It keeps the posts (their
 * video and cover are URLs, served by StorageArea), likes and reports (each counted once per user),
 * follows; ad events are taken and not kept.
 * - app/hotposts.php (userId): every post, newest first; liked tells whether userId liked it.
 * - app/followposts.php (userId): the posts of the users userId follows, newest first.
 * - app/postinfo.php (postId, userId): that one post, or an empty list.
 * - app/like.php (userId, postId): likes the post once; a new like pays GiftArea's like task (once a
 *   day); answers the post with userId's gold balance and the gold paid (rewardGold).
 * - app/report.php (userId, postId): reports the post once; result is how many users reported it.
 * - app/deletepost.php (userId, postId): deletes the post when userId wrote it, else refuses (403).
 * - app/follow.php (userId, toUserId, type TYPE_CHECK/TYPE_ADD/TYPE_DEL): follows, unfollows or checks.
 * - app/actionlog.php (userId, userName, targetUserId, postId, type): an action towards targetUserId;
 *   a like or a follow becomes targetUserId's message (MessagesArea).
 * - app/adlog.php (placementId, event, count): an ad event; it is acknowledged.
 * Users are AccountArea's; an unknown user is refused. addPost is how a released post comes in.
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommunityArea {
    /** A post with this many likes or more carries the "hot" badge. */
    static final int HOT_LIKES = 10;

    public static final class Post {
        public final int id;
        public final int userId;
        public final String title;
        public final String videoUrl;
        public final String thumbUrl;
        /** The feed shows this post's page with an ad over it (the app's CommunityPost.showAd). */
        public boolean showAd;
        final Set<Integer> likes = new LinkedHashSet<>();
        final Set<Integer> reports = new LinkedHashSet<>();

        Post(int id, int userId, String title, String videoUrl, String thumbUrl) {
            this.id = id;
            this.userId = userId;
            this.title = title;
            this.videoUrl = videoUrl;
            this.thumbUrl = thumbUrl;
        }

        public int likeCount() {
            return likes.size();
        }

        public int reportCount() {
            return reports.size();
        }
    }

    private final ServerReplacement server;
    /** Newest first. */
    private final List<Post> posts = new ArrayList<>();
    private final Map<Integer, Set<Integer>> following = new HashMap<>();
    private int nextPostId = 1;

    CommunityArea(ServerReplacement server) {
        this.server = server;
        server.handle("app/hotposts.php", call -> postList(new ArrayList<>(posts), call.intParam("userId")));
        server.handle("app/followposts.php", call -> {
            Set<Integer> followed = following(call.intParam("userId"));
            List<Post> list = new ArrayList<>();
            for (Post post : posts) {
                if (followed.contains(post.userId)) {
                    list.add(post);
                }
            }
            return postList(list, call.intParam("userId"));
        });
        server.handle("app/postinfo.php", call -> {
            Post post = post(call.intParam("postId"));
            return postList(post == null ? Collections.<Post>emptyList() : Collections.singletonList(post), call.intParam("userId"));
        });
        server.handle("app/like.php", this::like);
        server.handle("app/report.php", this::report);
        server.handle("app/deletepost.php", this::delete);
        server.handle("app/follow.php", this::follow);
        server.handle("app/actionlog.php", this::logAction);
        server.handle("app/adlog.php", call -> ServerReplacement.json("code", 0));
    }

    /** Adds a post by userId (a released video); the URLs are where its video and cover are served. */
    public Post addPost(int userId, String title, String videoUrl, String thumbUrl) {
        Post post = new Post(nextPostId++, userId, title, videoUrl, thumbUrl);
        posts.add(0, post);
        return post;
    }

    /** Every post, newest first: the feed itself, which the review takes rejected posts out of. */
    public List<Post> posts() {
        return posts;
    }

    public Post post(int id) {
        for (Post post : posts) {
            if (post.id == id) {
                return post;
            }
        }
        return null;
    }

    /** The posts of one user, newest first. */
    public List<Post> postsOf(int userId) {
        List<Post> list = new ArrayList<>();
        for (Post post : posts) {
            if (post.userId == userId) {
                list.add(post);
            }
        }
        return list;
    }

    /** The ids of the users userId follows. */
    public Set<Integer> following(int userId) {
        Set<Integer> set = following.get(userId);
        return set == null ? Collections.<Integer>emptySet() : Collections.unmodifiableSet(set);
    }

    /** The ids of the users who follow userId. */
    public List<Integer> followers(int userId) {
        List<Integer> list = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> entry : following.entrySet()) {
            if (entry.getValue().contains(userId)) {
                list.add(entry.getKey());
            }
        }
        return list;
    }

    /** A post under the app's CommunityPost field names, as viewerId sees it. */
    public Map<String, Object> view(Post post, int viewerId) {
        AccountArea.User author = server.area(AccountArea.class).user(post.userId);
        return ServerReplacement.json("id", post.id, "userId", post.userId,
                "userName", author == null ? null : author.name, "headUrl", author == null ? null : author.headUrl,
                "title", post.title, "videoUrl", post.videoUrl, "thumbUrl", post.thumbUrl,
                "fileName", "post_" + post.id + ".mp4", "likeCount", post.likeCount(),
                "liked", post.likes.contains(viewerId), "hot", post.likeCount() >= HOT_LIKES, "showAd", post.showAd);
    }

    private Object postList(List<Post> list, int viewerId) {
        List<Map<String, Object>> views = new ArrayList<>();
        for (Post post : list) {
            views.add(view(post, viewerId));
        }
        return ServerReplacement.json("posts", views);
    }

    private AccountArea.User user(ServerReplacement.Call call, String name) {
        return server.area(AccountArea.class).user(call.intParam(name));
    }

    private Object like(ServerReplacement.Call call) throws IOException {
        AccountArea.User user = user(call, "userId");
        Post post = post(call.intParam("postId"));
        if (user == null || post == null) {
            return call.refuse(user == null ? "unknown user" : "no such post");
        }
        int reward = post.likes.add(user.id) ? server.area(GiftArea.class).reward(user, GiftArea.TASK_LIKE_VIDEO, 0) : 0;
        return ServerReplacement.json("post", view(post, user.id), "gold", user.gold, "rewardGold", reward);
    }

    private Object report(ServerReplacement.Call call) throws IOException {
        AccountArea.User user = user(call, "userId");
        Post post = post(call.intParam("postId"));
        if (user == null || post == null) {
            return call.refuse(user == null ? "unknown user" : "no such post");
        }
        post.reports.add(user.id);
        return ServerReplacement.json("result", post.reportCount());
    }

    private Object delete(ServerReplacement.Call call) throws IOException {
        AccountArea.User user = user(call, "userId");
        Post post = post(call.intParam("postId"));
        if (user == null || post == null || post.userId != user.id) {
            return call.refuse(post == null ? "no such post" : "not your post");
        }
        posts.remove(post);
        return ServerReplacement.json("postId", post.id);
    }

    private Object follow(ServerReplacement.Call call) throws IOException {
        AccountArea.User user = user(call, "userId");
        AccountArea.User target = user(call, "toUserId");
        if (user == null || target == null) {
            return call.refuse("unknown user");
        }
        Set<Integer> followed = following.get(user.id);
        if (followed == null) {
            followed = new LinkedHashSet<>();
            following.put(user.id, followed);
        }
        String type = call.param("type");
        int result = 0;
        if ("TYPE_ADD".equals(type)) {
            result = target.id != user.id && followed.add(target.id) ? 1 : 0;
        } else if ("TYPE_DEL".equals(type)) {
            result = followed.remove(target.id) ? 1 : 0;
        } else if (!"TYPE_CHECK".equals(type)) {
            return call.refuse("unknown type " + type);
        }
        return ServerReplacement.json("type", type, "userId", target.id, "result", result,
                "followStatus", followed.contains(target.id) ? 1 : 0);
    }

    private Object logAction(ServerReplacement.Call call) throws IOException {
        AccountArea.User user = user(call, "userId");
        AccountArea.User target = user(call, "targetUserId");
        if (user == null || target == null) {
            return call.refuse("unknown user");
        }
        server.area(MessagesArea.class).add(target.id, user.id, call.intParam("type"), call.intParam("postId"));
        return ServerReplacement.json("code", 0);
    }
}
