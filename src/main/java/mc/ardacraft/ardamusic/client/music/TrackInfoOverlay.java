/*
 * Keeps a static on/off switch for showing the current track's title and composer, and sends that
 * text to the client's field_1705 when asked. loadPersistedPreference restores the switch from
 * ClientTrackInfoPreference, and setEnabled changes it and saves it by default.
 * showCurrentIfEnabled takes the track id from the music runtime, or from the menu music runtime
 * when that is empty, and hands it to showForTrack. showForTrack uses the credit's title and
 * composer when they are non-blank, otherwise derives a title from the id, and formats the line
 * through MusicRuntimeStrings.
 */
package mc.ardacraft.ardamusic.client.music;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Shows the current music track (title + composer when known) as a non-blocking
 * action-bar line when enabled.
 */
public final class TrackInfoOverlay {
    /**
     * Off until loadPersistedPreference or setEnabled changes it.
     */
    private static boolean infoOverlayEnabled = false;
    private static boolean persistedPreferenceLoaded = false;

    private TrackInfoOverlay() {
    }

    /** Restores the persisted preference. */
    public static void loadPersistedPreference() {
        persistedPreferenceLoaded = ClientTrackInfoPreference.hasSavedPreference();
        // Without a saved preference the switch stays off and loadEnabled is not called.
        infoOverlayEnabled = persistedPreferenceLoaded && ClientTrackInfoPreference.loadEnabled();
    }

    public static void setEnabled(boolean enabled) {
        setEnabled(enabled, true);
    }

    /**
     * Passing persist as false changes only the in-memory flag and leaves the saved preference
     * unchanged.
     */
    public static void setEnabled(boolean enabled, boolean persist) {
        infoOverlayEnabled = enabled;
        if (persist) {
            ClientTrackInfoPreference.saveEnabled(enabled);
        }
    }

    public static boolean isEnabled() {
        return infoOverlayEnabled;
    }

    public static boolean isPersistedPreferenceLoaded() {
        return persistedPreferenceLoaded;
    }

    public static void showForTrack(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return;
        }

        class_310 client = class_310.method_1551();
        // Returns quietly when the client instance or its field_1705 is not yet available.
        if (client == null || client.field_1705 == null) {
            return;
        }

        ClientMusicCreditsState.Credit credit = ArdaMusicClient.getMusicCreditsState().get(trackId);
        // A missing credit, or a null or blank title, falls back to a name derived from the id.
        String title = credit != null && credit.title != null && !credit.title.isBlank()
                ? credit.title
                : friendlyTrackName(trackId);
        // Composer stays null when unknown, so formatTrackInfoLine gets the title alone.
        String composer = credit != null && credit.composer != null && !credit.composer.isBlank()
                ? credit.composer
                : null;

        String line = MusicRuntimeStrings.formatTrackInfoLine(title, composer);
        client.field_1705.method_1758(class_2561.method_43470(line), false);
    }

    /**
     * Shows the currently playing track when the overlay preference is on.
     */
    public static void showCurrentIfEnabled() {
        // Only this entry point checks the switch; showForTrack displays the line whether the
        // switch is on or off.
        if (!infoOverlayEnabled) {
            return;
        }

        String trackId = ArdaMusicClient.getMusicRuntime().getCurrentTrackId();
        // Game music takes priority, and the menu runtime is asked only when the game runtime has
        // no track.
        if (trackId == null || trackId.isBlank()) {
            trackId = ArdaMusicClient.getMenuMusicRuntime().getCurrentTrackId();
        }
        if (trackId == null || trackId.isBlank()) {
            return;
        }

        showForTrack(trackId);
    }

    static String friendlyTrackName(String trackId) {
        return MusicRuntimeStrings.friendlyTrackName(trackId);
    }
}
