/*
 * Part of the server replacement (see ServerReplacement): the users every other area refers to. The
 * account issue adds its endpoints (login, register, validation codes, password reset, name, avatar,
 * sync, daily reward) here; other areas look users up through server.area(AccountArea.class).
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public final class AccountArea {

    /** A user as the server keeps it; the public fields are sent under the app's UserInfo names. */
    public static final class User {
        public int id;
        public String name;
        public String headUrl;
        public String account;
        public int gold;
        public boolean isAdmin;
        transient String passwordHash;
    }

    private final ServerReplacement server;
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private int nextId = 1;

    AccountArea(ServerReplacement server) {
        this.server = server;
    }

    /** A new user with a hashed password; account is the e-mail address, unique. */
    public User addUser(String account, String name, String password) {
        User user = new User();
        user.id = nextId++;
        user.account = account;
        user.name = name;
        user.passwordHash = hash(password);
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

    public boolean checkPassword(User user, String password) {
        return user.passwordHash != null && user.passwordHash.equals(hash(password));
    }

    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
