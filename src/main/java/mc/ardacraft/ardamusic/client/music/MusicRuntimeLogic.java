package mc.ardacraft.ardamusic.client.music;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.function.Predicate;

/** Pure timing/selection helpers with no Minecraft/world dependency. */
public final class MusicRuntimeLogic {
    /**
     * A scope change must persist this long before it commits. With polls every 2 ticks, that is 5
     * consecutive polls.
     */
    public static final int SCOPE_CHANGE_CONFIRM_TICKS = 10;
    public static final int POLL_INTERVAL_TICKS = 2;

    private MusicRuntimeLogic() {}

    /**
     * Clamps to 0..30 seconds, then converts at 20 ticks per second. For example, 1.23 s gives
     * 24.6, rounded to 25 ticks; 45 s gives 600 ticks; -2 s gives 0.
     */
    public static int secondsToTicks(double seconds) {
        double clamped = Math.max(0D, Math.min(30D, seconds));
        return (int) Math.round(clamped * 20D);
    }

    public static int overlapTicks(int fadeOutTicks, int fadeInTicks, double overlapSeconds) {
        // The overlap never exceeds either fade. For example, fades of 40 and 60 ticks with a 5 s
        // (100 tick) overlap give 40.
        return Math.min(secondsToTicks(overlapSeconds), Math.min(fadeOutTicks, fadeInTicks));
    }

    /**
     * The range is inclusive and in whole seconds. A negative min becomes 0, and a max below min
     * collapses to min. For example, 10..20 s yields 200..400 ticks in steps of 20.
     */
    public static int gapTicks(int minSeconds, int maxSeconds, Random random) {
        int min = Math.max(0, minSeconds);
        int max = Math.max(min, maxSeconds);
        int value = max == min ? min : min + random.nextInt(max - min + 1);
        return value * 20;
    }

    /**
     * Gates a transition candidate: must be a real OGG id present in the library.
     */
    public static boolean isPlayableId(String trackId, Predicate<String> libraryHas) {
        String normalized = MusicRuntimeStrings.normalize(trackId);
        // The extension check ignores case, but the library lookup uses the normalized id
        // unchanged.
        return normalized != null && normalized.toLowerCase(Locale.ROOT).endsWith(".ogg") && libraryHas.test(normalized);
    }

    public static boolean shouldKeepPlayingAcrossScope(boolean currentlyPlaying, boolean trackValidInNewScope,
                                                        String playingTrackId, String eligiblePriorityTrackId) {
        if (!currentlyPlaying) {
            return false;
        }
        if (eligiblePriorityTrackId != null
                && !MusicRuntimeStrings.safeEquals(playingTrackId, eligiblePriorityTrackId)) {
            return false;
        }
        return trackValidInNewScope;
    }

    public static boolean isTrackValidInRegionView(String trackId, String priorityTrack, List<String> tracks,
                                                    Predicate<String> libraryHas) {
        if (!isPlayableId(trackId, libraryHas)) {
            return false;
        }
        // The priority track is valid even when it is absent from the tracks list, as long as it
        // is playable.
        if (MusicRuntimeStrings.safeEquals(trackId, MusicRuntimeStrings.normalize(priorityTrack))) {
            return true;
        }
        return tracks != null && tracks.contains(trackId);
    }

    /** No-repeat: if the first shuffled item equals {@code avoidFirst}, swap in the next different item. */
    public static List<String> buildShuffleQueue(List<String> playable, String avoidFirst, Random random) {
        // Works on a copy, so the caller's list keeps its order.
        List<String> shuffleQueue = new ArrayList<>(playable);
        Collections.shuffle(shuffleQueue, random);
        // The size check comes first, so an empty list never reaches get(0). If every item equals
        // avoidFirst, the shuffle is returned unchanged.
        if (playable.size() > 1 && avoidFirst != null && shuffleQueue.get(0).equals(avoidFirst)) {
            for (int i = 1; i < shuffleQueue.size(); i++) {
                if (!shuffleQueue.get(i).equals(avoidFirst)) {
                    Collections.swap(shuffleQueue, 0, i);
                    break;
                }
            }
        }
        return shuffleQueue;
    }

    /**
     * Debounce helper. Returns the updated pending-dwell tick count for a candidate scope mismatch, or -1
     * if no dwell applies (candidate already matches the committed scope, so there's nothing to debounce).
     */
    public static int nextPendingScopeTicks(String committedScope, String candidateScope, String pendingScope,
                                             int pendingTicks) {
        // Example: a new candidate starts at 2. If it holds, the count goes 4, 6, 8, 10, and it
        // commits at the fifth poll. Switching to another candidate restarts the count at 2.
        if (MusicRuntimeStrings.safeEquals(candidateScope, committedScope)) {
            return -1;
        }
        if (!MusicRuntimeStrings.safeEquals(candidateScope, pendingScope)) {
            return POLL_INTERVAL_TICKS;
        }
        return pendingTicks + POLL_INTERVAL_TICKS;
    }

    public static boolean shouldCommitPendingScope(int pendingTicks) {
        return pendingTicks >= SCOPE_CHANGE_CONFIRM_TICKS;
    }

    /**
     * Walk a deepest-last region chain from the inside (deepest) to the outside, returning the first region ID
     * that has music configured. Nested regions (e.g. a small house inside a large city) may not have their own
     * track assignments; fall back to the nearest enclosing region that does.
     */
    public static String resolveEffectiveRegionId(List<String> chainDeepestLast, Predicate<String> hasMusic) {
        if (chainDeepestLast == null || chainDeepestLast.isEmpty()) {
            return null;
        }
        // Iterates from the end because the list is deepest-last. Null and blank ids are skipped.
        for (int i = chainDeepestLast.size() - 1; i >= 0; i--) {
            String id = chainDeepestLast.get(i);
            if (id != null && !id.isBlank() && hasMusic.test(id)) {
                return id;
            }
        }
        return null;
    }
}
