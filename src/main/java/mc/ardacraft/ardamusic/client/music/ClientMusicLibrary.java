/*
 * Indexes the .ogg files under the music folder, so callers can check a track id before playing it
 * and turn an id back into a file path. rescan walks the folder and publishes a new set in a
 * single assignment. hasTrack sees only the files found by the latest rescan, while resolve builds
 * a path whether or not the file exists.
 */
package mc.ardacraft.ardamusic.client.music;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The .ogg tracks under config/arda-music/music/; a track's id is its relative path with '/'. */
public final class ClientMusicLibrary {
    private static final Logger LOGGER = LoggerFactory.getLogger("ardamusic");
    private volatile Set<String> tracks = Set.of();

    public void rescan() {
        Path root = musicDir();
        Set<String> found = new TreeSet<>();
        if (Files.isDirectory(root)) {
            try (Stream<Path> files = Files.walk(root)) {
                // Backslashes become '/' so ids look the same on every platform. The extension
                // check ignores case, so music/Night.OGG is kept as "Night.OGG".
                files.filter(Files::isRegularFile)
                        .map(file -> root.relativize(file).toString().replace('\\', '/'))
                        .filter(id -> id.toLowerCase(Locale.ROOT).endsWith(".ogg"))
                        .forEach(found::add);
            } catch (Exception e) {
                LOGGER.warn("Failed to scan the music folder {}", root, e);
            }
        }
        // A missing folder publishes an empty set. A walk that fails partway still publishes
        // whatever it added before the failure.
        this.tracks = found;
    }

    public boolean hasTrack(String trackId) {
        return this.tracks.contains(trackId);
    }

    public Path resolve(String trackId) {
        return musicDir().resolve(trackId);
    }

    private static Path musicDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("arda-music").resolve("music");
    }
}
