/*
 * Owns two players and swaps their roles on each crossfade: the new track starts at volume 0 in
 * the old fading slot, and the previous active player becomes the fading one. applyLevels
 * multiplies the phase machine's fade levels by a duck factor and by each track's configured
 * volume.
 */
package mc.ardacraft.ardamusic.client.music;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;

/** The active region player and, during a crossfade, the one fading out behind it. */
final class RegionMusicSlots {
    /**
     * While ducked, both players are scaled by this factor. For example, fade level 1 with track
     * volume 0.8 plays at 0.2.
     */
    private static final float DUCKED_LEVEL = 0.25F;

    private JavaSoundTrackPlayer active = new JavaSoundTrackPlayer("region-a");
    private JavaSoundTrackPlayer fading = new JavaSoundTrackPlayer("region-b");
    private boolean ducked;

    JavaSoundTrackPlayer active() {
        return this.active;
    }

    void startCrossfade(String trackId) {
        JavaSoundTrackPlayer previous = this.active;
        // The reused slot is stopped first, so a track still fading from an earlier crossfade is
        // cut off before the slot takes the new one.
        this.fading.stop();
        this.active = this.fading;
        this.fading = previous;
        this.active.play(trackId, 0F);
    }

    void stopFading() {
        this.fading.stop();
    }

    void stop() {
        this.active.stop();
        this.fading.stop();
    }

    void duck() {
        this.ducked = true;
    }

    void unduck() {
        this.ducked = false;
    }

    void reset() {
        stop();
        this.ducked = false;
    }

    void tickPlaybackState() {
        this.active.updateState();
        this.fading.updateState();
    }

    void onResourceReload() {
        ArdaMusicClient.getMusicLibrary().rescan();
    }

    void applyLevels(float activeLevel, float fadingLevel) {
        float duck = this.ducked ? DUCKED_LEVEL : 1F;
        this.active.setVolume(activeLevel * duck * trackVolume(this.active));
        this.fading.setVolume(fadingLevel * duck * trackVolume(this.fading));
    }

    private static float trackVolume(JavaSoundTrackPlayer player) {
        return ArdaMusicClient.getMusicVolumeState().getVolume(player.getCurrentTrackId());
    }
}
