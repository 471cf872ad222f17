/*
 * Part of the server replacement (see ServerReplacement): publishing. app/release.php makes a post of
 * a photo or video that the app has put in the storage area: userId (a known user), key (the stored
 * media), cover (the stored cover, or empty), title, kind (1 video, else a photo). It answers
 * {"code": 0, "score", "post"} with the post under the app's CommunityPost names and the gold the
 * post earned (added to the user's gold), or code 1 for an unknown user or media that is not stored.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PostingArea {
    /** Gold a published post earns its author. */
    static final int POST_GOLD = 10;

    /** A post as the server keeps it; the public fields are sent under the app's CommunityPost names. */
    public static final class Post {
        public int id;
        public int userId;
        public String userName;
        public String headUrl;
        public String title;
        public String thumbUrl;
        public String videoUrl;
        transient int kind;
    }

    private final ServerReplacement server;
    private final List<Post> posts = new ArrayList<>();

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
        Post post = new Post();
        post.id = posts.size() + 1;
        post.userId = user.id;
        post.userName = user.name;
        post.headUrl = user.headUrl;
        post.title = call.param("title");
        post.thumbUrl = storage.url(call.param("cover"));
        post.videoUrl = mediaUrl;
        post.kind = call.intParam("kind");
        posts.add(post);
        user.gold += POST_GOLD;
        return ServerReplacement.json("code", 0, "score", POST_GOLD, "post", post);
    }

    /** Every post, newest first. */
    public List<Post> posts() {
        List<Post> newestFirst = new ArrayList<>(posts);
        Collections.reverse(newestFirst);
        return newestFirst;
    }
}
