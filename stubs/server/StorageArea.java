/*
 * The server replacement's storage area: it stands in for the Qiniu cloud storage that the upload SDK
 * sends files to, and for the app's upload-token endpoint.
 * - app/gettoken.php issues an upload token, valid for an hour and for any number of uploads.
 *   TokenRequest sends no user, so it checks none.
 * - storage?key=..&token=.. (POST, the file's bytes as the body) stores the file in memory under its
 *   key when the token is one this server issued and has not expired, and answers {"key", "url"};
 *   otherwise it answers 403 with {"error"}.
 * - storage/KEY serves a stored file back. Other areas turn a key into that URL with url(key).
 */
package server;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StorageArea {
    private static final long TOKEN_LIFETIME_MS = 3600 * 1000L;

    private final ServerReplacement server;
    private final Map<String, Long> tokenDeadlines = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    public StorageArea(ServerReplacement server) {
        this.server = server;
        server.handle("app/gettoken.php", call -> {
            String token = UUID.randomUUID().toString();
            tokenDeadlines.put(token, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
            return ServerReplacement.json("token", token);
        });
        server.handle("storage", this::upload);
    }

    /** The URL a stored file is served at, or null when no file has that key. */
    public String url(String key) {
        return files.containsKey(key) ? server.baseUrl() + "storage/" + key : null;
    }

    private Object upload(ServerReplacement.Call call) throws IOException {
        byte[] bytes = ServerReplacement.readAll(call.exchange.getRequestBody());
        Long deadline = tokenDeadlines.get(call.param("token"));
        if (deadline == null || deadline < System.currentTimeMillis()) {
            return call.refuse(deadline == null ? "bad token" : "expired token");
        }
        final String key = call.param("key");
        files.put(key, bytes);
        server.handle("storage/" + key, download -> files.get(key));
        return ServerReplacement.json("key", key, "url", url(key));
    }
}
