/*
 * Decides which track the region music runtime should want next. It picks a region's priority
 * track, keeps the current track playing, or draws from a shuffle queue of playable region or
 * fallback tracks. The owner calls attach with a Queries callback first. selectDesiredTrack then
 * reads phase, player and region state through that callback and writes desiredTrackId,
 * desiredReason and desiredGapTicks. The shuffle queue and its index, the last played track, the
 * hard cooldown and the priority-lead flag all persist across calls. The scope and reset methods
 * clear them.
 */
package mc.ardacraft.ardamusic.client.music;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;

import net.minecraft.class_310;

/**
 * Queue, priority, and desired-track selection for region and fallback playback.
 */
final class RegionTrackSelector {
    /**
     * Callbacks into the owning runtime: the selector reads playback phase, player and region
     * state through them and writes the same-track restart debounce back through the setter.
     */
    interface Queries {
        RegionPlaybackPhaseMachine.Phase phase();

        boolean isAnyTrackActiveOrStarting();

        JavaSoundTrackPlayer activePlayer();

        boolean canUseFallback();

        String effectiveRegionId();

        ClientMusicConfigState.RegionMusicView getActivePlaybackView();

        int getSameTrackRestartDebounceTicks();

        void setSameTrackRestartDebounceTicks(int ticks);
    }

    /**
     * Null until attach is called; the selection methods dereference it without a check, so attach
     * must come first.
     */
    private Queries queries;

    /**
     * Result of the last selection: a null track id means no track is wanted, and the gap is
     * silence to wait before starting, in ticks (seconds times 20).
     */
    String desiredTrackId;
    String desiredReason;
    int desiredGapTicks;
    /**
     * Persists across selections and is rebuilt only when empty, used up, or missing an eligible
     * track.
     */
    List<String> shuffleQueue = List.of();
    int shuffleIndex;
    /**
     * Decides whether a newly picked track waits for a gap: the first track in a scope starts at
     * once.
     */
    boolean hasPlayedTrackInScope;
    String lastPlayedTrackId;
    final TrackHardCooldown trackHardCooldown = new TrackHardCooldown();
    /**
     * Bypasses the phase guards and the continue-current-track checks in selectDesiredTrack.
     */
    boolean forcePickNewTrack;
    /**
     * While false, the priority track is picked ahead of the shuffle; once true, it only joins the
     * shuffle pool.
     */
    boolean priorityLeadSatisfied;

    final Random random = new Random();

    void attach(Queries queries) {
        this.queries = queries;
    }

    /**
     * When the active player has finished streaming and the runtime did not transition, treat this
     * as a normal end-of-track event so playlist or fallback shuffle can advance.
     */
    boolean prepareNaturalEndReselectIfNeeded() {
        // Any phase other than IDLE or STABLE means a transition is in progress, so a finished
        // stream is not treated as a natural end.
        if (queries.phase() != RegionPlaybackPhaseMachine.Phase.IDLE
                && queries.phase() != RegionPlaybackPhaseMachine.Phase.STABLE) {
            return false;
        }
        if (queries.isAnyTrackActiveOrStarting()) {
            return false;
        }
        if (!queries.activePlayer().isStreamFinished()) {
            return false;
        }
        // Without a track played in this scope and a current target, there is no finished track to
        // advance from.
        if (!hasPlayedTrackInScope || desiredTrackId == null) {
            return false;
        }
        // Clearing the debounce lets the next selectDesiredTrack get past its debounce guard and
        // pick a new track.
        queries.setSameTrackRestartDebounceTicks(0);
        forcePickNewTrack = true;
        return true;
    }

    void selectDesiredTrack(class_310 client) {
        RegionPlaybackPhaseMachine.Phase phase = queries.phase();
        // Without a forced pick, keep the existing choice during a gap, fade-in or crossfade, and
        // also during fade-out once a target exists.
        if (!forcePickNewTrack) {
            if (phase == RegionPlaybackPhaseMachine.Phase.WAIT_GAP
                    || phase == RegionPlaybackPhaseMachine.Phase.FADE_IN
                    || phase == RegionPlaybackPhaseMachine.Phase.CROSSFADE) {
                return;
            }
            if (phase == RegionPlaybackPhaseMachine.Phase.FADE_OUT && desiredTrackId != null) {
                return;
            }
        }

        // While the restart debounce counts down and a track is running, keep the current target
        // rather than reselecting.
        if (queries.getSameTrackRestartDebounceTicks() > 0 && desiredTrackId != null
                && queries.isAnyTrackActiveOrStarting()) {
            return;
        }

        // Cleared first so that every early return below leaves the state meaning no track is
        // wanted.
        desiredTrackId = null;
        desiredReason = null;
        desiredGapTicks = 0;

        String regionId = queries.effectiveRegionId();
        // No effective region means fallback playback, but only when the runtime allows it.
        if (regionId == null) {
            if (!queries.canUseFallback()) {
                return;
            }

            String worldId = RegionMusicScope.currentWorldId(client);
            List<String> fallbackTracks = ArdaMusicClient.getMusicConfigState().getEffectiveFallbackTracks(worldId);
            List<String> fallbackPlayable = new ArrayList<>();
            for (String track : fallbackTracks) {
                if (isPlayable(track)) {
                    fallbackPlayable.add(track);
                }
            }
            if (fallbackPlayable.isEmpty()) {
                return;
            }

            String fallbackCurrentTrack = queries.activePlayer().getCurrentTrackId();
            // Keep the current fallback track only if it is still in the playable fallback list
            // and is actually active or starting.
            boolean continueFallback = !forcePickNewTrack
                    && fallbackCurrentTrack != null
                    && fallbackPlayable.contains(fallbackCurrentTrack)
                    && queries.isAnyTrackActiveOrStarting();
            if (continueFallback) {
                desiredTrackId = fallbackCurrentTrack;
                desiredReason = "Continuing current track";
                return;
            }

            String nextFallback = chooseNextShuffleFromPlayable(fallbackPlayable);
            if (nextFallback != null) {
                desiredTrackId = nextFallback;
                // Wait only when nothing is playing and a track already played in this scope. For
                // example, a fallback range of 10 to 30 seconds draws 10 + nextInt(21); a draw of
                // 5 gives 15 s, or 300 ticks.
                boolean shouldWaitForGap = !queries.isAnyTrackActiveOrStarting() && hasPlayedTrackInScope;
                desiredGapTicks = shouldWaitForGap ? getFallbackGapTicks() : 0;
                desiredReason = shouldWaitForGap ? "Next shuffled fallback" : "Shuffled fallback";
            }
            return;
        }

        ClientMusicConfigState.RegionMusicView region = ArdaMusicClient.getMusicConfigState().getRegion(regionId);
        if (region == null) {
            return;
        }

        String priority = MusicRuntimeStrings.normalize(region.priorityTrack);
        // The priority track leads until satisfied. If it is on hard cooldown, mark the lead
        // satisfied so selection falls through to the shuffle instead of retrying it on every
        // call.
        if (!priorityLeadSatisfied && isPlayable(priority)) {
            if (!trackHardCooldown.isOnCooldown(priority, System.currentTimeMillis())) {
                desiredTrackId = priority;
                desiredReason = "Priority track";
                return;
            }
            priorityLeadSatisfied = true;
        }

        String currentTrack = queries.activePlayer().getCurrentTrackId();
        boolean currentTrackOwnedByRegion = region.tracks != null && region.tracks.contains(currentTrack);
        boolean currentTrackIsPriority = priority != null && MusicRuntimeStrings.safeEquals(currentTrack, priority);
        // A track that belongs to the region, or is its priority track, keeps playing when
        // entering or re-evaluating the region.
        if (!forcePickNewTrack && currentTrack != null && (currentTrackOwnedByRegion || currentTrackIsPriority)
                && queries.isAnyTrackActiveOrStarting()) {
            desiredTrackId = currentTrack;
            desiredReason = "Continuing current track";
            return;
        }

        List<String> playable = new ArrayList<>();
        if (region.tracks != null) {
            for (String track : region.tracks) {
                if (isPlayable(track)) {
                    playable.add(track);
                }
            }
        }
        // After the lead, the priority track joins the pool once, unless it is already one of the
        // region's tracks.
        if (priorityLeadSatisfied && isPlayable(priority) && !playable.contains(priority)) {
            playable.add(priority);
        }

        String next = chooseNextShuffleFromPlayable(playable);
        if (next == null) {
            return;
        }

        desiredTrackId = next;
        boolean shouldWaitForGap = !queries.isAnyTrackActiveOrStarting() && hasPlayedTrackInScope;
        desiredGapTicks = shouldWaitForGap ? getRegionGapTicks(queries.effectiveRegionId()) : 0;
        desiredReason = shouldWaitForGap ? "Next shuffled track" : "Shuffled track";
    }

    /**
     * Returns null for a null or empty pool or when every track is on hard cooldown; otherwise it
     * takes the next queue entry and advances shuffleIndex.
     */
    String chooseNextShuffleFromPlayable(List<String> playable) {
        if (playable == null || playable.isEmpty()) {
            return null;
        }

        List<String> eligible = applyHardCooldown(playable);
        if (eligible.isEmpty()) {
            return null;
        }

        String lastForRepeatCheck = resolveLastTrackForRepeatAvoidance();
        // The queue is rebuilt when it is exhausted or lacks some eligible track, for example one
        // whose cooldown just ended.
        boolean availabilityChanged = shuffleQueue.isEmpty()
                || shuffleIndex >= shuffleQueue.size()
                || !shuffleQueue.containsAll(eligible);
        if (availabilityChanged) {
            buildShuffleQueue(eligible, lastForRepeatCheck);
        }

        if (shuffleIndex >= shuffleQueue.size()) {
            buildShuffleQueue(eligible, lastForRepeatCheck);
        }

        String next = shuffleQueue.get(shuffleIndex++);
        // Repeat avoidance applies only with two or more eligible tracks; with a single track,
        // repeating it is the only choice.
        if (eligible.size() > 1 && lastForRepeatCheck != null && next.equals(lastForRepeatCheck)) {
            next = skipRepeatInQueue(next, lastForRepeatCheck, eligible);
        }
        return next;
    }

    private List<String> applyHardCooldown(List<String> playable) {
        return trackHardCooldown.filterPlayable(playable, System.currentTimeMillis());
    }

    void recordTrackPlayStart(String trackId) {
        trackHardCooldown.recordStart(trackId);
    }

    String eligiblePriorityTrack(String regionId) {
        if (regionId == null) {
            return null;
        }
        ClientMusicConfigState.RegionMusicView region = ArdaMusicClient.getMusicConfigState().getRegion(regionId);
        if (region == null) {
            return null;
        }
        String priority = MusicRuntimeStrings.normalize(region.priorityTrack);
        if (!isPlayable(priority)) {
            return null;
        }
        if (trackHardCooldown.isOnCooldown(priority, System.currentTimeMillis())) {
            return null;
        }
        return priority;
    }

    private String resolveLastTrackForRepeatAvoidance() {
        // The track playing right now takes precedence over the remembered last played track.
        String currentTrack = queries.activePlayer().getCurrentTrackId();
        if (currentTrack != null) {
            return currentTrack;
        }
        return lastPlayedTrackId;
    }

    private void buildShuffleQueue(List<String> playable, String lastTrackId) {
        shuffleQueue = MusicRuntimeLogic.buildShuffleQueue(playable, lastTrackId, random);
        shuffleIndex = 0;
    }

    /**
     * Scans the rest of the queue for a different track, then one freshly built queue, and returns
     * the repeated track only if both fail. For example, with queue [A, B], last A and the index
     * at 1, it returns B.
     */
    private String skipRepeatInQueue(String repeatedTrack, String lastTrackId, List<String> playable) {
        while (shuffleIndex < shuffleQueue.size()) {
            String alternate = shuffleQueue.get(shuffleIndex++);
            if (!alternate.equals(lastTrackId)) {
                return alternate;
            }
        }

        buildShuffleQueue(playable, lastTrackId);
        while (shuffleIndex < shuffleQueue.size()) {
            String alternate = shuffleQueue.get(shuffleIndex++);
            if (!alternate.equals(lastTrackId)) {
                return alternate;
            }
        }

        return repeatedTrack;
    }

    int getRegionGapTicks(String regionId) {
        if (regionId == null) {
            return 0;
        }
        ClientMusicConfigState.RegionMusicView region = ArdaMusicClient.getMusicConfigState().getRegion(regionId);
        if (region == null) {
            return 0;
        }
        // A negative minimum clamps to 0 and a maximum below the minimum clamps to it. For
        // example, min 5 and max 3 give a fixed 5 s, or 100 ticks.
        int minSeconds = Math.max(0, region.gapMinSeconds);
        int maxSeconds = Math.max(minSeconds, region.gapMaxSeconds);
        int chosenSeconds = maxSeconds == minSeconds
                ? minSeconds
                : minSeconds + random.nextInt((maxSeconds - minSeconds) + 1);
        // 20 ticks per second.
        return chosenSeconds * 20;
    }

    int getFallbackGapTicks() {
        int minSeconds = Math.max(0, ArdaMusicClient.getMusicConfigState().getFallbackGapMinSeconds());
        int maxSeconds = Math.max(minSeconds, ArdaMusicClient.getMusicConfigState().getFallbackGapMaxSeconds());
        int chosenSeconds = maxSeconds == minSeconds
                ? minSeconds
                : minSeconds + random.nextInt((maxSeconds - minSeconds) + 1);
        return chosenSeconds * 20;
    }

    /**
     * Requires a non-null normalized id ending in .ogg, compared case-insensitively, that the
     * music library reports as present.
     */
    boolean isPlayable(String trackId) {
        String normalized = MusicRuntimeStrings.normalize(trackId);
        return normalized != null
                && normalized.toLowerCase(Locale.ROOT).endsWith(".ogg")
                && ArdaMusicClient.getMusicLibrary().hasTrack(normalized);
    }

    /**
     * Marks the lead satisfied once the track that started equals the active view's normalized
     * priority track.
     */
    void markPriorityLeadIfPlaying(String trackId) {
        ClientMusicConfigState.RegionMusicView view = queries.getActivePlaybackView();
        if (view == null) {
            return;
        }
        String priority = MusicRuntimeStrings.normalize(view.priorityTrack);
        if (priority != null && MusicRuntimeStrings.safeEquals(trackId, priority)) {
            priorityLeadSatisfied = true;
        }
    }

    /**
     * Drops only the shuffle state and pending gap; the target, play history and priority flag are
     * kept.
     */
    void resetShuffleForScopeKeep() {
        shuffleQueue = List.of();
        shuffleIndex = 0;
        desiredGapTicks = 0;
    }

    /**
     * Treats the carried-over track as already played in the new scope, so the priority lead is
     * skipped and the next pick gets a gap.
     */
    void applyKeepPlayingAcrossScope(String playing) {
        desiredTrackId = playing;
        desiredReason = "Continuing across scope";
        hasPlayedTrackInScope = true;
        lastPlayedTrackId = playing;
        priorityLeadSatisfied = true;
    }

    /**
     * Restarts the scope's history and priority lead but keeps the shuffle queue and the hard
     * cooldown.
     */
    void applyFreshScope() {
        hasPlayedTrackInScope = false;
        lastPlayedTrackId = null;
        desiredTrackId = null;
        desiredReason = null;
        priorityLeadSatisfied = false;
    }

    /**
     * Full reset, including the hard cooldown history, unlike the scope methods above.
     */
    void reset() {
        desiredTrackId = null;
        desiredReason = null;
        desiredGapTicks = 0;
        shuffleQueue = List.of();
        shuffleIndex = 0;
        hasPlayedTrackInScope = false;
        lastPlayedTrackId = null;
        trackHardCooldown.clear();
        priorityLeadSatisfied = false;
    }
}
