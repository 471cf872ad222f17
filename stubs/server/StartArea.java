/*
 * The server replacement's start area: what the app's splash screen sends once a day.
 * - app/upload.php takes the start-up report (country, channel, Android id, user id) of an install
 *   key.
 * - app/limit.php answers an install key's limit check with {"state"}: the state the server sets for
 *   the app, 1 (not limited) unless setLimitState changed it; 2 makes the app run limited.
 * A call without an install key fails (500).
 */
package server;

public class StartArea {
    private volatile int limitState = 1;

    public StartArea(ServerReplacement server) {
        server.handle("app/upload.php", call -> {
            requireKey(call);
            return ServerReplacement.json("code", 0);
        });
        server.handle("app/limit.php", call -> {
            requireKey(call);
            return ServerReplacement.json("state", limitState);
        });
    }

    public void setLimitState(int state) {
        limitState = state;
    }

    private static void requireKey(ServerReplacement.Call call) {
        String key = call.param("key");
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("no install key");
        }
    }
}
