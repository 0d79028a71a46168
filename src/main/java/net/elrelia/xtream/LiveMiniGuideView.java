/*
 * Overlay for live TV that shows a window of four channels, each with its logo and the programme
 * airing now, and lets the D-pad move through them and start playback. Two small pools load short
 * EPG listings and logos off the main thread. Their results are posted back, so the caches, the
 * sets of requested and failed items, and the view rows are only changed on the UI thread.
 * selected always lies within the visible window that starts at offset. A one-minute refresh
 * clears the programme cache, so the listings are fetched again. close must be called to stop the
 * timer and both pools, and the closed flag makes late results do nothing.
 */
package net.elrelia.xtream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class LiveMiniGuideView extends LinearLayout {
    interface Selection {
        void play(JSONObject channel);
    }

    private final XtreamClient client;
    private final Selection selection;
    private final LinearLayout rows;
    private final TextView counter;
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * Programme listings by channel id. A missing key means the listing is still loading, while an
     * empty list means it was fetched and has no entries.
     */
    private final Map<String, List<EpgEntry>> programmes = new HashMap<>();
    /**
     * Ids already fetched in this refresh cycle, so a render does not start duplicate requests.
     */
    private final Set<String> requested = new HashSet<>();
    private final ExecutorService artwork = Executors.newFixedThreadPool(2);
    /**
     * Logo loads in flight, keyed by channel id. failedLogos is keyed by URL and is never retried
     * while the view exists.
     */
    private final Set<String> loadingLogos = new HashSet<>();
    private final Set<String> failedLogos = new HashSet<>();

    private List<JSONObject> channels = new ArrayList<>();
    private String playing;
    private int selected;
    private int offset;
    private boolean closed;
    private final Runnable refresh = new Runnable() {
        @Override public void run() {
            if (closed) return;
            // Clearing both caches makes the next render fetch the listings again, so the current
            // programme advances as time passes.
            requested.clear();
            programmes.clear();
            render();
            postDelayed(this, 60000);
        }
    };

    LiveMiniGuideView(Context context, XtreamClient client, Selection selection) {
        super(context);
        this.client = client;
        this.selection = selection;
        setOrientation(VERTICAL);
        setPadding(u(38), u(24), u(38), u(8));
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {0x0008100B, 0xC008100B, 0xF508100B}));
        setFocusable(true);
        setFocusableInTouchMode(true);
        setTag("live-mini-guide");

        LinearLayout heading = new LinearLayout(context);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("Guide TV", 18, 0xFFF6F6F3);
        title.setTypeface(null, Typeface.BOLD);
        heading.addView(title, new LayoutParams(0, u(24), 1));
        counter = text("", 12, 0xFFF6F6F3);
        heading.addView(counter);
        addView(heading);

        rows = new LinearLayout(context);
        rows.setOrientation(VERTICAL);
        addView(rows);

        TextView hint = text("↑ ↓  Chaînes     ·     OK  Regarder     ·     Retour  Fermer",
                12, 0xFFE0E7E1);
        hint.setGravity(Gravity.CENTER);
        addView(hint, new LayoutParams(-1, u(20)));
        postDelayed(refresh, 60000);
    }

    private int u(float n) {
        // Scales a size given for a 1280-pixel-wide layout to the screen width. On a 1920-pixel
        // screen, u(38) is 57.
        return Math.round(getResources().getDisplayMetrics().widthPixels * n / 1280f);
    }

    private TextView text(String value, int size, int color) {
        TextView v = new TextView(getContext());
        v.setText(value);
        v.setTextColor(color);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(size));
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setShadowLayer(u(3), 0, u(1), 0xFF000000);
        return v;
    }

    void setChannels(List<JSONObject> source, String current) {
        // When the list is replaced, the highlighted channel keeps its place if it is still
        // present. On the first call the playing channel is used instead, and with no match the
        // cursor goes to 0.
        String cursor = channels.isEmpty() ? current : Session.id(channels.get(selected));
        channels = new ArrayList<>(source);
        playing = current;
        selected = 0;
        for (int i = 0; i < channels.size(); i++) {
            if (Session.id(channels.get(i)).equals(cursor)) { selected = i; break; }
        }
        // Shows selected as low in the window as the list allows. With 10 channels and selected at
        // 8, offset is min(8, 6) = 6, so rows 6 to 9 show. With fewer than 4 channels, offset is
        // 0.
        offset = Math.max(0, Math.min(selected, channels.size() - 4));
        render();
    }

    void setPlaying(String current) { playing = current; render(); }

    boolean handleKey(KeyEvent event) {
        int key = event.getKeyCode();
        boolean move = key == KeyEvent.KEYCODE_DPAD_UP
                || key == KeyEvent.KEYCODE_DPAD_DOWN;
        // Left and Right are consumed without any action so they do not move focus out of the
        // overlay. Other keys return false for the caller to handle.
        if (!move && key != KeyEvent.KEYCODE_DPAD_CENTER
                && key != KeyEvent.KEYCODE_ENTER
                && key != KeyEvent.KEYCODE_DPAD_LEFT
                && key != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        // Key-up events and keys pressed while the list is empty are still consumed.
        if (event.getAction() != KeyEvent.ACTION_DOWN || channels.isEmpty()) return true;
        if (move) {
            int previous = selected;
            selected = Math.max(0, Math.min(channels.size() - 1,
                    selected + (key == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1)));
            if (selected < offset) offset = selected;
            // Scrolls the window by only one row, so the selection stays among the four visible
            // rows.
            if (selected > offset + 3) offset = selected - 3;
            render();
            NavigationSounds.selectionChanged(this, previous, selected, key);
        } else if ((key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER) && event.getRepeatCount() == 0) {
            selection.play(channels.get(selected));
        }
        return true;
    }

    private void render() {
        if (closed) return;
        // Rebuilds all rows on every render. Logo and programme results therefore find their views
        // by tag or through a new render, not through kept references.
        rows.removeAllViews();
        counter.setText(channels.isEmpty() ? "Chargement des chaînes…" : (selected + 1) + " / " + channels.size());
        for (int i = offset; i < Math.min(offset + 4, channels.size()); i++) {
            final int index = i;
            JSONObject channel = channels.get(i);
            String id = Session.id(channel);
            boolean active = i == selected;
            LinearLayout line = new LinearLayout(getContext());
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, 0, 0, 0);
            line.setTag("mini-channel:" + id);
            int color = active ? 0xFFF6F6F3 : 0xFFCBD6CE;

            LinearLayout channelBox = new LinearLayout(getContext());
            channelBox.setGravity(Gravity.CENTER_VERTICAL);
            View marker = new View(getContext());
            marker.setBackgroundColor(active ? 0xFFF6F6F3 : Color.TRANSPARENT);
            channelBox.addView(marker, new LayoutParams(Math.max(1, u(2)), u(18)));
            ImageView logo = new ImageView(getContext());
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logo.setPadding(u(5), u(4), u(5), u(4));
            logo.setTag("mini-logo:" + id);
            logo.setContentDescription("Logo · " + Session.name(channel));
            channelBox.addView(logo, new LayoutParams(u(52), -1));
            TextView name = text((id.equals(playing) ? "●  " : "") + Session.name(channel), 14, color);
            name.setPadding(u(10), 0, u(10), 0);
            name.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            channelBox.addView(name, new LayoutParams(0, -1, 1));
            line.addView(channelBox, new LayoutParams(u(280), -1));
            View divider = new View(getContext());
            divider.setBackgroundColor(0x405F7667);
            line.addView(divider, new LayoutParams(Math.max(1, u(1)), -1));
            loadLogo(channel, logo);

            List<EpgEntry> entries = programmes.get(id);
            EpgEntry current = null;
            long now = System.currentTimeMillis();
            if (entries != null) for (EpgEntry entry : entries) {
                if (entry.start <= now && entry.end > now) { current = entry; break; }
            }
            // Shows a placeholder while the listing is loading. A listing with no entry that
            // covers the current time shows "not communicated".
            TextView present = text(
                    current == null ? entries == null ? "Programme en cours…" : "Programme non communiqué"
                            : time(current.start) + " — " + time(current.end) + "   " + current.title,
                    14, color);
            present.setPadding(u(14), 0, u(12), 0);
            present.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            line.addView(present, new LayoutParams(0, -1, 1));
            rows.addView(line, new LinearLayout.LayoutParams(-1, u(36)));
            View separator = new View(getContext());
            separator.setBackgroundColor(0x405F7667);
            rows.addView(separator, new LayoutParams(-1, Math.max(1, u(1))));
            line.setOnClickListener(v -> { selected = index; selection.play(channels.get(index)); render(); });
            // Only visible channels are fetched. requested stops the render that the result
            // triggers from fetching again.
            loadProgrammes(id);
        }
    }

    private void loadLogo(JSONObject channel, ImageView target) {
        String url = Session.image(channel);
        String id = Session.id(channel);
        // Only http and https URLs are loaded. Other rows keep an empty logo.
        if (!url.startsWith("https://") && !url.startsWith("http://")) return;
        Bitmap hit = ArtworkCache.peek(ArtworkCache.key(url, 128));
        if (hit != null) { target.setImageBitmap(hit); return; }
        // A load already running for this channel, or a URL that failed before, starts no new
        // task.
        if (closed || failedLogos.contains(url) || !loadingLogos.add(id)) return;
        artwork.execute(() -> {
            Bitmap bitmap = null;
            try { bitmap = ArtworkCache.load(getContext().getApplicationContext(), url, 128); }
            catch (Exception ignored) {}
            Bitmap result = bitmap;
            post(() -> {
                loadingLogos.remove(id);
                if (closed) return;
                if (result == null) { failedLogos.add(url); return; }
                // The row may have been rebuilt or scrolled away while loading, so the current
                // view is looked up by tag.
                ImageView visible = rows.findViewWithTag("mini-logo:" + id);
                if (visible != null) visible.setImageBitmap(result);
            });
        });
    }

    private String time(long value) {
        // 24-hour format, for example 20:30.
        return new SimpleDateFormat("HH:mm", Locale.CANADA_FRENCH).format(new Date(value));
    }

    private void loadProgrammes(String id) {
        if (!requested.add(id) || closed) return;
        worker.execute(() -> {
            List<EpgEntry> result;
            try {
                result = EpgEntry.parse(client.object("get_short_epg", "stream_id", id)
                        .optJSONArray("epg_listings"));
            } catch (Exception ignored) { result = new ArrayList<>(); }
            List<EpgEntry> received = result;
            post(() -> {
                if (closed) return;
                programmes.put(id, received);
                render();
            });
        });
    }

    void close() {
        closed = true;
        removeCallbacks(refresh);
        // shutdownNow interrupts running tasks. Any result already posted is dropped by the closed
        // check.
        worker.shutdownNow();
        artwork.shutdownNow();
    }
}
