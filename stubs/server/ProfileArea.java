/*
 * Part of the server replacement (see ServerReplacement): the lists of a user's profile. It keeps no
 * data of its own: follows and posts are CommunityArea's, gift records GiftArea's, users AccountArea's.
 * - app/following.php (userId, myUserId): the users userId follows; following tells whether myUserId
 *   follows each one.
 * - app/followers.php (userId, myUserId): the users who follow userId, flagged the same way.
 * - app/userposts.php (userId, viewerId): userId's posts, newest first, as viewerId sees them.
 * - app/usergifts.php (userId): the gifts userId received, one entry per gift with how many, the most
 *   gold first.
 * - app/contribution.php: the users who gave gifts, the most gold given first; contribution is that gold.
 */
package server;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ProfileArea {
    private final ServerReplacement server;

    ProfileArea(ServerReplacement server) {
        this.server = server;
        server.handle("app/following.php", call -> ServerReplacement.json("users",
                users(community().following(call.intParam("userId")), call.intParam("myUserId"))));
        server.handle("app/followers.php", call -> ServerReplacement.json("users",
                users(community().followers(call.intParam("userId")), call.intParam("myUserId"))));
        server.handle("app/userposts.php", call -> {
            List<Map<String, Object>> posts = new ArrayList<>();
            for (CommunityArea.Post post : community().postsOf(call.intParam("userId"))) {
                posts.add(community().view(post, call.intParam("viewerId")));
            }
            return ServerReplacement.json("posts", posts);
        });
        server.handle("app/usergifts.php", call -> {
            List<GiftArea.Item> gifts = gifts().received(call.intParam("userId"));
            Collections.sort(gifts, new Comparator<GiftArea.Item>() {
                @Override
                public int compare(GiftArea.Item a, GiftArea.Item b) {
                    return Integer.compare(b.price * b.count, a.price * a.count);
                }
            });
            return ServerReplacement.json("gifts", gifts);
        });
        server.handle("app/contribution.php", call -> {
            Set<Integer> givers = new LinkedHashSet<>();
            for (GiftArea.Record record : gifts().records()) {
                givers.add(record.senderId);
            }
            List<Map<String, Object>> users = users(givers, 0);
            Collections.sort(users, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return Integer.compare((Integer) b.get("contribution"), (Integer) a.get("contribution"));
                }
            });
            return ServerReplacement.json("users", users);
        });
    }

    private CommunityArea community() {
        return server.area(CommunityArea.class);
    }

    private GiftArea gifts() {
        return server.area(GiftArea.class);
    }

    /** The users under the app's UserInfo field names; following is whether viewerId follows them. */
    private List<Map<String, Object>> users(Collection<Integer> ids, int viewerId) {
        Set<Integer> followed = community().following(viewerId);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : ids) {
            AccountArea.User user = server.area(AccountArea.class).user(id);
            if (user != null) {
                list.add(ServerReplacement.json("id", user.id, "name", user.name, "headUrl", user.headUrl,
                        "following", followed.contains(user.id), "contribution", gifts().contribution(user.id)));
            }
        }
        return list;
    }
}
