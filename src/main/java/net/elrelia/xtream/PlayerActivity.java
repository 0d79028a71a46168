/*
 * Plays one live channel, video or catch-up stream full-screen with a remote-driven control bar.
 * onCreate reads the intent and builds the views, and onStart calls initialize. initialize either
 * adopts a parked live player from LivePlayerHandoff, first runs client.prepareMedia on a worker
 * when Session.client.isMac() is true, or builds a new ExoPlayer for the stream URL. A
 * Player.Listener and the one-second sampleStatus tick feed diagnostics, wait feedback and live
 * recovery, and streamGeneration lets late async callbacks see that their stream is gone. release,
 * run on stop or channel change, saves progress and frees the player; finish can instead park a
 * healthy live player for the caller.
 */
package net.elrelia.xtream;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
    /**
     * Bumped by release, by the handoff path in finish and by each isMac preparation; async
     * callbacks capture it and give up when it has moved, so a slow preparation or recovery for
     * one channel cannot act on the next.
     */
    private long streamGeneration;
    /**
     * preparingId holds the id whose prepareMedia call is in flight, so a second initialize for it
     * returns early; preparedId holds the id whose preparation finished, letting the next
     * initialize build the player. channelWorker is single-threaded, so preparations and
     * channel-list loads run one at a time in submission order.
     */
    private String preparingId = "", preparedId = ""; private final ExecutorService channelWorker = Executors.newSingleThreadExecutor();
    /**
     * kind is the intent "type" ("live" selects channel behaviour), id the stream id and extension
     * the container used for non-live URLs. playbackError is true while a failure message is up;
     * it stops auto-hide and the waiting notice.
     */
    private String kind, id, extension, name; private ExoPlayer player; private Player.Listener playbackListener; private boolean playbackError;
    private PlayerView view; private TextView clock, title, programme, positionText, error; private ProgressBar timeline;
    /**
     * miniGuide is non-null only while the guide overlay is attached; showControls, onBackPressed
     * and dispatchKeyEvent all check it first.
     */
    private LinearLayout actions; private FrameLayout playerRoot; private LiveMiniGuideView miniGuide; private FrameLayout controls; private Button pauseButton, retryButton, previousChannel, nextChannel, favoriteButton; private TextView waitingNotice; private Dialog trackDialog;
    /**
     * waitLevel keeps the last PlaybackWaitFeedback level so updateWaitingFeedback can act on
     * transitions. historyRow is the JSON row of the current item, reused for history, favourites
     * and the result intent.
     */
    private int waitLevel; private JSONObject historyRow;
    private boolean favoritesChanged;
    /**
     * channelQueue is the ordered list used for zapping, seeded from Session.live and replaced by
     * loadChannelQueue. pendingChannelSteps adds up presses made while the list loads; three
     * "Chaîne ›" presses give +3, applied in one jump once the list arrives.
     */
    private List<JSONObject> channelQueue = new ArrayList<>(); private boolean loadingChannelQueue; private int pendingChannelSteps;
    private View pendingChannelFocus; private final PlaybackWaitFeedback waitFeedback = new PlaybackWaitFeedback();
    private final Handler controlsTimer = new Handler(Looper.getMainLooper()); private final ExecutorService programmeWorker = Executors.newSingleThreadExecutor();
    /**
     * Hides only while really playing, with no error, no channel-list load and no open track
     * dialog, so the bar stays up when the user still needs it. Focus returns to the PlayerView so
     * the next D-pad press goes through the reveal path in dispatchKeyEvent.
     */
    private final Runnable hideControls = () -> {
        if (player != null && player.isPlaying() && !playbackError && !loadingChannelQueue && (trackDialog == null || !trackDialog.isShowing())) {
            controls.setVisibility(View.GONE);
            view.requestFocus();
        }
    };
    /**
     * restorePlay carries play-when-ready across release and initialize, so a paused item stays
     * paused after Retry or a return from the background; playChannel forces it to true.
     * handingBack stops finish from parking the player twice.
     */
    private EpgEntry currentProgramme; private boolean restorePlay = true, firstFrame, handingBack;
    /**
     * When non-null, a live player may be claimed from LivePlayerHandoff under this owner in
     * initialize and parked under it again in finish.
     */
    private String liveHandoffOwner;
    private LivePlaybackRecovery liveRecovery;
    /**
     * The delayed runnable posted by scheduleRecovery, or null. While set, onPlayerError ignores
     * further failures and updateWaitingFeedback counts the player as waiting.
     */
    private Runnable pendingRecovery;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PlaybackDiagnosticSession diagnosticSession;
    /**
     * Self-rescheduling one-second tick, posted at the end of initialize and removed by release
     * and by the handoff path in finish. Each pass samples diagnostics, updates wait feedback,
     * writes a snapshot of the player state to playback-status.json in private storage and
     * refreshes clock and progress.
     */
    private final Runnable sampleStatus = new Runnable() { public void run() {
        if (player == null) return; samplePlaybackDiagnostics(); updateWaitingFeedback();
        try {
            JSONObject status = new JSONObject().put("state", player.getPlaybackState()).put("playing", player.isPlaying())
                .put("playWhenReady", player.getPlayWhenReady()).put("positionMs", player.getCurrentPosition()).put("bufferedMs", player.getTotalBufferedDuration())
                .put("liveOffsetMs", player.getCurrentLiveOffset()).put("firstFrame", firstFrame).put("videoWidth", player.getVideoSize().width)
                .put("videoHeight", player.getVideoSize().height).put("droppedFrames", player.getVideoDecoderCounters() == null ? 0 : player.getVideoDecoderCounters().droppedBufferCount)
                .put("renderedFrames", player.getVideoDecoderCounters() == null ? 0 : player.getVideoDecoderCounters().renderedOutputBufferCount)
                .put("audio", player.getAudioFormat() == null ? "none" : player.getAudioFormat().sampleMimeType)
                .put("errorCode", player.getPlayerError() == null ? 0 : player.getPlayerError().errorCode);
            // MODE_PRIVATE without append replaces the file, so it only ever holds the latest
            // snapshot; a JSON or I/O failure is dropped so the tick still continues.
            try (FileOutputStream output = openFileOutput("playback-status.json", MODE_PRIVATE)) {
                output.write(status.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception ignored) { }
        // Rescheduling sits outside the try, so a failed snapshot never ends the loop; only
        // removeCallbacks in release or finish does.
        updateControls(); mainHandler.postDelayed(this, 1000);
    } };
    private SharedPreferences prefs;
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved); getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The "library" preferences hold playback progress, live_format and favourite keys.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); prefs = getSharedPreferences("library", MODE_PRIVATE);
        liveHandoffOwner = getIntent().getStringExtra("live_handoff_owner");
        id = getIntent().getStringExtra("id"); kind = getIntent().getStringExtra("type"); extension = getIntent().getStringExtra("extension"); name = getIntent().getStringExtra("title");
        // A missing or malformed history_row becomes an empty object, so later put calls in
        // recordHistory and toggleLiveFavorite have a target.
        try { historyRow = new JSONObject(getIntent().getStringExtra("history_row")); } catch (Exception ignored) { historyRow = new JSONObject(); }
        // After recreation the saved id and title win over the intent, because zapping changes
        // them after launch; favoritesChanged is kept so the result still reports it.
        if (saved != null) {
            id = saved.getString("id", id);
            name = saved.getString("title", name);
            favoritesChanged = saved.getBoolean("favorites_changed", false);
        }
        // A copy of the list, so replacing or reordering the queue here leaves the Session.live
        // list itself unchanged.
        channelQueue = new ArrayList<>(Session.live);
        FrameLayout root = new FrameLayout(this); playerRoot = root; root.setBackgroundColor(0xFF000000);
        // The built-in controller and buffering spinner are off because this activity draws its
        // own bar and waiting notice; keeping content on reset holds the last frame while the
        // player is released and rebuilt during zapping.
        view = new PlayerView(this); view.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER); view.setUseController(false);
        view.setKeepContentOnPlayerReset(true);
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
        // Shown at the top right only when updateWaitingFeedback reports the DELAYED level.
        waitingNotice = label("Reconnexion en cours…", 15, 0xFFF6F6F3); waitingNotice.setPadding(u(16), u(10), u(16), u(10));
        waitingNotice.setBackground(surface(0xDD101914, 10)); waitingNotice.setVisibility(View.GONE);
        FrameLayout.LayoutParams waitingLayout = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT); waitingLayout.topMargin = u(90); waitingLayout.rightMargin = u(38);
        root.addView(waitingNotice, waitingLayout); buildControls(root); setContentView(root);
        // Immersive sticky mode hides the status and navigation bars; a swipe reveals them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Controls appear at start with Pause focused, and a click on the video brings them back.
        view.setOnClickListener(v -> showControls(true)); showControls(true);
    }
    /**
     * Scales a length given for a 1280-pixel-wide layout to the real screen width; on a 1920-pixel
     * screen u(38) = round(1920 × 38 / 1280) = 57 pixels.
     */
    private int u(float value) { return Math.round(getResources().getDisplayMetrics().widthPixels * value / 1280f); }
    private GradientDrawable surface(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(u(radius)); return drawable; }
    private TextView label(String text, int size, int color) { TextView value = new TextView(this); value.setText(text); value.setTextColor(color); value.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(size)); return value; }
    /**
     * Focus swaps the button to a light background with dark text, which acts as the highlight
     * since the system highlight is turned off on API 26 and later. Every focus change and click
     * restarts the five-second hide timer, so the bar stays while the user moves through it.
     */
    private Button controlButton(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setSingleLine(true);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(0); button.setMinimumHeight(0);
        button.setPadding(u(16), 0, u(16), 0); button.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(15)); button.setTextColor(0xFFF6F6F3);
        button.setBackground(surface(0xDD203329, 10));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) button.setDefaultFocusHighlightEnabled(false);
        button.setOnFocusChangeListener((v, focused) -> { button.setBackground(surface(focused ? 0xFFF6F6F3 : 0xDD203329, 10)); button.setTextColor(focused ? 0xFF101914 : 0xFFF6F6F3); scheduleControlsHide(); });
        button.setOnClickListener(v -> { action.run(); scheduleControlsHide(); });
        return button;
    }
    /**
     * Appends a button to the actions row; buildControls reads buttons back by child index, so the
     * order of addAction calls is part of the layout contract.
     */
    private void addAction(String label, Runnable action) {
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-2, u(44)); layout.rightMargin = u(10); actions.addView(controlButton(label, action), layout);
    }
    /**
     * Builds the control overlay (header, bottom panel, action row) plus the error box. The mode
     * badge reads RATTRAPAGE when a replay_start extra exists, otherwise DIRECT for live and
     * LECTURE for anything else.
     */
    private void buildControls(FrameLayout root) {
        controls = new FrameLayout(this); root.addView(controls, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(u(38), u(22), u(38), u(36));
        header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xE8101914, 0x00101914 }));
        ImageView logo = new ImageView(this); logo.setTag("player-header-logo"); logo.setImageResource(R.drawable.loomi_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); header.addView(logo, new LinearLayout.LayoutParams(u(88), u(34)));
        TextView mode = label(getIntent().hasExtra("replay_start") ? "RATTRAPAGE" : "live".equals(kind) ? "● DIRECT" : "LECTURE", 12, 0xFFF6F6F3);
        mode.setTag("player-header-mode"); mode.setSingleLine(true);
        mode.setIncludeFontPadding(false); mode.setGravity(Gravity.CENTER); mode.setPadding(u(12), 0, u(12), 0);
        mode.setTranslationY(u(4)); mode.setBackground(surface(0xC0A62E2A, 16));
        LinearLayout.LayoutParams modeLayout = new LinearLayout.LayoutParams(-2, u(28)); modeLayout.leftMargin = u(22); header.addView(mode, modeLayout);
        View spacer = new View(this); header.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        clock = label("", 18, 0xFFF6F6F3); header.addView(clock); controls.addView(header, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        LinearLayout bottom = new LinearLayout(this); bottom.setOrientation(LinearLayout.VERTICAL); bottom.setPadding(u(38), u(50), u(38), u(26));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x00101914, 0xEB101914, 0xFA101914 }));
        title = label("", 28, 0xFFF6F6F3); title.setTypeface(null, Typeface.BOLD); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END); bottom.addView(title);
        programme = label("live".equals(kind) ? "TV en direct" : "", 16, 0xFFD1DBD4); programme.setMaxLines(1); programme.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams programmeLayout = new LinearLayout.LayoutParams(-1, -2); programmeLayout.topMargin = u(8); bottom.addView(programme, programmeLayout);
        positionText = label("", 12, 0xFFA6BCAD); LinearLayout.LayoutParams positionLayout = new LinearLayout.LayoutParams(-1, -2); positionLayout.topMargin = u(12); bottom.addView(positionText, positionLayout);
        timeline = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); timeline.setMax(1000); timeline.setProgressTintList(ColorStateList.valueOf(0xFFD93632));
        timeline.setProgressBackgroundTintList(ColorStateList.valueOf(0x55677C6E));
        LinearLayout.LayoutParams timelineLayout = new LinearLayout.LayoutParams(-1, u(4)); timelineLayout.topMargin = u(8); timelineLayout.bottomMargin = u(20); bottom.addView(timeline, timelineLayout);
        actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
        bottom.addView(actions);
        // For a live session this opens the mini guide; in every other case the button closes the
        // activity.
        addAction("live".equals(kind) ? "Guide TV" : "Retour", () -> {
            if ("live".equals(kind) && !getIntent().hasExtra("replay_start")) showMiniGuide(); else finish();
        });
        // Retry sits at index 1 and stays hidden until a failure or a prolonged wait shows it; it
        // performs a full release followed by initialize.
        addAction("Réessayer", () -> { release(); initialize(); }); retryButton = (Button) actions.getChildAt(1); retryButton.setVisibility(View.GONE);
        // A live session means a live channel that is not a catch-up replay; only that case gets
        // channel zapping and the favourite button.
        boolean liveSession = "live".equals(kind) && !getIntent().hasExtra("replay_start");
        if (liveSession) {
            // Index 2 is previous channel in a live session or a ten-second rewind otherwise;
            // index 3 is always Pause and index 4 next channel or a thirty-second skip.
            addAction("‹ Chaîne", () -> channel(-1)); previousChannel = (Button) actions.getChildAt(2);
        } else {
            addAction("−10 s", () -> seek(-10000));
        }
        // Toggles on playWhenReady rather than isPlaying, so a stream that is buffering with
        // playback requested is paused instead of being asked to play again.
        addAction("Ⅱ Pause", () -> { if (player != null) { if (player.getPlayWhenReady()) player.pause(); else player.play(); updateControls(); } }); pauseButton = (Button) actions.getChildAt(3);
        if (liveSession) { addAction("Chaîne ›", () -> channel(1)); nextChannel = (Button) actions.getChildAt(4); }
        else addAction("+30 s", () -> seek(30000));
        addAction("Audio", () -> tracks(C.TRACK_TYPE_AUDIO)); addAction("Sous-titres", () -> tracks(C.TRACK_TYPE_TEXT));
        if (liveSession) {
            // The favourite button is the last child and exists only in a live session;
            // updateFavoriteButton returns early while it is null.
            addAction("♡ Ajouter aux favoris", this::toggleLiveFavorite); favoriteButton = (Button) actions.getChildAt(actions.getChildCount() - 1);
            updateFavoriteButton();
        }
        TextView hint = label("← → Choisir   ·   OK Valider   ·   Retour : masquer les commandes", 12, 0xFF9BAA9F);
        LinearLayout.LayoutParams hintLayout = new LinearLayout.LayoutParams(-1, -2); hintLayout.topMargin = u(16); bottom.addView(hint, hintLayout);
        controls.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // The error box is added to the root rather than to the controls, so hiding the bar leaves
        // a failure message on screen.
        error = label("", 17, 0xFFF6F6F3); error.setGravity(Gravity.CENTER); error.setPadding(u(24), u(20), u(24), u(20));
        error.setBackground(surface(0xEE101914, 16)); error.setVisibility(View.GONE); root.addView(error, new FrameLayout.LayoutParams(u(640), -2, Gravity.CENTER));
    }
    /**
     * Removing first keeps at most one pending hide, so only the latest five-second countdown
     * runs.
     */
    private void scheduleControlsHide() { controlsTimer.removeCallbacks(hideControls); controlsTimer.postDelayed(hideControls, 5000); }
    /**
     * Does nothing while the mini guide is open, since the guide replaces the bar. Passing false
     * keeps the current focus, which the error paths use.
     */
    private void showControls(boolean focusPause) {
        if (miniGuide != null) return;
        controls.setVisibility(View.VISIBLE); if (focusPause && pauseButton != null) pauseButton.requestFocus(); updateControls(); scheduleControlsHide();
    }
    /**
     * Negative input clamps to zero; under an hour gives mm:ss, otherwise h:mm:ss. For example 65
     * 000 ms gives "01:05" and 3 725 000 ms gives "1:02:05".
     */
    private String formatDuration(long milliseconds) { long seconds = Math.max(0, milliseconds / 1000); return seconds >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60) : String.format(Locale.ROOT, "%02d:%02d", seconds / 60, seconds % 60); }
    /**
     * Called from the tick, the listener and the buttons. A live session shows progress through
     * the current EPG programme by wall clock; anything else shows player position against
     * duration.
     */
    private void updateControls() {
        updateFavoriteButton();
        if (clock == null) return;
        clock.setText(new SimpleDateFormat("HH:mm", Locale.CANADA_FRENCH).format(new Date()));
        if (player == null) return;
        pauseButton.setText(player.getPlayWhenReady() ? "Ⅱ Pause" : "▶ Lecture");
        boolean liveSession = "live".equals(kind) && !getIntent().hasExtra("replay_start");
        if (liveSession) {
            programme.setText(currentProgramme == null ? "TV en direct" : currentProgramme.title);
            if (currentProgramme != null) {
                long current = System.currentTimeMillis();
                // Per-mille progress through the programme, clamped to 0–1000; with a 20:00–21:00
                // programme at 20:15, 15 of 60 minutes gives 250.
                timeline.setProgress((int) Math.max(0, Math.min(1000, (current - currentProgramme.start) * 1000 / (currentProgramme.end - currentProgramme.start))));
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.CANADA_FRENCH);
                positionText.setText(formatter.format(new Date(currentProgramme.start)) + " — " + formatter.format(new Date(currentProgramme.end)));
            } else {
                timeline.setProgress(0); positionText.setText("En direct");
            }
        } else {
            long duration = player.getDuration(); long elapsed = player.getCurrentPosition();
            // An unknown or non-positive duration shows a dash and an empty bar; 30 minutes into a
            // 2-hour film gives 250 per mille.
            positionText.setText(formatDuration(elapsed) + " / " + (duration > 0 ? formatDuration(duration) : "—")); timeline.setProgress(duration > 0 ? (int) Math.min(1000, elapsed * 1000 / duration) : 0);
        }
    }
    /**
     * Favourite state is the presence of the key "fav:<scope>:live:<id>". The content description
     * works as a cache: an unchanged state returns early, so the one-second tick does not rebuild
     * the label, and a null description compares as an empty string, so the first call always sets
     * it.
     */
    private void updateFavoriteButton() {
        if (favoriteButton == null || prefs == null || id == null) return;
        boolean favorite = prefs.contains("fav:" + Session.scope + ":live:" + id);
        String description = favorite ? "Retirer des favoris" : "Ajouter aux favoris";
        if (description.contentEquals(favoriteButton.getContentDescription() == null ? "" : favoriteButton.getContentDescription())) return;
        favoriteButton.setContentDescription(description);
        SpannableString label = new SpannableString((favorite ? "♥ " : "♡ ") + description);
        if (favorite) label.setSpan(new ForegroundColorSpan(0xFFEF364B), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        favoriteButton.setText(label);
    }
    /**
     * Removes the favourite key when present, otherwise stores the current row with stream_id and
     * name under it. The result intent then tells the caller which channel was last and that
     * favourites changed.
     */
    private void toggleLiveFavorite() {
        if (id == null || !"live".equals(kind)) return;
        String key = "fav:" + Session.scope + ":live:" + id; boolean favorite = prefs.contains(key);
        try {
            // Copying through toString keeps the added fields out of historyRow itself.
            JSONObject favoriteRow = new JSONObject(historyRow == null ? "{}" : historyRow.toString());
            favoriteRow.put("stream_id", id).put("name", name);
            (favorite ? prefs.edit().remove(key) : prefs.edit().putString(key, favoriteRow.toString())).apply();
            favoritesChanged = true; setResult(RESULT_OK, new Intent().putExtra("last_channel", favoriteRow.toString()).putExtra("favorites_changed", true)); updateFavoriteButton();
            FavoriteNotice.show(this, favorite ? "Chaîne retirée des favoris" : "Chaîne ajoutée aux favoris");
        } catch (JSONException ignored) { }
    }
    /**
     * The target is clamped to between zero and the duration, and nothing moves on an item the
     * player reports as not seekable.
     */
    private void seek(long delta) { if (player != null && player.isCurrentMediaItemSeekable()) player.seekTo(Math.max(0, Math.min(player.getDuration(), player.getCurrentPosition() + delta))); updateControls(); }
    /**
     * Clears the programme at once so the previous channel's title is not shown for the new one.
     * For live items the short EPG is fetched on programmeWorker and the first entry whose start ≤
     * now < end is chosen; it is applied only if the activity is alive and the id still matches,
     * so quick zapping cannot show an older channel's programme. Failures leave "TV en direct".
     */
    private void loadProgramme() {
        currentProgramme = null; updateControls(); if (!"live".equals(kind)) return; final String channelId = id;
        programmeWorker.execute(() -> { try { List<EpgEntry> entries = EpgEntry.parse(Session.client.object("get_short_epg", "stream_id", channelId).optJSONArray("epg_listings"));
            EpgEntry value = null; long current = System.currentTimeMillis(); for (EpgEntry entry : entries) if (entry.start <= current && entry.end > current) { value = entry; break; }
            final EpgEntry result = value; runOnUiThread(() -> { if (!isDestroyed() && channelId.equals(id)) { currentProgramme = result; updateControls(); } }); } catch (Exception ignored) { } });
    }
    /**
     * Opens a picker for audio or subtitle tracks. The first row clears overrides for the type
     * and, for subtitles only, disables the type, so it means "off" for text and "automatic" for
     * audio.
     */
    private void tracks(int trackType) {
        if (player == null) return;
        List<String> labels = new ArrayList<>(); List<Runnable> choices = new ArrayList<>();
        labels.add(trackType == C.TRACK_TYPE_TEXT ? "Désactiver les sous-titres" : "Automatique");
        choices.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().clearOverridesOfType(trackType).setTrackTypeDisabled(trackType, trackType == C.TRACK_TYPE_TEXT).build()));
        // One row per supported track in every group of the requested type; unsupported tracks are
        // skipped.
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) if (group.getType() == trackType) for (int index = 0; index < group.length; index++) if (group.isTrackSupported(index)) {
            final int selectedTrack = index; Format format = group.getTrackFormat(index); String label = format.label;
            // Label fallback: the format label, else the track language's display name in French,
            // else "Piste N" where N is the number of rows so far; the first unnamed track after
            // "Automatique" becomes "Piste 1".
            if (label == null || label.isEmpty()) label = format.language == null ? "Piste " + labels.size() : Locale.forLanguageTag(format.language).getDisplayLanguage(Locale.FRENCH);
            if (label == null || label.trim().isEmpty()) label = "Piste " + labels.size(); labels.add(label);
            // Choosing a track overrides its group and re-enables the type, which subtitles need
            // after the "off" row disabled them.
            choices.add(() -> player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), selectedTrack)).setTrackTypeDisabled(trackType, false).build()));
        }
        // trackDialog is set so hideControls keeps the bar while the picker is open; the dismiss
        // listener clears it and restarts the hide timer.
        Dialog dialog = new NavigationDialog(this); trackDialog = dialog; LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(u(24), u(24), u(24), u(24));
        content.setBackground(surface(0xFF142219, 16));
        TextView title = label(trackType == C.TRACK_TYPE_AUDIO ? "Audio" : "Sous-titres", 24, 0xFFF6F6F3); title.setTypeface(null, Typeface.BOLD);
        content.addView(title, new LinearLayout.LayoutParams(-1, u(36))); ScrollView scroll = new ScrollView(this); LinearLayout rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows);
        LinearLayout.LayoutParams scrollLayout = new LinearLayout.LayoutParams(-1, 0, 1); scrollLayout.topMargin = u(20); content.addView(scroll, scrollLayout);
        for (int index = 0; index < labels.size(); index++) {
            // Each row checks player because release can set it to null while the dialog is still
            // open.
            final int choice = index; Button row = controlButton(labels.get(index), () -> { if (player != null) choices.get(choice).run(); dialog.dismiss(); });
            LinearLayout.LayoutParams rowLayout = new LinearLayout.LayoutParams(-1, u(44)); rowLayout.bottomMargin = u(8); rows.addView(row, rowLayout);
        }
        Button close = controlButton("Retour", dialog::dismiss); LinearLayout.LayoutParams closeLayout = new LinearLayout.LayoutParams(-1, u(44)); closeLayout.topMargin = u(12);
        content.addView(close, closeLayout);
        dialog.setContentView(content); dialog.setOnDismissListener(finished -> { trackDialog = null; scheduleControlsHide(); }); Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent);
        // The size is set after show. Height is 172 units plus 52 per row, capped at the screen
        // height minus 80 units; four rows give u(380).
        dialog.show(); if (window != null) window.setLayout(u(440), Math.min(getResources().getDisplayMetrics().heightPixels - u(80), u(172 + labels.size() * 52)));
        // Focus starts on the first row, the automatic or off choice.
        rows.getChildAt(0).requestFocusFromTouch();
    }
    /**
     * Any key or touch restarts the hide countdown.
     */
    @Override public void onUserInteraction() { super.onUserInteraction(); scheduleControlsHide(); }
    /**
     * Progress is stored per playlist scope, content kind and id, so the same id in another scope
     * or kind keeps its own position.
     */
    private String progressKey() { return "progress:" + Session.scope + ":" + kind + ":" + id; }

    /**
     * Paired with onStop, which releases the player, so a player exists only while the activity is
     * started.
     */
    @Override protected void onStart() { super.onStart(); initialize(); }
    /**
     * Returns at once while a player exists. The whole setup sits in one try, and any exception
     * shows a generic error with Retry.
     */
    private void initialize() {
        if (player != null) return;
        try {
        // After process death Session.client is rebuilt from stored credentials; without a stored
        // profile the activity closes.
        if (Session.client == null) {
            JSONObject profile = CredentialStore.load(this);
            if (profile == null) { finish(); return; }
            Session.client = XtreamClient.fromProfile(profile);
            Session.scope = PlaylistStore.scope(profile);
        }
        boolean live = "live".equals(kind);
        // A live, non-replay start with an owner tries to claim the parked player for this scope
        // and id and attach it to the view; a claimed player skips building, media item and
        // prepare below.
        if (live && !getIntent().hasExtra("replay_start") && liveHandoffOwner != null) {
            LivePlayerHandoff.Entry adopted = LivePlayerHandoff.claim(liveHandoffOwner, Session.scope, id, view);
            if (adopted != null) player = adopted.player;
        }
        boolean preservedPlayer = player != null;
        // Setting the result up front means even an immediate back reports the last channel and
        // the favourites flag.
        if (live && historyRow != null)
            setResult(RESULT_OK, new Intent().putExtra("last_channel", historyRow.toString()).putExtra("favorites_changed", favoritesChanged));
        // Two-phase start for isMac clients: the first call runs prepareMedia on channelWorker and
        // returns; success sets preparedId and calls initialize again, which then passes this
        // test. A repeat call for the same id while preparation runs returns early. Retry or a
        // channel change goes through release, which bumps the generation so the older callback is
        // dropped.
        if (!preservedPlayer && Session.client.isMac() && !id.equals(preparedId)) {
            if (id.equals(preparingId)) return;
            preparingId = id; final String mediaId = id; final long generation = ++streamGeneration;
            final XtreamClient client = Session.client; final JSONObject row = historyRow == null ? new JSONObject() : historyRow;
            title.setText(name); programme.setText(live ? "Ouverture de la chaîne…" : "Ouverture de la vidéo…");
            error.setVisibility(View.GONE); retryButton.setVisibility(View.GONE);
            channelWorker.execute(() -> {
                try {
                    client.prepareMedia(row, kind);
                    runOnUiThread(() -> {
                        // The result is dropped if the activity is ending, a newer generation
                        // exists, the client was replaced or the user moved to another id.
                        if (isDestroyed() || isFinishing() || generation != streamGeneration || client != Session.client || !mediaId.equals(id)) return;
                        preparingId = ""; preparedId = mediaId; View focused = getCurrentFocus();
                        // Focus is put back afterwards because initialize calls
                        // showControls(true), which would move it to Pause.
                        initialize(); if (focused != null && focused.isAttachedToWindow()) focused.requestFocus();
                    });
                } catch (Exception preparationFailure) { runOnUiThread(() -> {
                    // The failure path checks only lifecycle and generation before showing the
                    // error and Retry.
                    if (isDestroyed() || isFinishing() || generation != streamGeneration) return;
                    preparingId = ""; playbackError = true; error.setText(live
                        ? "Impossible d’ouvrir cette chaîne. Réessayez ou choisissez une autre chaîne."
                        : "Impossible d’ouvrir cette vidéo. Réessayez ou revenez aux détails.");
                    error.setVisibility(View.VISIBLE); retryButton.setVisibility(View.VISIBLE); showControls(false);
                });
                }
            });
            return;
        }
        // Live uses "ts" for isMac clients, otherwise the live_format preference (default "m3u8");
        // other kinds use the intent extension, and a missing or empty one falls back to "mp4".
        String streamExtension = live ? (Session.client.isMac() ? "ts" : prefs.getString("live_format", "m3u8")) : extension;
        if (streamExtension == null || streamExtension.isEmpty()) streamExtension = "mp4";
        // Clearing preparedId here means any later initialize for the same id, such as Retry,
        // prepares the media again. An adopted player keeps its own item, so it needs no URL.
        String url = preservedPlayer ? "" : Session.client.streamUrl(kind, id, streamExtension); preparedId = "";
        // An isMac stream URL that names m3u8 is treated as HLS even though "ts" was chosen above.
        if (Session.client.isMac() && (url.contains(".m3u8") || url.contains("extension=m3u8"))) streamExtension = "m3u8";
        // Catch-up replaces the URL with a timeshift URL from start, minutes and zone, and is
        // always read as MPEG-TS.
        if (getIntent().hasExtra("replay_start")) {
            url = Session.client.timeshiftUrl(id, getIntent().getLongExtra("replay_start", 0), getIntent().getIntExtra("replay_minutes", 1), getIntent().getStringExtra("replay_zone"));
            streamExtension = "ts";
        }
        // Requests carry the client's playback headers and a user agent picked by client type;
        // connect and read time out after 15 and 20 seconds, and redirects that switch between
        // http and https are refused.
        DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(Session.client.isMac() ? "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3" : "XtreamTV/0.1")
                .setDefaultRequestProperties(Session.client.playbackHeaders())
                .setConnectTimeoutMs(15_000).setReadTimeoutMs(20_000).setAllowCrossProtocolRedirects(false);
        // Decoder fallback lets the player try another decoder when the first one fails to
        // initialise.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(getApplicationContext())
                .setEnableDecoderFallback(true);
        // Only new players are built here; an adopted player keeps the factories and settings it
        // was made with.
        if (!preservedPlayer) player = new ExoPlayer.Builder(getApplicationContext(), renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory)).build();
        // Each pass through this point opens a new diagnostic session; release and the handoff
        // path in finish close it.
        diagnosticSession = PlaybackDiagnostics.get(this).openSession();
        // The true flag lets the player manage audio focus itself.
        if (!preservedPlayer) player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        // Playback pauses when audio output becomes noisy, such as when headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true);
        view.setPlayer(player);
        MediaItem.Builder mediaBuilder = new MediaItem.Builder().setUri(url).setMediaMetadata(new MediaMetadata.Builder().setTitle(name).build());
        if (streamExtension.equals("m3u8")) mediaBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        else if (streamExtension.equals("ts")) mediaBuilder.setMimeType(MimeTypes.VIDEO_MP2T);
        // An adopted player keeps its current item, so the manifest-refresh recovery re-sets that
        // same item; hls decides the mime type and whether that recovery is possible.
        MediaItem item = preservedPlayer ? player.getCurrentMediaItem() : mediaBuilder.build(); boolean hls = streamExtension.equals("m3u8");
        if (!preservedPlayer) player.setMediaItem(item);
        // Non-live items resume from the saved position, or from zero when none was stored or
        // saveProgress reset it near the end.
        if (!live) player.seekTo(prefs.getLong(progressKey(), 0));
        title.setText(name); playbackError = false; retryButton.setVisibility(View.GONE); error.setVisibility(View.GONE);
        showControls(true);
        loadProgramme();
        // A new recovery tracker and listener are made for each stream, so retry history does not
        // carry over between channels.
        liveRecovery = new LivePlaybackRecovery(); playbackListener = new Player.Listener() {
            // Records the first frame with its video size, clears any error, and for live streams
            // writes a history entry with zero position and duration.
            @Override public void onRenderedFirstFrame() {
                if (diagnosticSession != null) diagnosticSession.firstFrame(player == null ? 0 : player.getVideoSize().width, player == null ? 0 : player.getVideoSize().height);
                firstFrame = true; error.setVisibility(View.GONE); updateWaitingFeedback(); scheduleControlsHide();
                if ("live".equals(kind)) recordHistory(0, 0);
            }
            // Order: ignore while a recovery is pending, find an HTTP status error anywhere in the
            // cause chain, try a manifest refresh, then a live-edge rejoin, and only then show a
            // lasting error.
            @Override public void onPlayerError(PlaybackException playbackFailure) {
                if (pendingRecovery != null) return;
                HttpDataSource.InvalidResponseCodeException http = null;
                for (Throwable cause = playbackFailure; cause != null; cause = cause.getCause()) if (cause instanceof HttpDataSource.InvalidResponseCodeException) { http = (HttpDataSource.InvalidResponseCodeException) cause; break; }
                // A failure on a URI other than the item's own points at a segment or child playlist.
                boolean childResource = http != null && item.localConfiguration != null && !item.localConfiguration.uri.equals(http.dataSpec.uri);
                if (diagnosticSession != null) diagnosticSession.error(playbackFailure.errorCode, http == null ? 0 : http.responseCode);
                // A manifest refresh is tried only for HLS HTTP failures on non-isMac clients, and
                // liveRecovery makes the final call from the live and replay flags, first-frame
                // state, childResource, response code and time. Re-setting the same item makes the
                // player fetch the original manifest again.
                if (player != null && hls && http != null && !Session.client.isMac()
                        && liveRecovery.shouldRefreshManifest("live".equals(kind), getIntent().hasExtra("replay_start"),
                        firstFrame, childResource, http.responseCode, SystemClock.elapsedRealtime())) {
                    Log.i("LoomiPlayer", "Refreshing original live manifest after child resource HTTP 403");
                    if (diagnosticSession != null) diagnosticSession.reconnecting(true);
                    playbackError = false; retryButton.setVisibility(View.GONE);
                    scheduleRecovery(() -> { player.setMediaItem(item); player.prepare(); });
                    return;
                }
                if (http != null) Log.w("LoomiPlayer", "Live source HTTP " + http.responseCode + "; childResource=" + childResource);
                // Other failures go to liveRecovery.shouldRecover with the error code; a yes seeks
                // to the default position, the live edge for a live stream, and prepares again.
                if (player != null && liveRecovery.shouldRecover("live".equals(kind), getIntent().hasExtra("replay_start"),
                        playbackFailure.errorCode, SystemClock.elapsedRealtime())) {
                    Log.i("LoomiPlayer", "Rejoining live edge after an expired live window");
                    if (diagnosticSession != null) diagnosticSession.reconnecting(false);
                    playbackError = false; retryButton.setVisibility(View.GONE);
                    scheduleRecovery(() -> { player.seekToDefaultPosition(); player.prepare(); });
                    return;
                }
                // No recovery applies, so the failure stays on screen with Retry and the bar shown
                // without moving focus.
                playbackError = true; error.setText("live".equals(kind)
                    ? "Lecture indisponible pour le moment.\nRéessayez ou choisissez une autre chaîne."
                    : "Lecture indisponible pour le moment.\nRéessayez ou revenez aux détails.");
                error.setVisibility(View.VISIBLE); retryButton.setVisibility(View.VISIBLE); showControls(false); updateWaitingFeedback();
            }
            // A stop caused by the user's pause brings the bar up; a stop while playback is still
            // requested, such as buffering, leaves it alone.
            @Override public void onIsPlayingChanged(boolean isPlaying) {
                samplePlaybackDiagnostics();
                updateWaitingFeedback(); updateControls(); if (isPlaying) scheduleControlsHide();
                else if (player != null && !player.getPlayWhenReady()) showControls(false);
            }
            @Override public void onPlaybackStateChanged(int state) {
                samplePlaybackDiagnostics();
                // Reaching READY cancels any pending recovery and clears the error, moving focus
                // off Retry before hiding it.
                if (state == Player.STATE_READY) { cancelRecovery(); playbackError = false; error.setVisibility(View.GONE); hideRetryPreservingFocus(); }
                updateWaitingFeedback();
            }
        };
        // An adopted player will not fire onRenderedFirstFrame again, so a non-zero video width
        // counts as a frame already shown.
        player.addListener(playbackListener); firstFrame = preservedPlayer && player.getVideoSize().width > 0;
        if (!preservedPlayer) {
            player.prepare();
            // prepare comes before setPlayWhenReady; restorePlay keeps the pause state across
            // Retry and background returns.
            player.setPlayWhenReady(restorePlay);
        }
        // Starts the one-second status tick for this stream.
        mainHandler.post(sampleStatus);
        } catch (Exception ignored) {
            // Any setup exception, including a missing id or URL failure, lands here with Retry
            // visible.
            error.setText("Impossible d’ouvrir ce contenu. Revenez au catalogue puis vérifiez la connexion."); error.setVisibility(View.VISIBLE);
            playbackError = true; retryButton.setVisibility(View.VISIBLE); showControls(true);
        }
    }
    /**
     * Captures the current player and generation; the recovery runs after
     * liveRecovery.retryDelayMs only if both still match and the activity is alive.
     * pendingRecovery is cleared before running, so a failure of the recovery itself reaches
     * onPlayerError normally.
     */
    private void scheduleRecovery(Runnable recovery) {
        ExoPlayer activePlayer = player; long generation = streamGeneration;
        pendingRecovery = () -> {
            pendingRecovery = null;
            if (player == activePlayer && generation == streamGeneration && !isFinishing() && !isDestroyed()) recovery.run();
        };
        mainHandler.postDelayed(pendingRecovery, liveRecovery.retryDelayMs()); updateWaitingFeedback();
    }
    /**
     * Removes the posted recovery, if any, so it cannot run against a stream that has already
     * recovered or been released.
     */
    private void cancelRecovery() {
        if (pendingRecovery != null) mainHandler.removeCallbacks(pendingRecovery); pendingRecovery = null;
    }
    /**
     * Focus moves to Pause first, so hiding a focused Retry does not leave focus on whatever view
     * the framework picks.
     */
    private void hideRetryPreservingFocus() {
        if (retryButton.hasFocus()) pauseButton.requestFocus(); retryButton.setVisibility(View.GONE);
    }
    /**
     * liveRecovery is told whether the player is playing on each pass. Waiting means playback is
     * requested, nothing suppresses it, no error is shown, and either a recovery is pending or the
     * player is buffering.
     */
    private void updateWaitingFeedback() {
        long now = SystemClock.elapsedRealtime();
        if (liveRecovery != null) liveRecovery.observe(player != null && player.isPlaying(), now);
        boolean shouldWait = player != null && !playbackError && player.getPlayWhenReady()
                && player.getPlaybackSuppressionReason() == Player.PLAYBACK_SUPPRESSION_REASON_NONE
                && (pendingRecovery != null || player.getPlaybackState() == Player.STATE_BUFFERING);
        // HIDDEN: nothing shown, DELAYED: waiting notice, PROLONGED: timeout message with retry.
        int next = waitFeedback.update(shouldWait, now);
        waitingNotice.setVisibility(next == PlaybackWaitFeedback.DELAYED ? View.VISIBLE : View.GONE);
        // Acts only on entering or leaving PROLONGED, so the timeout message is not rewritten every
        // second; a real playback error is left on screen.
        if (next == PlaybackWaitFeedback.PROLONGED && waitLevel != PlaybackWaitFeedback.PROLONGED) {
            error.setText("La lecture prend plus de temps que prévu. Vous pouvez réessayer.");
            error.setVisibility(View.VISIBLE); retryButton.setVisibility(View.VISIBLE); showControls(false);
        } else if (next == PlaybackWaitFeedback.HIDDEN && waitLevel == PlaybackWaitFeedback.PROLONGED && !playbackError) {
            error.setVisibility(View.GONE); hideRetryPreservingFocus();
        }
        waitLevel = next;
    }
    /**
     * Called from release and the handoff path, so the next stream starts with no pending recovery
     * and no notice.
     */
    private void resetWaitingFeedback() {
        // Feeding false resets the feedback timer so a new stream starts from HIDDEN.
        cancelRecovery(); waitFeedback.update(false, SystemClock.elapsedRealtime()); waitLevel = PlaybackWaitFeedback.HIDDEN;
        if (waitingNotice != null) waitingNotice.setVisibility(View.GONE);
    }
    /**
     * When the current channel is in the queue the step happens now; otherwise the steps are
     * queued, the focused view remembered and the list loaded.
     */
    private void channel(int delta) {
        if (channelPosition() >= 0) { changeChannel(delta); return; }
        pendingChannelSteps += delta; pendingChannelFocus = getCurrentFocus(); loadChannelQueue();
    }
    /**
     * One load at a time: the category of the current row, or every live stream when the row has
     * none, is fetched on channelWorker, sorted by "num" and applied on the UI thread only if
     * client and scope are unchanged. The queued steps are then applied with the saved focus.
     */
    private void loadChannelQueue() {
        if (loadingChannelQueue) return; loadingChannelQueue = true; XtreamClient client = Session.client; String scope = Session.scope;
        String category = historyRow == null ? "" : historyRow.optString("category_id");
        channelWorker.execute(() -> {
            try {
                List<JSONObject> channels = CatalogReader.load(client, "get_live_streams", category.isEmpty() ? null : "category_id",
                        category.isEmpty() ? null : category);
                // optInt gives 0 for a missing "num", so such channels sort first; the sort is
                // stable, so ties keep server order.
                Collections.sort(channels, (left, right) -> Integer.compare(left.optInt("num"), right.optInt("num")));
                runOnUiThread(() -> {
                    if (isDestroyed() || isFinishing() || client != Session.client || !scope.equals(Session.scope)) return;
                    loadingChannelQueue = false; int queuedSteps = pendingChannelSteps; pendingChannelSteps = 0;
                    channelQueue = new ArrayList<>(channels); View focus = pendingChannelFocus; pendingChannelFocus = null;
                    if (player == null) return;
                    if (channelQueue.isEmpty()) {
                        Toast.makeText(this, "Aucune chaîne disponible dans cette catégorie.", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // An open guide gets the full list with the current channel marked.
                    if (miniGuide != null) miniGuide.setChannels(channelQueue, id);
                    if (queuedSteps != 0) changeChannel(queuedSteps, focus);
                });
            } catch (Exception ignored) { runOnUiThread(() -> {
                // On failure the queued steps and focus are discarded, so nothing jumps later.
                if (isDestroyed() || isFinishing()) return; loadingChannelQueue = false; pendingChannelSteps = 0; pendingChannelFocus = null;
                if (player == null) return;
                Toast.makeText(this, "Impossible de récupérer les chaînes. Réessayez.", Toast.LENGTH_SHORT).show(); scheduleControlsHide();
            });
            }
        });
    }
    /**
     * Linear search by Session.id; -1 means the current channel is not in the queue.
     */
    private int channelPosition() {
        for (int index = 0; index < channelQueue.size(); index++) if (Session.id(channelQueue.get(index)).equals(id)) return index;
        return -1;
    }
    private void changeChannel(int delta) { changeChannel(delta, getCurrentFocus()); }
    /**
     * Wraps at both ends. With 10 channels, +1 from index 9 gives 0 and −1 from index 0 gives (−1
     * % 10 + 10) % 10 = 9. When the current channel is absent, +1 goes to index 0, −1 to the last
     * channel and +3 to index 2.
     */
    private void changeChannel(int delta, View returnFocus) {
        if (channelQueue.isEmpty()) return;
        int current = channelPosition();
        if (current < 0) current = delta > 0 ? -1 : 0;
        JSONObject value = channelQueue.get(((current + delta) % channelQueue.size() + channelQueue.size()) % channelQueue.size());
        playChannel(value, returnFocus);
    }
    /**
     * Choosing the playing channel does nothing. release runs before id changes, so the old item's
     * progress is saved under its own key, and restorePlay is forced true so the new channel plays
     * even if the old one was paused.
     */
    private void playChannel(JSONObject channel, View returnFocus) {
        if (Session.id(channel).equals(id)) return;
        release(); id = Session.id(channel); name = Session.name(channel); historyRow = channel; restorePlay = true; initialize();
        // With the guide open, the new channel is marked and the guide keeps focus; otherwise the
        // remembered focus is restored if its view is still attached.
        if (miniGuide != null) { miniGuide.setPlaying(id); miniGuide.requestFocus(); }
        else if (returnFocus != null && returnFocus.isAttachedToWindow()) returnFocus.requestFocus();
    }
    /**
     * Hides the bar and stops its timer, then adds the guide; picking a row calls playChannel. If
     * the current channel is not in the queue, only the current row is shown and the full list is
     * loaded, which loadChannelQueue then passes to the guide.
     */
    private void showMiniGuide() {
        if (miniGuide != null) return; controlsTimer.removeCallbacks(hideControls); controls.setVisibility(View.GONE);
        miniGuide = new LiveMiniGuideView(this, Session.client, row -> playChannel(row, null));
        playerRoot.addView(miniGuide, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        List<JSONObject> visible = channelQueue; if (channelPosition() < 0) {
            visible = new ArrayList<>(); if (historyRow != null && !Session.id(historyRow).isEmpty()) visible.add(historyRow);
        }
        miniGuide.setAlpha(0f); miniGuide.animate().alpha(1f).setDuration(180).start();
        miniGuide.setChannels(visible, id); miniGuide.requestFocus();
        if (channelPosition() < 0) loadChannelQueue();
    }
    /**
     * Closes the guide, removes it, and returns focus to the video so keys reach the reveal logic.
     */
    private void closeMiniGuide() {
        if (miniGuide == null) return; miniGuide.close(); playerRoot.removeView(miniGuide); miniGuide = null; view.requestFocus();
    }
    /**
     * Back closes the guide first, then hides a visible bar, and only finishes the activity when
     * neither is showing.
     */
    @Override public void onBackPressed() {
        if (miniGuide != null) { closeMiniGuide(); return; }
        if (controls != null && controls.getVisibility() == View.VISIBLE) {
            controlsTimer.removeCallbacks(hideControls); controls.setVisibility(View.GONE); view.requestFocus();
        } else finish();
    }
    /**
     * The key whose press revealed the controls; its matching release is swallowed so that press
     * does not also click the button that just got focus.
     */
    private int revealKey;
    /**
     * Order: the guide sees keys first, then the swallowed reveal release, then revealing a hidden
     * bar, then manual focus in the bar, then media and channel keys, then the default.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (miniGuide != null) {
            // Back is consumed on both press and release while the guide is open and closes it on
            // release, so it never reaches onBackPressed.
            if (key == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) closeMiniGuide(); return true; }
            if (miniGuide.handleKey(event)) return true;
        }
        if (revealKey == key && event.getAction() == KeyEvent.ACTION_UP) {
            revealKey = 0; return true;
        }
        boolean navigation = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN;
        // With the bar hidden, any D-pad or OK press only reveals it and is consumed, so it cannot
        // act on a hidden button.
        if (controls != null && controls.getVisibility() != View.VISIBLE
                && (navigation || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) { revealKey = key; showControls(true); }
            return true;
        }
        // Left and right step focus through visible buttons only, skipping a hidden Retry, and
        // stop at the ends without wrapping; up and down are consumed without moving. Focus
        // outside the row jumps to the first button.
        if (controls != null && controls.getVisibility() == View.VISIBLE && navigation) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                List<View> visible = new ArrayList<>();
                for (int index = 0; index < actions.getChildCount(); index++) if (actions.getChildAt(index).getVisibility() == View.VISIBLE) visible.add(actions.getChildAt(index));
                int position = visible.indexOf(getCurrentFocus());
                if (position < 0) position = 0;
                else if (key == KeyEvent.KEYCODE_DPAD_LEFT) position = Math.max(0, position - 1);
                else if (key == KeyEvent.KEYCODE_DPAD_RIGHT) position = Math.min(visible.size() - 1, position + 1);
                visible.get(position).requestFocus(); scheduleControlsHide();
            }
            return true;
        }
        if (player != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (player.isPlaying()) player.pause(); else player.play(); return true; }
                if (key == KeyEvent.KEYCODE_MEDIA_PLAY) { player.play(); return true; }
                if (key == KeyEvent.KEYCODE_MEDIA_PAUSE) { player.pause(); return true; }
                boolean liveSession = "live".equals(kind) && !getIntent().hasExtra("replay_start");
                // Channel up and down zap only in a live session; they use the same path as the
                // on-screen buttons.
                if (liveSession && (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_CHANNEL_DOWN)) { channel(key == KeyEvent.KEYCODE_CHANNEL_UP ? 1 : -1); return true; }
            }
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * The decoder counters are refreshed before reading; runtime errors from the player are
     * dropped so diagnostics cannot break playback.
     */
    private void samplePlaybackDiagnostics() {
        if (player == null || diagnosticSession == null) return;
        try {
            DecoderCounters counters = player.getVideoDecoderCounters();
            if (counters != null) counters.ensureUpdated();
            diagnosticSession.sample(player.getPlaybackState(), player.getPlayWhenReady(),
                    player.getPlaybackSuppressionReason() != Player.PLAYBACK_SUPPRESSION_REASON_NONE,
                    player.getVideoFormat() != null, player.getCurrentPosition(), player.getTotalBufferedDuration(),
                    counters == null ? 0L : counters.renderedOutputBufferCount, counters == null ? 0L : counters.droppedBufferCount);
        } catch (RuntimeException ignored) { }
    }
    /**
     * Live streams never store progress. Within 10 seconds of the end the position resets to zero,
     * so a finished film starts over; 5 995 000 ms of 6 000 000 stores 0. History is written only
     * after a first frame or beyond 5 seconds.
     */
    private void saveProgress() {
        if (player == null || "live".equals(kind)) return;
        long position = player.getCurrentPosition(); long duration = player.getDuration();
        if (duration > 0 && duration - position < 10000) position = 0;
        prefs.edit().putLong(progressKey(), position).apply(); if (firstFrame || position > 5000) recordHistory(position, duration);
    }
    /**
     * For a live, non-replay session with an owner and a player LivePlayerHandoff calls healthy,
     * the player is parked instead of released. Its tick, timer, diagnostics and listener are
     * stopped first, and player is set to null so onStop's release leaves the parked player alone.
     */
    @Override public void finish() {
        if (!handingBack && liveHandoffOwner != null && "live".equals(kind)
                && !getIntent().hasExtra("replay_start") && LivePlayerHandoff.healthy(player)) {
            resetWaitingFeedback(); handingBack = true; streamGeneration++; preparingId = ""; preparedId = "";
            mainHandler.removeCallbacks(sampleStatus); controlsTimer.removeCallbacks(hideControls);
            if (diagnosticSession != null) { diagnosticSession.close(); diagnosticSession = null; }
            if (playbackListener != null) player.removeListener(playbackListener); playbackListener = null;
            LivePlayerHandoff.park(liveHandoffOwner, Session.scope, player, view, historyRow); player = null;
            setResult(RESULT_OK, new Intent().putExtra("last_channel", historyRow.toString())
                    .putExtra("favorites_changed", favoritesChanged));
        }
        super.finish();
    }

    /**
     * Order matters: feedback and generation are reset and timers removed before anything else, so
     * late callbacks find nothing to act on. The listener is detached before release, and
     * playWhenReady is read first so the next initialize restores it.
     */
    private void release() {
        resetWaitingFeedback();
        streamGeneration++; preparingId = ""; preparedId = "";
        mainHandler.removeCallbacks(sampleStatus);
        controlsTimer.removeCallbacks(hideControls);
        if (diagnosticSession != null) { diagnosticSession.close(); diagnosticSession = null; }
        if (player == null) return;
        if (playbackListener != null) { player.removeListener(playbackListener); playbackListener = null; }
        restorePlay = player.getPlayWhenReady();
        saveProgress(); view.setPlayer(null); player.release(); player = null;
    }
    /**
     * Progress is saved on every pause as well as in release.
     */
    @Override protected void onPause() { saveProgress(); super.onPause(); }
    /**
     * Adds id, name and container fields to historyRow in place before saving it to watch history;
     * failures are dropped.
     */
    private void recordHistory(long position, long duration) {
        try {
            historyRow.put("id", id).put("stream_id", id).put("name", name).put("container_extension", extension);
            WatchHistory.save(this, kind, historyRow, position, duration);
        } catch (Exception ignored) { }
    }
    /**
     * The guide closes before release, and release always runs here, so leaving the screen frees
     * or has already parked the player.
     */
    @Override protected void onStop() { closeMiniGuide(); release(); super.onStop(); }
    /**
     * shutdownNow interrupts the workers; their UI callbacks also check isDestroyed before
     * touching views.
     */
    @Override protected void onDestroy() { controlsTimer.removeCallbacksAndMessages(null); programmeWorker.shutdownNow(); channelWorker.shutdownNow(); super.onDestroy(); }

    /**
     * Keeps the current channel and favourites flag, which onCreate prefers over the launch intent
     * after recreation.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("favorites_changed", favoritesChanged);
        outState.putString("id", id); outState.putString("title", name);
        super.onSaveInstanceState(outState);
    }
}
