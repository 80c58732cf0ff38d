/*
 * Holds the server-synced map from track id to title and composer, and replaces the whole map on
 * each apply. get returns null for a track without a credit.
 */
package mc.ardacraft.ardamusic.client.music;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/** Track credits last synced from the server (music-credits.json). */
public final class ClientMusicCreditsState {
    private static final Gson GSON = new Gson();
    private volatile Map<String, Credit> credits = new HashMap<>();

    public void apply(String json) {
        CreditsDocument parsed = GSON.fromJson(json, CreditsDocument.class);
        // A null parse, as from empty input, yields a fresh empty map instead of a null field.
        this.credits = parsed == null ? new HashMap<>() : parsed.credits;
    }

    public Credit get(String trackId) {
        return this.credits.get(trackId);
    }

    public static final class Credit {
        public String title;
        public String composer;
    }

    private static final class CreditsDocument {
        Map<String, Credit> credits = new HashMap<>();
    }
}
