/*
 * Holds the server-synced map of per-track volumes and answers lookups clamped to the range 0 to
 * 1, with 1 as the default.
 */
package mc.ardacraft.ardamusic.client.music;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/** Track volumes last synced from the server (music-volumes.json); 1 for a track with none. */
public final class ClientMusicVolumeState {
    private static final Gson GSON = new Gson();
    private volatile Map<String, Float> volumes = new HashMap<>();

    public void apply(String json) {
        VolumesDocument parsed = GSON.fromJson(json, VolumesDocument.class);
        this.volumes = parsed == null ? new HashMap<>() : parsed.volumes;
    }

    public float getVolume(String trackId) {
        Float volume = this.volumes.get(trackId);
        // For example, a stored 1.5 gives 1 and -0.2 gives 0. An unknown id, or a null id when
        // nothing plays, gives 1.
        return volume == null ? 1F : Math.max(0F, Math.min(1F, volume));
    }

    private static final class VolumesDocument {
        Map<String, Float> volumes = new HashMap<>();
    }
}
