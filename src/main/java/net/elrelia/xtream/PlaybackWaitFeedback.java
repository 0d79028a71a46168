/*
 * Maps how long a wait has lasted to a feedback level: HIDDEN under 5 s, DELAYED from 5 s,
 * PROLONGED from 60 s.
 */
package net.elrelia.xtream;

/** Timing-only UI policy for player wait feedback; it has no player state. */
final class PlaybackWaitFeedback {
    static final long DELAY_MS = 5_000L;
    static final long PROLONGED_MS = 60_000L;
    static final int HIDDEN = 0;
    static final int DELAYED = 1;
    static final int PROLONGED = 2;

    private long waitingSince = -1;

    int update(boolean active, long nowMs) {
        if (!active) {
            waitingSince = -1;
            return HIDDEN;
        }
        // The timer starts at the first active call and any inactive call clears it; active since
        // 1000, a call at 7000 gives DELAYED.
        if (waitingSince < 0) waitingSince = nowMs;
        long elapsed = nowMs - waitingSince;
        if (elapsed >= PROLONGED_MS) return PROLONGED;
        if (elapsed >= DELAY_MS) return DELAYED;
        return HIDDEN;
    }
}
