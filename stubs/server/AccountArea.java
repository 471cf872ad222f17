/*
 * Part of the server replacement (see ServerReplacement): the users every other area refers to, and
 * the account endpoints. Other areas look users up through server.area(AccountArea.class).
 * - app/login.php (account, password): code 0 with the user, -1 an empty field, -3 a wrong email or
 *   password. Each login or registration gives the user a new session token, and sends the gold the
 *   user gave in gifts as contribution (GiftArea's count).
 * - app/register.php (account, password, userName, loginType): loginType 0 an email account (code -1
 *   an empty field or a malformed email, -2 the email is taken); loginType 1 a Facebook account,
 *   whose account is the profile id and which logs in when it exists already.
 * - app/getvalidate.php (account): "mails" a 6-digit code, valid for 10 minutes, to an email account
 *   (code 0 with userId; -3 no such account); the mail is kept in mailbox, where a test reads it.
 * - app/resetpassword.php (userId, password, vCode): code 0, -1 a missing field or user, -3 a wrong
 *   or expired code. A code serves once.
 * - app/modifyname.php (userId, name), app/uploadavatar.php (userId, key of a file in StorageArea):
 *   status 1 with the new userName / headUrl, else 0.
 * - app/accountsync.php (userId, data): keeps the data with the user; code 0, or -1 for no user.
 * - app/dailylogin.php (userId, token): status 1 with the balance; the day's first call adds
 *   DAILY_LOGIN_GOLD as rewardGold. A wrong token gives status 0.
 */
package server;

import com.torrorex.faceswaper.util.HashUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public final class AccountArea {
    public static final int DAILY_LOGIN_GOLD = 10;
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000L;

    /** A user as the server keeps it; the public fields are sent under the app's UserInfo names. */
    public static final class User {
        public int id;
        public String name;
        public String headUrl;
        public String account;
        public int gold;
        public boolean isAdmin;
        /** The gold given in gifts, as of the latest login. */
        public int contribution;
        /** 1 for a Facebook account. */
        public int loginType;
        /** This user's key, the same for every session. */
        public String userKey;
        /** The session token of the latest login. */
        public String token;
        transient String passwordHash;
        transient String syncData;
        transient String lastDailyLogin;
    }

    /** A validation code that was mailed, and until when it is good. */
    private static final class Code {
        final String value;
        final long deadline;

        Code(String value, long deadline) {
            this.value = value;
            this.deadline = deadline;
        }
    }

    private final ServerReplacement server;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Code> codes = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;
    /** The latest mail sent to each address: where a test reads the validation code. */
    public final Map<String, String> mailbox = new HashMap<>();

    AccountArea(ServerReplacement server) {
        this.server = server;
        server.handle("app/login.php", this::login);
        server.handle("app/register.php", this::register);
        server.handle("app/getvalidate.php", this::getValidate);
        server.handle("app/resetpassword.php", this::resetPassword);
        server.handle("app/modifyname.php", this::modifyName);
        server.handle("app/uploadavatar.php", this::uploadAvatar);
        server.handle("app/accountsync.php", call -> {
            User user = user(call.intParam("userId"));
            if (user == null) {
                return ServerReplacement.json("code", -1);
            }
            user.syncData = call.param("data");
            return ServerReplacement.json("code", 0);
        });
        server.handle("app/dailylogin.php", this::dailyLogin);
    }

    private Object login(ServerReplacement.Call call) {
        String account = call.param("account");
        String password = call.param("password");
        if (isEmpty(account) || isEmpty(password)) {
            return ServerReplacement.json("code", -1);
        }
        User user = userByAccount(account.trim());
        if (user == null || user.loginType != 0 || !checkPassword(user, password)) {
            return ServerReplacement.json("code", -3);
        }
        return ServerReplacement.json("code", 0, "user", signIn(user));
    }

    private Object register(ServerReplacement.Call call) {
        String account = call.param("account");
        String name = call.param("userName");
        int loginType = call.intParam("loginType");
        if (isEmpty(account) || isEmpty(name)) {
            return ServerReplacement.json("code", -1);
        }
        account = account.trim();
        User user = userByAccount(account);
        if (loginType == 1) {
            if (user == null) {
                user = addUser(account, name, null);
                user.loginType = 1;
            } else if (user.loginType != 1) {
                return ServerReplacement.json("code", -2);
            }
            return ServerReplacement.json("code", 0, "userInfo", signIn(user));
        }
        String password = call.param("password");
        if (isEmpty(password) || !account.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return ServerReplacement.json("code", -1);
        }
        if (user != null) {
            return ServerReplacement.json("code", -2);
        }
        return ServerReplacement.json("code", 0, "userInfo", signIn(addUser(account, name, password)));
    }

    private Object getValidate(ServerReplacement.Call call) {
        String account = call.param("account");
        if (isEmpty(account)) {
            return ServerReplacement.json("code", -1);
        }
        User user = userByAccount(account.trim());
        if (user == null || user.loginType != 0) {
            return ServerReplacement.json("code", -3);
        }
        String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
        codes.put(user.id, new Code(code, System.currentTimeMillis() + CODE_LIFETIME_MS));
        mailbox.put(user.account, "Your verification code is " + code);
        return ServerReplacement.json("code", 0, "userId", user.id);
    }

    private Object resetPassword(ServerReplacement.Call call) {
        int userId = call.intParam("userId");
        User user = user(userId);
        String password = call.param("password");
        if (user == null || isEmpty(password) || isEmpty(call.param("vCode"))) {
            return ServerReplacement.json("code", -1);
        }
        Code code = codes.get(userId);
        if (code == null || code.deadline < System.currentTimeMillis() || !code.value.equals(call.param("vCode").trim())) {
            return ServerReplacement.json("code", -3);
        }
        codes.remove(userId);
        user.passwordHash = HashUtils.hash(password);
        return ServerReplacement.json("code", 0, "data", userId);
    }

    private Object modifyName(ServerReplacement.Call call) {
        User user = user(call.intParam("userId"));
        String name = call.param("name");
        if (user == null || isEmpty(name)) {
            return ServerReplacement.json("status", 0);
        }
        user.name = name.trim();
        return ServerReplacement.json("status", 1, "userName", user.name);
    }

    private Object uploadAvatar(ServerReplacement.Call call) {
        User user = user(call.intParam("userId"));
        String url = isEmpty(call.param("key")) ? null : server.area(StorageArea.class).url(call.param("key"));
        if (user == null || url == null) {
            return ServerReplacement.json("status", 0);
        }
        user.headUrl = url;
        return ServerReplacement.json("status", 1, "headUrl", url);
    }

    private Object dailyLogin(ServerReplacement.Call call) {
        User user = user(call.intParam("userId"));
        if (user == null || user.token == null || !user.token.equals(call.param("token"))) {
            return ServerReplacement.json("status", 0);
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        int reward = 0;
        if (!today.equals(user.lastDailyLogin)) {
            user.lastDailyLogin = today;
            reward = DAILY_LOGIN_GOLD;
            user.gold += reward;
        }
        return ServerReplacement.json("status", 1, "gold", user.gold, "rewardGold", reward);
    }

    private User signIn(User user) {
        user.token = UUID.randomUUID().toString();
        user.contribution = server.area(GiftArea.class).contribution(user.id);
        return user;
    }

    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** A new user with a hashed password; account is the e-mail address, unique. */
    public User addUser(String account, String name, String password) {
        User user = new User();
        user.id = nextId++;
        user.account = account;
        user.name = name;
        user.passwordHash = password == null ? null : HashUtils.hash(password);
        user.userKey = UUID.randomUUID().toString();
        users.put(user.id, user);
        return user;
    }

    public User user(int id) {
        return users.get(id);
    }

    public User userByAccount(String account) {
        for (User user : users.values()) {
            if (user.account != null && user.account.equalsIgnoreCase(account)) {
                return user;
            }
        }
        return null;
    }

    public User userByKey(String userKey) {
        for (User user : users.values()) {
            if (user.userKey != null && user.userKey.equals(userKey)) {
                return user;
            }
        }
        return null;
    }

    public boolean checkPassword(User user, String password) {
        return user.passwordHash != null && user.passwordHash.equals(HashUtils.hash(password));
    }
}
