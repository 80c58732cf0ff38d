/*
 * Stores a single per-client on/off flag for the track info overlay as pretty-printed JSON under
 * the Fabric config directory. Reads never throw: a missing file, a null document or any exception
 * yields false, and read errors are logged. Writes create the folder, overwrite the whole file and
 * only log a warning on failure. hasSavedPreference lets callers tell "never saved" apart from
 * "saved as false".
 */
package mc.ardacraft.ardamusic.client.music;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Per-client track info UI toggle (config/arda-music/client-info-prefs.json). */
public final class ClientTrackInfoPreference {
    private static final Logger LOGGER = LoggerFactory.getLogger("ardamusic");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Stamped into every document that saveEnabled writes.
     */
    private static final int FILE_VERSION = 1;

    private ClientTrackInfoPreference() {
    }

    public static Path prefsPath() {
        return FabricLoader.getInstance().getConfigDir().resolve("arda-music").resolve("client-info-prefs.json");
    }

    /** True if a saved preference file exists (value may be true or false). */
    public static boolean hasSavedPreference() {
        try {
            // Any exception while checking the path counts as no saved preference.
            return Files.isRegularFile(prefsPath());
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean loadEnabled() {
        try {
            Path file = prefsPath();
            if (!Files.isRegularFile(file)) {
                return false;
            }
            // Gson yields null for empty file content, hence the null check below; a document
            // without a trackInfoEnabled key leaves that field at its default of false.
            PrefsDocument document = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), PrefsDocument.class);
            return document != null && document.trackInfoEnabled;
        } catch (Exception e) {
            LOGGER.warn("Failed to read client-info-prefs.json; defaulting info overlay off.", e);
            return false;
        }
    }

    public static void saveEnabled(boolean enabled) {
        try {
            Path file = prefsPath();
            // Creates the arda-music folder if it is missing; this does nothing when it already
            // exists.
            Files.createDirectories(file.getParent());
            PrefsDocument document = new PrefsDocument();
            document.version = FILE_VERSION;
            document.trackInfoEnabled = enabled;
            // Replaces any earlier content and ends the file with a newline.
            Files.writeString(file, GSON.toJson(document) + "\n", StandardCharsets.UTF_8);
        } catch (Exception e) {
            LOGGER.warn("Failed to write client-info-prefs.json", e);
        }
    }

    /**
     * Field names become the JSON keys, e.g. {"version": 1, "trackInfoEnabled": true}.
     */
    private static final class PrefsDocument {
        public int version = FILE_VERSION;
        public boolean trackInfoEnabled;
    }
}
