/*
 * Steps region playback through phases, using the slots for audio, the selector's desired track,
 * gap and flags, and the scope's playback id in status text. reconcileDesiredState decides whether
 * to start, crossfade, wait out a gap or fade out. advancePhase counts phaseTicks up to
 * phaseLength, moves to the next phase, and sets levels, and onVolumesUpdated sets levels as well.
 * attach must run before any of these, because they dereference the slots and the selector.
 */
package mc.ardacraft.ardamusic.client.music;

import mc.ardacraft.ardamusic.client.network.ArdaMusicClientNetworkHandler;

import net.minecraft.class_310;

/** Moves region playback toward the selector's desired track: fade in, fade out, crossfade, gap and skip. */
final class RegionPlaybackPhaseMachine {
    enum Phase { IDLE, FADE_IN, STABLE, FADE_OUT, WAIT_GAP, CROSSFADE }

    private static final int FADE_TICKS = 40;
    private static final double CROSSFADE_OVERLAP_SECONDS = 1.5D;
    /**
     * Every start sets the debounce to this value, and each advancePhase call counts it down by
     * one.
     */
    private static final int SAME_TRACK_RESTART_DEBOUNCE_TICKS = 40;

    private RegionMusicSlots slots;
    private RegionMusicScope scope;
    private RegionTrackSelector selector;
    private int phaseTicks;
    private int phaseLength;

    Phase phase = Phase.IDLE;
    int sameTrackRestartDebounceTicks;
    boolean skipRequested;
    String status = "Idle";

    void attach(RegionMusicSlots slots, RegionMusicScope scope, RegionTrackSelector selector) {
        this.slots = slots;
        this.scope = scope;
        this.selector = selector;
    }

    boolean isAnyTrackActiveOrStarting() {
        return this.slots.active().isActive();
    }

    String getCurrentTrackId() {
        return isAnyTrackActiveOrStarting() ? this.slots.active().getCurrentTrackId() : null;
    }

    void onVolumesUpdated() {
        applyLevels();
    }

    /** Runs every tick: finishes fades and gaps (after a fade-out or gap, the desired track starts), then sets the players' levels. */
    void advancePhase() {
        if (this.sameTrackRestartDebounceTicks > 0) {
            this.sameTrackRestartDebounceTicks--;
        }
        // IDLE and STABLE never time out. Other phases end when phaseTicks reaches phaseLength;
        // for example, a FADE_IN of 40 ends on its 40th advance.
        if (this.phase != Phase.IDLE && this.phase != Phase.STABLE && ++this.phaseTicks >= this.phaseLength) {
            switch (this.phase) {
                case FADE_IN -> enter(Phase.STABLE, 0, this.status);
                case CROSSFADE -> {
                    // The crossfade is complete, so the outgoing player is stopped.
                    this.slots.stopFading();
                    enter(Phase.STABLE, 0, this.status);
                }
                // After FADE_OUT or WAIT_GAP, the active player stops, and then the desired track
                // starts without a crossfade, or playback goes idle.
                default -> {
                    this.slots.active().stop();
                    if (this.selector.desiredTrackId != null) {
                        start(this.selector.desiredTrackId, false);
                    } else {
                        enter(Phase.IDLE, 0, "Idle");
                    }
                }
            }
        }
        applyLevels();
    }

    /** Runs after each selection: starts, crossfades to, waits for or fades out toward the desired track; a skip picks the next one at once. */
    void reconcileDesiredState() {
        JavaSoundTrackPlayer active = this.slots.active();
        boolean playing = active.isActive();
        // A skip acts only while something plays. It clears the debounce, reselects, and fades
        // out, and the new pick starts when advancePhase ends that fade.
        if (this.skipRequested) {
            this.skipRequested = false;
            if (playing) {
                this.sameTrackRestartDebounceTicks = 0;
                this.selector.selectDesiredTrack(class_310.method_1551());
                fadeOut("Skipping " + active.getCurrentTrackId());
                return;
            }
        }
        // Nothing new starts during a fade-out or crossfade. advancePhase finishes those phases
        // first.
        if (this.phase == Phase.FADE_OUT || this.phase == Phase.CROSSFADE) {
            return;
        }
        String desired = this.selector.desiredTrackId;
        if (desired == null) {
            if (playing) {
                fadeOut("Fading out");
            } else {
                enter(Phase.IDLE, 0, "Idle");
            }
            return;
        }
        // A finished stream counts as having no current track, so the same id may play again. An
        // ongoing WAIT_GAP is left to time out.
        if (this.phase == Phase.WAIT_GAP || desired.equals(active.isStreamFinished() ? null : active.getCurrentTrackId())) {
            return;
        }
        // While a track plays, a different desired track crossfades in. When nothing plays, a
        // positive gap is waited out first; otherwise the track starts at once.
        if (playing) {
            start(desired, true);
        } else if (this.selector.desiredGapTicks > 0) {
            this.selector.forcePickNewTrack = false;
            enter(Phase.WAIT_GAP, this.selector.desiredGapTicks, "Waiting to play " + desired);
        } else {
            start(desired, false);
        }
    }

    void reset(String reason) {
        enter(Phase.IDLE, 0, reason);
        this.skipRequested = false;
        this.sameTrackRestartDebounceTicks = 0;
    }

    private void start(String trackId, boolean crossfade) {
        if (crossfade) {
            this.slots.startCrossfade(trackId);
        } else {
            this.slots.active().play(trackId, 0F);
        }
        this.selector.recordTrackPlayStart(trackId);
        this.selector.markPriorityLeadIfPlaying(trackId);
        this.selector.lastPlayedTrackId = trackId;
        this.selector.hasPlayedTrackInScope = true;
        this.selector.forcePickNewTrack = false;
        this.sameTrackRestartDebounceTicks = SAME_TRACK_RESTART_DEBOUNCE_TICKS;
        // The crossfade length comes from MusicRuntimeLogic.overlapTicks. A plain start fades in
        // over FADE_TICKS.
        int length = crossfade ? MusicRuntimeLogic.overlapTicks(FADE_TICKS, FADE_TICKS, CROSSFADE_OVERLAP_SECONDS) : FADE_TICKS;
        enter(crossfade ? Phase.CROSSFADE : Phase.FADE_IN, length, "Playing " + trackId + " in " + this.scope.playbackScopeId);
        // Every start, whether faded in or crossfaded, is reported to the server with the in-game
        // flag set.
        ArdaMusicClientNetworkHandler.reportTrackStarted(trackId, true);
    }

    private void fadeOut(String reason) {
        // Starting a fade-out partway through a fade-in keeps the level continuous. At fade-in
        // tick 10 of 40 the level is 0.25; reached becomes 30, and the fade-out level 1 - 30/40 is
        // also 0.25.
        int reached = this.phase == Phase.FADE_IN ? FADE_TICKS - this.phaseTicks : 0;
        this.slots.stopFading();
        enter(Phase.FADE_OUT, FADE_TICKS, reason);
        // This is set after enter because enter zeroes phaseTicks.
        this.phaseTicks = reached;
    }

    private void enter(Phase next, int length, String reason) {
        this.phase = next;
        this.phaseTicks = 0;
        this.phaseLength = length;
        this.status = reason;
    }

    private void applyLevels() {
        // A zero length counts as complete, which also avoids dividing by zero.
        float progress = this.phaseLength == 0 ? 1F : Math.min(1F, this.phaseTicks / (float) this.phaseLength);
        float level = switch (this.phase) {
            case FADE_IN, CROSSFADE -> progress;
            case FADE_OUT -> 1F - progress;
            default -> 1F;
        };
        // The fading slot always gets 1 - progress, which is 0 in STABLE and IDLE because their
        // length is 0.
        this.slots.applyLevels(level, 1F - progress);
    }
}
