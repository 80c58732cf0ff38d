/*
 * Reads and writes a cached copy of the synced music config JSON under the loader's config
 * directory, at arda-music/client-music-config.json. hydrateClientStateEarly loads that cache into
 * the config state and then tells the region and menu runtimes that the config changed. save
 * overwrites the cache with whatever JSON it is given. Both methods reach the file through
 * cachePath, so they always agree on its location.
 */
package mc.ardacraft.ardamusic.client.music;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Caches the last synced config (config/arda-music/client-music-config.json) for menu music before any server is joined. */
public final class ClientMusicConfigPersistence {
    private static final Logger LOGGER = LoggerFactory.getLogger("ardamusic");

    private ClientMusicConfigPersistence() {
    }

    public static void hydrateClientStateEarly(ClientMusicConfigState state, RegionMusicRuntime runtime, MenuMusicRuntime menu) {
        Path file = cachePath();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            state.apply(Files.readString(file, StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.warn("Failed to read client-music-config.json; starting empty.", e);
            return;
        }
        // The runtimes are told about a change only after a successful parse. A missing file
        // returns before this point, and so does a read or parse failure, and in both cases the
        // state keeps its previous document.
        runtime.onConfigUpdated();
        menu.onConfigUpdated();
    }

    public static void save(String json) {
        try {
            Path file = cachePath();
            Files.createDirectories(file.getParent());
            // A newline is appended to the JSON, and the parent folders are created first so that
            // a first save on a fresh install succeeds.
            Files.writeString(file, json + "\n", StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("Failed to write client-music-config.json", e);
        }
    }

    private static Path cachePath() {
        return FabricLoader.getInstance().getConfigDir().resolve("arda-music").resolve("client-music-config.json");
    }
}
