/*
 * Drives a single player for menu music, choosing playable menu tracks from the synced config
 * through a shuffle queue. tickIfPreWorld and onResourceReload start a track only while
 * client.field_1687 is null and nothing is playing. preload only test-decodes the first playable
 * track. A config update empties the queue so the next start rebuilds it, and a volume update
 * reapplies the current track's volume.
 */
package mc.ardacraft.ardamusic.client.music;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;

import net.minecraft.class_310;

/** Plays the config's menu tracks, shuffled with no immediate repeat, while no world is loaded. */
public final class MenuMusicRuntime {
    private final JavaSoundTrackPlayer player = new JavaSoundTrackPlayer("menu");
    private final Random random = new Random();
    private List<String> shuffleQueue = List.of();
    private int shuffleIndex;
    private String lastTrackId;

    public boolean preload() {
        List<String> playable = playableMenuTracks();
        if (playable.isEmpty()) {
            return false;
        }
        // Opens the first playable track as decoded PCM and closes it again without playing it.
        // Success means the file could be decoded.
        try (var stream = JavaSoundTrackPlayer.openPcm(ArdaMusicClient.getMusicLibrary().resolve(playable.get(0)))) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void tryStartEarly(class_310 client) {
        tickIfPreWorld(client);
    }

    /** Before a world is loaded: starts the next track once the last one ended (a failed track waits for a reload). */
    public void tickIfPreWorld(class_310 client) {
        this.player.updateState();
        // A FAILED track is neither active nor finished and still has an id, so the tick waits
        // here until onResourceReload or a stop clears it.
        if (client != null && client.field_1687 == null && !this.player.isActive()
                && (this.player.isStreamFinished() || this.player.getCurrentTrackId() == null)) {
            startNext();
        }
    }

    public void onResourceReload() {
        this.player.updateState();
        // Unlike the tick, this path also restarts after a failed track, because it checks only
        // isActive.
        if (class_310.method_1551().field_1687 == null && !this.player.isActive()) {
            startNext();
        }
    }

    public void onConfigUpdated() {
        // An empty queue makes the next startNext rebuild it from the current playable list.
        this.shuffleQueue = List.of();
    }

    public void onVolumesUpdated() {
        // With no current track the id is null, and the level set is 1.
        this.player.setVolume(ArdaMusicClient.getMusicVolumeState().getVolume(this.player.getCurrentTrackId()));
    }

    public void stopPlayback() {
        this.player.stop();
    }

    public boolean isActivelyPlaying() {
        this.player.updateState();
        return this.player.isActive();
    }

    public String getCurrentTrackId() {
        // Refreshes the player's snapshot first, so an ended or failed track reports null here.
        return isActivelyPlaying() ? this.player.getCurrentTrackId() : null;
    }

    private void startNext() {
        List<String> playable = playableMenuTracks();
        if (playable.isEmpty()) {
            return;
        }
        // The queue is rebuilt when it is used up or when it lacks a track that is now playable.
        // For example, a queue of [a, b] is rebuilt once c becomes playable.
        if (this.shuffleIndex >= this.shuffleQueue.size() || !this.shuffleQueue.containsAll(playable)) {
            this.shuffleQueue = MusicRuntimeLogic.buildShuffleQueue(playable, this.lastTrackId, this.random);
            this.shuffleIndex = 0;
        }
        this.lastTrackId = this.shuffleQueue.get(this.shuffleIndex++);
        this.player.play(this.lastTrackId, ArdaMusicClient.getMusicVolumeState().getVolume(this.lastTrackId));
    }

    private static List<String> playableMenuTracks() {
        List<String> playable = new ArrayList<>();
        for (String track : ArdaMusicClient.getMusicConfigState().getMenuTracks()) {
            // Entries are trimmed and slash-normalized so they match library ids, which always use
            // '/'.
            String normalized = MusicRuntimeStrings.normalize(track);
            if (MusicRuntimeLogic.isPlayableId(normalized, ArdaMusicClient.getMusicLibrary()::hasTrack)) {
                playable.add(normalized);
            }
        }
        return playable;
    }
}
