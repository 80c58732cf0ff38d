/*
 * Holds region-playback bookkeeping that other classes read and write directly: the active and
 * effective region ids, the committed playback scope, and a pending scope with its tick count.
 * commitOrPendScopeChange holds a new scope as pending until MusicRuntimeLogic decides it has
 * waited long enough, then fires the callback. settleTicks is grown or cleared by
 * updateNoRegionPolling, cleared by updateFallbackReadiness, and gates fallback music through
 * canUseFallback.
 */
package mc.ardacraft.ardamusic.client.music;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import mc.ardacraft.ardamusic.client.ArdaMusicClient;
import mc.ardacraft.ardaregions.data.Region;

import net.minecraft.class_310;

/**
 * The scope region playback follows ("region:id", "fallback" or none): committed after a debounce,
 * with fallback music allowed only after the player has settled outside every region with music.
 */
final class RegionMusicScope {
    /**
     * The number of settle ticks required before fallback music is allowed. Since
     * updateNoRegionPolling adds POLL_INTERVAL_TICKS per call, this takes 40 / POLL_INTERVAL_TICKS
     * consecutive polls, rounded up, with no effective region.
     */
    private static final int FALLBACK_SETTLE_TICKS = 40;

    String activeRegionId;
    String effectiveRegionId;
    String playbackScopeId;
    String pendingScopeId;
    private int pendingScopeTicks;
    private int settleTicks;

    boolean canUseFallback() {
        return this.settleTicks >= FALLBACK_SETTLE_TICKS;
    }

    /** Until the fallback has settled, crossing into another region or out of every region starts the settle anew. */
    void updateFallbackReadiness(String nextActiveRegionId) {
        // Once the settle is reached, region changes no longer reset it here.
        // updateNoRegionPolling still zeroes it as soon as an effective region applies.
        if (!canUseFallback() && !MusicRuntimeStrings.safeEquals(nextActiveRegionId, this.activeRegionId)) {
            this.settleTicks = 0;
        }
    }

    void updateNoRegionPolling(String nextEffectiveRegionId) {
        this.settleTicks = nextEffectiveRegionId == null ? this.settleTicks + MusicRuntimeLogic.POLL_INTERVAL_TICKS : 0;
    }

    /**
     * Collects the chain's ids in order and lets MusicRuntimeLogic pick among those that have a
     * region entry in the config.
     */
    String resolveEffectiveRegion(String nextActiveRegionId, List<Region> chain) {
        List<String> ids = new ArrayList<>();
        chain.forEach(region -> ids.add(region.getId()));
        return MusicRuntimeLogic.resolveEffectiveRegionId(ids, id -> ArdaMusicClient.getMusicConfigState().getRegion(id) != null);
    }

    void commitOrPendScopeChange(String nextEffectiveRegionId, String nextScopeId, BiConsumer<String, String> onScopeChanged) {
        // A negative count means no scope change is pending. Zero or more is the tick count for
        // the pending scope.
        int ticks = MusicRuntimeLogic.nextPendingScopeTicks(this.playbackScopeId, nextScopeId, this.pendingScopeId, this.pendingScopeTicks);
        if (ticks >= 0 && !MusicRuntimeLogic.shouldCommitPendingScope(ticks)) {
            this.pendingScopeId = nextScopeId;
            this.pendingScopeTicks = ticks;
            return;
        }
        this.pendingScopeId = null;
        this.pendingScopeTicks = 0;
        // Only a committed change calls back. A negative count just clears any pending scope.
        if (ticks >= 0) {
            onScopeChanged.accept(nextEffectiveRegionId, nextScopeId);
        }
    }

    ClientMusicConfigState.RegionMusicView getActivePlaybackView() {
        return ArdaMusicClient.getMusicConfigState().getRegion(this.effectiveRegionId);
    }

    boolean isTrackValidInScope(String trackId, String nextEffectiveRegionId, String nextScopeId, Predicate<String> libraryHas) {
        ClientMusicConfigState config = ArdaMusicClient.getMusicConfigState();
        // The fallback scope is checked against the current world's fallback list and has no
        // priority track.
        if ("fallback".equals(nextScopeId)) {
            List<String> fallback = config.getEffectiveFallbackTracks(currentWorldId(class_310.method_1551()));
            return MusicRuntimeLogic.isTrackValidInRegionView(trackId, null, fallback, libraryHas);
        }
        ClientMusicConfigState.RegionMusicView view = config.getRegion(nextEffectiveRegionId);
        // A region with no config entry makes every track invalid in that scope.
        return view != null && MusicRuntimeLogic.isTrackValidInRegionView(trackId, view.priorityTrack, view.tracks, libraryHas);
    }

    static String currentWorldId(class_310 client) {
        return client == null || client.field_1687 == null ? null : client.field_1687.method_27983().method_29177().toString();
    }

    void reset() {
        this.activeRegionId = null;
        this.effectiveRegionId = null;
        this.playbackScopeId = null;
        this.pendingScopeId = null;
        this.pendingScopeTicks = 0;
        this.settleTicks = 0;
    }
}
