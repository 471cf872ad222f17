/*
 * Part of the server replacement (see ServerReplacement): gifts and gold. A gift moves its price from
 * the sender's gold to the receiver's and is refused without enough gold (code -2); each gift is
 * recorded, for the post's barrage and the receiver's gifts. A daily task pays once per user and day,
 * an offered app's install once per user (the daily login is AccountArea's). Users and their gold are
 * AccountArea's.
 *
 * app/giftlist.php   gifts on offer                     -> gifts
 * app/sendgift.php   senderid, receiverid, postid, giftid -> code, gold, score
 * app/giftrecord.php postid                             -> postId, records
 * app/coins.php      userkey                            -> code, coins
 * app/goldinfo.php   the gold of each task, and the offered apps -> daySignGold, ..., appList
 * app/taskreward.php userid, type, appid                -> gold, rewardGold
 * app/apk/NAME       an offered app's package file (a placeholder: this server has no real apps)
 * app/gift/ID.png, app/icon/NAME.png  a gift's picture, an offered app's icon
 * The pictures are placeholders made at start: each a disc in its own colour.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public final class GiftArea {
    public static final int TASK_SHARE_VIDEO = 2;
    public static final int TASK_LIKE_VIDEO = 3;
    public static final int TASK_SHARE_APP = 4;
    public static final int TASK_APP = 5;

    /** A gift, or a record of gifts, under the app's Gift field names. */
    public static final class Item {
        public int id;
        public String name;
        public int price;
        public String thumbUrl;
        public int count;
        public int userId;
        public String userName;
        public String headUrl;

        Item(int id, String name, int price) {
            this.id = id;
            this.name = name;
            this.price = price;
        }
    }

    /** An app that pays gold for being installed, under the app's AppInfo field names. */
    public static final class App {
        public int id;
        public String name;
        public String packageName;
        public String iconUrl;
        public String downloadUrl;
        public int count;
    }

    /** One gift given: which, by whom, to whom, on which post. */
    public static final class Record {
        public final int giftId;
        public final int senderId;
        public final int receiverId;
        public final int postId;

        Record(int giftId, int senderId, int receiverId, int postId) {
            this.giftId = giftId;
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.postId = postId;
        }
    }

    private final ServerReplacement server;
    /** ids are 1-based, in the order of the app's gift animations */
    private final Map<Integer, Item> gifts = new LinkedHashMap<>();
    private final Map<Integer, App> apps = new LinkedHashMap<>();
    private final Map<Integer, Integer> taskGold = new HashMap<>();
    private final List<Record> records = new ArrayList<>();
    /** "user:task:day" for daily tasks, "user:app:id" for installs */
    private final Set<String> paid = new HashSet<>();
    /** The day a daily task is counted in; a test may set another clock. */
    public Clock clock = Clock.systemDefaultZone();

    GiftArea(ServerReplacement server) {
        this.server = server;
        addGift("Rose", 1, 0xE53935);
        addGift("Kiss", 5, 0xEC407A);
        addGift("Cake", 10, 0xFDD835);
        addGift("Car", 50, 0x1E88E5);
        taskGold.put(TASK_SHARE_VIDEO, 10);
        taskGold.put(TASK_LIKE_VIDEO, 2);
        taskGold.put(TASK_SHARE_APP, 20);
        addApp("Photo Notes", "org.example.photonotes", 30, 0x43A047);
        addApp("Sky Weather", "org.example.skyweather", 30, 0x8E24AA);

        server.handle("app/giftlist.php", call -> ServerReplacement.json("gifts", gifts.values()));
        server.handle("app/sendgift.php", call -> send(call.intParam("senderid"), call.intParam("receiverid"),
                call.intParam("postid"), call.intParam("giftid")));
        server.handle("app/giftrecord.php", call -> ServerReplacement.json(
                "postId", call.intParam("postid"), "records", postRecords(call.intParam("postid"))));
        server.handle("app/coins.php", call -> {
            AccountArea.User user = server.area(AccountArea.class).userByKey(call.param("userkey"));
            return user == null ? ServerReplacement.json("code", -1, "coins", 0)
                    : ServerReplacement.json("code", 0, "coins", user.gold);
        });
        server.handle("app/goldinfo.php", call -> ServerReplacement.json(
                "daySignGold", AccountArea.DAILY_LOGIN_GOLD, "shareVideoGold", taskGold.get(TASK_SHARE_VIDEO),
                "likeVideoGold", taskGold.get(TASK_LIKE_VIDEO), "shareAppGold", taskGold.get(TASK_SHARE_APP),
                "appList", apps.values()));
        server.handle("app/taskreward.php", call -> {
            AccountArea.User user = server.area(AccountArea.class).user(call.intParam("userid"));
            int reward = user == null ? 0 : reward(user, call.intParam("type"), call.intParam("appid"));
            return ServerReplacement.json("gold", user == null ? 0 : user.gold, "rewardGold", reward);
        });
    }

    private void addGift(String name, int price, int color) {
        Item gift = new Item(gifts.size() + 1, name, price);
        gift.thumbUrl = picture("app/gift/" + gift.id + ".png", color);
        gifts.put(gift.id, gift);
    }

    private void addApp(String name, String packageName, int gold, int color) {
        App app = new App();
        app.id = apps.size() + 1;
        app.name = name;
        app.packageName = packageName;
        app.count = gold;
        app.iconUrl = picture("app/icon/" + packageName + ".png", color);
        String file = "app/apk/" + packageName + ".apk";
        app.downloadUrl = server.baseUrl() + file;
        server.handle(file, call -> ("placeholder package " + packageName).getBytes("UTF-8"));
        apps.put(app.id, app);
    }

    /** Serves a placeholder PNG at path, a disc of the colour (0xRRGGBB) on a clear ground; answers its URL. */
    private String picture(String path, int color) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                if ((x - 31.5) * (x - 31.5) + (y - 31.5) * (y - 31.5) < 30 * 30) {
                    image.setRGB(x, y, 0xFF000000 | color);
                }
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        byte[] bytes = png.toByteArray();
        server.handle(path, call -> bytes);
        return server.baseUrl() + path;
    }

    private Map<String, Object> send(int senderId, int receiverId, int postId, int giftId) {
        AccountArea accounts = server.area(AccountArea.class);
        AccountArea.User sender = accounts.user(senderId);
        AccountArea.User receiver = accounts.user(receiverId);
        Item gift = gifts.get(giftId);
        if (sender == null || receiver == null || gift == null) {
            return ServerReplacement.json("code", -1, "gold", 0, "score", 0);
        }
        if (sender.gold < gift.price) {
            return ServerReplacement.json("code", -2, "gold", sender.gold, "score", contribution(senderId));
        }
        sender.gold -= gift.price;
        receiver.gold += gift.price;
        records.add(new Record(giftId, senderId, receiverId, postId));
        server.area(MessagesArea.class).add(receiverId, senderId, 0, postId);
        return ServerReplacement.json("code", 0, "gold", sender.gold, "score", contribution(senderId));
    }

    /**
     * Pays a task's gold to the user: a daily task once a day, an offered app (its id) once.
     * Returns the gold paid, 0 when it was paid before.
     */
    public int reward(AccountArea.User user, int task, int appId) {
        int gold;
        String key;
        if (task == TASK_APP) {
            App app = apps.get(appId);
            gold = app == null ? 0 : app.count;
            key = user.id + ":app:" + appId;
        } else {
            Integer amount = taskGold.get(task);
            gold = amount == null ? 0 : amount;
            key = user.id + ":" + task + ":" + LocalDate.now(clock);
        }
        if (gold == 0 || !paid.add(key)) {
            return 0;
        }
        user.gold += gold;
        return gold;
    }

    /** The gold the user has given in gifts. */
    public int contribution(int userId) {
        int gold = 0;
        for (Record record : records) {
            if (record.senderId == userId) {
                gold += gifts.get(record.giftId).price;
            }
        }
        return gold;
    }

    public List<Record> records() {
        return records;
    }

    /** The gifts the user was given: one item per gift, with how many. */
    public List<Item> received(int userId) {
        Map<Integer, Item> byGift = new LinkedHashMap<>();
        for (Record record : records) {
            if (record.receiverId == userId) {
                count(byGift, record.giftId, record);
            }
        }
        return new ArrayList<>(byGift.values());
    }

    /** A post's barrage: one item per sender and gift, with the sender and how many. */
    private List<Item> postRecords(int postId) {
        Map<Integer, Item> bySenderGift = new LinkedHashMap<>();
        for (Record record : records) {
            if (record.postId == postId) {
                Item item = count(bySenderGift, record.senderId * 1000 + record.giftId, record);
                AccountArea.User sender = server.area(AccountArea.class).user(record.senderId);
                item.userId = sender.id;
                item.userName = sender.name;
                item.headUrl = sender.headUrl;
            }
        }
        return new ArrayList<>(bySenderGift.values());
    }

    private Item count(Map<Integer, Item> items, int key, Record record) {
        Item item = items.get(key);
        if (item == null) {
            Item gift = gifts.get(record.giftId);
            item = new Item(gift.id, gift.name, gift.price);
            item.thumbUrl = gift.thumbUrl;
            items.put(key, item);
        }
        item.count++;
        return item;
    }
}
