/*
 * Holds the server-synced music settings as one Gson-parsed document and offers read-only lookups
 * for regions, fallback tracks, gap bounds and menu tracks. apply replaces the whole document
 * through the volatile field. Each getter reads whichever document is current at the moment it is
 * called.
 */
package mc.ardacraft.ardamusic.client.music;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The music settings last synced from the server, in the document shape of music-config.json. */
public final class ClientMusicConfigState {
    private static final Gson GSON = new Gson();
    private volatile ConfigDocument document = new ConfigDocument();

    public void apply(String json) {
        ConfigDocument parsed = GSON.fromJson(json, ConfigDocument.class);
        // Gson gives null for empty input. Storing a fresh empty document in that case keeps every
        // getter free of a null document.
        this.document = parsed == null ? new ConfigDocument() : parsed;
    }

    /**
     * Returns null for a region id that has no entry. Callers treat that as a region without
     * music.
     */
    public RegionMusicView getRegion(String regionId) {
        return this.document.regions.get(regionId);
    }

    /** The world's own fallback tracks, else the fallback tracks of every world. */
    public List<String> getEffectiveFallbackTracks(String worldId) {
        List<String> worldTracks = this.document.worldFallbackTracks.get(worldId);
        // A world mapped to an empty list falls through to the shared list, just like a world with
        // no entry. For example, {"overworld": []} still plays fallbackTracks.
        return worldTracks == null || worldTracks.isEmpty() ? this.document.fallbackTracks : worldTracks;
    }

    /**
     * The gap bounds default to 0 when the JSON omits them.
     */
    public int getFallbackGapMinSeconds() {
        return this.document.fallbackGapMinSeconds;
    }

    public int getFallbackGapMaxSeconds() {
        return this.document.fallbackGapMaxSeconds;
    }

    public List<String> getMenuTracks() {
        return this.document.menuTracks;
    }

    public static final class RegionMusicView {
        public String priorityTrack;
        public List<String> tracks = new ArrayList<>();
        public int gapMinSeconds;
        public int gapMaxSeconds;
    }

    private static final class ConfigDocument {
        Map<String, RegionMusicView> regions = new HashMap<>();
        List<String> fallbackTracks = new ArrayList<>();
        Map<String, List<String>> worldFallbackTracks = new HashMap<>();
        int fallbackGapMinSeconds;
        int fallbackGapMaxSeconds;
        List<String> menuTracks = new ArrayList<>();
    }
}
