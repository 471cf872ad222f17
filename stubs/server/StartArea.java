/*
 * The server replacement's start area: what the app's splash screen sends once a day.
 * - app/upload.php keeps the start-up report (country, channel, Android id, user id) of each install
 *   key, the latest one winning.
 * - app/limit.php keeps the limit state each install reports and answers {"state"}: the state the
 *   server sets for the app, 1 (not limited) unless setLimitState changed it; 2 makes the app run
 *   limited.
 */
package server;

import java.util.HashMap;
import java.util.Map;

public class StartArea {
    private final Map<String, Map<String, String>> reports = new HashMap<>();
    private final Map<String, Integer> reportedStates = new HashMap<>();
    private volatile int limitState = 1;

    public StartArea(ServerReplacement server) {
        server.handle("app/upload.php", call -> {
            reports.put(key(call), new HashMap<>(call.params));
            return ServerReplacement.json("code", 0);
        });
        server.handle("app/limit.php", call -> {
            reportedStates.put(key(call), call.intParam("state"));
            return ServerReplacement.json("state", limitState);
        });
    }

    public void setLimitState(int state) {
        limitState = state;
    }

    private static String key(ServerReplacement.Call call) {
        String key = call.param("key");
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("no install key");
        }
        return key;
    }
}
