/*
 * Builds a live-TV guide screen: a top bar with the group name and a clock, a preview player
 * beside the selected programme's details, an hour ruler, and a grid of up to seven channel rows,
 * each followed by programme cells spread over three hours. At creation a worker thread loads the
 * categories; loadGroup then fetches a group's channels, render rebuilds the visible rows, and
 * each row fetches its programme listing into a bounded cache before fill splits the timeline into
 * cells. A shared generation counter lets background results that come back after the grid has
 * been rebuilt be dropped, and previewGeneration does the same for preview tuning. Choosing a
 * channel starts PlayerActivity; a healthy preview player can be parked in LivePlayerHandoff and
 * reclaimed on return through an owner id that is kept across saved instance state.
 */
package net.elrelia.xtream;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends Activity {
    /**
     * Length of one timeline slot (30 minutes); the visible timeline spans WINDOWS of these, 6 ×
     * 30 = 180 minutes, and start is kept on multiples of it until the left or right edge keys
     * shift it.
     */
    private static final int WINDOW_MS = 30 * 60_000;
    private static final int WINDOWS = 6;
    /**
     * Number of channel rows per page; page holds the index in filtered of the first visible row,
     * not a page number.
     */
    private static final int ROWS = 7;
    private static final int REQUEST_PLAYER = 41;
    /**
     * Logo downloads get their own two-thread pool, so they queue separately from the catalog and
     * EPG requests on worker.
     */
    private final ExecutorService artwork = Executors.newFixedThreadPool(2);
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * Programme lists keyed by channel id, in insertion order; removeEldestEntry drops the oldest
     * inserted channel as soon as a put makes the map hold more than 56 entries.
     */
    private final Map<String, List<EpgEntry>> cache =
            new LinkedHashMap<String, List<EpgEntry>>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<EpgEntry>> eldest) {
                    return size() > 56;
                }
            };
    private LinearLayout root;
    private TextView group;
    private TextView clock;
    private TextView title;
    private TextView detail;
    private TextView description;
    private TextView status;
    private LinearLayout hours;
    private LinearLayout grid;
    private ProgressBar progress;
    /**
     * Categories as returned by the provider; groups() lists them after the favorites
     * pseudo-group.
     */
    private List<JSONObject> categories = new ArrayList<>();
    /**
     * Every channel of the active group, sorted by num; filtered is the subset the grid draws rows
     * from, which search() may narrow.
     */
    private List<JSONObject> channels = new ArrayList<>();
    private List<JSONObject> filtered = new ArrayList<>();
    private ExoPlayer player;
    private PlayerView preview;
    private PreviewPlaybackDiagnostics previewDiagnostics;
    /**
     * Channel currently shown in the preview or last sent to PlayerActivity; onStart retunes it if
     * nothing could be reclaimed.
     */
    private JSONObject tuned;
    private int page = 0;
    /**
     * Volatile because worker and artwork threads read it to decide whether their result is stale;
     * loadGroup, render and onDestroy increment it.
     */
    private volatile int generation = 0;
    /**
     * Left edge of the timeline in epoch ms, starting at the current half-hour slot.
     */
    private long start = nowWindow();
    private String zone = TimeZone.getDefault().getID();
    private JSONObject activeGroup;
    /**
     * Request to move focus once render has built the rows: restoreRow is the row offset within
     * the page and restoreX the screen x to match against.
     */
    private boolean restoreRowFocus;
    private int restoreRow;
    private float restoreX;
    private Dialog groupPanel;
    private Dialog channelOptions;
    private Dialog usageGuide;
    /**
     * Incremented by tune, release and launch, so an asynchronous tune that finishes after a newer
     * tune or a release does nothing.
     */
    private long previewGeneration;
    /**
     * Set in onStop so that onStart restarts the clock and the preview only after a real stop; the
     * first start relies on onCreate having already run tick.
     */
    private boolean stopped;
    /**
     * Identifies this activity instance to LivePlayerHandoff; onCreate restores it from saved
     * state so a recreated activity can still claim the player it parked.
     */
    private String liveHandoffOwner = UUID.randomUUID().toString();
    private Player.Listener previewListener;
    // Start of the current half-hour slot.
    private static long nowWindow() {
        // Integer division floors the epoch time to a multiple of 1,800,000 ms, so 10:47:12 UTC
        // becomes 10:30:00 UTC.
        return System.currentTimeMillis() / WINDOW_MS * WINDOW_MS;
    }
    private final Handler ticker = new Handler(Looper.getMainLooper());
    /**
     * Writes the date and time into the clock and reposts itself every 30 seconds; onStop removes
     * it and onStart runs it again.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (clock != null) {
                clock.setText(format(System.currentTimeMillis(), "EEEE d MMMM") + "\n" +
                        format(System.currentTimeMillis(), "HH:mm"));
            }
            ticker.postDelayed(this, 30_000);
        }
    };

    /**
     * Scales a design value laid out for a 1280-pixel-wide screen to the real width; on a
     * 1920-pixel display u(38) = round(38 × 1.5) = 57 pixels.
     */
    private int u(float value) { return Math.round(value * getResources().getDisplayMetrics().widthPixels / 1280f); }
    private GradientDrawable bg(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(u(radius));
        return drawable;
    }
    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(size));
        view.setTextColor(color);
        return view;
    }
    /**
     * Shared button style: focus swaps to a light background with dark text, a click runs the
     * action. render, addCell and groups later replace this focus listener with their own.
     */
    private Button button(CharSequence value, Runnable action) {
        Button button = new Button(this);
        button.setText(value);
        button.setAllCaps(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(15));
        button.setTextColor(0xfff6f6f3);
        button.setPadding(u(14), 0, u(14), 0);
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setBackground(bg(0xff1c2922, 8));
        button.setOnClickListener(v -> action.run());
        button.setOnFocusChangeListener((v, focused) -> {
            button.setBackground(bg(focused ? 0xfff6f6f3 : 0xff1c2922, 8));
            button.setTextColor(focused ? 0xff101914 : 0xfff6f6f3);
        });
        return button;
    }
    private LinearLayout line() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }
    /**
     * Creates a new formatter on each call, using Canadian French names and the device's default
     * time zone; the provider zone read in onCreate is not used here.
     */
    private String format(long ms, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CANADA_FRENCH).format(new Date(ms));
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Keeps the same handoff owner across recreation so a player parked before the restart can
        // still be claimed.
        if (saved != null) {
            liveHandoffOwner = saved.getString("live_handoff_owner", liveHandoffOwner);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Everything below calls Session.client, so without a session the screen closes before
        // building any views.
        if (Session.client == null) { finish(); return; }
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(u(38), u(14), u(38), u(14));
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff111b15, 0xff070c09}));
        setContentView(root);

        LinearLayout nav = line();
        root.addView(nav, new LinearLayout.LayoutParams(-1, u(60)));
        NavigationBrand.pageTitle(this, nav, "TV en direct");
        TextView separator = text("·", 21, 0xff657b6c);
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(u(36), -1);
        NavigationBrand.alignPageText(this, separator);
        separator.setGravity(Gravity.CENTER);
        nav.addView(separator, separatorParams);
        group = text("", 17, 0xffa8b9ac);
        NavigationBrand.alignPageText(this, group);
        group.setEllipsize(TextUtils.TruncateAt.END);
        group.setMaxWidth(u(330));
        nav.addView(group, new LinearLayout.LayoutParams(-2, -2));
        View spacer = new View(this);
        nav.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        clock = text("", 18, 0xffe4e9e4);
        clock.setGravity(Gravity.RIGHT);
        nav.addView(clock);
        // Shows the time at once and schedules the next refresh.
        tick.run();

        LinearLayout previewArea = line();
        previewArea.setGravity(Gravity.TOP);
        root.addView(previewArea, new LinearLayout.LayoutParams(-1, u(252)));
        preview = new PlayerView(this);
        preview.setUseController(false);
        preview.setKeepContentOnPlayerReset(true);
        preview.setContentDescription("Aperçu TV : ouvrir en plein écran");
        preview.setFocusable(true);
        // A null entry means live playback, which lets launch hand the running preview player over
        // instead of starting a new one.
        preview.setOnClickListener(v -> { if (tuned != null) launch(tuned, null); });
        preview.setOnFocusChangeListener((v, focused) -> preview.setAlpha(focused ? .8f : 1f));
        previewArea.addView(preview, new LinearLayout.LayoutParams(u(440), u(247)));
        LinearLayout details = new LinearLayout(this);
        details.setOrientation(LinearLayout.VERTICAL);
        details.setPadding(u(30), u(8), 0, 0);
        previewArea.addView(details, new LinearLayout.LayoutParams(0, -1, 1));
        status = text("Choisissez une chaîne", 14, 0xffc5b1a1);
        details.addView(status);
        title = text("TV en direct", 29, 0xffffffff);
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(1);
        details.addView(title);
        detail = text("", 15, 0xffc3cec5);
        detail.setPadding(0, u(12), 0, u(12));
        details.addView(detail);
        description = text("Chargement des groupes du fournisseur…", 16, 0xffaebfb2);
        description.setMaxLines(3);
        details.addView(description, new LinearLayout.LayoutParams(-1, 0, 1));
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A 0–1000 scale matching the per-mille value that select computes.
        progress.setMax(1000);
        progress.setProgressTintList(ColorStateList.valueOf(0xffa22c29));
        details.addView(progress, new LinearLayout.LayoutParams(u(220), u(6)));
        details.addView(new View(this), new LinearLayout.LayoutParams(-1, u(44)));

        hours = line();
        root.addView(hours, new LinearLayout.LayoutParams(-1, u(34)));
        grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setBackgroundColor(0xff223027);
        grid.setPadding(0, u(1), 0, 0);
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        FrameLayout bottom = new FrameLayout(this);
        root.addView(bottom, new LinearLayout.LayoutParams(-1, u(40)));
        pageLabel = text("", 13, 0xff9baa9f);
        pageLabel.setGravity(Gravity.CENTER);
        bottom.addView(pageLabel, new FrameLayout.LayoutParams(u(60), -1, Gravity.LEFT));
        TextView hint = text("↑↓ Chaînes   ·   ←→ Horaires   ·   OK : regarder   ·   Appui long OK : options   ·   Retour : groupes   ·   ◷ Rattrapage", 13, 0xff9baa9f);
        hint.setGravity(Gravity.CENTER);
        hint.setSingleLine(true);
        hint.setPadding(u(110), 0, u(110), 0);
        bottom.addView(hint, new FrameLayout.LayoutParams(-1, -1));

        // Reads the provider time zone first (on failure the device zone stays), then fetches the
        // categories off the UI thread.
        worker.execute(() -> {
            try {
                JSONObject info = Session.client.login().optJSONObject("server_info");
                if (info != null) zone = info.optString("timezone", zone);
            } catch (Exception ignored) {}
            try {
                JSONArray result = Session.client.list("get_live_categories", null, null);
                List<JSONObject> loaded = new ArrayList<>();
                // Entries that are not JSON objects are skipped.
                for (int i = 0; i < result.length(); i++) if (result.optJSONObject(i) != null) loaded.add(result.getJSONObject(i));
                runOnUiThread(() -> {
                    categories = loaded;
                    // Picks the starting group by precedence: the first category, then the first
                    // whose name mentions Québec (or Canada on a MAC session), then the saved
                    // group id, then the favorites pseudo-group if that was saved.
                    if (!loaded.isEmpty()) {
                        JSONObject first = loaded.get(0);
                        for (JSONObject item : loaded) {
                            String name = item.optString("category_name").toLowerCase(Locale.ROOT);
                            if (name.contains("quebec") || name.contains("québec") || (Session.client.isMac() && name.contains("canada"))) { first = item; break; }
                        }
                        // Same key loadGroup writes, so the last chosen group reopens next time.
                        String savedGroup = getSharedPreferences("library", MODE_PRIVATE)
                                .getString("guide:" + Session.scope + ":group", "");
                        for (JSONObject item : loaded) if (savedGroup.equals(item.optString("category_id"))) { first = item; break; }
                        if ("__favorites__".equals(savedGroup)) try {
                            first = new JSONObject().put("category_id", savedGroup).put("category_name", "♥ Favoris");
                        } catch (JSONException ignored) {}
                        loadGroup(first);
                    } else description.setText("Aucun groupe fourni par le service.");
                });
            } catch (Exception failure) {
                // On failure categories stays empty, so the groups panel shows only favorites and
                // the loading note.
                runOnUiThread(() -> description.setText("Groupes indisponibles. Retour permet de réessayer."));
            }
        });
    }
    private TextView pageLabel;
    /**
     * Scales against a 1440-pixel design width, unlike u, and sizes only the groups panel.
     */
    private int navUnit(float value) { return Math.round(value * getResources().getDisplayMetrics().widthPixels / 1440f); }
    private GradientDrawable navItemBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(navUnit(12));
        return drawable;
    }

    /**
     * Shows the left-side group panel: favorites first, then every category; choosing one loads
     * it. Back, Left or cancelling finishes this screen with an open_navigation result, while
     * Right closes the panel and returns focus to where it was.
     */
    private void groups() {
        // Opening the panel again while it is showing would stack a second dialog.
        if (groupPanel != null && groupPanel.isShowing()) return;
        // Captured before the dialog takes focus, so Right can put focus back on the guide.
        View categoryOrigin = getCurrentFocus();
        groupPanel = new NavigationDialog(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(navUnit(24), navUnit(30), navUnit(24), navUnit(20));
        layout.setBackgroundColor(0xf5101914);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.loomi_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoParams = NavigationBrand.layout(this, true);
        logoParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout.addView(logo, logoParams);
        logo.setContentDescription("Loomi");
        View logoSpacer = new View(this);
        layout.addView(logoSpacer, new LinearLayout.LayoutParams(-1, navUnit(24)));
        NavigationBrand.sectionHeading(this, layout, "TV EN DIRECT");
        ScrollView scroll = new ScrollView(this); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list);
        layout.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        NavigationBrand.categoryHints(this, layout);
        List<JSONObject> items = new ArrayList<>();
        JSONObject favorites = new JSONObject();
        try {
            favorites.put("category_id", "__favorites__");
            favorites.put("category_name", "♥ Favoris");
        } catch (JSONException impossible) {
            // put cannot fail for these string values, so a failure is rethrown unchecked rather
            // than handled.
            throw new IllegalStateException(impossible);
        }
        items.add(favorites);
        items.addAll(categories);
        for (JSONObject item : items) {
            Button category = button(item.optString("category_name", "Groupe"), () -> {
                groupPanel.dismiss();
                loadGroup(item);
            });
            category.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
            category.setTextSize(TypedValue.COMPLEX_UNIT_PX, navUnit(17));
            category.setPadding(navUnit(16), 0, navUnit(12), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) category.setDefaultFocusHighlightEnabled(false);
            category.setBackground(navItemBackground(0x00000000));
            category.setOnFocusChangeListener((v, focused) -> {
                category.setBackground(navItemBackground(focused ? 0xfff6f6f3 : 0x00000000));
                category.setTextColor(focused ? 0xff101914 : 0xfff6f6f3);
            });
            category.setSingleLine(true); category.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-1, navUnit(43));
            itemParams.bottomMargin = navUnit(6);
            list.addView(category, itemParams);
        }
        // Favorites are listed even before categories arrive; this note fills the space below
        // them.
        if (categories.isEmpty()) list.addView(text("Les groupes sont en cours de chargement.", 16, 0xffb7c7bb));
        groupPanel.setContentView(layout);
        groupPanel.setCanceledOnTouchOutside(false);
        groupPanel.setOnCancelListener(dialog -> {
            setResult(RESULT_OK, new Intent().putExtra("open_navigation", true));
            finish();
            NavigationMotion.pages(this);
        });
        groupPanel.setOnKeyListener((dialog, keyCode, event) -> {
            // Right is consumed on both key down and key up so neither reaches the guide; the
            // panel closes only on release.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                    if (categoryOrigin != null && categoryOrigin.isAttachedToWindow()) categoryOrigin.requestFocus();
                }
                return true;
            }
            // Other keys fall through so Up and Down still move focus within the list.
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                setResult(RESULT_OK, new Intent().putExtra("open_navigation", true));
                finish();
                NavigationMotion.pages(this);
            }
            return true;
        });
        Window dialogWindow = groupPanel.getWindow();
        if (dialogWindow != null) {
            NavigationMotion.window(dialogWindow);
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams parameters = dialogWindow.getAttributes();
            parameters.dimAmount = 0.59607846f;
            dialogWindow.setAttributes(parameters);
            dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
        }
        groupPanel.show();
        // Sets the panel to 300 nav units wide and full height once the window has been shown.
        if (dialogWindow != null) dialogWindow.setLayout(navUnit(300), -1);
        // Child 0 is always the favorites button, which is added before any category.
        list.getChildAt(0).requestFocusFromTouch();
    }

    /**
     * Switches the grid to a group: saves the group id, reads the channel remembered for it,
     * clears the grid, loads channels on a worker, then on the UI thread sorts them, resets search
     * and paging, places the remembered channel on screen and tunes it.
     */
    private void loadGroup(JSONObject item) {
        activeGroup = item;
        String groupId = item.optString("category_id");
        getSharedPreferences("library", MODE_PRIVATE).edit()
                .putString("guide:" + Session.scope + ":group", groupId).apply();
        String rememberedChannel = getSharedPreferences("library", MODE_PRIVATE)
                .getString("guide:" + Session.scope + ":channel:" + groupId, "");
        // Any later loadGroup or render raises generation, which makes this load's result be
        // dropped.
        int token = ++generation;
        group.setText(item.optString("category_name"));
        description.setText("Chargement des chaînes…");
        grid.removeAllViews();
        worker.execute(() -> {
            try {
                List<JSONObject> loaded;
                // Favorites come from every preference whose key starts with fav:<scope>:live: and
                // holds a JSON string; unparsable ones are skipped, and the order is fixed by the
                // sort below.
                if ("__favorites__".equals(item.optString("category_id"))) {
                    loaded = new ArrayList<>();
                    SharedPreferences library = getSharedPreferences("library", MODE_PRIVATE);
                    String prefix = "fav:" + Session.scope + ":live:";
                    for (Map.Entry<String, ?> entry : library.getAll().entrySet()) {
                        if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String)
                            try { loaded.add(new JSONObject((String) entry.getValue())); } catch (JSONException ignored) {}
                    }
                } else {
                    loaded = CatalogReader.load(Session.client, "get_live_streams", "category_id", item.optString("category_id"));
                }
                runOnUiThread(() -> {
                    if (token != generation || isFinishing()) return;
                    // Ascending channel number; a missing num reads as 0, so such channels sort
                    // first.
                    Collections.sort(loaded, (a, b) -> Integer.compare(a.optInt("num"), b.optInt("num")));
                    channels = loaded; filtered = new ArrayList<>(loaded); Session.live = new ArrayList<>(loaded); page = 0;
                    restoreRowFocus = true;
                    restoreRow = 0;
                    // Any search is cleared, and this x lies in the channel column, so focus falls
                    // on a channel name rather than a programme cell.
                    restoreX = u(120);
                    JSONObject rememberedItem = null;
                    for (int i = 0; i < loaded.size(); i++) {
                        if (Session.id(loaded.get(i)).equals(rememberedChannel)) {
                            // Scrolls so the remembered channel is visible without leaving a short
                            // last page: with 20 channels and the channel at index 17, page =
                            // min(17, 13) = 13 and restoreRow = 4; with 5 channels, page stays 0.
                            page = Math.min(i, Math.max(0, loaded.size() - ROWS));
                            restoreRow = i - page;
                            rememberedItem = loaded.get(i);
                            break;
                        }
                    }
                    render();
                    // Only a remembered channel starts the preview automatically; otherwise the
                    // user is asked to choose.
                    if (rememberedItem != null) tune(rememberedItem);
                    else description.setText(loaded.isEmpty() ? "Aucune chaîne dans ce groupe." : "Choisissez une chaîne pour la regarder.");
                });
            } catch (Exception failure) {
                // The error is shown only if no newer load or render has replaced this one.
                runOnUiThread(() -> { if (token == generation) description.setText("Impossible de charger ce groupe. Réessayez dans Groupes."); });
            }
        });
    }

    /**
     * Narrows filtered to channels of the current group whose name contains the query, ignoring
     * case; an empty query matches all of them, and "Tout afficher" restores the full list.
     */
    private void search() {
        EditText input = new EditText(this); input.setSingleLine(true); input.setHint("Nom d’une chaîne dans ce groupe");
        new AlertDialog.Builder(this).setTitle("Rechercher une chaîne").setView(input)
                .setPositiveButton("Rechercher", (d, w) -> {
                    String query = input.getText().toString().toLowerCase(Locale.ROOT); filtered = new ArrayList<>();
                    for (JSONObject channel : channels) if (Session.name(channel).toLowerCase(Locale.ROOT).contains(query)) filtered.add(channel);
                    page = 0; render();
                }).setNeutralButton("Tout afficher", (d, w) -> { filtered = new ArrayList<>(channels); page = 0; render(); })
                .setNegativeButton("Annuler", null).show();
    }

    /**
     * Moves the page by one row, clamped to [0, size − ROWS]; with 10 channels on page 3, moving
     * down gives min(3, 4) = 3, so nothing changes. Focus is placed back on the edge row at the
     * same x, so the list appears to scroll under a fixed focus.
     */
    private void scrollRows(int direction, View focused) {
        int target = Math.max(0, Math.min(Math.max(0, filtered.size() - ROWS), page + direction));
        if (target == page) return;
        int[] location = new int[2];
        focused.getLocationOnScreen(location);
        restoreX = location[0] + focused.getWidth() / 2f;
        restoreRow = direction > 0 ? ROWS - 1 : 0;
        restoreRowFocus = true;
        page = target;
        render();
    }

    /**
     * Row number plus name, e.g. position 4 gives "05   " before the name, with a replay mark when
     * tv_archive is 1.
     */
    private CharSequence channelLabel(JSONObject channel, int position) {
        return String.format(Locale.ROOT, "%02d   ", position + 1) + Session.name(channel) +
                (channel.optInt("tv_archive") == 1 ? "  ◷" : "");
    }

    /**
     * Opens the channel options dialog. The favorite action adds or removes the fav: key holding
     * the channel JSON, depending on the state read when the dialog opened; the extra items open
     * the search page of HomeActivity or the usage guide.
     */
    private void showChannelOptions(JSONObject channel, View anchor) {
        if (channelOptions != null && channelOptions.isShowing()) return;
        SharedPreferences library = getSharedPreferences("library", MODE_PRIVATE);
        String favoriteKey = "fav:" + Session.key("live", channel);
        boolean favorite = library.contains(favoriteKey);
        String name = Session.name(channel);
        Runnable favoriteAction = () -> {
            if (favorite) library.edit().remove(favoriteKey).apply();
            else library.edit().putString(favoriteKey, channel.toString()).apply();
            FavoriteNotice.show(this,
                    favorite ? "Chaîne retirée des favoris" : "Chaîne ajoutée aux favoris");
            // Reloads the favorites group so an added or removed channel shows at once.
            if (activeGroup != null && "__favorites__".equals(activeGroup.optString("category_id")))
                loadGroup(activeGroup);
        };
        channelOptions = FavoriteOptions.show(this, name, "live", favorite, favoriteAction,
                anchor, new String[]{"⌕  Rechercher une chaîne", "ⓘ  Guide d’utilisation"},
                new Runnable[]{() -> startActivity(new Intent(this, HomeActivity.class)
                        .putExtra("search_page", true).putExtra("search_kind", "live")
                        .putExtra("search_name", "TV en direct")),
                        () -> usageGuide = RemoteUsageGuide.show(this, anchor)});
    }

    /**
     * Key handling shared by the name button and every programme cell of a row: scrolling at the
     * top or bottom edge of the page and shifting time at the left or right end of a row.
     */
    private void followRows(View button, JSONObject channel) {
        button.setOnLongClickListener(view -> { showChannelOptions(channel, view); return true; });
        button.setOnKeyListener((view, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            // The row is found again by id on each key press, because paging may have moved it; it
            // stays −1 if it is no longer visible.
            int currentIndex = -1;
            for (int i = page; i < Math.min(page + ROWS, filtered.size()); i++)
                if (Session.id(filtered.get(i)).equals(Session.id(channel))) { currentIndex = i; break; }
            int last = Math.min(page + ROWS - 1, filtered.size() - 1);
            // Down on the last visible row scrolls only when more channels remain below it.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && currentIndex == last && currentIndex < filtered.size() - 1) {
                scrollRows(1, view);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && currentIndex == page && page > 0) {
                scrollRows(-1, view);
                return true;
            }
            // Only programme cells react to Left and Right here; any other key or view keeps the
            // default focus search.
            if (!"programme".equals(view.getTag()) || keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            ViewGroup parent = (ViewGroup) view.getParent();
            boolean moveLeft = keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
            // A cell that is not at the pressed edge of its row lets the default navigation move
            // within the row.
            if (moveLeft && parent.indexOfChild(view) != 0 || !moveLeft && parent.indexOfChild(view) != parent.getChildCount() - 1) return false;
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // Keeps the same row and screen x so that, after the shift, the cell now under that
            // position gets focus.
            restoreX = location[0] + view.getWidth() / 2f;
            restoreRow = currentIndex - page;
            restoreRowFocus = true;
            // Shift the visible timeline by 90 minutes.
            start += moveLeft ? -5_400_000L : 5_400_000L;
            render();
            return true;
        });
    }

    /**
     * Focuses the focusable inside container whose horizontal centre is closest to x; on ties the
     * first one wins, and nothing happens if there are none.
     */
    private void focusNearest(View container, float x) {
        ArrayList<View> focusable = new ArrayList<>();
        container.addFocusables(focusable, View.FOCUS_FORWARD);
        View nearest = null; float best = Float.MAX_VALUE;
        for (View option : focusable) {
            int[] location = new int[2]; option.getLocationOnScreen(location);
            float center = location[0] + option.getWidth() / 2f; float distance = Math.abs(center - x);
            if (distance < best) { best = distance; nearest = option; }
        }
        if (nearest != null) nearest.requestFocus();
    }

    /**
     * Rebuilds the hour ruler and up to ROWS rows from filtered starting at page: a logo, a name
     * button with its favorite badge, and a programme strip filled from the cache or from a worker
     * fetch. Raising generation makes logo and EPG work from the previous render drop its result.
     */
    private void render() {
        int token = ++generation; grid.removeAllViews(); hours.removeAllViews();
        // Shows the visible range, e.g. page 7 of 20 channels gives "8–14 / 20".
        pageLabel.setText(filtered.isEmpty() ? "0 chaîne" : (page + 1) + "–" + Math.min(page + ROWS, filtered.size()) + " / " + filtered.size());
        TextView ruler = text("CHAÎNES", 12, 0xff839b8b); hours.addView(ruler, new LinearLayout.LayoutParams(u(280), -1));
        for (int i = 0; i < WINDOWS; i++) { TextView hour = text(format(start + i * (long) WINDOW_MS, "HH:mm"), 13, 0xffb7c7bb); hours.addView(hour, new LinearLayout.LayoutParams(0, -1, 1)); }
        for (int row = page; row < Math.min(page + ROWS, filtered.size()); row++) {
            JSONObject channel = filtered.get(row);
            LinearLayout line = line(); line.setPadding(0, 0, 0, u(1)); line.setBackgroundColor(0xff223027);
            grid.addView(line, new LinearLayout.LayoutParams(-1, 0, 1));
            LinearLayout channelContent = line(); channelContent.setBackgroundColor(0xff0e1711);
            ImageView logo = new ImageView(this); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            channelContent.addView(logo, new LinearLayout.LayoutParams(u(60), u(32))); loadLogo(channel, logo, token);
            Button name = button(channelLabel(channel, row), () -> watchChannel(channel)); followRows(name, channel);
            name.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); name.setTypeface(null, Typeface.NORMAL);
            name.setBackgroundColor(0xff0e1711);
            // Replaces the shared focus style; focusing a channel name shows its current programme
            // from the cache.
            name.setOnFocusChangeListener((v,f)->{name.setBackgroundColor(f?0xfff6f6f3:0xff0e1711);name.setTextColor(f?0xff101914:0xfff6f6f3);if(f)select(channel,currentProgramme(channel));});
            name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END);
            channelContent.addView(name, new LinearLayout.LayoutParams(0, -1, 1));
            FrameLayout channelCell = new FrameLayout(this);
            channelCell.addView(channelContent, new FrameLayout.LayoutParams(-1, -1));
            name.setPadding(u(14), 0, u(28), 0);
            FavoriteBadge.add(channelCell, channel, "live", true);
            line.addView(channelCell, new LinearLayout.LayoutParams(u(280), -1));
            LinearLayout blocks = new LinearLayout(this) {
                @Override protected void dispatchDraw(Canvas canvas) {
                    // Marks the current time across the programme row.
                    super.dispatchDraw(canvas); float ratio = (System.currentTimeMillis() - start) / (float) (WINDOWS * WINDOW_MS);
                    if (ratio >= 0 && ratio <= 1) { Paint paint = new Paint(); paint.setColor(0xffb4594b); paint.setStrokeWidth(u(1)); canvas.drawLine(getWidth() * ratio, 0, getWidth() * ratio, getHeight(), paint); }
                }
            };
            line.addView(blocks, new LinearLayout.LayoutParams(0, -1, 1));
            // Draws at once with cached entries, or with null, which gives one "unavailable" cell
            // over the whole window until the fetch returns.
            List<EpgEntry> known = cache.get(Session.id(channel)); fill(blocks, channel, known);
            if (known == null) worker.execute(() -> {
                // Skips the request if another render happened before this task started.
                if (token != generation) return; List<EpgEntry> entries = new ArrayList<>(); boolean success = false;
                // Tries get_simple_data_table first and falls back to get_short_epg only when that
                // parses no entries; any exception leaves success false with an empty list.
                try { JSONObject result = Session.client.object("get_simple_data_table", "stream_id", Session.id(channel)); entries = EpgEntry.parse(result.optJSONArray("epg_listings")); if (entries.isEmpty()) { result = Session.client.object("get_short_epg", "stream_id", Session.id(channel)); entries = EpgEntry.parse(result.optJSONArray("epg_listings"));} success = true; } catch (Exception ignored) {}
                List<EpgEntry> loadedEntries = entries; boolean loaded = success;
                runOnUiThread(() -> {
                    if (isFinishing()) return;
                    // Successful results are cached even for a stale render so the next render
                    // reuses them; failures are not cached and are fetched again next render.
                    if (loaded) cache.put(Session.id(channel), loadedEntries);
                    if (token == generation) {
                        fill(blocks, channel, loadedEntries);
                        // Refreshes the detail panel if this row's name still holds focus, since
                        // the current programme may only now be known.
                        if (name.hasFocus()) select(channel, currentProgramme(channel));
                        // Each finished row overwrites guide-status.json with the channel count,
                        // this row's programme count and whether its fetch succeeded; write errors
                        // are ignored.
                        try (FileWriter writer = new FileWriter(new File(getFilesDir(), "guide-status.json"))) {
                            writer.write(new JSONObject().put("channels", filtered.size())
                                    .put("programmes", loadedEntries.size()).put("epgLoaded", loaded).toString()); } catch (Exception ignored) {}
                    }
                });
            });
        }
        // Posted so the rows are laid out before their screen positions are measured.
        if (restoreRowFocus) { restoreRowFocus = false; grid.post(() -> {
            if (grid.getChildCount() > restoreRow) focusNearest(grid.getChildAt(restoreRow), restoreX);
        }); }
        if (filtered.isEmpty()) description.setText("Aucune chaîne dans cette sélection.");
    }

    /**
     * Turns entries into cells covering [start, start + 3 h), clipping programmes at both edges
     * and filling gaps with "unavailable" cells. With a 10:00–13:00 window and entries 9:30–10:30
     * and 11:00–12:00, the cells are 10:00–10:30, gap 10:30–11:00, 11:00–12:00, gap 12:00–13:00.
     */
    private void fill(LinearLayout target, JSONObject channel, List<EpgEntry> entries) {
        // Remembers the focused cell's centre so focus can move to the nearest new cell after the
        // rebuild.
        View focused = target.findFocus(); float anchor = -1;
        if (focused != null) { int[] location = new int[2]; focused.getLocationOnScreen(location); anchor = location[0] + focused.getWidth() / 2f; }
        target.removeAllViews(); long end = start + WINDOWS * (long) WINDOW_MS; long cursor = start;
        if (entries != null) for (EpgEntry entry : entries) {
            // cursor only moves forward, so an entry ending at or before it is skipped and one
            // starting before it is clipped.
            if (entry.end <= cursor || entry.start >= end) continue;
            if (entry.start > cursor) addCell(target, channel, null, Math.min(entry.start, end) - cursor);
            long visibleStart = Math.max(cursor, entry.start); long visibleEnd = Math.min(end, entry.end);
            if (visibleEnd > visibleStart) addCell(target, channel, entry, visibleEnd - visibleStart);
            cursor = visibleEnd; if (cursor >= end) break;
        }
        if (cursor < end) addCell(target, channel, null, end - cursor);
        if (anchor >= 0) {
            float keptAnchor = anchor;
            target.post(() -> focusNearest(target, keptAnchor));
        }
    }

    /**
     * A cell's layout weight is its duration in milliseconds, so widths are proportional to time;
     * a null entry becomes an "unavailable" cell that still opens the channel live.
     */
    private void addCell(LinearLayout target, JSONObject channel, EpgEntry entry, long intervalDuration) {
        Button cell = button(entry == null ? "Programme indisponible" : (entry.replay(channel, System.currentTimeMillis()) ? "◷  " : "") + entry.title, () -> watchChannel(channel));
        cell.setTag("programme");
        followRows(cell, channel);
        cell.setTypeface(null, Typeface.NORMAL); cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); cell.setSingleLine(true);
        cell.setEllipsize(TextUtils.TruncateAt.END); cell.setBackgroundColor(0xff101a14);
        // Replaces the shared focus style; focusing a cell shows that programme's details, or the
        // channel name and "En direct" for a gap.
        cell.setOnFocusChangeListener((v,f)->{cell.setBackgroundColor(f?0xfff6f6f3:0xff101a14);cell.setTextColor(f?0xff101914:0xffe4e9e4);if(f)select(channel,entry);});
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, intervalDuration); params.rightMargin = u(1); target.addView(cell, params);
    }

    /**
     * Fills the detail panel for a channel and optional programme. Progress is per mille of
     * elapsed time: for 10:00–11:00 at 10:15 it is 1000 × 15 / 60 = 250, clamped to 0 before the
     * start and to 1000 after the end.
     */
    private void select(JSONObject channel, EpgEntry entry) {
        status.setText(Session.name(channel) + (entry != null && entry.replay(channel, System.currentTimeMillis()) ? "    ◷ Rattrapage disponible" : ""));
        title.setText(entry == null ? Session.name(channel) : entry.title);
        detail.setText(entry == null ? "En direct" : format(entry.start, "HH:mm") + " — " + format(entry.end, "HH:mm") + "    ·    " + ((entry.end - entry.start)/60000) + " min");
        progress.setProgress(entry == null ? 0 : (int) Math.max(0, Math.min(1000, 1000*(System.currentTimeMillis()-entry.start)/(entry.end-entry.start))));
        description.setText(entry == null ? "Le fournisseur n’a pas transmis de programme pour cet horaire." : entry.description);
    }

    /**
     * Returns the first cached entry covering now, or null when the channel is not cached or
     * nothing covers now.
     */
    private EpgEntry currentProgramme(JSONObject channel) {
        List<EpgEntry> entries = cache.get(Session.id(channel)); long now = System.currentTimeMillis();
        if (entries != null) for (EpgEntry entry : entries) if (entry.start <= now && entry.end > now) return entry;
        return null;
    }

    /**
     * Returns the timeline to the current slot, keeps focus on this channel's row if it is
     * visible, and opens it live in full screen.
     */
    private void watchChannel(JSONObject channel) {
        start = nowWindow(); select(channel, currentProgramme(channel));
        restoreRowFocus = true; restoreRow = 0; restoreX = u(120);
        for (int i = page; i < Math.min(page + ROWS, filtered.size()); i++) if (Session.id(filtered.get(i)).equals(Session.id(channel))) { restoreRow = i - page; break; }
        render(); launch(channel, null);
    }

    /**
     * Records the channel in watch history on the first rendered frame and shows a message on
     * playback errors; the listener is kept so stopObservingPreview can remove it.
     */
    private void observePreview(JSONObject channel) {
        previewListener = new Player.Listener() {
            @Override public void onRenderedFirstFrame() { WatchHistory.save(GuideActivity.this, "live", channel, 0, 0); }
            @Override public void onPlayerError(PlaybackException failure) { description.setText("Ce flux ne démarre pas. Essayez une autre chaîne ou le plein écran."); }
        };
        player.addListener(previewListener);
    }

    /**
     * Closes diagnostics and detaches the listener without releasing the player, so launch can
     * park a player that is still playing.
     */
    private void stopObservingPreview() {
        if (previewDiagnostics != null) { previewDiagnostics.close(); previewDiagnostics = null; }
        if (previewListener != null && player != null) player.removeListener(previewListener);
        previewListener = null;
    }

    /**
     * Reports whether a preview player is available: either one already exists, or a player parked
     * under this owner and scope is claimed, and then its channel becomes tuned and is shown.
     */
    private boolean resumeTransferredPreview() {
        if (player != null) return true;
        LivePlayerHandoff.Entry entry = LivePlayerHandoff.claim(liveHandoffOwner, Session.scope, null, preview);
        if (entry == null) return false;
        player = entry.player;
        tuned = entry.channel;
        rememberChannel(tuned);
        select(tuned, currentProgramme(tuned));
        previewDiagnostics = new PreviewPlaybackDiagnostics(this, player);
        observePreview(tuned);
        return true;
    }

    /**
     * MAC sessions prepare the stream on a worker and build the player on the UI thread with the
     * client's headers and an MPEG-TS media type; other sessions go to tuneXtream.
     */
    private void tune(JSONObject channel) {
        // The old preview is released before the asynchronous work, and the captured
        // previewGeneration lets a result from an older request be recognised.
        if (Session.client.isMac()) { select(channel, currentProgramme(channel)); release(); tuned = channel; long expectedPreview = ++previewGeneration;
            XtreamClient client = Session.client;
            worker.execute(() -> {
                try {
                    client.prepareLive(channel);
                    String url = client.streamUrl("live", Session.id(channel), "ts");
                    Map<String, String> headers = client.playbackHeaders();
                    runOnUiThread(() -> {
                        // Gives up if the activity is gone, a newer tune or release happened, or
                        // the session switched to another client while preparing.
                        if (isDestroyed() || isFinishing() || expectedPreview != previewGeneration || client != Session.client) return;
                        // A custom user agent, the client's headers and 15 s connect / 20 s read
                        // timeouts apply to every request of this preview.
                        DefaultHttpDataSource.Factory dataSource = new DefaultHttpDataSource.Factory()
                                .setUserAgent("Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 " +
                                        "(KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3")
                                .setDefaultRequestProperties(headers).setConnectTimeoutMs(15000).setReadTimeoutMs(20000);
                        player = new ExoPlayer.Builder(getApplicationContext())
                                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSource)).build();
                        preview.setPlayer(player);
                        previewDiagnostics = new PreviewPlaybackDiagnostics(this, player);
                        player.setMediaItem(new MediaItem.Builder().setUri(url).setMimeType(MimeTypes.VIDEO_MP2T).build());
                        observePreview(channel);
                        player.prepare(); player.play();
                    });
                } catch (Exception ignored) {
                    runOnUiThread(() -> { if (!isDestroyed() && expectedPreview == previewGeneration) description.setText("Impossible d’ouvrir cette chaîne. Réessayez."); });
                }
            });
            return;
        }
        tuneXtream(channel);
    }

    /**
     * Tunes synchronously, using the stream format saved under live_format and m3u8 when none is
     * saved.
     */
    private void tuneXtream(JSONObject channel) {
        select(channel, currentProgramme(channel)); release(); tuned = channel; player = new ExoPlayer.Builder(getApplicationContext()).build();
        previewDiagnostics = new PreviewPlaybackDiagnostics(this, player);
        preview.setPlayer(player);
        player.setMediaItem(MediaItem.fromUri(Session.client.streamUrl("live", Session.id(channel), getSharedPreferences("library", MODE_PRIVATE).getString("live_format", "m3u8"))));
        observePreview(channel);
        player.prepare(); player.play();
    }

    /**
     * Saves the channel id for the active group; loadGroup reads it back to scroll to and tune
     * this channel.
     */
    private void rememberChannel(JSONObject channel) {
        if (activeGroup == null) return;
        getSharedPreferences("library", MODE_PRIVATE).edit()
                .putString("guide:" + Session.scope + ":channel:" + activeGroup.optString("category_id"), Session.id(channel))
                .apply();
    }

    /**
     * Opens PlayerActivity for live (entry null) or replay. For live on the channel already
     * previewing with a healthy player, the player is parked for handoff instead of released, so
     * full screen can continue it.
     */
    private void launch(JSONObject channel, EpgEntry entry) {
        Session.live = new ArrayList<>(channels); rememberChannel(channel);
        if (entry == null && tuned != null && Session.id(tuned).equals(Session.id(channel)) && LivePlayerHandoff.healthy(player)) {
            // Makes any pending asynchronous tune result stale before the player is handed away.
            ++previewGeneration;
            stopObservingPreview();
            LivePlayerHandoff.park(liveHandoffOwner, Session.scope, player, preview, channel);
            player = null;
        } else {
            release();
        }
        tuned = channel;
        Intent intent = new Intent(this, PlayerActivity.class).putExtra("id", Session.id(channel)).putExtra("type", "live")
                .putExtra("extension", "m3u8").putExtra("title", Session.name(channel)).putExtra("history_row", channel.toString());
        // Only live launches carry the owner id that PlayerActivity needs to claim the parked
        // player.
        if (entry == null) intent.putExtra("live_handoff_owner", liveHandoffOwner);
        if (entry != null) intent.putExtra("replay_zone", zone).putExtra("replay_start", entry.start)
                .putExtra("replay_minutes", (int) Math.max(1,(Math.min(System.currentTimeMillis(), entry.end)-entry.start+59_999)/60_000));
        startActivityForResult(intent, REQUEST_PLAYER);
    }

    /**
     * After full screen, takes the last watched channel as tuned, reclaims a parked player if
     * there is one, and reloads favorites or redraws rows when favorites changed; any failure here
     * is ignored.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQUEST_PLAYER && result == RESULT_OK && data != null) try {
            tuned = new JSONObject(data.getStringExtra("last_channel")); rememberChannel(tuned); select(tuned, currentProgramme(tuned));
            resumeTransferredPreview();
            if (data.getBooleanExtra("favorites_changed", false)) {
                if (activeGroup != null && "__favorites__".equals(activeGroup.optString("category_id"))) loadGroup(activeGroup);
                else { restoreRowFocus = true; restoreRow = 0;
                    // Keeps focus on the returned channel's row when it is on the current page,
                    // otherwise on row 0.
                    for (int i = page; i < Math.min(page + ROWS, filtered.size()); i++) if (Session.id(filtered.get(i)).equals(Session.id(tuned))) { restoreRow = i - page; break; }
                    render(); }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Loads a channel logo at size 128: an in-memory hit is shown at once, otherwise it is fetched
     * on the artwork pool. The URL tag makes a late bitmap appear only if this view still waits
     * for that same URL and no newer render happened.
     */
    private void loadLogo(JSONObject channel, ImageView target, int token) {
        String url = Session.image(channel); if (!url.startsWith("https://") && !url.startsWith("http://")) return;
        target.setTag(url); Bitmap memory = ArtworkCache.peek(ArtworkCache.key(url,128)); if (memory != null) { target.setImageBitmap(memory); return; }
        artwork.execute(() -> { if (token != generation || isDestroyed()) return; try { Bitmap bitmap = ArtworkCache.load(this, url, 128); if (bitmap != null) runOnUiThread(() -> { if (token == generation && !isFinishing() && url.equals(target.getTag())) target.setImageBitmap(bitmap); }); } catch (Exception ignored) {} });
    }

    /**
     * Bumps previewGeneration so pending tunes give up, then detaches and releases the preview
     * player.
     */
    private void release() {
        ++previewGeneration;
        stopObservingPreview();
        if (player != null) { preview.setPlayer(null); player.release(); player = null; }
    }

    /**
     * Back opens the group panel; leaving the screen goes through that panel.
     */
    @Override public void onBackPressed() { groups(); }
    /**
     * Stopping releases the preview player and the clock callbacks.
     */
    @Override protected void onStop() { super.onStop(); stopped = true; release(); ticker.removeCallbacks(tick); }
    /**
     * Only after a real stop: restarts the clock, then reclaims a parked player or, failing that,
     * tunes the last channel again.
     */
    @Override protected void onStart() { super.onStart(); if (stopped) { stopped = false; tick.run(); if (player == null && !resumeTransferredPreview() && tuned != null) tune(tuned); } }
    @Override protected void onSaveInstanceState(Bundle saved) {
        // Saves the owner id so the recreated activity can claim its parked player.
        saved.putString("live_handoff_owner", liveHandoffOwner);
        super.onSaveInstanceState(saved);
    }
    /**
     * Closes any open dialogs, bumps generation so queued UI callbacks drop their results,
     * interrupts both pools, and releases the preview.
     */
    @Override protected void onDestroy() { if (groupPanel != null && groupPanel.isShowing()) groupPanel.dismiss(); if (channelOptions != null && channelOptions.isShowing()) channelOptions.dismiss(); if (usageGuide != null && usageGuide.isShowing()) usageGuide.dismiss(); ++generation; worker.shutdownNow(); artwork.shutdownNow(); ticker.removeCallbacksAndMessages(null); release(); super.onDestroy(); }
}
