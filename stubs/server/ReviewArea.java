/*
 * Part of the server replacement (see ServerReplacement): the review of community posts. A released
 * post shows in the feed at once (CommunityArea) and waits here until a reviewer passes or rejects
 * it. Only a user with review rights (AccountArea's isAdmin) may call these; anyone else is refused
 * (403).
 * - app/reviewposts.php (userId, page from 1): a page of the posts still waiting, newest first.
 * - app/examine.php (userId, postId, authorId): passes the post: it stays in the feed and no longer
 *   waits. result 1, or 0 when the post no longer waits.
 * - app/flush.php (userId): rejects the posts the review list showed userId that are still waiting:
 *   they are taken out of the feed. result is how many.
 */
package server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReviewArea {
    static final int PAGE_SIZE = 10;

    private final ServerReplacement server;
    private final Set<Integer> passed = new LinkedHashSet<>();
    /** Per reviewer, the waiting posts their review list has shown them. */
    private final Map<Integer, Set<Integer>> shown = new HashMap<>();

    ReviewArea(ServerReplacement server) {
        this.server = server;
        server.handle("app/reviewposts.php", this::reviewPosts);
        server.handle("app/examine.php", this::examine);
        server.handle("app/flush.php", this::flush);
    }

    private Object reviewPosts(ServerReplacement.Call call) throws IOException {
        AccountArea.User reviewer = reviewer(call);
        if (reviewer == null) {
            return call.refuse("no review rights");
        }
        CommunityArea community = server.area(CommunityArea.class);
        List<Map<String, Object>> page = new ArrayList<>();
        int skip = (Math.max(call.intParam("page"), 1) - 1) * PAGE_SIZE;
        for (CommunityArea.Post post : community.posts()) {
            if (passed.contains(post.id) || skip-- > 0) {
                continue;
            }
            if (page.size() == PAGE_SIZE) {
                break;
            }
            page.add(community.view(post, reviewer.id));
            shown(reviewer.id).add(post.id);
        }
        return ServerReplacement.json("posts", page);
    }

    private Object examine(ServerReplacement.Call call) throws IOException {
        if (reviewer(call) == null) {
            return call.refuse("no review rights");
        }
        CommunityArea.Post post = server.area(CommunityArea.class).post(call.intParam("postId"));
        boolean waiting = post != null && passed.add(post.id);
        return ServerReplacement.json("code", 0, "result", waiting ? 1 : 0);
    }

    private Object flush(ServerReplacement.Call call) throws IOException {
        AccountArea.User reviewer = reviewer(call);
        if (reviewer == null) {
            return call.refuse("no review rights");
        }
        List<CommunityArea.Post> feed = server.area(CommunityArea.class).posts();
        int rejected = 0;
        for (int id : shown(reviewer.id)) {
            CommunityArea.Post post = server.area(CommunityArea.class).post(id);
            if (post != null && !passed.contains(id)) {
                feed.remove(post);
                rejected++;
            }
        }
        shown.remove(reviewer.id);
        return ServerReplacement.json("code", 0, "result", rejected);
    }

    private AccountArea.User reviewer(ServerReplacement.Call call) {
        AccountArea.User user = server.area(AccountArea.class).user(call.intParam("userId"));
        return user != null && user.isAdmin ? user : null;
    }

    private Set<Integer> shown(int reviewerId) {
        Set<Integer> set = shown.get(reviewerId);
        if (set == null) {
            set = new LinkedHashSet<>();
            shown.put(reviewerId, set);
        }
        return set;
    }
}
