/*
 * Reports an ExoPlayer's state to a PlaybackDiagnosticSession. It samples once a second on the
 * main looper and whenever the playback state or playing flag changes, and it forwards the first
 * frame's size and errors with any HTTP status. The constructor registers the listener and starts
 * the tick. close() stops the tick, unregisters the listener and closes the session, and the
 * closed flag then turns every callback and further close() call into a no-op.
 */
package net.elrelia.xtream;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.ExoPlayer;

final class PreviewPlaybackDiagnostics implements Player.Listener {
    private final ExoPlayer player;
    private final PlaybackDiagnosticSession session;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private boolean closed;

    PreviewPlaybackDiagnostics(Context context, ExoPlayer player) {
        this.player = player;
        session = PlaybackDiagnostics.get(context).openSession();
        player.addListener(this);
        timer.post(tick);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            sample();
            // The tick reschedules itself each time; close() removes the pending post, and the
            // closed check stops one that is already running.
            timer.postDelayed(this, 1_000L);
        }
    };

    private void sample() {
        if (closed) return;
        try {
            DecoderCounters counters = player.getVideoDecoderCounters();
            // Makes the latest decoder counter values visible before the rendered and dropped
            // counts are read; without video counters, both are sent as 0.
            if (counters != null) counters.ensureUpdated();
            session.sample(
                    player.getPlaybackState(),
                    player.getPlayWhenReady(),
                    player.getPlaybackSuppressionReason()
                            != Player.PLAYBACK_SUPPRESSION_REASON_NONE,
                    player.getVideoFormat() != null,
                    player.getCurrentPosition(),
                    player.getTotalBufferedDuration(),
                    counters == null ? 0 : counters.renderedOutputBufferCount,
                    counters == null ? 0 : counters.droppedBufferCount
            );
        } catch (RuntimeException ignored) {
            // A failed player query just skips this sample.
        }
    }

    @Override public void onRenderedFirstFrame() {
        if (!closed) session.firstFrame(player.getVideoSize().width,
                player.getVideoSize().height);
    }

    @Override public void onPlaybackStateChanged(int state) { sample(); }
    @Override public void onIsPlayingChanged(boolean playing) { sample(); }

    @Override public void onPlayerError(PlaybackException error) {
        if (closed) return;
        int httpStatus = 0;
        Throwable cause = error;
        // Walks the cause chain to the first invalid-response exception; the status stays 0 when
        // none is found, as with a network failure that never got a response.
        while (cause != null) {
            if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                httpStatus = ((HttpDataSource.InvalidResponseCodeException) cause)
                        .responseCode;
                break;
            }
            cause = cause.getCause();
        }
        session.error(error.errorCode, httpStatus);
    }

    void close() {
        if (closed) return;
        closed = true;
        timer.removeCallbacks(tick);
        player.removeListener(this);
        session.close();
    }
}
