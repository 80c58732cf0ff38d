/*
 * Stores a volume per track and rewrites the file on every set. Values are clamped into 0..1
 * first, so 1.5 is stored as 1.0 and -0.2 as 0.0.
 */
package mc.ardacraft.ardamusic.server.config;

import java.util.Map;
import java.util.TreeMap;

/** Playback volume per track, 0..1 (config/arda-music/music-volumes.json). */
public final class MusicVolumeService extends JsonDocumentService<MusicVolumeService.VolumesDocument> {
    public MusicVolumeService() {
        super("music-volumes.json", VolumesDocument.class);
    }

    public synchronized void setVolume(String trackId, float volume) {
        this.document.volumes.put(trackId, Math.max(0F, Math.min(1F, volume)));
        save();
    }

    public static final class VolumesDocument {
        public int version = 1;
        public Map<String, Float> volumes = new TreeMap<>();
    }
}
