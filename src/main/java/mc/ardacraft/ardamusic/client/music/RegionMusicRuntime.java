/*
 * Drives region-based music on the client, one call to tick per client tick, by coordinating four
 * collaborators that hold all of the playback state. Every tick it handles the committed or
 * pending scope via suppressVanillaMusic, advances slot playback and the phase machine, and
 * applies preview ducking. Only every POLL_INTERVAL_TICKS ticks, or straight after a config
 * update, it asks the region manager for the current region chain, resolves the effective region
 * and scope name, and commits or defers a scope change. It then selects a desired track and
 * reconciles. Between polls it only reselects after a natural track end and reconciles.
 */
package mc.ardacraft.ardamusic.client.music;

import java.util.List;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardaregions.client.ArdaRegionsClient;
import mc.ardacraft.ardaregions.client.ClientRegionManager;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_310;

/**
 * Facade wiring {@link RegionMusicScope}, {@link RegionPlaybackPhaseMachine},
 * {@link RegionTrackSelector}, and {@link RegionMusicSlots}. All state lives in those collaborators.
 */
public final class RegionMusicRuntime {
    private final RegionMusicSlots slots = new RegionMusicSlots();
    private final RegionMusicScope scope = new RegionMusicScope();
    private final RegionTrackSelector selector = new RegionTrackSelector();
    private final RegionPlaybackPhaseMachine phase = new RegionPlaybackPhaseMachine();
    /**
     * Counts ticks since the last region poll; onScopeChanged sets it to POLL_INTERVAL_TICKS so
     * that the following tick polls at once.
     */
    private int pollCounter;
    /**
     * Forces a full poll on the next tick regardless of pollCounter, and is cleared when that poll
     * runs.
     */
    private boolean configDirty;

    public RegionMusicRuntime() {
        // The phase machine gets its collaborators; the selector reads runtime state through a Queries view.
        phase.attach(slots, scope, selector);
        // Each query reads the collaborators' current fields at the moment it is called, so the
        // selector always sees live state; the debounce setter writes straight back into the phase
        // machine.
        selector.attach(new RegionTrackSelector.Queries() {
            @Override
            public RegionPlaybackPhaseMachine.Phase phase() {
                return phase.phase;
            }

            @Override
            public boolean isAnyTrackActiveOrStarting() {
                return phase.isAnyTrackActiveOrStarting();
            }

            @Override
            public JavaSoundTrackPlayer activePlayer() {
                return slots.active();
            }

            @Override
            public boolean canUseFallback() {
                return scope.canUseFallback();
            }

            @Override
            public String effectiveRegionId() {
                return scope.effectiveRegionId;
            }

            @Override
            public ClientMusicConfigState.RegionMusicView getActivePlaybackView() {
                return scope.getActivePlaybackView();
            }

            @Override
            public int getSameTrackRestartDebounceTicks() {
                return phase.sameTrackRestartDebounceTicks;
            }

            @Override
            public void setSameTrackRestartDebounceTicks(int ticks) {
                phase.sameTrackRestartDebounceTicks = ticks;
            }
        });
    }

    public void onConfigUpdated() {
        configDirty = true;
    }

    public void onVolumesUpdated() {
        phase.onVolumesUpdated();
    }

    public void stopPlayback() {
        slots.stop();
    }

    /**
     * Ducks region playback without stopping or restarting the active track.
     * Reversible via {@link #unduckPlayback()}.
     */
    public void duckPlayback() {
        slots.duck();
    }

    public void unduckPlayback() {
        slots.unduck();
    }

    /** Requests a skip of the current track and forces a new track pick. */
    public void skipCurrentTrack() {
        // Only sets flags; the phase machine and the selector act on them during later ticks.
        phase.skipRequested = true;
        selector.forcePickNewTrack = true;
        selector.priorityLeadSatisfied = true;
    }

    public String getStatus() {
        return phase.status;
    }

    public String getEffectiveRegionId() {
        return scope.effectiveRegionId;
    }

    public String getPlaybackScopeId() {
        return scope.playbackScopeId;
    }

    public boolean isActivelyPlaying() {
        return phase.isAnyTrackActiveOrStarting();
    }

    public String getCurrentTrackId() {
        return phase.getCurrentTrackId();
    }

    /**
     * True while region music owns playback: there is a committed playback scope and a track is playing,
     * fading, waiting for its gap, debouncing a restart, or selected as desired.
     */
    public boolean ownsPlayback(class_310 client) {
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            return false;
        }
        // A pending scope that has not been committed never counts as ownership.
        if (scope.playbackScopeId == null) {
            return false;
        }
        if (phase.isAnyTrackActiveOrStarting()) {
            return true;
        }
        // Ownership also covers every transition and waiting phase, so between tracks, for example
        // during WAIT_GAP, the menu runtime is not allowed back in.
        if (phase.phase == RegionPlaybackPhaseMachine.Phase.FADE_IN) {
            return true;
        }
        if (phase.phase == RegionPlaybackPhaseMachine.Phase.FADE_OUT) {
            return true;
        }
        if (phase.phase == RegionPlaybackPhaseMachine.Phase.WAIT_GAP) {
            return true;
        }
        if (phase.phase == RegionPlaybackPhaseMachine.Phase.CROSSFADE) {
            return true;
        }
        if (phase.sameTrackRestartDebounceTicks > 0) {
            return true;
        }
        if (selector.desiredTrackId != null) {
            return true;
        }
        return false;
    }

    public void onResourceReload() {
        slots.onResourceReload();
    }

    public void tick(class_310 client) {
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            // Every collaborator is cleared together, and the reason is passed to the phase
            // machine, which holds the status string.
            resetRuntime("No world");
            return;
        }

        suppressVanillaMusic(client);

        // Playback state and fades advance every tick; the region lookup below only runs every poll interval.
        slots.tickPlaybackState();
        // Slot state is refreshed before the phase advances, so the phase machine works with this
        // tick's playback state.
        phase.advancePhase();
        applyPreviewDucking();

        pollCounter++;
        // Example: with pollCounter at 0, one tick raises it to 1 and takes this light path; the
        // next tick raises it to 2, runs a full poll and resets it to 0. That gives one poll every
        // two ticks, or an immediate poll while configDirty is set.
        if (pollCounter < MusicRuntimeLogic.POLL_INTERVAL_TICKS && !configDirty) {
            // On the light path, selection runs only when a natural-end reselect has been
            // prepared.
            if (selector.prepareNaturalEndReselectIfNeeded()) {
                selector.selectDesiredTrack(client);
            }
            phase.reconcileDesiredState();
            return;
        }
        pollCounter = 0;
        configDirty = false;

        ClientRegionManager manager = ArdaRegionsClient.getRegionManager();
        if (manager == null) {
            resetRuntime("ArdaRegions client manager unavailable");
            return;
        }

        Region deepest = manager.getCurrentDeepestRegion();
        List<Region> chain = manager.getCurrentRegionChain();
        String nextActive = deepest == null ? null : deepest.getId();
        // Fallback readiness is updated from the raw deepest region before the effective region is
        // resolved.
        scope.updateFallbackReadiness(nextActive);
        // Nested regions may lack their own music (e.g. a small house inside a large city that only
        // configured the city) -- fall back to the nearest enclosing region that has music.
        String nextEffective = scope.resolveEffectiveRegion(nextActive, chain);
        scope.updateNoRegionPolling(nextEffective);

        String worldId = RegionMusicScope.currentWorldId(client);
        List<String> effectiveFallback = ArdaMusicClient.getMusicConfigState().getEffectiveFallbackTracks(worldId);
        // Example: effective region "city" gives scope "region:city"; with no effective region,
        // fallback allowed and a non-empty fallback list for this world it is "fallback";
        // otherwise it is null.
        String fallbackScope = nextEffective == null && scope.canUseFallback() && !effectiveFallback.isEmpty()
                ? "fallback"
                : null;
        String nextScope = nextEffective != null ? "region:" + nextEffective : fallbackScope;
        // activeRegionId is updated on every poll, while effectiveRegionId and playbackScopeId
        // change only through commitOrPendScopeChange, which receives onScopeChanged as its commit
        // callback.
        scope.activeRegionId = nextActive;
        scope.commitOrPendScopeChange(nextEffective, nextScope, this::onScopeChanged);
        // The result is ignored because on a poll tick selection runs unconditionally.
        selector.prepareNaturalEndReselectIfNeeded();
        selector.selectDesiredTrack(client);
        phase.reconcileDesiredState();
    }

    private void onScopeChanged(String nextEffective, String nextScope) {
        // Both checks below run before the scope fields are overwritten, so the new region and
        // scope are passed in explicitly.
        String playing = slots.active().getCurrentTrackId();
        // Keeping needs a track actively playing, and no eligible priority track in the new region
        // that differs from it, and the track must be valid in the new scope. Example: "a.ogg" is
        // playing and the new region's eligible priority is "b.ogg", so playback starts fresh.
        boolean keepPlaying = MusicRuntimeLogic.shouldKeepPlayingAcrossScope(
                playing != null && phase.isAnyTrackActiveOrStarting(),
                scope.isTrackValidInScope(playing, nextEffective, nextScope, selector::isPlayable),
                playing, selector.eligiblePriorityTrack(nextEffective));
        scope.effectiveRegionId = nextEffective;
        scope.playbackScopeId = nextScope;
        selector.resetShuffleForScopeKeep();
        phase.sameTrackRestartDebounceTicks = 0;
        // Resetting the restart debounce and priming pollCounter means the next tick polls without
        // waiting for the interval.
        pollCounter = MusicRuntimeLogic.POLL_INTERVAL_TICKS;
        if (keepPlaying) {
            selector.applyKeepPlayingAcrossScope(playing);
        } else {
            selector.applyFreshScope();
        }
    }

    private void resetRuntime(String reason) {
        slots.reset();
        phase.reset(reason);
        selector.reset();
        scope.reset();
    }

    private void suppressVanillaMusic(class_310 client) {
        // Runs whenever a scope is committed or merely pending, and only if method_1538 returns an
        // object.
        boolean hasScopeOrPending = scope.playbackScopeId != null || scope.pendingScopeId != null;
        if (hasScopeOrPending && client.method_1538() != null) {
            client.method_1538().method_4859();
        }
    }

    private void applyPreviewDucking() {
        // Re-evaluated on every tick, so region playback unducks on the first tick after the
        // preview ends, without restarting the track.
        if (ClientMusicPreviewState.isActive()) {
            duckPlayback();
        } else {
            unduckPlayback();
        }
    }
}
