/*
 * Keeps one ExoPlayer parked for up to 10 seconds so another screen can take it over by moving it
 * to its own PlayerView. A claim succeeds only for the same owner, the same scope, a still-healthy
 * player and, when one is given, the same channel id. Anything not claimed in time, or replaced by
 * a new park, is detached and released. All the static state lives on the main looper.
 */
package net.elrelia.xtream;

import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Hands a healthy player over to another PlayerView without recreating it.
 * Handoffs that are not claimed in time are released.
 */
final class LivePlayerHandoff {
    /**
     * The channel is deep-copied so later edits to the caller's object cannot change the id check.
     * The previous view is held weakly so a parked entry does not keep it alive.
     */
    static final class Entry {
        final String owner;
        final String scope;
        final ExoPlayer player;
        final WeakReference<PlayerView> previousView;
        final JSONObject channel;

        Entry(String owner, String scope, ExoPlayer player, PlayerView previousView,
              JSONObject channel) {
            this.owner = owner;
            this.scope = scope;
            this.player = player;
            this.previousView = new WeakReference<>(previousView);
            try {
                this.channel = new JSONObject(channel.toString());
            } catch (Exception e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    private static final Handler timer = new Handler(Looper.getMainLooper());
    private static Entry pending;
    private static Runnable expiry;

    static boolean healthy(ExoPlayer player) {
        return player != null && player.getPlayerError() == null
                && player.getPlaybackState() != Player.STATE_IDLE
                && player.getPlaybackState() != Player.STATE_ENDED;
    }

    static void park(String owner, String scope, ExoPlayer player, PlayerView previousView,
                     JSONObject channel) {
        // Any entry already parked is released first, so at most one player is ever pending.
        clear();
        Entry entry = new Entry(owner, scope, player, previousView, channel);
        pending = entry;
        // The identity check keeps a stale timer from clearing a newer entry.
        expiry = () -> { if (pending == entry) clear(); };
        timer.postDelayed(expiry, 10_000);
    }

    static Entry claim(String owner, String scope, String channelId, PlayerView target) {
        Entry entry = pending;
        // A claim by another owner leaves the entry parked for its real owner.
        if (entry == null || owner == null || !owner.equals(entry.owner)) return null;
        if (!scope.equals(entry.scope) || !healthy(entry.player)) {
            clear();
            return null;
        }
        // A channel mismatch keeps the entry, which expires normally.
        if (channelId != null && !channelId.equals(Session.id(entry.channel))) return null;
        pending = null;
        timer.removeCallbacks(expiry);
        expiry = null;
        // From here the caller owns the player and must release it.
        PlayerView.switchTargetView(entry.player, entry.previousView.get(), target);
        return entry;
    }

    static void clear() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Called from another thread, clearing is reposted to the main looper, which touches
            // the views and owns this state.
            timer.post(LivePlayerHandoff::clear);
            return;
        }
        if (expiry != null) timer.removeCallbacks(expiry);
        expiry = null;
        Entry entry = pending;
        pending = null;
        if (entry != null) {
            PlayerView view = entry.previousView.get();
            if (view != null) view.setPlayer(null);
            entry.player.release();
        }
    }
}
