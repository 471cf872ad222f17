/*
 * Part of the server replacement (see ServerReplacement): users' messages. The other areas make them
 * through add(): a like and a follow logged by CommunityArea's action log, a gift sent through
 * GiftArea. Types are the app's: 0 gift, 1 like, 2 follow; no message goes to the sender itself.
 * - app/messagelist.php (userId, type): userId's messages of that type, newest first, under the app's
 *   MessageInfo names (status 1 unread, 2 read); the list is marked read once it is sent.
 * - app/clearmessage.php (userId, type): deletes them; answers the type and newMessageFlag.
 * - app/newmessage.php (userId): newMessageFlag 1 while userId has an unread message.
 * Users are AccountArea's; an unknown user is refused (403).
 */
package server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MessagesArea {
    static final int STATUS_UNREAD = 1;
    static final int STATUS_READ = 2;

    /** One message: sent by senderId to userId. */
    static final class Message {
        final int userId;
        final int senderId;
        final int type;
        final int postId;
        final long time = System.currentTimeMillis();
        int status = STATUS_UNREAD;

        Message(int userId, int senderId, int type, int postId) {
            this.userId = userId;
            this.senderId = senderId;
            this.type = type;
            this.postId = postId;
        }
    }

    private final ServerReplacement server;
    /** Newest first. */
    private final List<Message> messages = new ArrayList<>();

    MessagesArea(ServerReplacement server) {
        this.server = server;
        server.handle("app/messagelist.php", call -> {
            if (user(call) == null) {
                return call.refuse("unknown user");
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Message message : messages) {
                if (message.userId == call.intParam("userId") && message.type == call.intParam("type")) {
                    list.add(view(message));
                    message.status = STATUS_READ;
                }
            }
            return ServerReplacement.json("messages", list);
        });
        server.handle("app/clearmessage.php", call -> {
            if (user(call) == null) {
                return call.refuse("unknown user");
            }
            Iterator<Message> it = messages.iterator();
            while (it.hasNext()) {
                Message message = it.next();
                if (message.userId == call.intParam("userId") && message.type == call.intParam("type")) {
                    it.remove();
                }
            }
            return ServerReplacement.json("type", call.intParam("type"), "newMessageFlag", unread(call.intParam("userId")));
        });
        server.handle("app/newmessage.php", call -> user(call) == null ? call.refuse("unknown user")
                : ServerReplacement.json("newMessageFlag", unread(call.intParam("userId"))));
    }

    /** A message of type (0 gift, 1 like, 2 follow) from senderId to userId; other types make none. */
    public void add(int userId, int senderId, int type, int postId) {
        if (userId != senderId && type >= 0 && type <= 2) {
            messages.add(0, new Message(userId, senderId, type, postId));
        }
    }

    private int unread(int userId) {
        for (Message message : messages) {
            if (message.userId == userId && message.status == STATUS_UNREAD) {
                return 1;
            }
        }
        return 0;
    }

    private Map<String, Object> view(Message message) {
        AccountArea.User sender = server.area(AccountArea.class).user(message.senderId);
        return ServerReplacement.json("type", message.type, "userId", message.senderId,
                "userName", sender == null ? null : sender.name, "avatarUrl", sender == null ? null : sender.headUrl,
                "postId", message.postId, "status", message.status, "time", message.time);
    }

    private AccountArea.User user(ServerReplacement.Call call) {
        return server.area(AccountArea.class).user(call.intParam("userId"));
    }
}
