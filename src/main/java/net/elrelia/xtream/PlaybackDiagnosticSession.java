/*
 * Turns player callbacks and repeated samples into journal events: startup time, buffering spells,
 * possible freezes, dropped frames, errors and reconnection outcomes. Each open spell (waiting,
 * freeze, recovery) is held as a start time, with NONE meaning closed. This lets finishWaiting,
 * finishFreeze and finishRecovery each record one end event and then reset. Buffering and freeze
 * detection only start once a first frame has been seen and the player has been ready. After
 * close, every method returns without recording.
 */
package net.elrelia.xtream;

import androidx.media3.common.Player;

/** Player session observer with clock and sink hooks. */
final class PlaybackDiagnosticSession {
    /**
     * Receives each event on the thread that calls the session method which produced it.
     */
    interface Sink { void record(PlaybackDiagnosticJournal.Event event, PlaybackDiagnosticJournal.Values values); }

    private static final long NONE = -1L;
    /**
     * A video sample with no progress for at least this long opens a possible freeze.
     */
    private static final long FREEZE_THRESHOLD_MS = 6_000L;
    private final PlaybackDiagnosticJournal.Clock clock;
    private final Sink sink;
    private final long opened;
    private boolean firstFrameSeen, hasBeenReady, closed;
    private long waitingSince = NONE, lastProgress = NONE, freezeSince = NONE;
    private long recoverySince = NONE, lastDropReport;
    private long lastFrames, lastPosition;
    /**
     * Counts, up to 2, tracked samples where the rendered frame count rose; at 2, a rising
     * position alone no longer counts as progress.
     */
    private int decodedAdvances;
    private boolean recoveryBaseline;
    private long recoveryFrames, recoveryPosition;
    private long reportedDropped;

    PlaybackDiagnosticSession(PlaybackDiagnosticJournal.Clock clock, Sink sink) {
        // lastDropReport starts at open time, so the 30-second rule for small drop counts is
        // measured from session start.
        this.clock = clock; this.sink = sink; opened = clock.now(); lastDropReport = opened;
        sink.record(PlaybackDiagnosticJournal.Event.PLAYBACK_START, new PlaybackDiagnosticJournal.Values());
    }

    void firstFrame() { firstFrame(0, 0); }

    void firstFrame(int width, int height) {
        if (closed) return;
        long now = clock.now();
        if (!firstFrameSeen) {
            firstFrameSeen = true;
            sink.record(PlaybackDiagnosticJournal.Event.FIRST_FRAME,
                    new PlaybackDiagnosticJournal.Values()
                            .put(PlaybackDiagnosticJournal.Metric.DURATION_MS, now - opened)
                            .put(PlaybackDiagnosticJournal.Metric.VIDEO_WIDTH, width)
                            .put(PlaybackDiagnosticJournal.Metric.VIDEO_HEIGHT, height));
        }
        // Every first-frame call, even a repeat, ends any freeze and restarts progress tracking
        // and the frame-advance count.
        finishFreeze(now); lastProgress = NONE; decodedAdvances = 0;
    }

    // Player states: 1 idle, 2 buffering, 3 ready, 4 ended.
    void sample(int state, boolean wantsPlay, boolean suppressed, boolean rendersVideo,
                long positionMs, long bufferedMs, long renderedFrames, long droppedTotal) {
        if (closed) return;
        long now = clock.now();
        // A total below the baseline means the counter was reset, so the baseline follows it down
        // instead of giving a negative delta.
        if (droppedTotal < reportedDropped) reportedDropped = droppedTotal;
        long dropped = droppedTotal - reportedDropped;
        // Small counts are batched: 10 or more new drops are reported at once, fewer only after 30
        // s since the last report. With a baseline of 5, a total of 12 gives 7, held back; a total
        // of 15 gives 10, reported, and the baseline becomes 15.
        if (dropped > 0 && (dropped >= 10 || now - lastDropReport >= 30_000)) {
            sink.record(PlaybackDiagnosticJournal.Event.DROPPED_FRAMES,
                    new PlaybackDiagnosticJournal.Values().put(PlaybackDiagnosticJournal.Metric.DROPPED_FRAMES, dropped));
            reportedDropped = droppedTotal; lastDropReport = now;
        }
        // Pauses, suppression, idle and ended close open spells and forget progress, so they are
        // never counted as a wait or freeze.
        if (!wantsPlay || suppressed || state == Player.STATE_IDLE || state == Player.STATE_ENDED) {
            finishWaiting(now); finishFreeze(now); lastProgress = NONE; return;
        }
        if (state == Player.STATE_READY) {
            hasBeenReady = true;
            if (recoverySince != NONE) {
                // The first ready sample after reconnecting only sets the baseline. A later one
                // must pass it: frames for video, position otherwise.
                if (recoveryBaseline && (rendersVideo
                        ? renderedFrames > recoveryFrames : positionMs > recoveryPosition)) {
                    finishRecovery(PlaybackDiagnosticJournal.Event.RECOVERY_RESUMED, now);
                }
                recoveryBaseline = true; recoveryPosition = positionMs; recoveryFrames = renderedFrames;
            }
        }
        // Loading before the first frame and first ready state is never reported as buffering or
        // freeze.
        if (!firstFrameSeen || !hasBeenReady) return;
        if (state == Player.STATE_BUFFERING) {
            finishFreeze(now); lastProgress = NONE;
            // Only the first buffering sample of a spell records, with the buffered amount at that
            // moment.
            if (waitingSince == NONE) {
                waitingSince = now;
                sink.record(PlaybackDiagnosticJournal.Event.BUFFERING_START,
                        new PlaybackDiagnosticJournal.Values().put(PlaybackDiagnosticJournal.Metric.BUFFERED_MS, bufferedMs));
            }
            return;
        }
        if (state != Player.STATE_READY) return;
        finishWaiting(now);
        // Without video there are no frames to watch, so freeze tracking stops here.
        if (!rendersVideo) {
            finishFreeze(now); lastProgress = NONE; return;
        }
        if (lastProgress != NONE && renderedFrames > lastFrames && decodedAdvances < 2) {
            decodedAdvances++;
        }
        // The first tracked sample always counts as progress, as does any change in frame count. A
        // rising position counts only until two frame advances have been seen.
        boolean progressed = lastProgress == NONE || renderedFrames != lastFrames
                || (decodedAdvances < 2 && positionMs > lastPosition);
        if (progressed) {
            finishFreeze(now); lastProgress = now;
        } else if (freezeSince == NONE && now - lastProgress >= FREEZE_THRESHOLD_MS) {
            // The freeze is dated from the last progress: last progress at 10000 and a still
            // sample at 16000 record a duration of 6000, and FREEZE_END later measures from 10000
            // too.
            freezeSince = lastProgress;
            sink.record(PlaybackDiagnosticJournal.Event.FREEZE_POSSIBLE,
                    new PlaybackDiagnosticJournal.Values()
                            .put(PlaybackDiagnosticJournal.Metric.DURATION_MS, now - lastProgress)
                            .put(PlaybackDiagnosticJournal.Metric.BUFFERED_MS, bufferedMs));
        }
        // Baselines are updated only on this ready-with-video path.
        lastFrames = renderedFrames; lastPosition = positionMs;
    }

    void error(int code, int httpStatus) {
        if (closed) return;
        long now = clock.now();
        // Any open recovery is recorded as failed before the ERROR event itself.
        finishRecovery(PlaybackDiagnosticJournal.Event.RECOVERY_FAILED, now);
        finishWaiting(now); finishFreeze(now); lastProgress = NONE;
        PlaybackDiagnosticJournal.Values values = new PlaybackDiagnosticJournal.Values()
                .put(PlaybackDiagnosticJournal.Metric.ERROR_CODE, code);
        // A status of zero or below is left out; a negative code is dropped by Values.put.
        if (httpStatus > 0) values.put(PlaybackDiagnosticJournal.Metric.HTTP_STATUS, httpStatus);
        sink.record(PlaybackDiagnosticJournal.Event.ERROR, values);
    }

    void reconnecting(boolean refreshedLink) {
        if (closed) return;
        // A repeat call restarts the timer and baseline without an end event for the earlier
        // recovery.
        recoverySince = clock.now(); recoveryBaseline = false;
        sink.record(refreshedLink
                ? PlaybackDiagnosticJournal.Event.REFRESH_LINK
                : PlaybackDiagnosticJournal.Event.RECONNECT_LIVE,
                new PlaybackDiagnosticJournal.Values());
    }

    void close() {
        if (closed) return;
        long now = clock.now();
        finishRecovery(PlaybackDiagnosticJournal.Event.RECOVERY_CANCELLED, now);
        // closed is set before PLAYBACK_STOP is sent, so that event is the last one recorded.
        finishWaiting(now); finishFreeze(now); closed = true;
        sink.record(PlaybackDiagnosticJournal.Event.PLAYBACK_STOP, new PlaybackDiagnosticJournal.Values());
    }

    private void finishRecovery(PlaybackDiagnosticJournal.Event event, long now) {
        if (recoverySince == NONE) return;
        sink.record(event, new PlaybackDiagnosticJournal.Values()
                .put(PlaybackDiagnosticJournal.Metric.DURATION_MS, now - recoverySince));
        recoverySince = NONE;
    }

    private void finishWaiting(long now) {
        if (waitingSince == NONE) return;
        sink.record(PlaybackDiagnosticJournal.Event.BUFFERING_END,
                new PlaybackDiagnosticJournal.Values()
                        .put(PlaybackDiagnosticJournal.Metric.DURATION_MS, now - waitingSince));
        waitingSince = NONE;
    }

    private void finishFreeze(long now) {
        if (freezeSince == NONE) return;
        sink.record(PlaybackDiagnosticJournal.Event.FREEZE_END,
                new PlaybackDiagnosticJournal.Values()
                        .put(PlaybackDiagnosticJournal.Metric.DURATION_MS, now - freezeSince));
        freezeSince = NONE;
    }
}
