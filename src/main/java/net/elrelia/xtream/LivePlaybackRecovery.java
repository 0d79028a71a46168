/*
 * Keeps a small retry budget for live playback errors. Falling behind the live window, or a 403 on
 * a child resource after video has played, may each be retried while the budget lasts. It holds at
 * most two attempts and refills only after 30 seconds of continuous playback reported through
 * observe.
 */
package net.elrelia.xtream;

import androidx.media3.common.PlaybackException;

import java.net.HttpURLConnection;

final class LivePlaybackRecovery {
    private int attempts;
    private long stableSince = -1;

    boolean shouldRecover(boolean live, boolean replay, int errorCode, long elapsedMs) {
        return live && !replay
                && errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                && takeAttempt(elapsedMs);
    }

    boolean shouldRefreshManifest(boolean live, boolean replay, boolean hadVideo, boolean childResource,
                                  int httpStatus, long elapsedMs) {
        return live && !replay
                && hadVideo
                && childResource
                && httpStatus == HttpURLConnection.HTTP_FORBIDDEN
                && takeAttempt(elapsedMs);
    }

    /**
     * Resets the budget only after 30 s of uninterrupted playing. Any pause, or any attempt taken,
     * restarts that window.
     */
    void observe(boolean playing, long elapsedMs) {
        if (!playing) {
            stableSince = -1;
            return;
        }
        if (stableSince < 0) stableSince = elapsedMs;
        if (elapsedMs - stableSince >= 30_000) attempts = 0;
    }

    long retryDelayMs() {
        // The first attempt waits 1 s and the second waits 3 s.
        return attempts <= 1 ? 1_000 : 3_000;
    }

    private boolean takeAttempt(long elapsedMs) {
        stableSince = -1;
        if (attempts >= 2) return false;
        attempts++;
        return true;
    }
}
