/*
 * Small string helpers for track ids and display lines, used by the runtimes and the network
 * handler.
 */
package mc.ardacraft.ardamusic.client.music;

import java.util.Locale;
import java.util.Objects;

/** Track id and display text helpers shared by the runtimes. */
public final class MusicRuntimeStrings {
    private MusicRuntimeStrings() {
    }

    public static String normalize(String trackId) {
        // Null or blank ids become null. Other ids are trimmed and use '/', so " town\\a.ogg "
        // becomes "town/a.ogg".
        if (trackId == null || trackId.isBlank()) {
            return null;
        }
        return trackId.trim().replace('\\', '/');
    }

    public static boolean safeEquals(String a, String b) {
        return Objects.equals(a, b);
    }

    public static String friendlyTrackName(String trackId) {
        String name = normalize(trackId);
        if (name == null) {
            return "Unknown Track";
        }
        // Keeps the last path segment and drops a trailing .ogg in any case. For example,
        // "town/Night.OGG" gives "Night".
        name = name.substring(name.lastIndexOf('/') + 1);
        return name.toLowerCase(Locale.ROOT).endsWith(".ogg") ? name.substring(0, name.length() - 4) : name;
    }

    public static String formatTrackInfoLine(String title, String composer) {
        // A null or blank composer shows the title alone. Otherwise the two are joined with a
        // dash, as in "Night — Composer".
        return composer == null || composer.isBlank() ? title : title + " — " + composer;
    }
}
