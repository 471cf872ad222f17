/*
 * The server replacement's music area: the online music list and the track files it lists.
 * - app/musiclist.php answers {"musicList": [{"id", "name", "url"}]}, the catalogue in its order.
 * - music/FILE serves a track's bytes.
 * The catalogue is made in memory at start; each track is a short placeholder tone (a WAV file
 * written here, each at its own pitch), as the real tracks can't be had.
 */
package server;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MusicArea {
    private static final String[] TITLES = {
            "Sunny Walk - Placeholder Band", "Night Drive - Placeholder Band", "Paper Planes - Tone Trio",
            "Rain Dance - Tone Trio", "Happy Feet - Studio Loop"};

    private final List<Map<String, Object>> catalogue = new ArrayList<>();

    public MusicArea(ServerReplacement server) {
        for (int i = 0; i < TITLES.length; i++) {
            int id = 101 + i;
            final byte[] track = tone(262 * Math.pow(2, i / 6.0), 1.0);
            String path = "music/track" + id + ".wav";
            catalogue.add(ServerReplacement.json("id", id, "name", TITLES[i], "url", server.baseUrl() + path));
            server.handle(path, call -> track);
        }
        server.handle("app/musiclist.php", call -> ServerReplacement.json("musicList", catalogue));
    }

    /** A mono 8-bit 8 kHz WAV file: a sine tone of the given pitch and length. */
    private static byte[] tone(double hertz, double seconds) {
        int rate = 8000;
        int samples = (int) (rate * seconds);
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) {
            wav.put((byte) (128 + 50 * Math.sin(2 * Math.PI * hertz * i / rate)));
        }
        return wav.array();
    }
}
