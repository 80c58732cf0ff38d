/*
 * Edits the music-config document. Each region maps to a priority track, a track list and a gap
 * range; fallback tracks exist globally and per world, and one menu list sits alongside them. Each
 * setter replaces its whole entry or list in memory and then rewrites the file through save, under
 * the instance lock it shares with the base service. Lists passed in are stored by reference, so
 * the caller's later changes to them reach the document.
 */
package mc.ardacraft.ardamusic.server.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Region, fallback and menu music (config/arda-music/music-config.json). */
public final class MusicConfigService extends JsonDocumentService<MusicConfigService.ConfigDocument> {
    public MusicConfigService() {
        super("music-config.json", ConfigDocument.class);
    }

    /** Sets a region's music; no tracks and no priority track removes the region. */
    public synchronized void setRegionMusic(String regionId, String priorityTrack, List<String> tracks, int gapMinSeconds, int gapMaxSeconds) {
        // Removal needs both conditions. For example, tracks [] with priority " " deletes the
        // region, while tracks [] with a priority track keeps it.
        if (tracks.isEmpty() && (priorityTrack == null || priorityTrack.isBlank())) {
            this.document.regions.remove(regionId);
        } else {
            RegionMusic region = new RegionMusic();
            region.priorityTrack = priorityTrack;
            region.tracks = tracks;
            region.gapMinSeconds = gapMinSeconds;
            region.gapMaxSeconds = gapMaxSeconds;
            this.document.regions.put(regionId, region);
        }
        save();
    }

    /** Sets the fallback tracks of one world, or of every world when {@code worldId} is blank; the gaps are for every world. */
    public synchronized void setFallbackMusic(String worldId, List<String> tracks, int gapMinSeconds, int gapMaxSeconds) {
        if (worldId == null || worldId.isBlank()) {
            this.document.fallbackTracks = tracks;
        } else {
            this.document.worldFallbackTracks.put(worldId, tracks);
        }
        this.document.fallbackGapMinSeconds = gapMinSeconds;
        this.document.fallbackGapMaxSeconds = gapMaxSeconds;
        save();
    }

    public synchronized void setMenuTracks(List<String> tracks) {
        this.document.menuTracks = tracks;
        save();
    }

    public static final class ConfigDocument {
        public int version = 1;
        public Map<String, RegionMusic> regions = new TreeMap<>();
        public List<String> fallbackTracks = new ArrayList<>();
        public Map<String, List<String>> worldFallbackTracks = new TreeMap<>();
        /**
         * These are 0 when the file leaves them out, since the int fields have no initializer.
         */
        public int fallbackGapMinSeconds;
        public int fallbackGapMaxSeconds;
        public List<String> menuTracks = new ArrayList<>();
    }

    public static final class RegionMusic {
        public String priorityTrack;
        public List<String> tracks = new ArrayList<>();
        public int gapMinSeconds;
        public int gapMaxSeconds;
    }
}
