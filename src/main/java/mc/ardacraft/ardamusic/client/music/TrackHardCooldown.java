/*
 * Remembers, per track id, the time a track last started, and treats that track as blocked until
 * cooldownMs has passed since then. recordStart writes start times, while isOnCooldown and
 * filterPlayable read them with the same elapsed-time test. A caller is expected to record each
 * start and later pass the current time in milliseconds when checking or filtering.
 */
package mc.ardacraft.ardamusic.client.music;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Hard cooldown: a track that started playing cannot start again for 20 minutes
 * by default.
 */
public final class TrackHardCooldown {
    /**
     * 20 minutes × 60 seconds × 1000 ms = 1,200,000 ms.
     */
    public static final long DEFAULT_COOLDOWN_MS = 20L * 60L * 1000L;

    private final long cooldownMs;
    /**
     * Maps track id to its last start time in ms; a new start for the same id overwrites the old
     * one, so only the most recent start counts.
     */
    private final Map<String, Long> playStartsMs = new HashMap<>();

    public TrackHardCooldown() {
        this(DEFAULT_COOLDOWN_MS);
    }

    public TrackHardCooldown(long cooldownMs) {
        // Zero is allowed and turns the cooldown off, because elapsed < 0 is false for any start
        // at or before nowMs.
        if (cooldownMs < 0L) {
            throw new IllegalArgumentException("cooldownMs must be >= 0");
        }
        this.cooldownMs = cooldownMs;
    }

    public void recordStart(String trackId) {
        recordStart(trackId, System.currentTimeMillis());
    }

    /** Overload with an explicit current time. */
    public void recordStart(String trackId, long nowMs) {
        // Null or blank ids are not stored, so they can never go on cooldown.
        if (trackId == null || trackId.isBlank()) {
            return;
        }
        playStartsMs.put(trackId, nowMs);
    }

    public void clear() {
        playStartsMs.clear();
    }

    public boolean isOnCooldown(String trackId, long nowMs) {
        if (trackId == null) {
            return false;
        }
        Long started = playStartsMs.get(trackId);
        // With the default, a start at 1,000 checked at 1,201,000 gives an elapsed time of
        // 1,200,000, which is not below the cooldown, so the track is free again exactly at the
        // boundary. A start later than nowMs gives a negative elapsed time and counts as on
        // cooldown.
        return started != null && (nowMs - started) < cooldownMs;
    }

    /**
     * Filters playable candidates according to cooldown.
     * If every candidate is on cooldown, returns an empty list.
     */
    public List<String> filterPlayable(List<String> playable, long nowMs) {
        if (playable == null || playable.isEmpty()) {
            // A null list becomes an immutable empty list; an empty list is returned as the same
            // instance.
            return playable == null ? List.of() : playable;
        }
        List<String> eligible = new ArrayList<>();
        for (String track : playable) {
            // Null entries are dropped from the result.
            if (track == null) {
                continue;
            }
            Long started = playStartsMs.get(track);
            // Same elapsed-time test as isOnCooldown.
            if (started != null && (nowMs - started) < cooldownMs) {
                continue;
            }
            eligible.add(track);
        }
        // Returns an immutable empty list when nothing qualifies, otherwise a new mutable list in
        // input order.
        return eligible.isEmpty() ? List.of() : eligible;
    }

    public long getCooldownMs() {
        return cooldownMs;
    }

    public int recordedCount() {
        return playStartsMs.size();
    }

    @Override
    public String toString() {
        return "TrackHardCooldown{cooldownMs=" + cooldownMs + ", recorded=" + playStartsMs.size() + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TrackHardCooldown that)) {
            return false;
        }
        // Equal only when the cooldown and every recorded start time match.
        return cooldownMs == that.cooldownMs && playStartsMs.equals(that.playStartsMs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cooldownMs, playStartsMs);
    }
}
