/*
 * Runs a full-screen random picker that spins a drawn carousel of movies and series and lands on
 * one title. loadKind fills the movie and series pools on the catalog executor. It publishes a
 * quick sample from SearchIndex or HomeCache first, then streams the catalog into the index while
 * keeping a running sample, and delivers each batch to publish on the UI thread. publish stores
 * the pool and calls refresh, which updates the texts and seeds the Reel. roll shuffles the
 * current pool into the Reel and animates its offset to a chosen entry, and reveal then shows the
 * winner. Artwork loads on a second executor through requestImage, which redraws the Reel when a
 * bitmap is ready.
 */
package net.elrelia.xtream;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class RandomActivity extends Activity {
    /**
     * ARGB colours. BG is also the text colour of focused buttons, which get a WHITE background.
     */
    private static final int BG = 0xFF101914, WHITE = 0xFFF6F6F3, RED = 0xFFD83D37, MUTED = 0xFFA6B8AC;
    /**
     * Up to two loadKind tasks run at once, one per type. onDestroy interrupts both executors with
     * shutdownNow.
     */
    private final ExecutorService catalog = Executors.newFixedThreadPool(2);
    private final ExecutorService images = Executors.newFixedThreadPool(3);
    /**
     * Keyed by "movie" and "series". publish replaces a list whole. A missing key means nothing
     * was published yet for that type, which the failure path in loadKind checks.
     */
    private final Map<String, List<Entry>> pools = new HashMap<>();
    /**
     * Holds the types whose load is in flight. It blocks a second loadKind for the same type and
     * decides pending().
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * Holds the artwork URLs being fetched. drawCard calls requestImage on every frame for a card
     * without a bitmap, so this set keeps one request per URL.
     */
    private final Set<String> requestedImages = new HashSet<>();
    private final Random random = new Random();
    /**
     * Insertion order (all, movie, series) is the order that dispatchKeyEvent steps through with
     * left and right.
     */
    private final Map<String, Button> filters = new LinkedHashMap<>();
    private FrameLayout root;
    private Reel reel;
    private TextView kicker, title, meta;
    private Button roll, details;
    private Dice dice;
    private ValueAnimator spinAnimation, revealAnimation;
    /**
     * scope is captured once in onCreate. When Session.scope later differs, publish drops results
     * and onResume finishes the activity.
     */
    private String scope, filter = "all";
    /**
     * lastWinner is removed from the next roll's pool so that two rolls in a row give different
     * titles when possible.
     */
    private Entry selected, lastWinner;
    /**
     * focusRoll is a one-shot request to focus the roll button once entries exist and the activity
     * is visible. refresh clears it after use.
     */
    private boolean spinning, disposed, visible, focusRoll = true;
    /**
     * Screen width divided by the 1280 design width. On a 1920-pixel screen, scale is 1.5.
     */
    private float scale;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // Without a client there is nothing to load, so the activity hands off to MainActivity and
        // returns before any field or view is set up.
        if (Session.client == null) { startActivity(new Intent(this, MainActivity.class)); finish(); return; }
        scope = Session.scope;
        scale = getResources().getDisplayMetrics().widthPixels / 1280f;
        // Filter precedence: the intent extra, then the value saved for this scope. Anything other
        // than "movie" or "series" falls back to "all".
        filter = getIntent().getStringExtra("initial_filter");
        if (filter == null) filter = getSharedPreferences("library", MODE_PRIVATE).getString("random-filter:" + scope, "all");
        if (!filter.equals("movie") && !filter.equals("series")) filter = "all";
        // The views are built before the loads start, because loadKind calls refresh, which needs
        // roll, title and reel.
        build();
        loadKind("movie");
        loadKind("series");
    }

    /**
     * Scales a design value and rounds it to pixels. At scale 1.5, px(15) gives 22.5, which rounds
     * to 23.
     */
    private int px(float value) { return Math.round(value * scale); }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextColor(color); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size));
        return view;
    }
    /**
     * A stroke of 0 means no border. styleFilters uses that for the active, unfocused filter.
     */
    private GradientDrawable surface(int fill, int stroke, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(px(radius));
        if (stroke != 0) drawable.setStroke(px(1), stroke);
        return drawable;
    }
    /**
     * A focused roll button gets a light gradient with a white border. Otherwise it gets a red
     * gradient with no border.
     */
    private GradientDrawable rollSurface(boolean focused) {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, focused
                ? new int[]{WHITE, 0xFFE8EEE8} : new int[]{0xFFC34439, 0xFF8E2726});
        drawable.setCornerRadius(px(18));
        if (focused) drawable.setStroke(px(1), WHITE);
        return drawable;
    }
    /**
     * Buttons swap text and background colours on focus. The filter buttons and the roll button
     * later replace this focus listener with their own.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(15)); button.setTextColor(WHITE);
        button.setMinHeight(0); button.setMinimumHeight(0); button.setMinWidth(0); button.setMinimumWidth(0); button.setPadding(px(16), 0, px(16), 0);
        button.setBackground(surface(0x9B17291F, 0x405B7464, 13));
        if (Build.VERSION.SDK_INT >= 26) button.setDefaultFocusHighlightEnabled(false);
        button.setOnFocusChangeListener((view, hasFocus) -> { button.setTextColor(hasFocus ? BG : WHITE); button.setBackground(surface(hasFocus ? WHITE : 0x9B17291F, hasFocus ? WHITE : 0x405B7464, 13)); });
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private void build() {
        root = new FrameLayout(this); root.setBackgroundColor(BG);
        // The Reel fills the whole screen and is added first, so every other view draws over it.
        reel = new Reel(); root.addView(reel, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(-1, px(60), Gravity.TOP);
        headerParams.setMargins(px(38), px(14), px(38), 0); root.addView(header, headerParams);
        NavigationBrand.pageTitle(this, header, "Au hasard");
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        Button back = button("Retour", this::onBackPressed);
        header.addView(back, new LinearLayout.LayoutParams(px(94), px(40)));

        LinearLayout filterRow = new LinearLayout(this); filterRow.setGravity(Gravity.CENTER);
        // Each key here matches a pools key and a possible filter value.
        for (String[] item : new String[][]{{"all", "Tout"}, {"movie", "Films"}, {"series", "Séries"}}) {
            Button button = button(item[1], () -> chooseFilter(item[0]));
            button.setContentDescription("Filtre " + item[1]);
            // This replaces the listener set by button(), so a focus change restyles every filter
            // and the active one stays marked.
            button.setOnFocusChangeListener((view, hasFocus) -> styleFilters());
            filters.put(item[0], button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(px(110), px(40));
            params.setMargins(px(4), 0, px(4), 0);
            filterRow.addView(button, params);
        }
        FrameLayout.LayoutParams filterParams = new FrameLayout.LayoutParams(-1, px(40), Gravity.TOP);
        filterParams.topMargin = px(112); root.addView(filterRow, filterParams);

        kicker = text("UN LANCER. UNE DÉCOUVERTE.", 11, 0xFFE08376); kicker.setLetterSpacing(.16f); kicker.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams kickerParams = new FrameLayout.LayoutParams(-1, px(23), Gravity.BOTTOM); kickerParams.bottomMargin = px(220);
        root.addView(kicker, kickerParams);
        title = text("Votre prochaine obsession se cache ici.", 28, WHITE); title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, px(66), Gravity.BOTTOM); titleParams.leftMargin = px(120); titleParams.rightMargin = px(120); titleParams.bottomMargin = px(155);
        root.addView(title, titleParams);
        meta = text("", 13, MUTED); meta.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams metaParams = new FrameLayout.LayoutParams(-1, px(24), Gravity.BOTTOM); metaParams.bottomMargin = px(133); root.addView(meta, metaParams);

        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER);
        roll = button("Lancer les dés", this::roll); roll.setTypeface(null, Typeface.BOLD); roll.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(17)); roll.setPadding(px(24), 0, px(24), 0);
        // setCompoundDrawables uses the drawable's current bounds, so the Dice bounds are set
        // first.
        dice = new Dice(); dice.setBounds(0, 0, px(49), px(40)); roll.setCompoundDrawables(dice, null, null, null); roll.setCompoundDrawablePadding(px(18));
        // When focused, the dice turn red on the white surface and the button grows by 3.5
        // percent.
        roll.setOnFocusChangeListener((view, hasFocus) -> { roll.setTextColor(hasFocus ? BG : WHITE); roll.setBackground(rollSurface(hasFocus)); dice.color = hasFocus ? RED : WHITE; dice.invalidateSelf(); roll.animate().scaleX(hasFocus ? 1.035f : 1).scaleY(hasFocus ? 1.035f : 1).setDuration(160).start(); });
        roll.setBackground(rollSurface(false)); actions.addView(roll, new LinearLayout.LayoutParams(px(280), px(59)));
        // Clicks do nothing while spinning or before a winner exists.
        details = button("Voir la fiche", () -> { if (!spinning && selected != null) HomeActivity.openDetails(this, selected.row, selected.kind); });
        details.setVisibility(View.GONE);
        LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(px(180), px(59)); detailsParams.leftMargin = px(16);
        actions.addView(details, detailsParams);
        FrameLayout.LayoutParams actionParams = new FrameLayout.LayoutParams(-1, px(59), Gravity.BOTTOM); actionParams.bottomMargin = px(59);
        root.addView(actions, actionParams);

        TextView hint = text("↑ Filtres    ·    OK Lancer les dés    ·    Retour Revenir", 11, 0xFF90A699); hint.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-1, px(28), Gravity.BOTTOM); hintParams.bottomMargin = px(13); root.addView(hint, hintParams);
        // styleFilters and refresh run once here so the screen reflects the restored filter and
        // the still-empty pools.
        setContentView(root); styleFilters(); refresh();
    }

    /**
     * Focus wins over the active state. Filters disabled during a spin are drawn at half opacity.
     */
    private void styleFilters() {
        for (Map.Entry<String, Button> item : filters.entrySet()) {
            Button button = item.getValue(); boolean focused = button.hasFocus(), active = item.getKey().equals(filter);
            button.setTextColor(focused ? BG : WHITE);
            button.setBackground(surface(focused ? WHITE : active ? 0xFFA22C29 : 0x88203428, focused ? WHITE : active ? 0 : 0x405B7464, 22));
            button.setAlpha(button.isEnabled() ? 1 : .5f);
        }
    }

    /**
     * Builds a fresh list on each call, movies before series, so callers can shuffle it or remove
     * from it without touching pools.
     */
    private List<Entry> available() {
        List<Entry> values = new ArrayList<>();
        for (String type : new String[]{"movie", "series"}) if (filter.equals("all") || filter.equals(type)) {
            List<Entry> pool = pools.get(type);
            if (pool != null) values.addAll(pool);
        }
        return values;
    }
    /**
     * Under "all", any load in flight counts. Otherwise only the selected type's load counts.
     */
    private boolean pending() { return filter.equals("all") ? !loading.isEmpty() : loading.contains(filter); }
    /**
     * Ignored while spinning. Clearing the reel lets refresh reseed it from the new pool.
     * celebration is set to 1 so no sparks remain. The choice is saved per scope.
     */
    private void chooseFilter(String value) {
        if (spinning) return;
        filter = value; selected = null; details.setVisibility(View.GONE); roll.setText("Lancer les dés");
        reel.entries.clear(); reel.offset = 0; reel.celebration = 1;
        getSharedPreferences("library", MODE_PRIVATE).edit().putString("random-filter:" + scope, filter).apply();
        focusRoll = true; styleFilters(); refresh();
    }

    /**
     * Does nothing during a spin so the spin texts stay in place. It runs after every publish and
     * on resume.
     */
    private void refresh() {
        if (disposed || root == null || spinning) return;
        List<Entry> pool = available();
        boolean ready = !pool.isEmpty();
        // Roll is disabled only while the pool is empty and a load is pending. With an empty pool
        // and nothing pending, it stays enabled so roll can retry.
        roll.setEnabled(ready || !pending()); roll.setAlpha(ready ? 1 : .55f);
        if (selected == null) {
            // The reel is seeded only while empty. Later publishes therefore do not reshuffle
            // cards already on screen, and it holds at most 18 entries.
            if (reel.entries.isEmpty() && ready) { Collections.shuffle(pool, random); reel.entries.addAll(pool.subList(0, Math.min(18, pool.size()))); reel.offset = 0; reel.preload(); reel.invalidate(); }
            title.setText(ready ? "Votre prochaine obsession se cache ici." : pending() ? "On prépare les surprises…" : "Aucun titre pour ce filtre.");
            kicker.setText("UN LANCER. UNE DÉCOUVERTE."); meta.setText(ready ? "Lancez les dés. Laissez-vous surprendre." : pending() ? "Vos films et séries arrivent dans le carrousel." : "Essayez un autre filtre ou préparez une nouvelle sélection.");
            if (!ready) roll.setText(pending() ? "Préparation…" : "Réessayer"); else roll.setText("Lancer les dés");
        }
        // Focus moves only once per request, and only while the activity is resumed.
        if (ready && focusRoll && visible) { roll.requestFocusFromTouch(); focusRoll = false; }
    }

    private void publish(String type, List<JSONObject> rows, boolean complete) {
        // Results that arrive after onDestroy or after a scope change are dropped.
        if (disposed || !scope.equals(Session.scope)) return;
        List<Entry> entries = new ArrayList<>(); Set<String> ids = new HashSet<>();
        // Rows with an empty id are skipped. Duplicates by kind and id keep their first row, so
        // ids 5, 5 and 7 give two entries.
        for (JSONObject row : rows) { Entry entry = new Entry(row, type); if (!Session.id(row).isEmpty() && ids.add(entry.key)) entries.add(entry); }
        // An empty partial batch keeps the previous pool. A complete batch replaces it even when
        // empty, and ends the type's loading.
        if (!entries.isEmpty() || complete) pools.put(type, entries);
        if (complete) loading.remove(type);
        refresh();
    }
    private void loadKind(String type) { loadKind(type, false); }
    private void loadKind(String type, boolean exhaustive) {
        // The client is read on the UI thread before the task starts, so the task keeps the client
        // it started with.
        if (loading.contains(type)) return; loading.add(type); XtreamClient client = Session.client;
        catalog.execute(() -> {
            List<JSONObject> early = new ArrayList<>();
            try {
                // When client.isMac() is true, one portal sample is published as complete and the
                // index is not used.
                if (client.isMac()) { List<JSONObject> portal = client.portalSample(type); runOnUiThread(() -> publish(type, portal, true)); return; }
                // The first fallback is the per-type library cache's "heroes". The second is the
                // scope's home cache, under "movies" or "shows".
                SearchIndex index = SearchIndex.get(this); early = index.randomSample(scope, type, 80);
                if (early.isEmpty()) {
                    JSONObject cached = HomeCache.load(this, scope + ":library:" + type);
                    JSONArray rows = cached == null ? null : cached.optJSONArray("heroes");
                    if (rows == null) { cached = HomeCache.load(this, scope); rows = cached == null ? null : cached.optJSONArray(type.equals("movie") ? "movies" : "shows"); }
                    if (rows != null) for (int i = 0; i < Math.min(80, rows.length()); i++) if (rows.optJSONObject(i) != null) early.add(rows.optJSONObject(i));
                }
                // early is reassigned, so the lambda needs an effectively final copy.
                if (!early.isEmpty()) { List<JSONObject> local = new ArrayList<>(early); runOnUiThread(() -> publish(type, local, false)); }
                // The index lock for this scope and type serialises the scan with other users of
                // the same index.
                synchronized (index.lock(scope, type)) {
                    if (disposed || Thread.currentThread().isInterrupted()) return;
                    // A full scan runs when roll asked for one after an empty result, or when the
                    // index is not fresh.
                    if (exhaustive || !index.fresh(scope, type)) {
                        // Reservoir sampling keeps an even sample of up to 80 rows while the catalog streams in.
                        List<JSONObject> sample = new ArrayList<>(); int[] seen = {0}; long[] lastPublish = {0};
                        Random sampler = new Random();
                        try (SearchIndex.Writer writer = index.writer(scope, type)) {
                            String action = type.equals("movie") ? "get_vod_streams" : "get_series";
                            CatalogReader.scan(client, action, row -> {
                                writer.add(row); seen[0]++;
                                // At the 81st row, seen is 81 and slot falls in 0 to 80. The row
                                // replaces a sample entry with probability 80/81.
                                if (sample.size() < 80) sample.add(row); else { int slot = sampler.nextInt(seen[0]); if (slot < 80) sample.set(slot, row); }
                                long now = SystemClock.elapsedRealtime();
                                // Partial results are sent at most every 1.5 seconds and only once
                                // at least six rows are sampled. Each sent batch is a copy,
                                // because the sample keeps changing.
                                if (sample.size() >= 6 && now - lastPublish[0] > 1500) { lastPublish[0] = now; List<JSONObject> partial = new ArrayList<>(sample); runOnUiThread(() -> publish(type, partial, false)); }
                            });
                            // complete() is reached only when the scan returns normally. An
                            // exception leaves through try-with-resources without it.
                            writer.complete();
                        }
                    }
                    // After the scan, or straight away when the index is already fresh, a new
                    // sample from the index is published as complete.
                    List<JSONObject> complete = index.randomSample(scope, type, 80); runOnUiThread(() -> publish(type, complete, true));
                }
            } catch (Exception ignored) {
                // A failed load keeps the titles already published and only ends the loading.
                List<JSONObject> fallback = early; runOnUiThread(() -> { if (pools.containsKey(type)) { loading.remove(type); refresh(); } else publish(type, fallback, true); });
            }
        });
        // Runs at once on the UI thread so roll and the texts show the pending state before any
        // result arrives.
        refresh();
    }

    private void roll() {
        if (spinning || disposed) return;
        // An empty pool with nothing pending triggers a full rescan. Under "all", both types
        // rescan.
        List<Entry> pool = available(); if (pool.isEmpty()) { if (!pending()) { loadKind(filter.equals("all") ? "movie" : filter, true); if (filter.equals("all")) loadKind("series", true); } return; }
        if (revealAnimation != null) revealAnimation.cancel();
        // The previous winner is removed only when another entry remains, so a one-title pool can
        // still land on it.
        if (lastWinner != null && pool.size() > 1) for (Iterator<Entry> iterator = pool.iterator(); iterator.hasNext();) if (iterator.next().key.equals(lastWinner.key)) iterator.remove();
        Collections.shuffle(pool, random); reel.entries.clear(); reel.entries.addAll(pool.subList(0, Math.min(18, pool.size())));
        // celebration is set to 1 to stop any running sparks. chosen indexes into the reel
        // entries, not the pool.
        reel.offset = 0; reel.celebration = 1; int chosen = random.nextInt(reel.entries.size()); final Entry result = reel.entries.get(chosen);
        reel.preload(); requestImage(result);
        // Filters are disabled so the pool cannot change mid-spin.
        spinning = true; selected = null; details.setVisibility(View.GONE); roll.setText("Le hasard est en jeu…"); roll.setAlpha(1); for (Button button : filters.values()) button.setEnabled(false); styleFilters();
        kicker.setText("LE HASARD EST EN JEU"); title.setText("Les dés sont jetés."); meta.setText("Quelle sera votre prochaine découverte ?");
        // The offset runs three full laps plus chosen. With 18 entries and chosen 5, it ends at
        // 59, and 59 mod 18 is 5, so the result sits in the centre slot.
        spinAnimation = ValueAnimator.ofFloat(0, reel.entries.size() * 3f + chosen); spinAnimation.setDuration(4300);
        // Ease-out quartic. At half the time, the reel has already covered 93.75 percent of the
        // distance.
        spinAnimation.setInterpolator(progress -> 1f - (float) Math.pow(1f - progress, 4));
        // energy falls from 1 to 0 and drives the speed lines. The dice phase runs to 7 full
        // turns.
        spinAnimation.addUpdateListener(animation -> { reel.offset = (float) animation.getAnimatedValue(); reel.energy = 1f - animation.getAnimatedFraction(); dice.phase = animation.getAnimatedFraction() * 7f; dice.invalidateSelf(); reel.invalidate(); });
        // Cancelling also triggers onAnimationEnd, so the cancelled flag stops onStop or onDestroy
        // from revealing the result.
        spinAnimation.addListener(new AnimatorListenerAdapter() { private boolean cancelled; @Override public void onAnimationCancel(Animator animation) { cancelled = true; } @Override public void onAnimationEnd(Animator animation) { if (!cancelled && !disposed && !isFinishing()) reveal(result); } }); spinAnimation.start();
    }
    private void reveal(Entry result) {
        // Setting selected switches the Reel's glow and frame to the winner colours.
        spinning = false; selected = result; lastWinner = result; reel.energy = 0; dice.phase = 0; dice.invalidateSelf(); for (Button button : filters.values()) button.setEnabled(true); styleFilters();
        roll.setText("Relancer les dés"); details.setVisibility(View.VISIBLE); kicker.setText("LE HASARD A CHOISI"); title.setText(result.title);
        // The year comes from "_year", then "year", then HomeCatalog.year applied to the title. An
        // empty result leaves only the type in meta.
        String year = result.row.optString("_year", result.row.optString("year", HomeCatalog.year(Session.name(result.row))));
        meta.setText((result.kind.equals("movie") ? "FILM" : "SÉRIE") + (year.isEmpty() ? "" : "  ·  " + year));
        title.setAlpha(0); title.setTranslationY(px(12)); title.animate().alpha(1).translationY(0).setDuration(350).start();
        // celebration rises from 0 to 1 over 1.1 seconds. The Reel draws sparks only while it is
        // below 1.
        revealAnimation = ValueAnimator.ofFloat(0, 1); revealAnimation.setDuration(1100); revealAnimation.addUpdateListener(animation -> { reel.celebration = (float) animation.getAnimatedValue(); reel.invalidate(); }); revealAnimation.start();
    }
    /**
     * Skips entries with no URL, entries inside their retry delay, images already cached, and URLs
     * already in flight. A failed load waits 30 seconds before another try.
     */
    private void requestImage(final Entry entry) {
        final String target = entry.url;
        if (disposed || target.isEmpty() || SystemClock.elapsedRealtime() < entry.retryAfter || ArtworkCache.peek(entry.imageKey) != null || !requestedImages.add(target)) return;
        images.execute(() -> { Bitmap loaded = null; try { if (!disposed) loaded = ArtworkCache.load(this, target, 480); } catch (Exception ignored) {} final boolean ready = loaded != null;
            runOnUiThread(() -> { requestedImages.remove(target); entry.retryAfter = ready ? 0 : SystemClock.elapsedRealtime() + 30_000; if (!disposed && ready) reel.invalidate(); }); });
    }
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode(); View focus = getCurrentFocus();
        // Left always returns to roll. Right moves to details only when details is visible. Both
        // key-down and key-up are consumed, but only key-down moves focus.
        if ((key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) && (focus == roll || focus == details)) { if (event.getAction() == KeyEvent.ACTION_DOWN && (key == KeyEvent.KEYCODE_DPAD_LEFT || details.getVisibility() == View.VISIBLE)) (key == KeyEvent.KEYCODE_DPAD_LEFT ? roll : details).requestFocus(); return true; }
        // The target index is clamped, so left on "Tout" and right on "Séries" keep focus in
        // place. The filters are locked during a spin.
        if ((key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT) && filters.containsValue(focus)) { if (event.getAction() == KeyEvent.ACTION_DOWN && !spinning) { List<Button> buttons = new ArrayList<>(filters.values()); int next = buttons.indexOf(focus) + (key == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1); buttons.get(Math.max(0, Math.min(buttons.size() - 1, next))).requestFocus(); } return true; }
        // Up focuses the active filter's button rather than the nearest one.
        if (key == KeyEvent.KEYCODE_DPAD_UP && (focus == roll || focus == details)) { if (event.getAction() == KeyEvent.ACTION_DOWN && !spinning) filters.get(filter).requestFocus(); return true; }
        // Down reaches roll only while it is enabled. Otherwise the key is consumed and focus
        // stays.
        if (key == KeyEvent.KEYCODE_DPAD_DOWN && filters.containsValue(focus)) { if (event.getAction() == KeyEvent.ACTION_DOWN && roll.isEnabled()) roll.requestFocus(); return true; }
        return super.dispatchKeyEvent(event);
    }
    @Override public void onBackPressed() { if (getIntent().getBooleanExtra("return_navigation", false)) setResult(RESULT_OK, new Intent().putExtra("open_navigation", true)); finish(); NavigationMotion.pages(this); }
    /**
     * A scope change made elsewhere closes this screen instead of showing results for the old
     * scope.
     */
    @Override protected void onResume() { super.onResume(); visible = true; if (scope != null && !scope.equals(Session.scope)) { finish(); return; } refresh(); }
    @Override protected void onPause() { visible = false; super.onPause(); }
    /**
     * A spin interrupted by leaving the screen is dropped without a reveal, and the filters are
     * unlocked. spinAnimation is set whenever spinning is true.
     */
    @Override protected void onStop() { super.onStop(); if (spinning) { spinAnimation.cancel(); spinning = false; selected = null; reel.offset = 0; reel.energy = 0; for (Button button : filters.values()) button.setEnabled(true); styleFilters(); refresh(); } }
    /**
     * disposed is set first so background tasks and queued UI callbacks stop doing work.
     */
    @Override protected void onDestroy() { disposed = true; if (spinAnimation != null) spinAnimation.cancel(); if (revealAnimation != null) revealAnimation.cancel(); catalog.shutdownNow(); images.shutdownNow(); super.onDestroy(); }

    /**
     * key (kind plus id) drives deduplication and the last-winner check. The image falls back to
     * HomeCatalog.artwork. Titles over 23 characters show 22 characters plus an ellipsis. drawCard
     * fills placeholderShader lazily. requestImage sets retryAfter.
     */
    private static final class Entry { final JSONObject row; final String kind, title, key, url, imageKey, displayTitle, initial; Shader placeholderShader; long retryAfter; Entry(JSONObject value, String kindValue) { row = value; kind = kindValue; title = HomeCatalog.searchTitle(value.optString("_title", Session.name(value))); key = kindValue + ":" + Session.id(value); String image = Session.image(value); url = image.isEmpty() ? HomeCatalog.artwork(value) : image; imageKey = ArtworkCache.key(url, 480); displayTitle = title.length() > 23 ? title.substring(0, 22) + "…" : title; initial = title.isEmpty() ? "?" : title.substring(0, 1).toUpperCase(Locale.ROOT); } }

    /**
     * Draws the whole carousel. offset is measured in cards: its integer part picks the centre
     * entry and its fraction slides the cards sideways.
     */
    private final class Reel extends View {
        final List<Entry> entries = new ArrayList<>(); final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path path = new Path(); final Camera camera = new Camera(); final Matrix cameraMatrix = new Matrix(); final RectF cardBounds = new RectF(); final Rect bitmapSource = new Rect();
        /**
         * Cards are drawn from the far ends inward, so the card nearest the centre draws last and
         * sits on top. Past half a step, position 1 is nearest, so orderRight ends on it.
         */
        final int[] orderLeft = {-7, 7, -6, 6, -5, 5, -4, 4, -3, 3, -2, 2, -1, 1, 0}; final int[] orderRight = {-7, -6, 7, -5, 6, -4, 5, -3, 4, -2, 3, -1, 2, 0, 1};
        float offset, energy, celebration = 1; Shader background, glowIdle, glowWinner, leftFade, rightFade, posterShade;
        final float[] sparkX = new float[44], sparkY = new float[44], starX = new float[38], starY = new float[38], starRadius = new float[38];
        /**
         * Spark directions step by a fixed angle around the unit circle. Star positions wrap
         * within the 1280 by 460 design area, offset 120 from the top, then are scaled.
         */
        Reel() { super(RandomActivity.this); setLayerType(View.LAYER_TYPE_HARDWARE, null); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); paint.setTypeface(Typeface.DEFAULT_BOLD); for (int i = 0; i < sparkX.length; i++) { double angle = i * 2.39996; sparkX[i] = (float) Math.cos(angle); sparkY[i] = (float) Math.sin(angle); } for (int i = 0; i < starX.length; i++) { starX[i] = ((i * 157.3f) % 1280f) * scale; starY[i] = (120f + (i * 83.7f) % 460f) * scale; starRadius[i] = px(i % 4 == 0 ? 1.4f : .7f); } }
        /**
         * The gradients depend on the view size, so they are rebuilt here. onDraw draws nothing
         * until background exists.
         */
        @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); if (width <= 0 || height <= 0) return; float cx = width / 2f, cy = height * .45f; background = new LinearGradient(0, 0, width, height, new int[]{0xFF172D23, 0xFF0C1711, 0xFF090D0B}, null, Shader.TileMode.CLAMP); glowIdle = new RadialGradient(cx, cy, px(420), new int[]{0x63413C24, 0x282D4C37, 0x00101914}, null, Shader.TileMode.CLAMP); glowWinner = new RadialGradient(cx, cy, px(420), new int[]{0x775E3029, 0x282D4C37, 0x00101914}, null, Shader.TileMode.CLAMP); leftFade = new LinearGradient(0, 0, px(190), 0, new int[]{0xFF0B160F, 0x000B160F}, null, Shader.TileMode.CLAMP); rightFade = new LinearGradient(width - px(190), 0, width, 0, new int[]{0x0009110C, 0xFF09110C}, null, Shader.TileMode.CLAMP); posterShade = new LinearGradient(0, px(260) * .08f, 0, px(260) / 2f, new int[]{0x00000000, 0xEE07100A}, null, Shader.TileMode.CLAMP); }
        /**
         * Requests artwork starting three entries before index 0. With 18 entries, the order is
         * 15, 16, 17, 0, 1, and so on.
         */
        void preload() { for (int i = 0; i < entries.size(); i++) { int index = Math.floorMod(i - 3, entries.size()); requestImage(entries.get(index)); } }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); if (background == null) return; int width = getWidth(), height = getHeight(); float cx = width / 2f, cy = height * .45f;
            paint.setShader(background); canvas.drawRect(0, 0, width, height, paint); paint.setShader(selected == null ? glowIdle : glowWinner); canvas.drawRect(0, 0, width, height, paint); paint.setShader(null);
            for (int i = 0; i < starX.length; i++) { paint.setColor(0x285D8D70); canvas.drawCircle(starX[i], starY[i], starRadius[i], paint); }
            float cardW = px(176), cardH = px(260), gap = px(122); int base = (int) Math.floor(offset); float fraction = offset - base;
            // An empty reel shows five dim placeholder slots instead of cards.
            if (entries.isEmpty()) for (int i = -2; i <= 2; i++) { paint.setColor(0x34425C48); cardBounds.set(cx + i * gap - cardW / 2, cy - cardH / 2, cx + i * gap + cardW / 2, cy + cardH / 2); canvas.drawRoundRect(cardBounds, px(14), px(14), paint); } else {
                int[] order = fraction < .5f ? orderLeft : orderRight;
                // Spacing grows with the log of the distance: a relative value of 1 lands one gap
                // out, 3 lands two gaps out. Cards beyond 6.8 are skipped. The double modulo wraps
                // negative indexes.
                for (int position : order) { float relative = position - fraction; if (Math.abs(relative) > 6.8f) continue; Entry entry = entries.get(((base + position) % entries.size() + entries.size()) % entries.size()); float x = cx + Math.signum(relative) * (float) (Math.log1p(Math.abs(relative)) * gap / Math.log(2)), y = cy + px(5) * Math.abs(relative); drawCard(canvas, entry, x, y, cardW, cardH, relative); }
            }
            // Speed lines fade and draw back toward the centre as energy falls.
            if (spinning) { paint.setStrokeWidth(px(1)); for (int i = 0; i < 14; i++) { paint.setColor(Color.argb((int) (energy * 50), 192, 112, 93)); float y = cy - px(110) + px(i * 17); canvas.drawLine(cx - px(540), y, cx - px(300) - px(energy * 80), y, paint); canvas.drawLine(cx + px(300) + px(energy * 80), y, cx + px(540), y, paint); } }
            // The frame marks the centre slot. It is red-orange while idle and white once a winner
            // is selected.
            paint.setShader(null); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(px(2)); paint.setColor(selected == null ? 0xFFDD6B52 : WHITE); canvas.drawRoundRect(cx - cardW / 2 - px(7), cy - cardH / 2 - px(7), cx + cardW / 2 + px(7), cy + cardH / 2 + px(7), px(18), px(18), paint);
            paint.setStyle(Paint.Style.FILL); paint.setColor(RED); path.reset(); path.moveTo(cx - px(6), cy - cardH / 2 - px(21)); path.lineTo(cx + px(6), cy - cardH / 2 - px(21)); path.lineTo(cx, cy - cardH / 2 - px(13)); path.close(); canvas.drawPath(path, paint);
            // The edge fades are drawn after the cards so that the outer cards fade into the
            // background.
            paint.setShader(leftFade); canvas.drawRect(0, 0, px(190), height, paint); paint.setShader(rightFade); canvas.drawRect(width - px(190), 0, width, height, paint); paint.setShader(null);
            // Each spark moves outward with celebration and drops by a term in celebration squared
            // as it fades. For spark 2, i * 37 % 170 is 74, so its distance is px(184) times
            // celebration.
            if (celebration < 1) { for (int i = 0; i < sparkX.length; i++) { float distance = px(110 + i * 37 % 170) * celebration, x = cx + sparkX[i] * distance, y = cy + sparkY[i] * distance + px(85) * celebration * celebration; int color = i % 3 == 0 ? 0xFFDF6A52 : i % 3 == 1 ? 0xFFB4CDA5 : WHITE; paint.setColor(color); paint.setAlpha((int) ((1 - celebration) * 230)); canvas.drawCircle(x, y, px(1 + i % 3), paint); }
            paint.setAlpha(255); }
        }
        /**
         * At a relative distance of 2, a card is scaled 0.8 and drawn at 0.79 opacity. The limits
         * are 0.48 and 0.30.
         */
        private void drawCard(Canvas canvas, Entry entry, float x, float y, float width, float height, float relative) {
            float cardScale = Math.max(.48f, 1 - Math.abs(relative) * .10f), opacity = Math.max(.30f, 1 - Math.abs(relative) * .105f);
            // The camera tilts each card around its vertical axis in proportion to its distance,
            // then a small in-plane rotation is added.
            canvas.save(); canvas.translate(x, y); canvas.scale(cardScale, cardScale); camera.save(); camera.rotateY(-relative * 8f); camera.getMatrix(cameraMatrix); camera.restore(); canvas.concat(cameraMatrix); canvas.rotate(relative * 1.8f);
            cardBounds.set(-width / 2, -height / 2, width / 2, height / 2); path.reset(); path.addRoundRect(cardBounds, px(13), px(13), Path.Direction.CW); canvas.clipPath(path);
            // The placeholder colour is derived from the title's hash, giving red 35 to 72, green
            // 48 to 82 and blue 42 to 70.
            if (entry.placeholderShader == null) { int hash = entry.title.hashCode(), red = 35 + Math.abs(hash % 38), green = 48 + Math.abs(hash % 35), blue = 42 + Math.abs(hash % 29); entry.placeholderShader = new LinearGradient(0, -height / 2, width, height / 2, new int[]{Color.rgb(red, green, blue), 0xFF14221A}, null, Shader.TileMode.CLAMP); }
            paint.setAlpha(255); paint.setShader(entry.placeholderShader); canvas.drawRect(cardBounds, paint); paint.setShader(null);
            Bitmap bitmap = ArtworkCache.peek(entry.imageKey);
            // Center-crop. For a 176 by 260 card and a 480 by 720 bitmap, factor is 0.3667 and the
            // source is 480 by 709, which trims about 5 pixels from the top and bottom.
            if (bitmap != null) { float factor = Math.max(width / bitmap.getWidth(), height / bitmap.getHeight()), sourceW = width / factor, sourceH = height / factor; bitmapSource.set(Math.round((bitmap.getWidth() - sourceW) / 2), Math.round((bitmap.getHeight() - sourceH) / 2), Math.round((bitmap.getWidth() + sourceW) / 2), Math.round((bitmap.getHeight() + sourceH) / 2)); imagePaint.setAlpha((int) (opacity * 255)); canvas.drawBitmap(bitmap, bitmapSource, cardBounds, imagePaint); }
            else { requestImage(entry); paint.setColor(0x6684A38C); paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(px(57)); canvas.drawText(entry.initial, 0, px(12), paint); }
            paint.setShader(posterShade); canvas.drawRect(cardBounds, paint); paint.setShader(null);
            // Dark badge behind the FILM or SÉRIE label.
            paint.setColor(0xC9101914); canvas.drawRoundRect(-width / 2 + px(10), -height / 2 + px(10), -width / 2 + px(65), -height / 2 + px(30), px(6), px(6), paint);
            paint.setTextAlign(Paint.Align.LEFT); paint.setTextSize(px(9)); paint.setColor(WHITE); paint.setAlpha((int) (opacity * 255)); canvas.drawText(entry.kind.equals("movie") ? "FILM" : "SÉRIE", -width / 2 + px(18), -height / 2 + px(24), paint);
            paint.setTextSize(px(12)); canvas.drawText(entry.displayTitle, -width / 2 + px(12), height / 2 - px(17), paint); paint.setAlpha(255); canvas.restore();
        }
    }

    /**
     * The dice icon on the roll button. The roll focus listener sets color. The spin sets phase
     * and redraws.
     */
    private final class Dice extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); int color = WHITE; float phase;
        @Override public void draw(Canvas canvas) {
            Rect r = getBounds(); float size = Math.min(r.width() * .62f, r.height() * .76f);
            // At rest the dice show 5 and 3. While spinning, the faces follow the phase: at phase
            // 1, the first die shows (13 mod 6) + 1 = 2.
            drawDie(canvas, r.left + r.width() * .32f, r.top + r.height() * .59f, size, -17 + phase * 360, spinning ? (int) (phase * 13) % 6 + 1 : 5);
            drawDie(canvas, r.left + r.width() * .72f, r.top + r.height() * .34f, size * .82f, 16 - phase * 360, spinning ? (int) (phase * 11) % 6 + 1 : 3);
        }
        private void drawDie(Canvas canvas, float cx, float cy, float size, float rotation, int value) {
            // A faint shadow is drawn slightly offset below the die. The pips use BG on a white
            // die and WHITE on a red one.
            canvas.save(); canvas.translate(cx, cy); canvas.rotate(rotation); float half = size * .4f; paint.setColor(0x40201914); canvas.drawRoundRect(-half + px(1), -half + px(2), half + px(1), half + px(2), size * .13f, size * .13f, paint); paint.setColor(color); canvas.drawRoundRect(-half, -half, half, half, size * .13f, size * .13f, paint); paint.setColor(color == WHITE ? BG : WHITE); float gap = half * .48f, radius = size * .057f;
            // Odd values get the centre pip, 2 and up get one diagonal, 4 and up the other, and 6
            // adds the middle pair.
            if (value % 2 == 1) canvas.drawCircle(0, 0, radius, paint);
            if (value >= 2) { canvas.drawCircle(-gap, -gap, radius, paint); canvas.drawCircle(gap, gap, radius, paint); }
            if (value >= 4) { canvas.drawCircle(-gap, gap, radius, paint); canvas.drawCircle(gap, -gap, radius, paint); }
            if (value == 6) { canvas.drawCircle(-gap, 0, radius, paint); canvas.drawCircle(gap, 0, radius, paint); }
            canvas.restore();
        }
        /**
         * PixelFormat.TRANSLUCENT matches the dice's transparent corners around the rounded faces.
         */
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); } @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); } @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
