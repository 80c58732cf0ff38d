package mc.ardacraft.ardamusic.client.music;

/** Whether a track preview is playing, during which region playback is ducked. */
public final class ClientMusicPreviewState {
    private static volatile boolean active;

    private ClientMusicPreviewState() {
    }

    public static boolean isActive() {
        return active;
    }

    public static void setActive(boolean previewing) {
        active = previewing;
    }
}
