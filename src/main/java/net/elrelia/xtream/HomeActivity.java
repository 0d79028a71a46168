/*
 * Drives every browsing screen of the client from one activity. onCreate reads the intent extras
 * and builds one of these: a search page, a film or series detail page, the favourites list, a
 * library of category rows, a single category grid, or the home page with a rotating hero and
 * shelves. All views are created in code and sized through scaled(), which maps a 1440-unit design
 * width onto the real screen. Network, image and search work runs on executors and comes back
 * through runOnUiThread. There the counters loadGeneration, heroGeneration and searchGeneration
 * let late results of an outdated request be dropped, and onDestroy bumps all three.
 */
package net.elrelia.xtream;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mode is decided once in onCreate and kept in detailMode, searchMode, listMode, libraryKind
 * and categoryId. Many methods branch on these flags, so changing screens means starting a new
 * instance with different extras, not switching the mode of this one in place.
 */
public class HomeActivity extends Activity {
    /**
     * Opaque ARGB colours reused for accents, the page background, primary text and secondary
     * text. Other colours in this class are written as raw signed int literals.
     */
    private static final int RED = 0xFFA22C29;
    private static final int BG = 0xFF101914;
    private static final int WHITE = 0xFFF6F6F3;
    private static final int MUTED = 0xFFA3AFA6;

    private FrameLayout root;
    private ImageView backdrop;
    private View darken;
    private ScrollView scroll;
    private LinearLayout content;
    private FrameLayout hero;
    private LinearLayout shelves;
    private FrameLayout menu;
    private TextView heroTitle, heroMeta, heroPlot, heroCount, heroSource, heroBadge;
    private Button watch, favorite, filmsTab, seriesTab;
    /**
     * Row currently shown in the hero, set by updateHero from heroItems() at index selected. It is
     * null when the hero list is empty, and openCurrent and favoriteCurrent check for that before
     * acting.
     */
    private JSONObject current;
    /**
     * Detail info keyed "movie:<id>" or "series:<id>". It is written from network threads and read
     * on the main thread in updateHero, hence the concurrent map. Entries stay for the life of the
     * activity.
     */
    private final Map<String, JSONObject> infoCache = new ConcurrentHashMap<>();
    /**
     * Last blur level applied by LibraryScroll. Starting at -1 means the first scroll callback
     * differs by more than the 0.005 threshold, so the effect is always applied once.
     */
    private float libraryBlurAmount = -1f;
    private final Handler libraryScrollHandler = new Handler(Looper.getMainLooper());
    private LibraryScroll libraryList;
    private TextView categoryStatus;
    private GridView categoryGrid;
    /**
     * Category groups of the library page, one per LibraryScroll slot and in the same order: slot
     * position p shows libraryGroups[p - 1].
     */
    private final List<JSONObject> libraryGroups = new ArrayList<>();
    /**
     * Adapter data of the category grid. loadCategory and refreshFavoriteCategory replace it
     * wholesale; loadNextPortalPage extends it in place before calling notifyDataSetChanged.
     */
    private List<JSONObject> categoryRows = new ArrayList<>();
    /**
     * Paging state for portal categories: the last page fetched, the total reported by the server
     * (-1 means not known yet), and whether the server said more pages exist.
     */
    private int portalPage, portalTotal = -1;
    private boolean portalMore;
    /**
     * Remembered library position used to restore focus. Row 0 is the hero and rows
     * 1..libraryGroups.size() are category slots; libraryColumn is the child index inside that
     * row's card strip.
     */
    private int libraryRow;
    private int libraryColumn;
    /**
     * Set by a category's "see all" button before it opens the category grid, together with the
     * list scroll offset. onActivityResult for request 73 uses them to put focus and scroll back
     * where they were.
     */
    private View libraryReturnFocus;
    private int libraryReturnScrollY;
    private Dialog libraryPanel;
    private Dialog favoriteOptions;

    /**
     * Side menu buttons in display order. dispatchKeyEvent moves focus through this list by index
     * instead of relying on the default focus search.
     */
    private final List<Button> navigationButtons = new ArrayList<>();
    /**
     * Set when a menu action leaves this screen. The menu is then left open during the page
     * transition and removed in onStop, so it is gone when the user comes back.
     */
    private boolean navigationDeparture;
    private List<JSONObject> movies = new ArrayList<>();
    private List<JSONObject> shows = new ArrayList<>();
    private List<JSONObject> channels = new ArrayList<>();
    private List<JSONObject> filmHero = new ArrayList<>();
    private List<JSONObject> seriesHero = new ArrayList<>();
    private TextView refreshMessage;
    private LinearLayout refreshNotice;
    /**
     * True between refreshCatalog and finishManualRefresh. It blocks a second manual refresh, and
     * it tells failure handlers that the refresh notice, not a toast, reports the outcome.
     */
    private boolean manualRefreshing;
    private EditText searchInput;
    private TextView searchStatus;
    private LinearLayout searchDiscovery;
    private String rememberedSearchKind;
    private String rememberedSearchCategory;
    /**
     * When true, the first non-empty result set moves focus into the results. Any typing clears
     * it.
     */
    private boolean focusInitialSearch;
    /**
     * Kinds whose search index has finished building. Queries for these kinds go to SearchIndex
     * instead of searchCatalog.
     */
    private final Set<String> indexedSearchKinds = new HashSet<>();
    /**
     * Match counts per kind reported by a running index scan for the initial query. They can
     * exceed the 60 rows kept in searchCatalog.
     */
    private final Map<String, Integer> searchPartialCounts = new LinkedHashMap<>();
    /**
     * Rows scanned so far per kind, summed into the "titres parcourus" part of the status text.
     */
    private final Map<String, Integer> searchProgress = new LinkedHashMap<>();
    /**
     * Normalised query that the current search sections belong to. A different query clears all
     * sections before rendering.
     */
    private String renderedSearchQuery = "";
    /**
     * Live result sections keyed by kind, kept so that a repeated render can update cards in
     * place.
     */
    private final Map<String, SearchSection> searchSections = new LinkedHashMap<>();
    /**
     * A single thread, so search queries and landing builds run one at a time in submission order.
     * renderSearchResults drops any job whose generation is no longer current.
     */
    private final ExecutorService searchWorker = Executors.newSingleThreadExecutor();
    private final List<View> heroHeader = new ArrayList<>();
    private String initialSearchQuery = "", discoverySignature = "";
    private final Handler searchDebounce = new Handler(Looper.getMainLooper());
    /**
     * Rows searched in memory while a kind has no finished index: the seeded hero version, partial
     * scan matches, favourites, or a category fetch.
     */
    private final Map<String, List<JSONObject>> searchCatalog = new LinkedHashMap<>();
    /**
     * Episodes per season number. The TreeMap keeps seasons ascending, so the first key is the
     * lowest season.
     */
    private final Map<Integer, List<JSONObject>> detailSeasons = new TreeMap<>();
    private final List<Button> detailSeasonButtons = new ArrayList<>();
    private LinearLayout detailEpisodesContainer;
    private TextView detailEpisodesStatus;
    private int detailSelectedSeason;
    /**
     * Set when "Voir les épisodes" is pressed before the season tabs exist. The episode loader
     * then calls revealDetailEpisodes once the tabs are built.
     */
    private boolean focusDetailEpisodes;
    private List<JSONObject> listHeroes = new ArrayList<>();
    private boolean seriesMode = false, ready = false, listMode;
    private boolean loading = false, filmRanked = false, seriesRanked = false, detailMode, searchMode, homeResumed;
    /**
     * heroGeneration is bumped on every updateHero, and loadGeneration on every catalog, library
     * or category load. Background callbacks compare their captured value against these to drop
     * stale results.
     */
    private int selected = 0, heroGeneration = 0, loadGeneration = 0;
    /**
     * accountScope is captured from Session at creation and namespaces the caches, favourite keys
     * and search index. onResume closes the page if Session.scope no longer matches.
     */
    private String metadataStatus = "", libraryKind, categoryId, currentArt = "", accountScope = "";
    private PlaylistPreparationView preparation;
    private SharedPreferences prefs;
    /**
     * Separate pools, so queued poster loads do not wait behind catalog requests and catalog
     * requests do not wait behind posters.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    private final ExecutorService pictures = Executors.newFixedThreadPool(3);
    private final Handler heroTimer = new Handler(Looper.getMainLooper());
    /**
     * Hero carousel tick. While the activity is resumed, resetHeroTimer re-arms it every time it
     * runs.
     */
    private final Runnable autoAdvance = new Runnable() {
        @Override public void run() {
            if (!homeResumed) return;
            // Advances only when all of these hold: plain home page, window focus, no menu, scroll
            // within scaled(8) px of the top, no load in progress, and at least two hero items.
            // Otherwise this tick only reschedules itself.
            if (!searchMode && !detailMode && !listMode && libraryKind == null && hasWindowFocus() && menu == null && scroll != null
                    && scroll.getScrollY() <= scaled(8) && !loading && heroItems().size() > 1) step(1);
            resetHeroTimer();
        }
    };

    /**
     * Keeps at most one pending tick: any pending one is removed before re-posting, so each call
     * pushes the next advance a full 12 s away. Nothing is posted while paused.
     */
    private void resetHeroTimer() {
        heroTimer.removeCallbacks(autoAdvance);
        if (homeResumed) heroTimer.postDelayed(autoAdvance, 12_000);
    }

    /**
     * The framework calls this for any key or touch, so navigating around the page delays the next
     * hero advance.
     */
    @Override public void onUserInteraction() { super.onUserInteraction(); resetHeroTimer(); }

    @Override public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (focused) resetHeroTimer();
    }

    /**
     * With homeResumed false, both autoAdvance and resetHeroTimer stop posting until onResume sets
     * it again.
     */
    @Override protected void onPause() {
        homeResumed = false;
        heroTimer.removeCallbacks(autoAdvance);
        super.onPause();
    }
    /**
     * While this page is hidden, removes a menu that was left open for a departing navigation. It
     * also restores hero focusability that the menu or library navigation may have blocked.
     */
    @Override protected void onStop() {
        super.onStop();
        if (navigationDeparture && menu != null) {
            root.removeView(menu);
            menu = null;
            navigationDeparture = false;
            hero.setDescendantFocusability(FrameLayout.FOCUS_AFTER_DESCENDANTS);
        }
    }

    private float scale;
    private int screenHeight;

    /**
     * Picks the screen from intent extras in a fixed order: search page, detail page, favourites
     * list, library or category, then home. Each branch builds its own views and returns. Without
     * an active Session.client the user is sent to MainActivity instead.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (Session.client == null) { startActivity(new Intent(this, MainActivity.class)); finish(); return; }
        accountScope = Session.scope;
        // Design units are 1/1440 of the screen width. On a 1920 px wide screen scale is 1.333, so
        // scaled(42) gives 56 px.
        scale = getResources().getDisplayMetrics().widthPixels / 1440f;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        prefs = getSharedPreferences("library", MODE_PRIVATE);
        searchMode = getIntent().getBooleanExtra("search_page", false);
        if (searchMode) { buildSearchPage(); return; }
        detailMode = getIntent().hasExtra("detail_row");
        if (detailMode) {
            seriesMode = "series".equals(getIntent().getStringExtra("detail_kind"));
            try {
                // The detail row is the only hero item, placed in the film or series list
                // according to detail_kind. An unparseable row closes the page through the catch
                // below.
                JSONObject row = new JSONObject(getIntent().getStringExtra("detail_row"));
                (seriesMode ? seriesHero : filmHero).add(row);
                ready = true;
                build();
                // A film detail page has no shelves and its hero fills the screen. A series keeps
                // the shelves container for seasons and episodes, and its hero is scaled(300) px
                // shorter so they show below it.
                if (!seriesMode) content.removeView(shelves);
                hero.getLayoutParams().height = seriesMode ? screenHeight - scaled(300) : screenHeight;
                updateHero();
                watch.requestFocus();
                if (seriesMode) loadDetailEpisodes(row);
            } catch (Exception ignored) { finish(); }
            return;
        }
        listMode = getIntent().getBooleanExtra("my_list", false);
        if (listMode) { build(); refreshMyList(); return; }
        libraryKind = getIntent().getStringExtra("library_kind");
        // Only "movie" and "series" are library kinds. Any other value falls through to the home
        // page.
        if (libraryKind != null && !libraryKind.equals("movie") && !libraryKind.equals("series")) libraryKind = null;
        categoryId = getIntent().getStringExtra("category_id");
        // Hero auto-focus is wanted everywhere except on real category grids.
        focusHeroOnReady = categoryId == null || isFavoriteCategory();
        if (libraryKind != null) {
            seriesMode = libraryKind.equals("series");
            // A real category opens the poster grid, which builds its own layout without build().
            // The favourites category reuses the library list, with the favourites split into
            // rows.
            if (categoryId != null && !isFavoriteCategory()) {
                buildCategoryGrid(); loadCategory();
            } else {
                build(); buildLibraryList();
                if (isFavoriteCategory()) refreshFavoriteCategory(); else loadLibrary();
            }
            return;
        }
        // restoreHome fills the lists from the disk cache and returns the save time, or 0 when the
        // cache is missing or not accepted.
        long restoredAt = restoreHome();
        build();
        if (ready) { updateHero(); renderShelves(); }
        // 6 * 60 * 60_000 ms is six hours. A younger cache only refreshes the trending metadata;
        // an older or absent one reloads the whole catalog. Example: a cache saved 2 h ago skips
        // loadCatalog.
        if (restoredAt != 0 && System.currentTimeMillis() - restoredAt <= 6 * 60 * 60_000) {
            metadataDiagnostic("Accueil TMDB restauré du cache"); refreshCachedMetadata();
        } else loadCatalog();
        // The intro overlay is shown only on a fresh start, not after recreation with saved state.
        if (state == null && getIntent().getBooleanExtra("startup_intro", false)) showStartupIntro();
    }

    private StartupLogoView startupIntro;

    /**
     * Covers the whole root. While startupIntro is set, dispatchKeyEvent swallows navigation keys
     * and Back dismisses the overlay early.
     */
    private void showStartupIntro() {
        startupIntro = new StartupLogoView(this);
        startupIntro.setTag("startup-intro");
        root.addView(startupIntro, new FrameLayout.LayoutParams(-1, -1));
        startupIntro.finishWith(this::dismissStartupIntro);
    }

    /**
     * Fades the overlay out over 240 ms and removes it at the end. The captured reference means
     * only this overlay is cleared from the field.
     */
    private void dismissStartupIntro() {
        if (startupIntro == null) return;
        final StartupLogoView opening = startupIntro;
        opening.animate().alpha(0).setDuration(240).withEndAction(() -> {
            root.removeView(opening);
            if (startupIntro == opening) startupIntro = null;
        }).start();
    }

    /**
     * Collects the JSON objects of an array field, skipping entries that are not objects. A
     * missing key gives an empty list, so callers never receive null.
     */
    private List<JSONObject> cachedRows(JSONObject data, String key) {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray array = data.optJSONArray(key);
        if (array != null) for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.optJSONObject(i);
            if (row != null) rows.add(row);
        }
        return rows;
    }

    /**
     * Loads the home cache for this account and restores the lists, rank flags and readiness. When
     * an older cache lacks a flag, the default is derived from whether the matching lists are
     * empty. Session.live receives a new list holding the channels.
     */
    private long restoreHome() {
        JSONObject data = HomeCache.load(this, accountScope);
        if (data == null) return 0;
        movies = cachedRows(data, "movies");
        shows = cachedRows(data, "shows");
        channels = cachedRows(data, "channels");
        filmHero = cachedRows(data, "filmHero");
        seriesHero = cachedRows(data, "seriesHero");
        filmRanked = data.optBoolean("filmRanked", !filmHero.isEmpty());
        seriesRanked = data.optBoolean("seriesRanked", !seriesHero.isEmpty());
        ready = data.optBoolean("catalogReady", !filmHero.isEmpty() || !seriesHero.isEmpty() || !channels.isEmpty());
        Session.live = new ArrayList<>(channels);
        metadataStatus = filmRanked || seriesRanked ? "Tendances TMDB enregistrées" : "Catalogue enregistré";
        // A portal account (isMac) accepts only caches stamped portalVodVersion 1, as loadCatalog
        // writes them; otherwise 0 is returned and onCreate reloads the catalog. catalogSaved is
        // preferred, with saved as the fallback.
        return ready && (!Session.client.isMac() || data.optInt("portalVodVersion") == 1)
                ? data.optLong("catalogSaved", data.optLong("saved")) : 0;
    }

    /**
     * Rounds to whole pixels: at scale 1.333, scaled(18) is 24 and scaled(15) is 20.
     */
    private int scaled(float value) { return Math.round(scale * value); }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        // Text sizes are given in design units and converted to raw pixels, so type grows with
        // screen width rather than with the system font scale.
        view.setText(value); view.setTextColor(color); view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(size));
        view.setFontFeatureSettings("kern"); return view;
    }

    /**
     * Rounded rectangle fill with an optional border. A stroke of 0 means no border; otherwise the
     * border is scaled(1) px wide but at least 1 px.
     */
    private GradientDrawable shape(int color, int stroke, float radius) {
        GradientDrawable bg = new GradientDrawable(); bg.setColor(color); bg.setCornerRadius(scaled(radius));
        if (stroke != 0) bg.setStroke(Math.max(1, scaled(1)), stroke); return bg;
    }

    /**
     * Besides the background, installs an outline and enables clipping, so the view's content,
     * such as a loaded image, is cut to the same rounded corners.
     */
    private void rounded(View view, int color, float radius) {
        view.setBackground(shape(color, 0, radius));
        view.setOutlineProvider(new android.view.ViewOutlineProvider() {
            @Override public void getOutline(View source, android.graphics.Outline out) {
                out.setRoundRect(0, 0, source.getWidth(), source.getHeight(), scaled(radius)); out.setAlpha(1);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * Shared focus styling. Large cards get CardFocus, scroll into view and grow by 4.5%; small
     * buttons invert to a white fill with dark text. A later setOnFocusChangeListener call
     * replaces this listener entirely, as happens for the search button, the dice and the tabs.
     */
    private void makeFocusable(View view, boolean large) {
        view.setFocusable(true);
        if (large) CardFocus.install(view, scaled(15), scaled(3));
        view.setOnFocusChangeListener((source, focused) -> {
            // Any focused view inside the hero scrolls the page back to the top.
            if (focused) { revealHero(source); if (large) keepCardVisible(source); }
            source.setBackground(shape(focused ? (large ? -650820038 : WHITE) : 1679829795, large ? 0 : focused ? WHITE : 0x30FFFFFF, large ? 15 : 12));
            if (source instanceof TextView) ((TextView) source).setTextColor(focused && !large ? BG : WHITE);
            source.animate().scaleX(focused && large ? 1.045f : 1).scaleY(focused && large ? 1.045f : 1).setDuration(160).start();
            source.setElevation(focused ? scaled(7) : 0);
        });
        view.setBackground(shape(1679829795, large ? 0 : 0x30FFFFFF, large ? 15 : 12));
    }

    /**
     * Walks up the focused view's parents. If the hero contains the view, the page is scrolled to
     * the top, through the library list when there is one and otherwise through the main scroll
     * view.
     */
    private void revealHero(View view) {
        if (hero == null || scroll == null) return;
        for (android.view.ViewParent ancestor = view.getParent(); ancestor != null; ancestor = ancestor.getParent()) {
            if (ancestor == hero) {
                if (libraryList != null) {
                    // Skips the jump when the library list already shows row 0 with the hero at
                    // the top.
                    if (libraryList.getFirstVisiblePosition() != 0 || hero.getTop() != 0)
                        libraryList.post(() -> libraryList.setSelectionFromTop(0, 0));
                } else scroll.post(() -> scroll.smoothScrollTo(0, 0));
                return;
            }
        }
    }

    /**
     * Standard text button. Minimum heights are zeroed so the layout params alone size it; a click
     * simply runs action.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(this); button.setText(label); button.setAllCaps(false); button.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(17));
        button.setTextColor(WHITE); button.setPadding(scaled(12), 0, scaled(12), 0); button.setMinHeight(0); button.setMinimumHeight(0);
        makeFocusable(button, false); button.setOnClickListener(view -> action.run()); return button;
    }

    /**
     * Adds view to a FrameLayout at an offset in design units. Negative sizes are the MATCH_PARENT
     * and WRAP_CONTENT constants and pass through unscaled.
     */
    private void place(FrameLayout parent, View view, int width, int height, int x, int y) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width < 0 ? width : scaled(width), height < 0 ? height : scaled(height));
        params.leftMargin = scaled(x); params.topMargin = scaled(y); parent.addView(view, params);
    }

    /**
     * Builds the shared page: backdrop, gradient layers, the darkening layer, then a scroll view
     * holding the hero and the shelves. Children stack in the order they are added, so the scroll
     * view with all controls sits above the artwork layers. Every mode uses this except the
     * category grid, which creates its own root.
     */
    private void build() {
        root = new FrameLayout(this); root.setBackgroundColor(BG);
        // Backdrop that cross-fades from the previous picture to the new bitmap instead of
        // swapping abruptly.
        backdrop = new ImageView(this) {
            @Override public void setImageBitmap(Bitmap bitmap) {
                // If a fade is already in place, its last layer is the current picture; taking
                // that layer keeps transitions from nesting inside transitions.
                Drawable current = getDrawable(); if (current instanceof TransitionDrawable) current = ((TransitionDrawable) current).getDrawable(((TransitionDrawable) current).getNumberOfLayers() - 1);
                // For the first image, or when clearing, the bitmap is set directly without a
                // fade.
                if (current == null || bitmap == null) { super.setImageBitmap(bitmap); return; }
                // Receiving the same bitmap again, for example from a cache hit, leaves the view
                // unchanged instead of fading into itself.
                if (current instanceof BitmapDrawable && ((BitmapDrawable) current).getBitmap() == bitmap) return;
                TransitionDrawable transition = new TransitionDrawable(new Drawable[] { current, new BitmapDrawable(getResources(), bitmap) });
                transition.setCrossFadeEnabled(true); setImageDrawable(transition); transition.startTransition(550);
            }
        };
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Library and favourites pages show the artwork only on the right half, blended into the
        // solid background by a horizontal fade.
        boolean isLibrary = libraryKind != null || listMode;
        root.addView(backdrop, new FrameLayout.LayoutParams(isLibrary ? getResources().getDisplayMetrics().widthPixels / 2 : -1, -1, Gravity.RIGHT));
        if (isLibrary) {
            root.setBackgroundColor(-16249590);
            View fade = new View(this);
            fade.setTag("hero-artwork-blend");
            fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[] { -16249590, -267907830, -1073214198, 1879575818, 604507402, 527626 }));
            root.addView(fade, new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels / 2, -1, Gravity.RIGHT));
        } else {
            gradient(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { -704643072, -1644167168, 0, 0 });
        }
        gradient(GradientDrawable.Orientation.RIGHT_LEFT, new int[] { 0x20000000, 0, 0 });
        gradient(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x38000000, 0, 0 });
        gradient(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { -402653184, 1711276032, 0x10000000, 0, 0 });
        // Starts fully transparent; the scroll listener raises its alpha up to 0.48 as the page
        // scrolls.
        darken = new View(this); darken.setBackgroundColor(0xFF000000); darken.setAlpha(0);
        root.addView(darken, new FrameLayout.LayoutParams(-1, -1));

        scroll = new ScrollView(this); scroll.setFillViewport(false); scroll.setClipToPadding(false);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setClipChildren(false);
        scroll.addView(content); root.addView(scroll, new FrameLayout.LayoutParams(-1, -1));

        // The hero is scaled(140) px shorter than the screen, so the top of the first shelf shows
        // beneath it.
        hero = new FrameLayout(this); int heroHeight = screenHeight - scaled(140);
        content.addView(hero, new LinearLayout.LayoutParams(-1, heroHeight));

        LinearLayout tabs = new LinearLayout(this); tabs.setPadding(0, 0, 0, 0); tabs.setBackground(shape(1679829795, 0x30FFFFFF, 30)); tabs.setClipToOutline(true);
        // The film and series tabs appear only on the plain home page.
        if (listMode || detailMode || libraryKind != null) tabs.setVisibility(View.GONE);
        filmsTab = button("Films", () -> switchMode(false)); seriesTab = button("Séries", () -> switchMode(true));
        filmsTab.setOnFocusChangeListener((source, focused) -> styleTabs());
        seriesTab.setOnFocusChangeListener((source, focused) -> styleTabs());
        filmsTab.setMinWidth(0); filmsTab.setMinimumWidth(0); seriesTab.setMinWidth(0); seriesTab.setMinimumWidth(0);
        tabs.addView(filmsTab, new LinearLayout.LayoutParams(scaled(92), scaled(42))); tabs.addView(seriesTab, new LinearLayout.LayoutParams(scaled(92), scaled(42)));
        FrameLayout.LayoutParams tabsPosition = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT); tabsPosition.topMargin = scaled(28); tabsPosition.rightMargin = scaled(160); hero.addView(tabs, tabsPosition);
        ImageButton searchButton = new ImageButton(this); searchButton.setImageResource(R.drawable.search_icon); searchButton.setContentDescription("Rechercher"); searchButton.setPadding(scaled(10), scaled(10), scaled(10), scaled(10)); makeFocusable(searchButton, false);
        searchButton.setOnFocusChangeListener((source, focused) -> { if (focused) revealHero(source); source.setBackground(shape(focused ? WHITE : 1679829795, focused ? WHITE : 0x30FFFFFF, 12)); searchButton.setColorFilter(focused ? BG : WHITE); });
        // Search is scoped to the current library kind, and to favourites on the favourites
        // category. On home it covers every kind.
        searchButton.setOnClickListener(view -> openSearch(libraryKind, isFavoriteCategory() ? categoryId : null, isFavoriteCategory() ? "Favoris" : libraryKind != null ? (seriesMode ? "Séries" : "Films") : null));
        FrameLayout.LayoutParams searchPosition = new FrameLayout.LayoutParams(scaled(42), scaled(42), Gravity.TOP | Gravity.RIGHT); searchPosition.rightMargin = scaled(42); searchPosition.topMargin = scaled(28); hero.addView(searchButton, searchPosition);
        if (detailMode) searchButton.setVisibility(View.GONE);
        ImageButton dice = new ImageButton(this); dice.setImageResource(R.drawable.hero_dice_icon);
        dice.setContentDescription(listMode || isFavoriteCategory() ? "Autre suggestion aléatoire" : "Ouvrir Au hasard"); dice.setPadding(scaled(13), scaled(13), scaled(13), scaled(13)); makeFocusable(dice, false);
        dice.setOnFocusChangeListener((source, focused) -> { if (focused) revealHero(source); source.setBackground(shape(focused ? WHITE : 1679829795, focused ? WHITE : 0x30FFFFFF, 12)); dice.setColorFilter(focused ? BG : WHITE); });
        // On favourites pages the dice picks another random favourite locally. Elsewhere it opens
        // the random picker, filtered by the library kind or set to "all".
        dice.setOnClickListener(view -> {
            if (listMode || isFavoriteCategory()) step(1);
            else startActivity(new Intent(this, RandomActivity.class).putExtra("initial_filter",
                    libraryKind == null ? "all" : libraryKind));
        });
        FrameLayout.LayoutParams dicePosition = new FrameLayout.LayoutParams(scaled(42), scaled(42), Gravity.TOP | Gravity.RIGHT); dicePosition.rightMargin = scaled(100); dicePosition.topMargin = scaled(28); hero.addView(dice, dicePosition);
        if (detailMode) dice.setVisibility(View.GONE);
        // Header buttons, in on-screen order (tabs, dice, search), are chained explicitly for left
        // and right. The first and last point to themselves, so sideways presses cannot leave the
        // header.
        heroHeader.clear();
        if (!detailMode && !searchMode) {
            if (!listMode && libraryKind == null) { heroHeader.add(filmsTab); heroHeader.add(seriesTab); }
            heroHeader.add(dice); heroHeader.add(searchButton);
            for (View headerButton : heroHeader) headerButton.setId(View.generateViewId());
            for (int i = 0; i < heroHeader.size(); i++) {
                heroHeader.get(i).setNextFocusLeftId(heroHeader.get(Math.max(0, i - 1)).getId());
                heroHeader.get(i).setNextFocusRightId(heroHeader.get(Math.min(heroHeader.size() - 1, i + 1)).getId());
            }
        }
        // Vertical start of the hero text in design units: 22% of the screen height, or 12% on a
        // series detail page, but at least 100. Example: a 1080 px tall screen at scale 1.333
        // gives 1080 / 1.333 × 0.22 ≈ 178 units, about 237 px.
        int contentTop = Math.max(100, Math.round(screenHeight / scale * (detailMode && seriesMode ? .12f : .22f)));
        LinearLayout detail = new LinearLayout(this); detail.setOrientation(LinearLayout.VERTICAL); place(hero, detail, 670, -2, 70, contentTop);
        heroCount = text("", 13, MUTED); heroCount.setVisibility(View.GONE); LinearLayout.LayoutParams countPosition = new LinearLayout.LayoutParams(-2, -2); countPosition.bottomMargin = scaled(10); detail.addView(heroCount, countPosition);
        heroBadge = text("VOTRE CATALOGUE", 13, WHITE); heroBadge.setPadding(scaled(12), scaled(7), scaled(12), scaled(7)); heroBadge.setBackground(shape(1209014548, 1436129689, 20)); detail.addView(heroBadge, new LinearLayout.LayoutParams(-2, -2));
        heroTitle = text("Chargement…", 65, WHITE); heroTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD); heroTitle.setMaxLines(2);
        LinearLayout.LayoutParams titlePosition = new LinearLayout.LayoutParams(-1, -2); titlePosition.topMargin = scaled(18); titlePosition.bottomMargin = scaled(14); detail.addView(heroTitle, titlePosition);
        heroMeta = text("Connexion à votre bibliothèque", 15, -3024942); detail.addView(heroMeta);
        // Film detail pages allow five plot lines; other pages allow three.
        heroPlot = text("Les films et séries disponibles apparaîtront ici.", 17, -2695977); heroPlot.setMaxLines(detailMode && !seriesMode ? 5 : 3);
        heroPlot.setEllipsize(TextUtils.TruncateAt.END); heroPlot.setLineSpacing(scaled(4), 1);
        LinearLayout.LayoutParams plotPosition = new LinearLayout.LayoutParams(scaled(490), -2); plotPosition.topMargin = scaled(18); plotPosition.bottomMargin = scaled(26); detail.addView(heroPlot, plotPosition);
        LinearLayout actions = new LinearLayout(this); actions.setGravity(Gravity.CENTER_VERTICAL);
        Button previous = button("‹", () -> step(-1)); watch = button("Regarder", this::openCurrent); watch.setSingleLine(true);
        favorite = button("＋ Favoris", this::favoriteCurrent); Button next = button("›", () -> step(1));
        previous.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(22)); next.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(22));
        if (detailMode) { previous.setVisibility(View.GONE); next.setVisibility(View.GONE); }
        // The watch and favourite buttons are 150 units wide and the arrows 44. updateHero later
        // resizes watch for longer labels.
        for (Button control : new Button[] { previous, watch, favorite, next }) {
            LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(scaled(control == watch || control == favorite ? 150 : 44), scaled(48)); position.rightMargin = scaled(12); actions.addView(control, position);
        }
        detail.addView(actions);
        heroSource = text("", 11, MUTED); heroSource.setVisibility(View.GONE); FrameLayout.LayoutParams sourcePosition = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.RIGHT); sourcePosition.rightMargin = scaled(60); sourcePosition.bottomMargin = scaled(65); hero.addView(heroSource, sourcePosition);

        shelves = new LinearLayout(this); shelves.setOrientation(LinearLayout.VERTICAL); shelves.setPadding(scaled(48), 0, scaled(48), scaled(40)); shelves.setClipChildren(false); content.addView(shelves);
        renderShelves();

        // Scrolling darkens the backdrop and, on API 31+, blurs it in proportion to the distance,
        // reaching full effect after 32% of the screen height. Example: 1080 px tall at scale
        // 1.333, y = 173 gives amount ≈ 0.5, alpha 0.24 and a 12 px blur radius. Below 0.01 the
        // blur is removed.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            float amount = Math.min(1f, y / (screenHeight * .32f));
            darken.setAlpha(.48f * amount);
            if (Build.VERSION.SDK_INT >= 31) {
                if (amount > .01f) backdrop.setRenderEffect(RenderEffect.createBlurEffect(Math.max(.1f, scaled(18) * amount), Math.max(.1f, scaled(18) * amount), Shader.TileMode.CLAMP));
                else backdrop.setRenderEffect(null);
            }
        });
        // Initial focus lands on the primary hero button.
        setContentView(root); watch.requestFocus();
    }

    private void gradient(GradientDrawable.Orientation orientation, int[] colors) {
        View view = new View(this); view.setBackground(new GradientDrawable(orientation, colors));
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Restyles both tabs. Focus wins (white); otherwise the tab matching seriesMode gets the red
     * gradient and the other stays transparent. The expression i == 1 == seriesMode reads as (i ==
     * 1) == seriesMode.
     */
    private void styleTabs() {
        Button[] tabs = { filmsTab, seriesTab };
        for (int i = 0; i < tabs.length; i++) {
            Button tab = tabs[i]; boolean selectedTab = i == 1 == seriesMode;
            if (tab.hasFocus()) { revealHero(tab); tab.setBackground(shape(WHITE, 0, 24)); tab.setTextColor(BG); }
            else if (selectedTab) {
                GradientDrawable active = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] { RED, -7329501 });
                active.setCornerRadius(scaled(24)); tab.setBackground(active); tab.setTextColor(WHITE);
            } else { tab.setBackground(shape(0, 0, 24)); tab.setTextColor(WHITE); }
        }
    }

    /**
     * On a library page, switching kind opens the other library. On home it only swaps the hero
     * list and restarts at its first item.
     */
    private void switchMode(boolean series) {
        if (libraryKind != null) {
            if (series != seriesMode) browse(series ? "series" : "movie", false);
            return;
        }
        seriesMode = series; selected = 0; updateHero();
    }

    /**
     * The favourites list page uses the mixed listHeroes; other pages use the film or series hero
     * list for the current mode.
     */
    private List<JSONObject> heroItems() { return listMode ? listHeroes : (seriesMode ? seriesHero : filmHero); }

    /**
     * Moves the hero by delta with wrap-around: with 5 items, index 0 and delta -1, (0 - 1 + 5) %
     * 5 = 4. On library and favourites pages, going forward from the last item instead reshuffles
     * the list in place and starts again at 0.
     */
    private void step(int delta) {
        List<JSONObject> items = heroItems();
        if (items.isEmpty()) return;
        if ((libraryKind != null || listMode) && delta > 0 && selected == items.size() - 1 && items.size() > 1) {
            JSONObject last = items.get(selected);
            Collections.shuffle(items);
            // After the shuffle, the item just shown is moved out of position 0 so the next
            // suggestion is a different title.
            if (items.get(0) == last) Collections.swap(items, 0, 1);
            selected = 0;
        } else selected = (selected + delta + items.size()) % items.size();
        updateHero();
    }

    /**
     * Redraws the hero from heroItems()[selected]. Each call bumps heroGeneration, so backdrop
     * loads and detail fetches started for an earlier item are ignored when they finish.
     */
    private void updateHero() {
        if (isDestroyed()) return;
        filmsTab.setText("Films"); seriesTab.setText("Séries"); styleTabs();
        List<JSONObject> items = heroItems(); int generation = ++heroGeneration;
        // For an empty list: placeholder texts chosen by mode and loading state, no backdrop, and
        // both action buttons disabled.
        if (items.isEmpty()) {
            current = null; setBackdrop("", generation);
            heroBadge.setText(listMode ? "FAVORIS" : seriesMode ? "SÉRIES" : "FILMS"); heroMeta.setText(""); heroSource.setText("");
            heroTitle.setText(listMode ? "Vos favoris vous attendent" : loading ? "Chargement…" : "Votre sélection");
            heroPlot.setText(loading ? "Préparation de votre sélection…" : "Aucun titre disponible pour le moment. Ouvrez le menu avec Retour pour actualiser.");
            if (listMode) heroPlot.setText("Ajoutez des films et des séries aux favoris pour retrouver ici une suggestion aléatoire. Vos chaînes favorites restent accessibles plus bas.");
            if (isFavoriteCategory()) {
                heroTitle.setText(seriesMode ? "Aucune série favorite" : "Aucun film favori");
                heroPlot.setText("Ajoutez des titres aux favoris depuis le catalogue pour retrouver ici une suggestion aléatoire.");
                heroBadge.setText(seriesMode ? "FAVORIS · SÉRIES" : "FAVORIS · FILMS");
            }
            heroCount.setText(""); watch.setEnabled(false); favorite.setEnabled(false); return;
        }
        // Clamps selected in case the list shrank since the last call.
        selected = Math.min(selected, items.size() - 1); current = items.get(selected);
        // On the favourites list the item decides the kind, which then drives the badge, the
        // favourite key and what openCurrent does.
        if (listMode) seriesMode = "series".equals(current.optString("_listKind"));
        watch.setEnabled(true); favorite.setEnabled(true);
        if (focusHeroOnReady) focusPrimaryHero();
        boolean series = seriesMode;
        boolean ranked = series ? seriesRanked : filmRanked;
        // Badge assignments run from general to specific. Each later matching case overwrites the
        // earlier text, so the favourites-list label wins over all others.
        heroBadge.setText(ranked ? "N° " + (selected + 1) + " · TENDANCES TMDB" : "AJOUTÉ RÉCEMMENT · " + (series ? "SÉRIE" : "FILM"));
        if (libraryKind != null) heroBadge.setText("À DÉCOUVRIR · " + (series ? "SÉRIE" : "FILM"));
        if (detailMode) heroBadge.setText(series ? "SÉRIE" : "FILM");
        if (isFavoriteCategory()) heroBadge.setText(seriesMode ? "FAVORIS · SÉRIES" : "FAVORIS · FILMS");
        if (listMode) heroBadge.setText("FAVORIS · " + (series ? "SÉRIE" : "FILM"));
        heroTitle.setText(current.optString("_title", Session.name(current)));
        // Titles longer than 28 characters drop to 44 units. Otherwise series detail pages use 52
        // and everything else 62.
        heroTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(heroTitle.length() > 28 ? 44 : detailMode && series ? 52 : 62));
        heroMeta.setText(meta(current));
        heroPlot.setText(current.optString("_plot", current.optString("plot", "Disponible dans votre catalogue.")));
        // On home and library pages the main button opens a search for the title's available
        // versions instead of playing it. On the favourites category it becomes a details button.
        boolean searchAction = !detailMode && !listMode;
        watch.setText(searchAction ? "Rechercher" : series ? "Voir les épisodes" : "▶ Regarder");
        if (isFavoriteCategory()) watch.setText("Voir les détails");
        ViewGroup.LayoutParams watchWidth = watch.getLayoutParams(); watchWidth.width = scaled(isFavoriteCategory() ? 190 : searchAction || !series ? 150 : 195); watch.setLayoutParams(watchWidth);
        // Favourite state is read from the same preference key that toggleFavorite writes.
        favorite.setText(prefs.contains("fav:" + Session.key(series ? "series" : "movie", current)) ? "✓ Favoris" : "＋ Favoris");
        heroCount.setText(String.format(Locale.ROOT, "%02d / %02d", selected + 1, items.size()));
        heroSource.setText(ranked ? "Tendances TMDB · titres disponibles chez vous" : "Sélection : ajouts de votre fournisseur");
        if (listMode || isFavoriteCategory()) heroSource.setText("Sélection aléatoire parmi vos favoris");
        setBackdrop(HomeCatalog.artwork(current), generation);
        // Detail info comes from the row's own "info" object first, then infoCache, and only then
        // from the server. A fetched result is cached even if the hero has moved on, but applyInfo
        // ignores it unless its generation is still current.
        String id = Session.id(current), key = (series ? "series:" : "movie:") + id;
        JSONObject cached = current.optJSONObject("info"); if (cached == null) cached = infoCache.get(key);
        if (cached != null) { applyInfo(current, cached, generation); return; }
        XtreamClient client = Session.client;
        JSONObject row = current;
        network.execute(() -> {
            try {
                JSONObject info = client.object(series ? "get_series_info" : "get_vod_info", series ? "series_id" : "vod_id", id).optJSONObject("info");
                if (info != null) { infoCache.put(key, info); runOnUiThread(() -> applyInfo(row, info, generation)); }
            } catch (Exception ignored) {}
        });
    }

    private String meta(JSONObject row) { return meta(row, new JSONObject()); }

    /**
     * Builds the meta line from row fields first and info second: year, genre, film duration on
     * film detail pages, and a rating above 0 with one decimal, joined by "  ·  ". Example: year
     * 2019, genre Drame and rating 6.84 give "2019  ·  Drame  ·  ★ 6.8".
     */
    private String meta(JSONObject row, JSONObject info) {
        String year = row.optString("_year", row.optString("year", ""));
        // Without a year field, the year comes through HomeCatalog.year from the info release
        // date. When info has neither date key, the title itself is passed in.
        if (year.isEmpty()) year = HomeCatalog.year(info.optString("releasedate", info.optString("releaseDate", Session.name(row))));
        String genre = row.optString("genre", info.optString("genre", ""));
        double rating = row.optDouble("_rating", row.optDouble("rating", info.optDouble("rating", 0)));
        List<String> parts = new ArrayList<>();
        if (!year.isEmpty()) parts.add(year);
        if (!genre.isEmpty()) parts.add(genre);
        if (detailMode && !seriesMode) {
            String duration = HomeCatalog.durationLabel(info);
            if (duration.isEmpty()) duration = HomeCatalog.durationLabel(row);
            if (!duration.isEmpty()) parts.add(duration);
        }
        if (rating > 0) parts.add(String.format(Locale.ROOT, "★ %.1f", rating));
        return TextUtils.join("  ·  ", parts);
    }

    /**
     * Applies fetched detail info to the hero, but only while generation is still current. Text
     * the row already supplies (_plot, _backdrop) takes precedence over the server's.
     */
    private void applyInfo(JSONObject row, JSONObject info, int generation) {
        if (isDestroyed() || generation != heroGeneration) return;
        String plot = info.optString("plot", info.optString("description", ""));
        if (!plot.isEmpty() && row.optString("_plot").isEmpty()) heroPlot.setText(plot);
        heroMeta.setText(meta(row, info));
        if (row.optString("_backdrop").isEmpty()) {
            // backdrop_path may be an array, in which case its first entry is used, or a single
            // string. Only values starting with http are loaded.
            JSONArray artwork = info.optJSONArray("backdrop_path"); String image = artwork != null ? artwork.optString(0) : info.optString("backdrop_path", "");
            if (image.startsWith("http")) setBackdrop(image, generation);
        }
    }

    /**
     * An empty value clears the image at once. Otherwise the load stays valid only while no newer
     * updateHero has run.
     */
    private void setBackdrop(String value, int generation) {
        if (value.isEmpty()) backdrop.setImageDrawable(null);
        currentArt = value; backdrop.setTag(value); if (!value.isEmpty()) loadImage(value, backdrop, () -> generation == heroGeneration);
    }

    /**
     * Loads url into view through ArtworkCache. A memory hit is applied synchronously; otherwise
     * the decode runs on the pictures pool. Only http and https URLs are accepted, and anything
     * else leaves the view untouched.
     */
    private void loadImage(String url, ImageView view, Valid valid) {
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) return;
        // The view's tag records the latest requested URL, so a slower earlier load is not shown
        // over a newer one.
        view.setTag(url);
        // Backdrops are requested at 1600 and all other images at 480; the size is part of the
        // cache key.
        int requestedSize = view == backdrop ? 1600 : 480;
        Bitmap cached = ArtworkCache.peek(ArtworkCache.key(url, requestedSize));
        if (cached != null) { if (valid.get()) view.setImageBitmap(cached); return; }
        pictures.execute(() -> {
            try {
                // Checked before the download, so work for an abandoned request is skipped.
                if (isDestroyed() || !valid.get()) return;
                Bitmap image = ArtworkCache.load(this, url, requestedSize);
                if (image != null) runOnUiThread(() -> {
                    if (!isDestroyed() && valid.get() && url.equals(view.getTag())) view.setImageBitmap(image);
                });
            } catch (Exception ignored) {}
        });
    }
    /**
     * Predicate re-evaluated when an image arrives; false discards the image.
     */
    private interface Valid { boolean get(); }
    /**
     * Overwrites metadata-status.json in private app storage with the given status plus list sizes
     * and rank flags. Any error is ignored.
     */
    private void metadataDiagnostic(String status) {
        try (java.io.FileOutputStream output = openFileOutput("metadata-status.json", MODE_PRIVATE)) {
            JSONObject value = new JSONObject().put("status", status).put("movies", movies.size())
                    .put("series", shows.size()).put("filmRanked", filmRanked).put("seriesRanked", seriesRanked)
                    .put("filmHero", filmHero.size()).put("seriesHero", seriesHero.size());
            output.write(value.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (Exception ignored) {}
    }

    /**
     * Refreshes only the trending hero lists after the home page was restored from cache, at most
     * once per hour: metadata saved less than 60 * 60_000 ms ago ends the job. The loadGeneration
     * captured here makes this result be discarded if a full loadCatalog starts meanwhile.
     */
    private void refreshCachedMetadata() {
        XtreamClient client = Session.client; int generation = loadGeneration;
        network.execute(() -> {
            try {
                JSONObject cached = HomeCache.load(this, accountScope);
                if (cached == null || System.currentTimeMillis() - cached.optLong("metadataSaved") < 60 * 60_000) return;
                MetadataClient metadata = new MetadataClient(); SearchIndex index = SearchIndex.get(this);
                List<JSONObject> trendingFilms = metadata.trending(client, index, accountScope, false);
                List<JSONObject> trendingSeries = metadata.trending(client, index, accountScope, true);
                if (isDestroyed() || generation != loadGeneration) return;
                HomeCache.saveTrends(this, accountScope, trendingFilms, trendingSeries);
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != loadGeneration) return;
                    // An empty trend result keeps the existing hero list and its ranked flag.
                    if (!trendingFilms.isEmpty()) { filmHero = trendingFilms; filmRanked = true; }
                    if (!trendingSeries.isEmpty()) { seriesHero = trendingSeries; seriesRanked = true; }
                    metadataStatus = "TMDB connecté · " + trendingFilms.size() + " films et " + trendingSeries.size() + " séries correspondants.";
                    metadataDiagnostic(metadataStatus); selected = 0; updateHero();
                });
            } catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed() && generation == loadGeneration) metadataDiagnostic("Tendances indisponibles. Catalogue conservé."); }); }
        });
    }

    /**
     * Manual refresh from the menu. It is ignored while another manual refresh runs and refused
     * with a notice while an automatic load holds loading. Otherwise it shows a bottom notice with
     * a spinner and forces a reload.
     */
    private void refreshCatalog() {
        if (manualRefreshing) return;
        if (loading) {
            FavoriteNotice.show(this, "Un chargement est déjà en cours");
            return;
        }
        manualRefreshing = true;
        if (refreshNotice != null) root.removeView(refreshNotice);
        refreshNotice = new LinearLayout(this); refreshNotice.setGravity(Gravity.CENTER_VERTICAL);
        refreshNotice.setPadding(scaled(20), scaled(12), scaled(20), scaled(12));
        refreshNotice.setBackground(shape(-266326748, 1618185082, 18));
        refreshNotice.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        refreshNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(WHITE));
        refreshNotice.addView(spinner, new LinearLayout.LayoutParams(scaled(23), scaled(23)));
        refreshMessage = text("Actualisation en cours…", 15, WHITE);
        LinearLayout.LayoutParams messagePosition = new LinearLayout.LayoutParams(-2, -2);
        messagePosition.leftMargin = scaled(14); refreshNotice.addView(refreshMessage, messagePosition);
        FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        position.bottomMargin = scaled(24);
        root.addView(refreshNotice, position);
        loadCatalog(true);
    }

    /**
     * Turns the notice into a final message, hides its spinner (child 0) and removes it after 4 s.
     * The field is cleared only if no newer notice has replaced it meanwhile.
     */
    private void finishManualRefresh(boolean successful) {
        if (!manualRefreshing) return;
        manualRefreshing = false;
        LinearLayout notice = refreshNotice; notice.getChildAt(0).setVisibility(View.GONE);
        refreshMessage.setText(successful ? "Actualisation terminée" : "Actualisation impossible · Catalogue conservé");
        notice.postDelayed(() -> {
            if (notice.getParent() == root) root.removeView(notice);
            if (refreshNotice == notice) refreshNotice = null;
        }, 4_000);
    }
    private void loadCatalog() {
        loadCatalog(false);
    }

    /**
     * Posts a progress step to the preparation overlay. It is ignored once the overlay is gone or
     * a newer load has started.
     */
    private void preparationStage(int generation, int stage, String message, int count) {
        runOnUiThread(() -> {
            if (isDestroyed() || generation != loadGeneration || preparation == null) return;
            preparation.update(stage, message, count); metadataDiagnostic(message);
        });
    }

    /**
     * Full-screen overlay shown during a first catalog load, with content focus blocked underneath
     * it. Its two callbacks return to the playlist settings or retry the load.
     */
    private void showPreparation() {
        if (preparation != null) root.removeView(preparation);
        content.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);
        preparation = new PlaylistPreparationView(this, this::returnToConnection, () -> loadCatalog());
        root.addView(preparation, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Restores focus into the page, and onto the hero when the window has focus and no menu is
     * open.
     */
    private void hidePreparation() {
        if (preparation == null) return;
        root.removeView(preparation); preparation = null;
        content.setDescendantFocusability(FrameLayout.FOCUS_AFTER_DESCENDANTS);
        if (hasWindowFocus() && menu == null) focusPrimaryHero();
    }

    /**
     * Loads one home section and reports its progress under the given stage.
     */
    private List<JSONObject> loadHomeSection(XtreamClient client, String kind, int generation,
                                             int stage, List<String> unavailable) throws Exception {
        try {
            return CatalogReader.loadHome(this, accountScope, client, kind, count ->
                    preparationStage(generation, stage, count + " titres reçus et organisés…", count));
        } catch (Exception error) {
            // Portal accounts keep the remaining sections when one cannot be read.
            if (!client.isMac() || Thread.currentThread().isInterrupted()) throw error;
            unavailable.add(kind.equals("movie") ? "films" : "séries");
            return new ArrayList<>();
        }
    }

    /**
     * Reloads data for the current mode. On the home page it fetches films, series and channels in
     * order, saves a cache and publishes them, then fetches trending lists and publishes again.
     * manual is only used by the library path.
     */
    private void loadCatalog(boolean manual) {
        if (listMode) { refreshMyList(); finishManualRefresh(true); return; }
        if (libraryKind != null) {
            if (categoryId == null) loadLibrary(manual);
            else loadCategory();
            return;
        }
        // The loading flag turns a second call into a no-op until this load finishes. The new
        // generation invalidates the callbacks of any earlier load.
        if (loading) return; loading = true; int generation = ++loadGeneration; metadataStatus = "";
        metadataDiagnostic("loading"); updateHero();
        // The blocking overlay appears only when nothing is shown yet. With cached data the
        // refresh runs behind the current page.
        if (!ready) showPreparation();
        XtreamClient client = Session.client;
        // Hero lists and rank flags are copied on the main thread before the job starts. The cache
        // written below therefore keeps the existing trending picks instead of replacing them with
        // raw catalog rows.
        List<JSONObject> previousFilms = new ArrayList<>(filmHero), previousSeries = new ArrayList<>(seriesHero);
        boolean previousFilmRanked = filmRanked, previousSeriesRanked = seriesRanked;
        network.execute(() -> {
            boolean catalogLoaded = false;
            try {
                List<String> unavailable = new ArrayList<>();
                preparationStage(generation, 0, "Récupération des films…", 0);
                List<JSONObject> rawMovies = loadHomeSection(client, "movie", generation, 0, unavailable);
                preparationStage(generation, 1, "Récupération des séries…", 0);
                List<JSONObject> rawSeries = loadHomeSection(client, "series", generation, 1, unavailable);
                preparationStage(generation, 2, "Récupération des chaînes…", 0);
                List<JSONObject> rawLive = CatalogReader.loadHome(this, accountScope, client, "live", count ->
                        preparationStage(generation, 2, count + " chaînes reçues et organisées…", count));
                // From here on, a failure means the metadata phase failed, not the catalog, which
                // changes the error message.
                catalogLoaded = true;
                // Without earlier hero picks, the first 10 catalog rows serve as hero items.
                List<JSONObject> fallbackFilms = previousFilms.isEmpty() ? first(rawMovies, 10) : previousFilms;
                List<JSONObject> fallbackSeries = previousSeries.isEmpty() ? first(rawSeries, 10) : previousSeries;
                try {
                    // The cache keeps 20 films, 20 series and 60 channels. portalVodVersion marks
                    // caches from portal accounts, and restoreHome requires it before accepting
                    // them.
                    HomeCache.save(this, accountScope, new JSONObject().put("catalogSaved", System.currentTimeMillis())
                            .put("movies", new JSONArray(first(rawMovies, 20))).put("shows", new JSONArray(first(rawSeries, 20)))
                            .put("channels", new JSONArray(first(rawLive, 60))).put("filmHero", new JSONArray(fallbackFilms))
                            .put("seriesHero", new JSONArray(fallbackSeries)).put("filmRanked", previousFilmRanked)
                            .put("seriesRanked", previousSeriesRanked).put("catalogReady", true)
                            .put("portalVodVersion", client.isMac() ? 1 : 0));
                } catch (Exception error) {}
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != loadGeneration) return;
                    if (!unavailable.isEmpty()) Toast.makeText(this, "Catalogue partiel : " + TextUtils.join(", ", unavailable)
                            + " indisponibles. Vous pouvez réessayer avec Actualiser.", Toast.LENGTH_LONG).show();
                    movies = rawMovies; shows = rawSeries; channels = rawLive; Session.live = new ArrayList<>(rawLive);
                    // Hero lists are filled only when empty, so trending picks already shown
                    // survive a catalog refresh.
                    if (filmHero.isEmpty()) filmHero = fallbackFilms; if (seriesHero.isEmpty()) seriesHero = fallbackSeries;
                    // Portal accounts clear loading here. Other accounts keep it set until the
                    // trending phase ends, which also stops the hero from auto-advancing
                    // meanwhile.
                    ready = true; if (client.isMac()) loading = false; updateHero(); renderShelves(); hidePreparation();
                    finishManualRefresh(true);
                });
                // Still on the same worker thread, after the catalog is already visible.
                MetadataClient metadata = new MetadataClient(); SearchIndex index = SearchIndex.get(this);
                List<JSONObject> trendingFilms = metadata.trending(client, index, accountScope, false);
                List<JSONObject> trendingSeries = metadata.trending(client, index, accountScope, true);
                if (!trendingFilms.isEmpty() || !trendingSeries.isEmpty())
                    try { HomeCache.saveTrends(this, accountScope, trendingFilms, trendingSeries); } catch (Exception ignored) {}
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != loadGeneration) return;
                    loading = false;
                    if (!trendingFilms.isEmpty()) { filmHero = trendingFilms; filmRanked = true; }
                    if (!trendingSeries.isEmpty()) { seriesHero = trendingSeries; seriesRanked = true; }
                    metadataStatus = "TMDB connecté · " + trendingFilms.size() + " films et " + trendingSeries.size() + " séries correspondants.";
                    metadataDiagnostic(metadataStatus); selected = 0; updateHero();
                });
            } catch (Exception error) {
                // Effectively final copy for the lambda below.
                boolean metadataFailure = catalogLoaded;
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != loadGeneration) return;
                    loading = false; metadataStatus = (metadataFailure ? "Métadonnées indisponibles. " : "Connexion au catalogue indisponible. ")
                            + (error.getMessage() == null ? "Réessayez." : error.getMessage()); metadataDiagnostic(metadataStatus);
                    // Read before finishManualRefresh clears the flag. A manual refresh reports
                    // failure in its own notice, so the toast is shown only for automatic loads.
                    boolean wasManual = manualRefreshing;
                    finishManualRefresh(false);
                    // With nothing shown yet, the overlay switches to its failure state and the
                    // hero text explains how to retry.
                    if (!ready) {
                        if (preparation != null) preparation.failed();
                        heroTitle.setText("Catalogue indisponible");
                        heroPlot.setText(metadataStatus + " Appuyez sur Retour pour réessayer.");
                    } else if (!wasManual) {
                        Toast.makeText(this, metadataFailure ? "Métadonnées indisponibles. Votre catalogue reste accessible."
                                : "Le catalogue n’a pas pu être actualisé. Les contenus déjà chargés restent accessibles.",
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Returns a new list with at most max leading rows: 25 rows with max 20 give 20, and 3 rows
     * give 3. The row objects are shared with the source.
     */
    private List<JSONObject> first(List<JSONObject> rows, int max) { return new ArrayList<>(rows.subList(0, Math.min(max, rows.size()))); }

    /**
     * Reads this account's saved favourites of one kind from preference keys of the form
     * "fav:<scope>:<kind>:…". Values that are not strings or not valid JSON are skipped. Each row
     * is tagged with _listKind, and the list is sorted by name, ignoring case.
     */
    private List<JSONObject> savedFavorites(String kind) {
        List<JSONObject> rows = new ArrayList<>();
        String prefix = "fav:" + accountScope + ":" + kind + ":";
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet())
            if (entry.getKey().startsWith(prefix) && entry.getValue() instanceof String)
                try { rows.add(new JSONObject((String) entry.getValue()).put("_listKind", kind)); } catch (JSONException ignored) {}
        Collections.sort(rows, (a, b) -> Session.name(a).compareToIgnoreCase(Session.name(b)));
        return rows;
    }

    /**
     * Reloads the favourites page from preferences and reshuffles the hero. The previously shown
     * item, matched as "<kind>:<id>", stays selected while it is still a favourite, so returning
     * to the page does not change the suggestion.
     */
    private void refreshMyList() {
        String previous = current == null ? "" : current.optString("_listKind") + ":" + Session.id(current);
        movies = savedFavorites("movie");
        shows = savedFavorites("series");
        channels = savedFavorites("live");
        listHeroes = new ArrayList<>(); listHeroes.addAll(movies); listHeroes.addAll(shows);
        Collections.shuffle(listHeroes);
        selected = 0;
        for (int i = 0; i < listHeroes.size(); i++) {
            JSONObject item = listHeroes.get(i);
            if ((item.optString("_listKind") + ":" + Session.id(item)).equals(previous)) { selected = i; break; }
        }
        ready = true; updateHero(); renderShelves();
    }

    /**
     * Only the home and favourites list pages have shelves. The favourites list shows one shelf
     * per kind; home shows watch history first, then the 20 newest rows of each catalog list.
     */
    private void renderShelves() {
        if (libraryKind != null || detailMode || searchMode) return;
        if (shelves == null) return;
        shelves.removeAllViews();
        if (listMode) {
            shelf("Séries", shows, "series", true, false);
            shelf("Films", movies, "movie", true, false);
            shelf("TV en direct", channels, "live", false, true);
            return;
        }
        shelf("Dernières chaînes regardées", WatchHistory.recent(this, "live"), "live", false, true);
        shelf("Continuer à regarder — Films", WatchHistory.recent(this, "movie"), "movie", true, false);
        shelf("Continuer à regarder — Séries", WatchHistory.recent(this, "series"), "series", true, false);
        shelf("Ajoutés récemment — Films", first(movies, 20), "movie", true, false);
        shelf("Ajoutées récemment — Séries", first(shows, 20), "series", true, false);
        shelf("Ajoutées récemment — Chaînes", first(channels, 20), "live", false, true);
    }

    /**
     * Appends a heading, then either a horizontal rail of cards or a single placeholder button, to
     * whatever container shelves currently points to. Callers swap shelves temporarily to render
     * elsewhere. updateSearchSections and categoryShelf rely on the heading being added first and
     * the rail right after it.
     */
    private void shelf(String title, List<JSONObject> rows, String kind, boolean poster, boolean live) {
        TextView heading = text(title, 23, WHITE); heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams headingPosition = new LinearLayout.LayoutParams(-1, -2);
        headingPosition.setMargins(scaled(8), scaled(8), 0, scaled(12)); shelves.addView(heading, headingPosition);
        if (rows.isEmpty()) {
            // An empty shelf gets a button that opens browsing for its kind. Its label depends on
            // loading state, live channels and history shelves, and no rail is added in this case.
            Button empty = button(loading && !ready ? "Chargement…"
                    : live ? "Regarder une chaîne pour la retrouver ici"
                    : title.startsWith("Continuer") ? "Vos lectures en cours apparaîtront ici" : "Ouvrir le catalogue",
                    () -> browse(kind, false));
            if (listMode) empty.setText("Aucun favori · Parcourir " + (live ? "TV en direct" : kind.equals("series") ? "les séries" : "les films"));
            LinearLayout.LayoutParams emptyPosition = new LinearLayout.LayoutParams(scaled(610), scaled(74));
            emptyPosition.setMargins(scaled(8), scaled(10), scaled(8), scaled(36)); shelves.addView(empty, emptyPosition);
            return;
        }
        HorizontalScrollView rail = new HorizontalScrollView(this); rail.setHorizontalScrollBarEnabled(false); rail.setClipToPadding(false); rail.setClipChildren(false);
        LinearLayout row = new LinearLayout(this); row.setClipChildren(false); row.setClipToPadding(false); row.setPadding(scaled(8), scaled(15), scaled(8), scaled(20)); rail.addView(row);
        for (JSONObject item : rows) row.addView(shelfCard(item, kind, poster, live));
        LinearLayout.LayoutParams railPosition = new LinearLayout.LayoutParams(-1, -2); railPosition.bottomMargin = scaled(24); shelves.addView(rail, railPosition);
    }

    /**
     * Builds one card. Poster shelves that are not live use posterCard; the others get a vertical
     * card with an image, a one-line title, a caption and, for history rows, a progress bar.
     * Widths in design units: live 210, poster 175, otherwise 260.
     */
    private ViewGroup shelfCard(JSONObject row, String kind, boolean poster, boolean live) {
        int width = live ? 210 : poster ? 175 : 260; ViewGroup card;
        if (poster && !live) card = posterCard(row, width, kind);
        else {
        LinearLayout vertical = new LinearLayout(this); card = vertical; vertical.setOrientation(LinearLayout.VERTICAL); vertical.setPadding(scaled(12), scaled(10), scaled(12), scaled(14)); makeFocusable(card, true); vertical.setClickable(true);
        ImageView image = new ImageView(this); image.setScaleType(live ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
        rounded(image, 386930964, 10); vertical.addView(image, new LinearLayout.LayoutParams(-1, scaled(live ? 58 : poster ? 225 : 132)));
        String art = Session.image(row); if (art.isEmpty() && !live) art = HomeCatalog.artwork(row);
        if (!art.isEmpty()) loadImage(art, image, () -> true);
        TextView title = text(Session.name(row), 15, WHITE); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titlePosition = new LinearLayout.LayoutParams(-1, -2); titlePosition.setMargins(scaled(5), scaled(14), scaled(5), scaled(7)); vertical.addView(title, titlePosition);
        long position = row.optLong("_position"), duration = row.optLong("_duration");
        // Caption: live rows say so, and history rows show the resume minute, so _position 754000
        // ms gives "Reprendre · 12 min". Other rows show the episode meta or the year.
        String subtitle = live ? "TV en direct" : position > 0 ? "Reprendre · " + position / 60_000 + " min" : row.optString("_episodeMeta", row.optString("year", ""));
        TextView caption = text(subtitle, 12, MUTED); caption.setSingleLine(true); caption.setPadding(scaled(5), 0, scaled(5), scaled(5)); vertical.addView(caption);
        // Progress in thousandths: 600000 of 2400000 ms gives 250. Without a known duration the
        // bar shows 100, a tenth.
        if (position > 0) { ProgressBar progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setMax(1000); progress.setProgress(duration > 0 ? (int) Math.min(1000, position * 1000 / duration) : 100); progress.setProgressTintList(android.content.res.ColorStateList.valueOf(RED)); vertical.addView(progress, new LinearLayout.LayoutParams(-1, scaled(4))); }
        }
        // On the search page the typed query is recorded first. Live channels and episode rows
        // start playback directly; anything else opens a detail page.
        card.setOnClickListener(view -> {
            if (searchMode) SearchHistory.record(prefs, accountScope, rememberedSearchKind, rememberedSearchCategory, searchInput.getText().toString());
            if (kind.equals("live") || row.optBoolean("_detailEpisode")) play(row, kind);
            else openDetails(this, row, kind);
        });
        card.setOnLongClickListener(view -> { showFavoriteOptions(row, kind, view); return true; });
        LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(scaled(width), -2); position.rightMargin = scaled(18); card.setLayoutParams(position); return card;
    }

    /**
     * Scrolls so the focused card is fully visible, with scaled(56) px of room below and
     * scaled(28) above. Example at scale 1: with list height 1080, scroll 0 and card bottom 1100,
     * it scrolls to 1100 + 56 − 1080 = 76.
     */
    private void keepCardVisible(View card) {
        if (libraryList != null) {
            int position = libraryList.getPositionForView(card);
            // Focus in a category row is remembered for later restores, and hero focus is blocked
            // so the default focus search cannot jump into the hero. Moving up is handled by
            // moveBetweenLibraryRows.
            if (position > 0) {
                libraryRow = position;
                ViewGroup cards = libraryCardsAt(position);
                if (cards != null) libraryColumn = Math.max(0, cards.indexOfChild(card));
                hero.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);
            }
            // Only the most recent focused card's scroll request is kept.
            libraryScrollHandler.removeCallbacksAndMessages(null);
            libraryScrollHandler.post(() -> {
                if (!card.hasFocus()) return;
                Rect rectangle = new Rect(); card.getDrawingRect(rectangle);
                libraryList.body.offsetDescendantRectToMyCoords(card, rectangle);
                int top = libraryList.getScrollY(), bottom = top + libraryList.getHeight();
                if (rectangle.bottom + scaled(56) > bottom)
                    libraryList.smoothScrollTo(0, rectangle.bottom + scaled(56) - libraryList.getHeight());
                else if (rectangle.top - scaled(28) < top)
                    libraryList.smoothScrollTo(0, Math.max(0, rectangle.top - scaled(28)));
            });
            return;
        }
        // Category grid pages have no scroll view here; the GridView scrolls itself.
        if (libraryKind != null) return;
        card.post(() -> {
            if (!card.hasFocus() || scroll == null) return;
            Rect rectangle = new Rect(); card.getDrawingRect(rectangle);
            content.offsetDescendantRectToMyCoords(card, rectangle);
            int top = scroll.getScrollY(), bottom = top + scroll.getHeight();
            if (rectangle.bottom + scaled(56) > bottom)
                scroll.smoothScrollTo(0, rectangle.bottom + scaled(56) - scroll.getHeight());
            else if (rectangle.top - scaled(28) < top)
                scroll.smoothScrollTo(0, Math.max(0, rectangle.top - scaled(28)));
        });
    }

    /**
     * Poster card 1.5 times as tall as it is wide (175 units gives 263). It has a title overlay
     * revealed on focus or hover, and a favourite badge.
     */
    private FrameLayout posterCard(JSONObject row, int width, String kind) {
        FrameLayout card = new PosterFrame(this);
        rounded(card, 0, 12); card.setClipToOutline(false); card.setClipChildren(false); card.setClipToPadding(false);
        card.setMinimumHeight(scaled(Math.round(width * 1.5f))); card.setFocusable(true);
        card.setClickable(true); card.setContentDescription(Session.name(row));
        CardFocus.install(card, scaled(12), scaled(3));
        ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP); rounded(image, 0, 12);
        card.addView(image, new FrameLayout.LayoutParams(-1, scaled(Math.round(width * 1.5f))));
        String artwork = Session.image(row); if (artwork.isEmpty()) artwork = HomeCatalog.artwork(row);
        // Set once the card leaves the window, which cancels its pending image load through
        // loadImage's validity check.
        AtomicBoolean discarded = new AtomicBoolean(false);
        card.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) { discarded.set(true); }
        });
        if (!artwork.isEmpty()) loadImage(artwork, image, () -> !discarded.get());
        TextView title = text(Session.name(row), 15, WHITE); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END); title.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); title.setPadding(scaled(16), scaled(28), scaled(16), scaled(16));
        GradientDrawable overlay = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x00000000, -1509949440, -402653184 });
        overlay.setCornerRadii(new float[] { 0, 0, 0, 0, scaled(12), scaled(12), scaled(12), scaled(12) });
        title.setBackground(overlay); title.setAlpha(0);
        // The title overlay must stay the second child, because the category grid's selection
        // listener toggles the alpha of child 1 directly.
        card.addView(title, new FrameLayout.LayoutParams(-1, scaled(105), Gravity.BOTTOM));
        FavoriteBadge.add(card, row, kind);
        Runnable update = () -> {
            boolean active = card.hasFocus() || card.isHovered();
            title.animate().alpha(active ? 1 : 0).setDuration(160).start();
            card.animate().scaleX(active ? 1.045f : 1).scaleY(active ? 1.045f : 1).setDuration(160).start();
            card.setElevation(active ? scaled(7) : 0);
        };
        card.setOnFocusChangeListener((view, focused) -> { update.run(); if (focused) keepCardVisible(card); });
        card.setOnHoverListener((view, event) -> {
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_HOVER_ENTER) card.setHovered(true);
            if (event.getActionMasked() == android.view.MotionEvent.ACTION_HOVER_EXIT) card.setHovered(false);
            update.run(); return false;
        });
        return card;
    }

    /**
     * Toggles the hero item's favourite. On favourites pages toggleFavorite rebuilds the hero
     * itself, so the label is updated here only on other pages.
     */
    private void favoriteCurrent() {
        if (current == null) return;
        toggleFavorite(current, seriesMode ? "series" : "movie");
        if (listMode || isFavoriteCategory()) return;
        favorite.setText(prefs.contains("fav:" + Session.key(seriesMode ? "series" : "movie", current)) ? "✓ Favoris" : "＋ Favoris");
    }

    /**
     * Opens the favourite dialog, one at a time. History rows of a series (those with _position)
     * are checked against the parent series id, and episode rows are titled with the series name.
     */
    private void showFavoriteOptions(JSONObject row, String kind, View anchor) {
        if (favoriteOptions != null && favoriteOptions.isShowing()) return;
        String id = kind.equals("series") && row.has("_position") ? row.optString("_series_id", Session.id(row)) : Session.id(row);
        boolean isFavorite = prefs.contains("fav:" + accountScope + ":" + kind + ":" + id);
        String title = row.optBoolean("_detailEpisode") ? row.optString("_series_name", Session.name(row)) : Session.name(row);
        favoriteOptions = FavoriteOptions.show(this, title, kind, isFavorite, () -> toggleFavorite(row, kind), anchor);
    }

    /**
     * Adds or removes a favourite, working on a copy so the caller's row is untouched. A series
     * history or episode row is first turned into a plain series row: the parent id becomes
     * series_id and playback fields are removed. Without a parent id, the user is told to add the
     * series from the catalogue.
     */
    private void toggleFavorite(JSONObject row, String kind) {
        JSONObject favoriteRow;
        try { favoriteRow = new JSONObject(row.toString()); } catch (JSONException error) { return; }
        if (kind.equals("series") && favoriteRow.has("_position")) {
            String seriesId = favoriteRow.optString("_series_id");
            if (seriesId.isEmpty()) { Toast.makeText(this, "Ajoutez cette série depuis le catalogue.", Toast.LENGTH_SHORT).show(); return; }
            try {
                favoriteRow.remove("stream_id");
                favoriteRow.remove("id");
                favoriteRow.put("series_id", seriesId).put("name", favoriteRow.optString("_series_name"));
                favoriteRow.remove("_detailEpisode");
                favoriteRow.remove("_position");
                favoriteRow.remove("_duration");
            } catch (Exception error) { return; }
        }
        String key = "fav:" + Session.key(kind, favoriteRow); boolean exists = prefs.contains(key);
        // The same key toggles: if present it is removed, if absent the row is stored as JSON.
        if (exists) prefs.edit().remove(key).apply(); else prefs.edit().putString(key, favoriteRow.toString()).apply();
        FavoriteNotice.show(this, exists ? "Retiré des favoris" : "Ajouté aux favoris");
        // The visible favourites page reloads so the change shows immediately.
        if (listMode) refreshMyList();
        else if ("__favorites__".equals(categoryId)) loadCategory();
    }

    /**
     * Search runs in a new instance of this activity in search mode. A null kind searches films,
     * series and channels together.
     */
    private void openSearch(String kind, String category, String name) {
        startActivity(new Intent(this, HomeActivity.class).putExtra("search_page", true).putExtra("search_kind", kind)
                .putExtra("search_category", category).putExtra("search_name", name));
    }

    /**
     * Turns the shared page into the search screen. build() is reused, the hero is removed and its
     * focus blocked, and content becomes the header page at index 0, the discovery area at index 1
     * and the result shelves last.
     */
    private void buildSearchPage() {
        rememberedSearchKind = getIntent().getStringExtra("search_kind");
        rememberedSearchCategory = getIntent().getStringExtra("search_category");
        initialSearchQuery = getIntent().getStringExtra("search_query");
        if (initialSearchQuery == null) initialSearchQuery = "";
        try {
            // A hero row passed from openCurrent. searchMatches uses it to also find other
            // versions of the same title by id or by the tmdb field.
            if (getIntent().hasExtra("search_versions"))
                searchVersions = new JSONObject(getIntent().getStringExtra("search_versions"));
        } catch (JSONException ignored) {}
        build();
        content.removeView(hero); hero.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(scaled(38), scaled(14), scaled(38), scaled(20));
        LinearLayout header = new LinearLayout(this); header.setGravity(Gravity.CENTER_VERTICAL);
        NavigationBrand.pageTitle(this, header, "Rechercher");
        View spacer = new View(this); header.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        Button back = button("Retour", this::finish); header.addView(back, new LinearLayout.LayoutParams(scaled(94), scaled(40)));
        page.addView(header, new LinearLayout.LayoutParams(-1, scaled(60)));
        String scope = rememberedSearchKind == null ? "Films, séries et TV en direct" : rememberedSearchKind.equals("movie") ? "Films" : rememberedSearchKind.equals("series") ? "Séries" : "TV en direct";
        if (rememberedSearchCategory != null) scope += " · " + ("__favorites__".equals(rememberedSearchCategory) ? "Favoris" : getIntent().getStringExtra("search_name"));
        TextView scopeText = text(scope, 14, MUTED); scopeText.setSingleLine(true); scopeText.setEllipsize(TextUtils.TruncateAt.END); page.addView(scopeText);
        searchInput = new EditText(this); searchInput.setSingleLine(true); searchInput.setTextColor(WHITE); searchInput.setHintTextColor(MUTED);
        searchInput.setHint(rememberedSearchKind == null ? "Un film, une série, une chaîne…" : rememberedSearchKind.equals("movie") ? "Titre d’un film…" : rememberedSearchKind.equals("series") ? "Titre d’une série…" : "Nom d’une chaîne…");
        searchInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(18)); searchInput.setPadding(scaled(18), 0, scaled(18), 0); searchInput.setBackground(shape(-585685989, 1616672869, 12));
        LinearLayout.LayoutParams fieldPosition = new LinearLayout.LayoutParams(-1, scaled(54)); fieldPosition.topMargin = scaled(24); page.addView(searchInput, fieldPosition);
        searchStatus = text("Chargement du catalogue…", 14, MUTED);
        LinearLayout.LayoutParams statusPosition = new LinearLayout.LayoutParams(-1, -2); statusPosition.topMargin = scaled(14); page.addView(searchStatus, statusPosition);
        content.addView(page, 0); shelves.removeAllViews();
        searchDiscovery = new LinearLayout(this); searchDiscovery.setOrientation(LinearLayout.VERTICAL);
        searchDiscovery.setPadding(scaled(56), scaled(4), scaled(56), scaled(30));
        content.addView(searchDiscovery, 1);

        searchInput.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI | android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener((view, action, event) -> {
            if (action != android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH
                    && action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) return false;
            selectSearchQuery(searchInput.getText().toString());
            return true;
        });

        // A prefilled query, as passed by openCurrent, lets the first results take focus once they
        // arrive.
        searchInput.setText(initialSearchQuery); focusInitialSearch = !initialSearchQuery.isEmpty();
        // Keeps the on-screen keyboard from opening by itself.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Added after setText, so the initial text does not trigger a debounced render.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(android.text.Editable s) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                focusInitialSearch = false;
                searchDebounce.removeCallbacksAndMessages(null);
                // Each edit restarts a 250 ms delay, so only the last keystroke of a burst renders
                // results.
                searchDebounce.postDelayed(HomeActivity.this::renderSearchResults, 250);
            }
        });
        // An empty page focuses the input; a prefilled one focuses Back.
        if (initialSearchQuery.isEmpty()) searchInput.requestFocus(); else back.requestFocus();
        // One loader runs per requested kind. pendingSearchKinds counts the loaders still running,
        // and each path through loadSearchIndex decrements it once.
        requestedSearchKinds = rememberedSearchKind == null ? new String[] { "movie", "series", "live" }
                : new String[] { rememberedSearchKind };
        pendingSearchKinds = requestedSearchKinds.length;
        // renderSearchResults returns early until this is set.
        searchReady = true;
        // The version row is searchable at once, before any index is ready.
        if (searchVersions != null) searchCatalog.put(rememberedSearchKind, new ArrayList<>(Collections.singletonList(searchVersions)));
        if (!initialSearchQuery.isEmpty())
            SearchHistory.record(prefs, accountScope, rememberedSearchKind, rememberedSearchCategory, initialSearchQuery);
        renderSearchResults();
        XtreamClient client = Session.client;
        for (String kind : requestedSearchKinds)
            network.execute(() -> loadSearchIndex(client, kind));
    }

    /**
     * Applies a chip or keyboard search. Setting the text schedules a debounced render, which is
     * then cancelled; the query is recorded, the keyboard hidden, and results rendered immediately
     * with auto-focus enabled.
     */
    private void selectSearchQuery(String value) {
        searchInput.setText(value); searchInput.setSelection(searchInput.length());
        searchInput.requestFocus(); searchDebounce.removeCallbacksAndMessages(null); focusInitialSearch = true;
        SearchHistory.record(prefs, accountScope, rememberedSearchKind, rememberedSearchCategory, value);
        android.view.inputmethod.InputMethodManager keyboard = (android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (keyboard != null) keyboard.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        renderSearchResults();
    }

    /**
     * Adds a horizontally scrolling row of query chips. Each chip is the text width plus
     * scaled(40), kept between scaled(150) and scaled(320): at scale 1, text of 80 px gives 150,
     * 200 px gives 240 and 400 px gives 320.
     */
    private void searchChips(List<String> values, String tag) {
        HorizontalScrollView chips = new HorizontalScrollView(this); chips.setHorizontalScrollBarEnabled(false); chips.setClipToPadding(false);
        LinearLayout row = new LinearLayout(this); row.setPadding(0, scaled(6), scaled(8), scaled(8)); chips.addView(row);
        for (String value : values) {
            Button chip = button(value, () -> selectSearchQuery(value)); chip.setTag(tag); chip.setSingleLine(true); chip.setEllipsize(TextUtils.TruncateAt.END); chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(15));
            int width = Math.min(scaled(320), Math.max(scaled(150), (int) chip.getPaint().measureText(value) + scaled(40)));
            LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(width, scaled(44)); position.rightMargin = scaled(12); row.addView(chip, position);
        }
        searchDiscovery.addView(chips, new LinearLayout.LayoutParams(-1, -2));
    }
    /**
     * Builds the recent searches and suggestions off the main thread. The result is dropped if a
     * newer render started or text was typed. Views are rebuilt only when the combined signature
     * changed, so repeated renders do not destroy chips that may hold focus.
     */
    private void renderSearchLanding(final int generation) {
        searchDiscovery.setVisibility(View.VISIBLE);
        searchWorker.execute(() -> {
            final List<String> recent = SearchHistory.load(prefs, accountScope, rememberedSearchKind, rememberedSearchCategory);
            List<String> available = new ArrayList<>();
            try { available = SearchIndex.get(this).suggestions(accountScope, rememberedSearchKind, rememberedSearchCategory); }
            catch (Exception ignored) {}
            final List<String> discovery = available;
            final String signature = recent.toString() + "|" + discovery.toString();
            runOnUiThread(() -> {
                if (isDestroyed() || generation != searchGeneration || !searchInput.getText().toString().trim().isEmpty()) return;
                if (signature.equals(discoverySignature)) return;
                discoverySignature = signature;
                searchDiscovery.removeAllViews();
                LinearLayout titleLine = new LinearLayout(this); titleLine.setGravity(Gravity.CENTER_VERTICAL);
                TextView title = text("Recherches récentes", 21, WHITE); title.setTypeface(null, Typeface.BOLD);
                titleLine.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
                if (!recent.isEmpty()) {
                    Button clear = button("Effacer", () -> {
                        // Clearing resets the signature, so the next landing view is rebuilt even
                        // if it is empty.
                        searchInput.requestFocus(); SearchHistory.clear(prefs, accountScope, rememberedSearchKind, rememberedSearchCategory);
                        discoverySignature = ""; renderSearchResults();
                    });
                    clear.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaled(13));
                    titleLine.addView(clear, new LinearLayout.LayoutParams(scaled(90), scaled(34)));
                }
                searchDiscovery.addView(titleLine);
                if (recent.isEmpty()) {
                    TextView empty = text("Vos prochaines recherches apparaîtront ici.", 14, MUTED); empty.setPadding(0, scaled(14), 0, scaled(16));
                    searchDiscovery.addView(empty);
                } else searchChips(recent, "search-recent");
                if (!discovery.isEmpty()) {
                    TextView label = text("À découvrir", 21, WHITE); label.setTypeface(null, Typeface.BOLD);
                    LinearLayout.LayoutParams labelPosition = new LinearLayout.LayoutParams(-1, -2); labelPosition.topMargin = scaled(24); labelPosition.bottomMargin = scaled(8);
                    searchDiscovery.addView(label, labelPosition); searchChips(discovery, "search-suggestion");
                }
            });
        });
    }

    private String[] requestedSearchKinds;
    private JSONObject searchVersions;
    private boolean searchReady;
    private boolean searchFailed;
    private int pendingSearchKinds;
    /**
     * Read on searchWorker threads to notice a newer render, hence volatile.
     */
    private volatile int searchGeneration;

    private String normalizedSearch(String value) { return SearchIndex.normalize(value); }
    /**
     * Matches when the normalised name contains the query. With a version row it also matches the
     * same id, or a shared tmdb value that is neither empty nor "0".
     */
    private boolean searchMatches(JSONObject row, String normalizedName, String query, JSONObject version) {
        if (normalizedName.contains(query)) return true;
        if (version == null) return false;
        if (Session.id(row).equals(Session.id(version))) return true;
        String tmdb = version.optString("_tmdb", version.optString("tmdb", version.optString("tmdb_id", "")));
        return !tmdb.isEmpty() && !tmdb.equals("0") && tmdb.equals(row.optString("tmdb", row.optString("tmdb_id", "")));
    }

    /**
     * Prepares search data for one kind on the network pool. Portal accounts search remotely, so
     * nothing is prepared. The favourites category reads saved favourites. Otherwise the
     * per-account index is rebuilt if stale, and then either a category fetch or the finished
     * index is used. Every path, including failure, decrements pendingSearchKinds once and
     * re-renders.
     */
    private void loadSearchIndex(XtreamClient client, String kind) {
        try {
            // Portal accounts are searched remotely page by page instead of indexed.
            if (client.isMac() && !"__favorites__".equals(rememberedSearchCategory)) {
                runOnUiThread(() -> { if (!isDestroyed()) { pendingSearchKinds--; renderSearchResults(); } });
                return;
            }
            if ("__favorites__".equals(rememberedSearchCategory)) {
                // Favourites are read from preferences on this worker, then handed to the main
                // thread.
                List<JSONObject> favorites = savedFavorites(kind);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    searchCatalog.put(kind, favorites);
                    pendingSearchKinds--; renderSearchResults();
                });
                return;
            }
            SearchIndex index = SearchIndex.get(this);
            // Uses the lock obtained with the same arguments as in loadLibrary and
            // warmLibrarySearch, and checks freshness while holding it before writing.
            synchronized (index.lock(accountScope, kind)) {
                if (!index.fresh(accountScope, kind)) {
                    String action = kind.equals("movie") ? "get_vod_streams" : kind.equals("series") ? "get_series" : "get_live_streams";
                    // A ready snapshot replaces the index in one step; otherwise the catalog is
                    // scanned row by row.
                    List<JSONObject> snapshot = CatalogReader.peekForSearch(client, action, null, null);
                    if (snapshot != null) index.replace(accountScope, kind, snapshot);
                    else {
                        String initialQuery = normalizedSearch(initialSearchQuery);
                        List<JSONObject> firstRows = new ArrayList<>();
                        // One-element arrays serve as mutable counters inside the scan callback.
                        int scannedItems[] = new int[] { 0 }, matchedItems[] = new int[] { 0 };
                        long lastRender[] = new long[] { 0 };
                        try (SearchIndex.Writer writer = index.writer(accountScope, kind)) {
                            CatalogReader.scan(client, action, row -> {
                                String name = writer.add(row);
                                scannedItems[0]++;
                                // Rows matching the initial query are collected during the scan,
                                // up to 60, so results appear before the index completes.
                                if (!initialQuery.isEmpty() && searchMatches(row, name, initialQuery, searchVersions)) {
                                    matchedItems[0]++;
                                    if (firstRows.size() < 60) firstRows.add(row);
                                }
                                long now = SystemClock.elapsedRealtime();
                                // Progress is posted at most once every 500 ms.
                                if (now - lastRender[0] < 500) return;
                                lastRender[0] = now;
                                // Copied on the scan thread before being handed to the main
                                // thread.
                                List<JSONObject> visible = new ArrayList<>(firstRows); int read = scannedItems[0], matches = matchedItems[0];
                                runOnUiThread(() -> {
                                    if (isDestroyed()) return;
                                    searchProgress.put(kind, read); searchPartialCounts.put(kind, matches);
                                    if (!visible.isEmpty()) searchCatalog.put(kind, visible);
                                    renderSearchResults();
                                });
                            });
                            writer.complete();
                        }
                    }
                }
            }
            // When the index holds rows without a category, a category-scoped search loads that
            // category from the server and searches those rows instead.
            if (rememberedSearchCategory != null && index.hasUncategorized(accountScope, kind)) {
                String action = kind.equals("movie") ? "get_vod_streams" : kind.equals("series") ? "get_series" : "get_live_streams";
                List<JSONObject> rows = CatalogReader.forSearch(client, action, "category_id", rememberedSearchCategory);
                runOnUiThread(() -> {
                    if (isDestroyed()) return; searchCatalog.put(kind, rows); pendingSearchKinds--; renderSearchResults();
                });
                return;
            }
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                indexedSearchKinds.add(kind);
                // The provisional rows are dropped, so queries now go to the finished index.
                searchCatalog.remove(kind);
                pendingSearchKinds--; renderSearchResults();
            });
        } catch (Exception ignored) {
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // The failure is shown in the status line on the next render.
                searchFailed = true;
                pendingSearchKinds--;
                renderSearchResults();
            });
        }
    }

    /**
     * One result section: heading, rail, and cards keyed by row id, so later renders can add and
     * remove cards without rebuilding the rail.
     */
    private static final class SearchSection {
        TextView heading;
        HorizontalScrollView rail;
        LinearLayout cards;
        final Map<String, View> byId = new LinkedHashMap<>();
    }

    /**
     * Runs the current query. Main-thread state is snapshotted, then each requested kind is
     * searched on searchWorker: portal accounts page through the server, indexed kinds query
     * SearchIndex, and the others scan searchCatalog. Each kind keeps at most 60 rows, and the
     * result is applied only if no newer render has started.
     */
    private void renderSearchResults() {
        if (!searchReady) return;
        final int generation = ++searchGeneration;
        String typed = searchInput.getText().toString().trim(), query = normalizedSearch(typed);
        // An empty query clears the results and shows the landing view instead.
        if (query.isEmpty()) {
            shelves.removeAllViews(); searchSections.clear(); renderedSearchQuery = query;
            searchStatus.setText(pendingSearchKinds > 0 ? "Préparation du catalogue en cours…" : "Choisissez une suggestion ou saisissez un titre.");
            renderSearchLanding(generation);
            return;
        }
        searchDiscovery.setVisibility(View.GONE);
        Map<String, List<JSONObject>> catalogSnapshot = new LinkedHashMap<>(searchCatalog);
        Map<String, Integer> countSnapshot = new LinkedHashMap<>(searchPartialCounts);
        Set<String> indexedSnapshot = new HashSet<>(indexedSearchKinds);
        // The version row only widens matches while the query is still the one the page opened
        // with.
        JSONObject versionSnapshot = query.equals(normalizedSearch(initialSearchQuery)) ? searchVersions : null;
        int pendingKinds = pendingSearchKinds; int read = 0; for (int value : searchProgress.values()) read += value;
        final int scannedItems = read; boolean failed = searchFailed;
        // The searching status is set only when no results are on screen, so refining a query does
        // not flash the results away.
        if (shelves.getChildCount() == 0) searchStatus.setText("Recherche en cours…");
        searchWorker.execute(() -> {
            Map<String, List<JSONObject>> grouped = new LinkedHashMap<>(); Map<String, Integer> groupedCounts = new LinkedHashMap<>(); int found = 0; boolean partial = false, remoteFailure = false;
            try {
                for (String kind : requestedSearchKinds) {
                    if (generation != searchGeneration || isDestroyed()) return;
                    List<JSONObject> matches = new ArrayList<>(); int kindCount = 0;
                    if (Session.client.isMac() && !"__favorites__".equals(rememberedSearchCategory)) {
                        Set<String> seenIds = new HashSet<>(); int remoteTotal = -1; boolean remoteMore = true;
                        // Pages are requested until 60 matches are held, the server reports no
                        // more, or a page adds nothing new; the last check stops a server that
                        // keeps returning the same rows. A failed page marks the search
                        // incomplete.
                        for (int page = 1; remoteMore && matches.size() < 60; page++) {
                            if (generation != searchGeneration || isDestroyed()) return;
                            int matchedBeforePage = matches.size();
                            try {
                                XtreamClient.CatalogPage result = Session.client.catalogPage(kind, rememberedSearchCategory, page, typed);
                                for (JSONObject row : result.rows)
                                    if (seenIds.add(Session.id(row)) && matches.size() < 60) matches.add(row);
                                remoteTotal = result.total;
                                remoteMore = result.more && matches.size() != matchedBeforePage;
                            } catch (Exception error) { remoteFailure = true; break; }
                        }
                        // The count is the server's total when it reported one, otherwise the
                        // number of rows held.
                        kindCount = remoteTotal < 0 ? matches.size() : remoteTotal;
                    } else {
                        // Indexed kinds get both the kept rows and the full match count from
                        // SearchIndex.
                        if (indexedSnapshot.contains(kind)) {
                            SearchIndex.Results local = SearchIndex.get(this).query(accountScope, kind, rememberedSearchCategory, query, versionSnapshot);
                            matches = local.rows; kindCount = local.count;
                        } else {
                            // Unindexed kinds scan the in-memory rows; every match is counted but
                            // only the first 60 are kept.
                            List<JSONObject> source = catalogSnapshot.get(kind);
                            if (source != null) for (JSONObject row : source)
                                if (searchMatches(row, normalizedSearch(Session.name(row)), query, versionSnapshot)) {
                                    kindCount++;
                                    if (matches.size() < 60) matches.add(row);
                                }
                            // A running scan may already have counted more matches than the rows kept here.
                            if (query.equals(normalizedSearch(initialSearchQuery))) kindCount = Math.max(kindCount, countSnapshot.containsKey(kind) ? countSnapshot.get(kind) : 0);
                        }
                    }
                    // Any kind with more than 60 matches marks the result as truncated in the
                    // status line.
                    found += kindCount; if (kindCount > 60) partial = true;
                    if (!matches.isEmpty()) { grouped.put(kind, matches); groupedCounts.put(kind, kindCount); }
                }
                int totalSnapshot = found; boolean truncated = partial; boolean incomplete = failed || remoteFailure;
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != searchGeneration) return;
                    updateSearchSections(query, grouped, groupedCounts);
                    // Auto-focus into the results happens once, after the first non-empty result
                    // for a prefilled query.
                    if (focusInitialSearch && totalSnapshot > 0) { focusInitialSearch = false; shelves.post(() -> { if (!isDestroyed()) shelves.requestFocus(View.FOCUS_DOWN); }); }
                    // Zero results while a loader is still pending (pendingKinds > 0) reads as
                    // "in progress", not "no result".
                    String status = totalSnapshot == 0 ? (pendingKinds > 0 ? "Recherche en cours…" : "Aucun résultat dans " + (rememberedSearchKind == null ? "votre catalogue." : "cette catégorie.")) : totalSnapshot + " résultat" + (totalSnapshot > 1 ? "s" : "");
                    // Status parts are appended in order. Example: 75 results, a loader still
                    // pending and one kind over 60 give "75 résultats · Recherche des autres
                    // résultats en cours… · 60 premiers par section, précisez la recherche".
                    if (pendingKinds > 0 && totalSnapshot > 0) status += " · Recherche des autres résultats en cours…";
                    if (pendingKinds > 0 && scannedItems > 0) status += " · " + scannedItems + " titres parcourus";
                    if (incomplete) status += " · Recherche incomplète : connexion indisponible, réessayez.";
                    if (truncated) status += " · 60 premiers par section, précisez la recherche";
                    searchStatus.setText(status);
                });
            } catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed() && generation == searchGeneration) searchStatus.setText("Recherche indisponible · Revenez en arrière puis réessayez."); }); }
        });
    }

    /**
     * Example: kind "series" with 12 matches gives "Séries · 12".
     */
    private String searchSectionTitle(String kind, int count) { return (kind.equals("movie") ? "Films" : kind.equals("series") ? "Séries" : "TV en direct") + " · " + count; }

    /**
     * Applies results to the screen with as few changes as possible. A new query clears
     * everything. Otherwise a kind's section is removed when it has no rows, created when new, or
     * updated by dropping cards for vanished ids and appending cards for new ones, so kept cards
     * and their focus survive. Appended cards go after the kept ones.
     */
    private void updateSearchSections(String query, Map<String, List<JSONObject>> grouped, Map<String, Integer> counts) {
        if (!query.equals(renderedSearchQuery)) { shelves.removeAllViews(); searchSections.clear(); renderedSearchQuery = query; }
        for (String kind : requestedSearchKinds) {
            List<JSONObject> rows = grouped.get(kind);
            SearchSection section = searchSections.get(kind);
            if (rows == null) {
                if (section != null) { shelves.removeView(section.heading); shelves.removeView(section.rail); searchSections.remove(kind); }
                continue;
            }
            if (section == null) {
                section = new SearchSection(); int before = shelves.getChildCount();
                shelf(searchSectionTitle(kind, counts.get(kind)), rows, kind, !kind.equals("live"), kind.equals("live"));
                // shelf() appended the heading and rail last, so they sit at index before and
                // before + 1.
                section.heading = (TextView) shelves.getChildAt(before); section.rail = (HorizontalScrollView) shelves.getChildAt(before + 1);
                section.cards = (LinearLayout) section.rail.getChildAt(0);
                for (int index = 0; index < rows.size(); index++) section.byId.put(Session.id(rows.get(index)), section.cards.getChildAt(index));
                // Moves the new section into requested kind order: after the rail of the last
                // earlier section that exists, or before the heading of the first later one.
                // Example: with movie and live shown and series new, series goes right before the
                // live heading.
                int insertAt = shelves.getChildCount() - 2; // keep sections in the requested kind order
                for (String ordered : requestedSearchKinds) {
                    if (ordered.equals(kind)) break;
                    SearchSection earlier = searchSections.get(ordered);
                    if (earlier != null) insertAt = shelves.indexOfChild(earlier.rail) + 1;
                }
                int originalIndex = java.util.Arrays.asList(requestedSearchKinds).indexOf(kind);
                for (int index = originalIndex + 1; index < requestedSearchKinds.length; index++) {
                    SearchSection later = searchSections.get(requestedSearchKinds[index]);
                    if (later != null) { insertAt = shelves.indexOfChild(later.heading); break; }
                }
                // The section is moved only when it belongs above its current place at the end.
                if (insertAt < shelves.indexOfChild(section.heading)) {
                    shelves.removeView(section.heading); shelves.removeView(section.rail);
                    shelves.addView(section.heading, insertAt); shelves.addView(section.rail, insertAt + 1);
                }
                searchSections.put(kind, section);
                continue;
            }
            section.heading.setText(searchSectionTitle(kind, counts.get(kind)));
            Set<String> kept = new HashSet<>(); for (JSONObject row : rows) kept.add(Session.id(row));
            Iterator<Map.Entry<String, View>> removal = section.byId.entrySet().iterator();
            while (removal.hasNext()) {
                Map.Entry<String, View> entry = removal.next();
                if (!kept.contains(entry.getKey())) { section.cards.removeView(entry.getValue()); removal.remove(); }
            }
            for (JSONObject row : rows) {
                String id = Session.id(row); if (section.byId.containsKey(id)) continue;
                View card = shelfCard(row, kind, !kind.equals("live"), kind.equals("live"));
                section.cards.addView(card); section.byId.put(id, card);
            }
        }
    }

    /**
     * Opens a detail page for row in a new instance. A row carrying _series_id, such as a history
     * or episode row, is first rewritten into its parent series, so the page shows the series, not
     * the episode.
     */
    static void openDetails(android.content.Context context, JSONObject row, String kind) {
        try {
            JSONObject detailRow = new JSONObject(row.toString());
            if (kind.equals("series") && detailRow.has("_series_id")) {
                detailRow.put("series_id", detailRow.optString("_series_id")).put("name", detailRow.optString("_series_name", Session.name(detailRow)));
                detailRow.remove("stream_id");
                detailRow.remove("id");
                detailRow.remove("_position");
            }
            context.startActivity(new Intent(context, HomeActivity.class).putExtra("detail_row", detailRow.toString()).putExtra("detail_kind", kind));
        } catch (JSONException ignored) {}
    }

    /**
     * Primary hero action. The favourites category opens details. Home and library pages open a
     * search for the title's versions, passing the row so they can be matched. Detail and
     * favourites-list pages show episodes for a series or play a film.
     */
    private void openCurrent() {
        if (current == null) return;
        if (isFavoriteCategory()) { openDetails(this, current, libraryKind); return; }
        if (!detailMode && !listMode) {
            String title = HomeCatalog.searchTitle(current.optString("_title", Session.name(current)));
            startActivity(new Intent(this, HomeActivity.class).putExtra("search_page", true)
                    .putExtra("search_kind", seriesMode ? "series" : "movie").putExtra("search_name", title)
                    .putExtra("search_query", title).putExtra("search_versions", current.toString()));
        } else if (seriesMode) episodes(current); else play(current, "movie");
    }

    /**
     * Starts the player with id, title, kind and container extension (mp4 when missing). The full
     * row is passed along for watch history.
     */
    private void play(JSONObject row, String type) {
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("id", Session.id(row)); intent.putExtra("title", Session.name(row));
        intent.putExtra("type", type); intent.putExtra("extension", row.optString("container_extension", "mp4"));
        intent.putExtra("history_row", row.toString()); startActivity(intent);
    }

    /**
     * Scrolls down to the season tabs and focuses the selected one. With no tabs yet it returns
     * early and focusDetailEpisodes stays set, so the episode loader calls it again once the tabs
     * exist.
     */
    private void revealDetailEpisodes() {
        if (detailSeasonButtons.isEmpty()) return;
        scroll.smoothScrollTo(0, Math.max(0, shelves.getTop() - scaled(32)));
        for (Button tab : detailSeasonButtons) if ((int) tab.getTag() == detailSelectedSeason) { tab.requestFocus(); break; }
        focusDetailEpisodes = false;
    }

    /**
     * Season tab colours: the focused tab is white, the selected season red, and the others keep
     * the dim default.
     */
    private void styleDetailSeasons() {
        for (Button tab : detailSeasonButtons) {
            boolean selected = (int) tab.getTag() == detailSelectedSeason;
            tab.setBackground(shape(tab.hasFocus() ? WHITE : selected ? RED : 1679829795, tab.hasFocus() ? WHITE : 811366501, 12));
            tab.setTextColor(tab.hasFocus() ? BG : WHITE);
        }
    }

    /**
     * Renders the selected season's episodes by pointing shelves at the episode container for one
     * shelf() call and restoring it afterwards. The shelf heading is hidden because the tab
     * already names the season.
     */
    private void showDetailSeason() {
        detailEpisodesContainer.removeAllViews(); List<JSONObject> season = detailSeasons.get(detailSelectedSeason);
        if (season == null) return;
        LinearLayout original = shelves; shelves = detailEpisodesContainer;
        shelf("Épisodes · Saison " + detailSelectedSeason, season, "series", false, false);
        detailEpisodesContainer.getChildAt(0).setVisibility(View.GONE); shelves = original; styleDetailSeasons();
    }

    /**
     * Builds the series detail area (heading, status, season tab rail, episode container) and
     * fetches the episodes. Each episode is copied and tagged with artwork, the parent series name
     * and id, _detailEpisode and _position 0. The tag makes a click play it, the parent id lets
     * favourites resolve to the series, and position 0 shows no resume caption.
     */
    private void loadDetailEpisodes(JSONObject show) {
        shelves.setMinimumHeight(screenHeight); shelves.setPadding(scaled(48), scaled(16), scaled(48), scaled(56));
        shelves.removeAllViews();
        TextView heading = text("Saisons et épisodes", 28, WHITE); heading.setTypeface(null, Typeface.BOLD);
        shelves.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        detailEpisodesStatus = text("Chargement des épisodes…", 15, MUTED);
        LinearLayout.LayoutParams statusPosition = new LinearLayout.LayoutParams(-1, -2); statusPosition.topMargin = scaled(12); statusPosition.bottomMargin = scaled(20);
        shelves.addView(detailEpisodesStatus, statusPosition);
        HorizontalScrollView seasonRail = new HorizontalScrollView(this); seasonRail.setHorizontalScrollBarEnabled(false); seasonRail.setClipToPadding(false);
        LinearLayout tabs = new LinearLayout(this); tabs.setPadding(scaled(8), scaled(6), scaled(8), scaled(12)); seasonRail.addView(tabs);
        shelves.addView(seasonRail); detailEpisodesContainer = new LinearLayout(this); detailEpisodesContainer.setOrientation(LinearLayout.VERTICAL);
        detailEpisodesContainer.setClipChildren(false); shelves.addView(detailEpisodesContainer);
        network.execute(() -> {
            try {
                List<JSONObject> episodes = Session.client.episodes(Session.id(show));
                Map<Integer, List<JSONObject>> groupedSeasons = new TreeMap<>();
                for (JSONObject source : episodes) {
                    JSONObject episode = new JSONObject(source.toString()); JSONObject meta = episode.optJSONObject("info");
                    // Episode artwork falls back to the series image.
                    String art = meta == null ? "" : meta.optString("movie_image", meta.optString("cover_big", ""));
                    if (art.isEmpty()) art = Session.image(show);
                    episode.put("cover", art).put("_series_name", Session.name(show)).put("_series_id", Session.id(show))
                            .put("_detailEpisode", true).put("_position", 0);
                    // Missing season or episode numbers count as 1.
                    int number = episode.optInt("episode_num", 1), season = episode.optInt("season", 1);
                    // Example: episode 3 named "Pilote" is shown as "Épisode 3 · Pilote".
                    episode.put("name", "Épisode " + number + " · " + Session.name(episode)); if (meta != null) episode.put("_episodeMeta", meta.optString("duration", ""));
                    if (!groupedSeasons.containsKey(season)) groupedSeasons.put(season, new ArrayList<>());
                    groupedSeasons.get(season).add(episode);
                }
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    detailSeasons.clear(); detailSeasons.putAll(groupedSeasons); detailSeasonButtons.clear(); tabs.removeAllViews();
                    if (groupedSeasons.isEmpty()) { detailEpisodesStatus.setText("Aucun épisode disponible pour cette série."); return; }
                    // The TreeMap makes this the lowest season number.
                    detailSelectedSeason = groupedSeasons.keySet().iterator().next();
                    detailEpisodesStatus.setText(episodes.size() + " épisodes · " + groupedSeasons.size() + " saison" + (groupedSeasons.size() > 1 ? "s" : ""));
                    // Each tab captures its season number, and pressing it re-renders the episode
                    // shelf for that season.
                    for (Integer seasonNumber : groupedSeasons.keySet()) {
                        Button tab = button("Saison " + seasonNumber, () -> { detailSelectedSeason = seasonNumber; showDetailSeason(); });
                        // The tag holds the season number, which styleDetailSeasons and
                        // revealDetailEpisodes compare with detailSelectedSeason.
                        tab.setTag(seasonNumber); tab.setOnFocusChangeListener((source, focused) -> {
                            styleDetailSeasons(); if (focused) scroll.smoothScrollTo(0, Math.max(0, shelves.getTop() - scaled(32)));
                        });
                        LinearLayout.LayoutParams tabPosition = new LinearLayout.LayoutParams(scaled(135), scaled(43)); tabPosition.rightMargin = scaled(12);
                        tabs.addView(tab, tabPosition); detailSeasonButtons.add(tab);
                    }
                    showDetailSeason(); if (focusDetailEpisodes) revealDetailEpisodes();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed()) return; detailEpisodesStatus.setText("Épisodes indisponibles pour le moment.");
                    // Retry rebuilds the whole section, status and tabs included.
                    Button retry = button("Réessayer", () -> loadDetailEpisodes(show));
                    detailEpisodesContainer.addView(retry, new LinearLayout.LayoutParams(scaled(160), scaled(48)));
                });
            }
        });
    }

    /**
     * On a detail page this only scrolls to the season list. Elsewhere the episodes are fetched
     * and offered in a dialog, and the chosen one is played.
     */
    private void episodes(JSONObject show) {
        if (detailMode) { focusDetailEpisodes = true; revealDetailEpisodes(); return; }
        Toast.makeText(this, "Chargement des épisodes…", Toast.LENGTH_SHORT).show();
        network.execute(() -> {
            try {
                List<JSONObject> rows = Session.client.episodes(Session.id(show));
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    if (rows.isEmpty()) { new AlertDialog.Builder(this).setMessage("Aucun épisode disponible.").setPositiveButton("Retour", null).show(); return; }
                    String[] labels = new String[rows.size()]; for (int i = 0; i < labels.length; i++) labels[i] = Session.name(rows.get(i));
                    new AlertDialog.Builder(this).setTitle(Session.name(show)).setItems(labels, (dialog, which) -> {
                        // The chosen episode gets the series artwork, name and id before playback,
                        // the same fields the detail page's episode rows carry.
                        JSONObject chosen = rows.get(which); try { chosen.put("cover", Session.image(show)).put("_series_name", Session.name(show)).put("_series_id", Session.id(show)); } catch (Exception ignored) {}
                        play(chosen, "series");
                    }).setNegativeButton("Retour", null).show();
                });
            } catch (Exception error) { runOnUiThread(() -> { if (!isDestroyed()) new AlertDialog.Builder(this).setMessage("Épisodes indisponibles. Réessayez.").setPositiveButton("Retour", null).show(); }); }
        });
    }

    /**
     * Opens a catalog view. Films and series open a library page; if already on that library's top
     * page, it only scrolls to the top. When called from a library or category page, the current
     * page finishes so libraries do not stack. Live TV opens the guide (request 72); other kinds
     * and favourites go to MainActivity.
     */
    private void browse(String kind, boolean favorites) {
        if (!favorites && (kind.equals("movie") || kind.equals("series"))) {
            if (kind.equals(libraryKind) && categoryId == null) {
                if (libraryList != null) libraryList.setSelection(0);
                return;
            }
            startActivity(new Intent(this, HomeActivity.class).putExtra("library_kind", kind));
            if (libraryKind != null) finish();
            return;
        }
        if ("live".equals(kind)) {
            startActivityForResult(new Intent(this, GuideActivity.class), 72);
            return;
        }
        startActivity(new Intent(this, MainActivity.class).putExtra("browse", kind).putExtra("favorites", favorites));
    }

    /**
     * Request codes: 72 guide, 73 category grid, 74 random picker, 75 settings.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Back from a category grid restores the focus and scroll saved by the "see all" button.
        // If the grid was opened from the category panel instead, its RESULT_OK reopens that
        // panel.
        if (request == 73 && libraryKind != null) {
            if (libraryReturnFocus != null) {
                View returnTo = libraryReturnFocus; int scrollY = libraryReturnScrollY;
                libraryReturnFocus = null; focusHeroOnReady = false;
                root.post(() -> {
                    if (!isDestroyed() && returnTo.isAttachedToWindow()) {
                        returnTo.requestFocusFromTouch();
                        libraryList.scrollTo(0, scrollY);
                    }
                });
            } else if (result == RESULT_OK) showLibraryCategories();
        }
        // Screens that return open_navigation reopen the side menu, unless the menu or the
        // preparation overlay is already up.
        if ((request == 72 || request == 74 || request == 75) && result == RESULT_OK && data != null
                && data.getBooleanExtra("open_navigation", false) && menu == null && preparation == null)
            toggleMenu();
        // After settings changed the catalog, each mode reloads its own data; a library page only
        // re-applies its cache.
        if (request == 75 && result == RESULT_OK && data != null && data.getBooleanExtra("catalog_updated", false)) {
            if (listMode) refreshMyList();
            else if (libraryKind != null) {
                if (categoryId != null) loadCategory(); else {
                    JSONObject cached = HomeCache.load(this, accountScope + ":library:" + libraryKind); if (cached != null) applyLibrary(cached);
                }
            } else { restoreHome(); updateHero(); renderShelves(); }
        }
    }

    /**
     * Closes the side menu if it is open, otherwise builds and shows it. Closing animates the menu
     * away, runs any shelf refresh deferred while it was open, resets the library position and
     * focuses the hero's main button.
     */
    private void toggleMenu() {
        if (menu != null) {
            FrameLayout closing = menu;
            NavigationMotion.hide(closing, () -> root.removeView(closing));
            menu = null;
            if (shelvesRefreshPending) {
                shelvesRefreshPending = false;
                root.post(() -> { if (!isDestroyed()) renderShelves(); });
            }
            libraryRow = 0;
            libraryColumn = 0;
            hero.setDescendantFocusability(FrameLayout.FOCUS_AFTER_DESCENDANTS);
            watch.requestFocus();
            return;
        }
        navigationButtons.clear();
        menu = new FrameLayout(this); menu.setBackgroundColor(-1744830464); root.addView(menu, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(scaled(24), scaled(30), scaled(24), scaled(20));
        panel.setBackgroundColor(-183494380); menu.addView(panel, new FrameLayout.LayoutParams(scaled(300), -1));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.loomi_logo);
        logo.setContentDescription("Loomi");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams logoPosition = NavigationBrand.layout(this, true);
        logoPosition.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(logo, logoPosition);
        View logoGap = new View(this); panel.addView(logoGap, new LinearLayout.LayoutParams(-1, scaled(24)));
        String[] labels = { "Accueil", "TV en direct", "Films", "Séries", "Favoris", "Aléatoire", "Recherche", "Actualiser", "Réglages" };
        String[] icons = { "⌂", "▣", "▶", "▤", "♡", "⚄", "⌕", "↻", "⚙" };
        for (int i = 0; i < labels.length; i++) {
            final int item = i;
            // Departing items lead away from this page; they leave the menu open for the
            // transition and onStop removes it. Films and Series depart unless this page is
            // already that library's top page, and Favoris departs unless this is the favourites
            // list.
            boolean departing = item == 1 || item == 5 || item == 6 || item == 8 || (item == 4 && !listMode)
                    || (item == 2 && (!"movie".equals(libraryKind) || categoryId != null))
                    || (item == 3 && (!"series".equals(libraryKind) || categoryId != null));
            Button button = button(icons[i] + "   " + labels[i], () -> {
                if (departing) navigationDeparture = true;
                else toggleMenu();
                switch (item) {
                    case 0:
                        // Home from a library or the favourites list finishes back to the previous
                        // page. On home it refocuses the hero.
                        if (libraryKind != null || listMode) finish();
                        else { focusHeroOnReady = true; focusPrimaryHero(); }
                        break;
                    case 1: browse("live", false); break;
                    case 2: browse("movie", false); break;
                    case 3: browse("series", false); break;
                    case 4: if (!listMode) startActivity(new Intent(this, HomeActivity.class).putExtra("my_list", true)); break;
                    case 5: startActivityForResult(new Intent(this, RandomActivity.class)
                            .putExtra("return_navigation", true), 74); break;
                    case 6: openSearch(null, null, null); break;
                    case 7: refreshCatalog(); break;
                    default: settings(); break;
                }
                if (departing) NavigationMotion.pages(this);
            });
            LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(-1, scaled(43)); position.bottomMargin = scaled(6);
            // The random item uses a drawable icon instead of a text glyph.
            if (item == 5) {
                button.setText(labels[i]);
                Drawable dice = getDrawable(R.drawable.dice_icon);
                dice.setBounds(0, 0, scaled(18), scaled(18));
                button.setCompoundDrawables(dice, null, null, null);
                button.setCompoundDrawablePadding(scaled(16));
            }
            button.setContentDescription(labels[i]);
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setPadding(scaled(16), 0, scaled(12), 0);
            if (Build.VERSION.SDK_INT >= 26) button.setDefaultFocusHighlightEnabled(false);
            button.setBackground(shape(0, 0, 12));
            button.setOnFocusChangeListener((view, focused) -> {
                view.setBackground(shape(focused ? WHITE : 0, 0, 12));
                button.setTextColor(focused ? BG : WHITE);
                for (Drawable icon : button.getCompoundDrawables())
                    if (icon != null) icon.setTint(focused ? BG : WHITE);
            });
            panel.addView(button, position);
            navigationButtons.add(button);
        }
        NavigationMotion.show(menu, panel);
        // The first item, Accueil, gets focus.
        if (!navigationButtons.isEmpty()) navigationButtons.get(0).requestFocusFromTouch();
    }

    /**
     * Moves the hero out of the scroll content into a LibraryScroll. The hero must be detached
     * from content first, because a view can have only one parent.
     */
    private void buildLibraryList() {
        content.removeView(hero); root.removeView(scroll);
        libraryList = new LibraryScroll(); root.addView(libraryList, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Builds one library row: the category heading, up to 6 cards and a "see all" button, with
     * spacing that spreads 6 cards across the width. shelves is swapped so that shelf() renders
     * into this row. Empty non-favourite categories get a hand-made heading and an empty rail, so
     * child 1 is the rail in every case.
     */
    private View categoryShelf(JSONObject group) {
        LinearLayout row = new LinearLayout(this); row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(scaled(48), 0, scaled(48), 0); row.setClipChildren(false);
        LinearLayout old = shelves; shelves = row;
        List<JSONObject> items = first(cachedRows(group, "items"), 6);
        if (items.isEmpty() && !isFavoriteCategory()) {
            TextView title = text(group.optString("category_name"), 24, WHITE);
            row.addView(title);
            HorizontalScrollView emptyRail = new HorizontalScrollView(this);
            emptyRail.setHorizontalScrollBarEnabled(false);
            LinearLayout emptyCards = new LinearLayout(this);
            emptyRail.addView(emptyCards);
            row.addView(emptyRail, new LinearLayout.LayoutParams(-1, -2));
        } else {
            shelf(group.optString("category_name"), items, libraryKind, true, false);
        }
        shelves = old;
        HorizontalScrollView rail = (HorizontalScrollView) row.getChildAt(1);
        LinearLayout cards = (LinearLayout) rail.getChildAt(0);
        // Favourite rows have no "see all" button.
        if (isFavoriteCategory()) return row;
        ImageButton all = new ImageButton(this);
        all.setFocusable(true); all.setClickable(true);
        all.setImageResource(R.drawable.category_grid);
        all.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        all.setOnClickListener(view -> {
            libraryReturnFocus = view;
            libraryReturnScrollY = libraryList.getScrollY();
            openCategory(group);
        });
        all.setContentDescription("Voir tout · " + group.optString("category_name"));
        all.setPadding(scaled(18), scaled(18), scaled(18), scaled(18));
        all.setMinimumWidth(0); all.setMinimumHeight(0);
        all.setBackgroundColor(Color.TRANSPARENT);
        all.setColorFilter(MUTED);
        if (Build.VERSION.SDK_INT >= 26) all.setDefaultFocusHighlightEnabled(false);
        all.setOnFocusChangeListener((view, focused) -> {
            all.setColorFilter(focused ? BG : MUTED);
            if (focused) {
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(scaled(12));
                background.setColor(WHITE);
                LayerDrawable focusedBackground = new LayerDrawable(new Drawable[] { background });
                focusedBackground.setLayerSize(0, scaled(44), scaled(44));
                focusedBackground.setLayerGravity(0, Gravity.CENTER);
                all.setBackground(focusedBackground);
            } else {
                all.setBackgroundColor(Color.TRANSPARENT);
            }
            all.animate().scaleX(focused ? 1.06f : 1).scaleY(focused ? 1.06f : 1).setDuration(140).start();
            if (focused) keepCardVisible(all);
        });
        rail.setFillViewport(true);
        LinearLayout.LayoutParams allLayout = new LinearLayout.LayoutParams(scaled(68), scaled(263));
        cards.addView(all, allLayout);

        // Width taken by padding, the button and the cards. Example at scale 1 on a 1440 px
        // screen: 16 + 68 + 6 × 175 = 1134, available 1440 − 96 − 1134 = 210, gap 35, button
        // margin 0. With 3 cards: 609, available 735, gap 18, margin 681, which pushes the button
        // to the right edge.
        int fixedWidth = cards.getPaddingLeft() + cards.getPaddingRight() + scaled(68);
        int columns = cards.getChildCount() - 1;
        for (int i = 0; i < columns; i++)
            fixedWidth += cards.getChildAt(i).getLayoutParams().width;
        int available = Math.max(0, getResources().getDisplayMetrics().widthPixels - scaled(96) - fixedWidth);
        int gap = columns == 6 ? available / columns : scaled(18);
        for (int i = 0; i < columns; i++) {
            LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)
                    cards.getChildAt(i).getLayoutParams();
            layout.rightMargin = gap;
            cards.getChildAt(i).setLayoutParams(layout);
        }
        allLayout.leftMargin = Math.max(0, available - columns * gap);
        all.setLayoutParams(allLayout);
        // Right presses are consumed on the button, the last child, so focus stays in the row.
        all.setOnKeyListener((view, keyCode, event) -> keyCode == KeyEvent.KEYCODE_DPAD_RIGHT);

        // A portal category without preview items fetches its first page once. The flag is removed
        // before the request and restored on failure, so the next build of the row retries.
        if (group.optBoolean("_portal_preview_pending") && Session.client != null && Session.client.isMac()) {
            group.remove("_portal_preview_pending");
            XtreamClient client = Session.client; String kind = libraryKind; LinearLayout target = row;
            network.execute(() -> {
                try {
                    XtreamClient.CatalogPage preview = client.catalogPage(kind, group.optString("category_id"), 1, null);
                    runOnUiThread(() -> {
                        if (isDestroyed() || client != Session.client) return;
                        try {
                            // Up to 12 rows are stored; the rebuilt row shows the first 6.
                            group.put("items", new JSONArray(preview.rows.subList(0, Math.min(12, preview.rows.size()))))
                                    .put("count", preview.total);
                        } catch (Exception ignored) {}
                        // The group is updated even if the row is gone, so the slot shows the
                        // preview when it is rebuilt.
                        if (!target.isAttachedToWindow()) return;
                        View focused = getCurrentFocus();
                        // This is -1 when focus is outside this row. Otherwise focus returns to
                        // the same column, or to the button if the button had focus.
                        int focusedIndex = cards.indexOfChild(focused);
                        // The row is rebuilt with a new categoryShelf call and its children are
                        // moved into the existing container, which stays in its slot.
                        LinearLayout replacementRow = (LinearLayout) categoryShelf(group);
                        target.removeAllViews();
                        while (replacementRow.getChildCount() > 0) {
                            View child = replacementRow.getChildAt(0);
                            replacementRow.removeViewAt(0);
                            target.addView(child);
                        }
                        if (focusedIndex >= 0) {
                            ViewGroup replacementCards = (ViewGroup)
                                    ((HorizontalScrollView) target.getChildAt(1)).getChildAt(0);
                            int allIndex = replacementCards.getChildCount() - 1;
                            replacementCards.getChildAt(focused == all ? allIndex :
                                    Math.min(focusedIndex, allIndex)).requestFocus();
                        }
                    });
                } catch (Exception ignored) {
                    runOnUiThread(() -> {
                        try { group.put("_portal_preview_pending", true); } catch (Exception ignoredToo) {}
                    });
                }
            });
        }
        return row;
    }

    /**
     * Opens the category grid in a new instance with request code 73.
     */
    private void openCategory(JSONObject group) {
        startActivityForResult(new Intent(this, HomeActivity.class).putExtra("library_kind", libraryKind)
                .putExtra("category_id", group.optString("category_id"))
                .putExtra("category_name", group.optString("category_name")), 73);
    }

    /**
     * Builds the per-kind search index in the background when it is stale. Portal accounts have no
     * local index, so nothing is done for them.
     */
    private void warmLibrarySearch(XtreamClient client, String kind) {
        if (client.isMac()) return;
        try {
            SearchIndex index = SearchIndex.get(this);
            synchronized (index.lock(accountScope, kind)) {
                if (isDestroyed() || Thread.currentThread().isInterrupted()) return;
                if (!index.fresh(accountScope, kind)) {
                    try (SearchIndex.Writer writer = index.writer(accountScope, kind)) {
                        CatalogReader.scan(client, kind.equals("series") ? "get_series" : "get_vod_streams", writer::add);
                        writer.complete();
                    }
                }
            }
        } catch (Exception ignored) {}
    }

    private void loadLibrary() { loadLibrary(false); }

    /**
     * Loads library category rows and hero picks. A cached result is applied at once when nothing
     * is shown yet, and a cache younger than six hours ends the load unless the call is manual,
     * only warming the search index. Otherwise portal accounts fetch a prepared library, and
     * others read the categories and then scan all rows once.
     */
    private void loadLibrary(boolean manual) {
        if (loading) return; loading = true;
        String cacheKey = accountScope + ":library:" + libraryKind; String kind = libraryKind;
        XtreamClient client = Session.client;
        JSONObject cached = HomeCache.load(this, cacheKey);
        // Example: with a cache saved 3 h ago, a non-manual call applies it and returns without a
        // catalog request.
        if (cached != null) { if (!ready) applyLibrary(cached); if (!manual && System.currentTimeMillis() - cached.optLong("saved") < 6 * 60 * 60_000) { loading = false; network.execute(() -> warmLibrarySearch(client, kind)); return; } }
        int generation = ++loadGeneration;
        network.execute(() -> {
            try {
                if (client.isMac()) {
                    JSONObject data = client.portalLibrary(kind); HomeCache.save(this, cacheKey, data);
                    runOnUiThread(() -> {
                        if (isDestroyed() || generation != loadGeneration) return;
                        loading = false; applyLibrary(data); finishManualRefresh(true);
                    });
                    return;
                }
                JSONArray categories = client.list(kind.equals("series") ? "get_series_categories" : "get_vod_categories", null, null);
                LibraryCatalog catalog = new LibraryCatalog(new Random());
                SearchIndex index = SearchIndex.get(this);
                synchronized (index.lock(accountScope, kind)) {
                    try (SearchIndex.Writer writer = index.writer(accountScope, kind)) {
                        // One pass over all rows fills both the library grouping and the search
                        // index.
                        CatalogReader.scan(client, kind.equals("series") ? "get_series" : "get_vod_streams", row -> {
                            catalog.add(row);
                            writer.add(row);
                        });
                        writer.complete();
                    }
                }
                JSONObject data = catalog.snapshot(categories);
                HomeCache.save(this, cacheKey, data);
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != loadGeneration) return;
                    loading = false; applyLibrary(data); finishManualRefresh(true);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != loadGeneration) return;
                    loading = false;
                    boolean wasManual = manualRefreshing;
                    finishManualRefresh(false);
                    if (!ready) { heroTitle.setText("Catalogue indisponible"); heroPlot.setText("Appuyez sur Retour puis Actualiser pour réessayer."); }
                    else if (!wasManual) Toast.makeText(this, "Actualisation indisponible. Catalogue conservé.", Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Replaces the category groups, shuffles the hero list for the current kind and rebuilds the
     * library rows.
     */
    private void applyLibrary(JSONObject data) {
        libraryGroups.clear();
        libraryGroups.addAll(cachedRows(data, "groups"));
        List<JSONObject> heroes = cachedRows(data, "heroes");
        Collections.shuffle(heroes);
        if (seriesMode) seriesHero = heroes; else filmHero = heroes;
        selected = 0; ready = true; updateHero();
        if (libraryList != null) libraryList.refresh();
    }

    /**
     * Standalone layout for one category: a header with title, count and search button above a
     * 6-column grid. build() is not called in this mode, so the hero views and the main scroll
     * stay null.
     */
    private void buildCategoryGrid() {
        root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[] { -15260645, -16249333 }));
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(scaled(48), scaled(24), scaled(48), 0);
        root.addView(page, new FrameLayout.LayoutParams(-1, -1));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        page.addView(header, new LinearLayout.LayoutParams(-1, scaled(65)));
        TextView title = text(getIntent().getStringExtra("category_name"), 30, WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        categoryStatus = text("Chargement…", 15, MUTED);
        header.addView(categoryStatus);
        Button search = button("⌕ Rechercher",
                () -> openSearch(libraryKind, categoryId, getIntent().getStringExtra("category_name")));
        LinearLayout.LayoutParams searchPosition = new LinearLayout.LayoutParams(scaled(160), scaled(43));
        searchPosition.leftMargin = scaled(24);
        header.addView(search, searchPosition);

        categoryGrid = new GridView(this);
        categoryGrid.setNumColumns(6);
        categoryGrid.setHorizontalSpacing(scaled(20));
        categoryGrid.setVerticalSpacing(scaled(24));
        categoryGrid.setPadding(scaled(12), scaled(20), scaled(12), scaled(56));
        categoryGrid.setClipToPadding(false);
        categoryGrid.setClipChildren(false);
        categoryGrid.setSelector(android.R.color.transparent);
        categoryGrid.setVerticalScrollBarEnabled(false);
        page.addView(categoryGrid, new LinearLayout.LayoutParams(-1, 0, 1));
        categoryGrid.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return categoryRows.size(); }
            @Override public Object getItem(int position) { return categoryRows.get(position); }
            @Override public long getItemId(int position) { return position; }
            // Each call builds a new card. The card is non-focusable so that the GridView handles
            // selection, clicks and long clicks.
            @Override public View getView(int position, View convert, ViewGroup parent) {
                JSONObject row = categoryRows.get(position);
                FrameLayout card = posterCard(row, 200, libraryKind);
                card.setFocusable(false); card.setClickable(false);
                card.setLayoutParams(new AbsListView.LayoutParams(-1, scaled(300)));
                return card;
            }
        });
        categoryGrid.setOnItemClickListener((parent, view, position, identifier) ->
                openDetails(this, categoryRows.get(position), libraryKind));
        categoryGrid.setOnItemLongClickListener((parent, view, position, identifier) -> {
            showFavoriteOptions(categoryRows.get(position), libraryKind, view); return true;
        });
        categoryGrid.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting any of the last 8 rows asks for the next portal page;
                // loadNextPortalPage ignores the call when paging does not apply.
                if (position >= categoryRows.size() - 8) loadNextPortalPage();
                for (int index = 0; index < categoryGrid.getChildCount(); index++) {
                    View child = categoryGrid.getChildAt(index); boolean focused = child == view;
                    child.animate().scaleX(focused ? 1.045f : 1).scaleY(focused ? 1.045f : 1).setDuration(160).start();
                    if (child instanceof FrameLayout) ((FrameLayout) child).getChildAt(1).setAlpha(focused ? 1f : 0f);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        categoryGrid.setOnKeyListener((view, keyCode, event) -> {
            // Pressing down within the last 6 rows also asks for the next page.
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && event.getAction() == KeyEvent.ACTION_DOWN &&
                    categoryGrid.getSelectedItemPosition() >= categoryRows.size() - 6) loadNextPortalPage();
            return false;
        });
        setContentView(root);
    }

    /**
     * Appends the next page of a portal category. loading blocks overlapping requests. Rows
     * already present are skipped by id, and paging stops when a page adds nothing new, even if
     * the server claims more.
     */
    private void loadNextPortalPage() {
        if (loading || !portalMore || Session.client == null || !Session.client.isMac()
                || categoryId == null) return;
        loading = true; int requested = portalPage + 1, generation = loadGeneration;
        XtreamClient client = Session.client;
        categoryStatus.setText(categoryRows.size() + " / " + (portalTotal < 0 ? "…" : portalTotal) + " · Chargement…");
        network.execute(() -> {
            try {
                XtreamClient.CatalogPage page = client.catalogPage(libraryKind, categoryId, requested, null);
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != loadGeneration || client != Session.client) return;
                    loading = false;
                    HashSet<String> ids = new HashSet<>();
                    // Ids of rows already shown, used to skip duplicates the server sends again.
                    for (JSONObject row : categoryRows) ids.add(Session.id(row));
                    int previous = categoryRows.size();
                    for (JSONObject row : page.rows) if (ids.add(Session.id(row))) categoryRows.add(row);
                    portalPage = requested; portalMore = page.more && categoryRows.size() > previous;
                    portalTotal = page.total;
                    categoryStatus.setText(portalCategoryStatus());
                    ((BaseAdapter) categoryGrid.getAdapter()).notifyDataSetChanged();
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != loadGeneration) return;
                    loading = false; categoryStatus.setText("↓ Réessayer la page suivante");
                });
            }
        });
    }

    /**
     * Examples: 48 rows of 120 give "48 / 120 films"; an unknown total with more pages gives "48 +
     * films"; otherwise "48 films".
     */
    private String portalCategoryStatus() {
        return categoryRows.size() + (portalTotal >= 0 && portalTotal > categoryRows.size()
                ? " / " + portalTotal : portalMore ? " +" : "") + (seriesMode ? " séries" : " films");
    }

    /**
     * Fills the category grid. Favourites come from preferences, portal accounts load page 1 and
     * set the paging state, and other accounts load the whole category at once.
     */
    private void loadCategory() {
        if (isFavoriteCategory()) { refreshFavoriteCategory(); return; }
        if (loading) return; loading = true; int generation = ++loadGeneration;
        XtreamClient client = Session.client;
        network.execute(() -> {
            try {
                if (client.isMac()) {
                    XtreamClient.CatalogPage page = client.catalogPage(libraryKind, categoryId, 1, null);
                    runOnUiThread(() -> {
                        if (isDestroyed() || generation != loadGeneration) return;
                        loading = false; categoryRows = new ArrayList<>(page.rows);
                        portalPage = 1; portalTotal = page.total; portalMore = page.more;
                        ready = true; categoryStatus.setText(portalCategoryStatus());
                        ((BaseAdapter) categoryGrid.getAdapter()).notifyDataSetChanged();
                        categoryGrid.requestFocus(); finishManualRefresh(true);
                    });
                    return;
                }
                List<JSONObject> rows = "__favorites__".equals(categoryId) ? savedFavorites(libraryKind)
                        : CatalogReader.load(client, seriesMode ? "get_series" : "get_vod_streams", "category_id", categoryId);
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != loadGeneration) return;
                    loading = false; categoryRows = rows; ready = true;
                    categoryStatus.setText(rows.size() + (seriesMode ? " séries" : " films"));
                    ((BaseAdapter) categoryGrid.getAdapter()).notifyDataSetChanged();
                    categoryGrid.requestFocus(); finishManualRefresh(true);
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (isDestroyed() || generation != loadGeneration) return;
                    loading = false; categoryStatus.setText("Chargement impossible · Retour pour réessayer");
                    finishManualRefresh(false);
                });
            }
        });
    }

    private boolean isFavoriteCategory() { return "__favorites__".equals(categoryId); }

    /**
     * Rebuilds the favourites category page from preferences: a shuffled hero list that keeps the
     * previous item selected while it is still present, and rows of 6 favourites. Example: 14
     * favourites give three rows named "Films favoris", "Films favoris · 2" and "Films favoris ·
     * 3" with 6, 6 and 2 items.
     */
    private void refreshFavoriteCategory() {
        String previous = current == null ? "" : Session.id(current);
        categoryRows = savedFavorites(libraryKind);
        List<JSONObject> heroes = new ArrayList<>(categoryRows); Collections.shuffle(heroes);
        if (seriesMode) seriesHero = heroes; else filmHero = heroes;
        selected = 0;
        for (int index = 0; index < heroes.size(); index++)
            if (previous.equals(Session.id(heroes.get(index)))) { selected = index; break; }

        libraryGroups.clear();
        // Each step takes the next 6 favourites; the last row holds whatever remains.
        for (int start = 0; start < categoryRows.size(); start += 6) try {
            libraryGroups.add(new JSONObject().put("category_id", "__favorites__")
                    .put("category_name", (seriesMode ? "Séries favorites" : "Films favoris") +
                            (start == 0 ? "" : " · " + (start / 6 + 1)))
                    .put("items", new JSONArray(categoryRows.subList(start, Math.min(categoryRows.size(), start + 6)))));
        } catch (Exception ignored) {}

        // When the remembered row no longer exists, the position resets to the hero.
        boolean categoriesChanged = libraryRow > libraryGroups.size();
        if (categoriesChanged) {
            libraryRow = 0; libraryColumn = 0;
            hero.setDescendantFocusability(FrameLayout.FOCUS_AFTER_DESCENDANTS);
        }
        loading = false; ready = true; updateHero();
        if (libraryList != null) {
            libraryList.refresh();
            if (categoriesChanged) libraryList.setSelection(0);
        }
        // In library mode the first header button is the dice. It is disabled when there are no
        // favourites, and focus then moves to the last header button, search.
        if (!heroHeader.isEmpty()) heroHeader.get(0).setEnabled(!heroes.isEmpty());
        if (heroes.isEmpty() && !heroHeader.isEmpty()) heroHeader.get(heroHeader.size() - 1).requestFocus();
        finishManualRefresh(true);
    }

    /**
     * Settings open for a result (request 75); the menu stays until onStop.
     */
    private void settings() {
        navigationDeparture = true;
        startActivityForResult(new Intent(this, SettingsActivity.class), 75);
        NavigationMotion.pages(this);
    }

    private void returnToConnection() {
        navigationDeparture = true;
        startActivityForResult(new Intent(this, SettingsActivity.class)
                .putExtra("edit_active_playlist", true), 75);
        NavigationMotion.pages(this);
    }

    /**
     * Returns the card strip of a library row, or null for the hero or for a slot not built yet. A
     * row is a LinearLayout whose child 1 is the rail.
     */
    private ViewGroup libraryCardsAt(int position) {
        View row = libraryList.rowAt(position);
        if (!(row instanceof LinearLayout)) return null;
        View shelf = ((LinearLayout) row).getChildAt(1);
        if (!(shelf instanceof HorizontalScrollView)) return null;
        return (ViewGroup) ((HorizontalScrollView) shelf).getChildAt(0);
    }

    /**
     * Moves focus one row up or down in the library list while keeping the column. When the
     * focused view is a card, the current row and column are taken from it. Row 0 returns to the
     * hero's main button. It returns true in every case, so the key is consumed.
     */
    private boolean moveBetweenLibraryRows(int direction) {
        View focused = getCurrentFocus();
        int focusedRow = focused == null ? -1 : libraryList.getPositionForView(focused);
        ViewGroup cards = focusedRow > 0 ? libraryCardsAt(focusedRow) : null;
        if (cards != null && cards.indexOfChild(focused) >= 0) {
            libraryRow = focusedRow; libraryColumn = cards.indexOfChild(focused);
        }

        int targetRow = libraryRow + direction;
        if (targetRow < 0 || targetRow > libraryGroups.size()) return true;
        if (targetRow == 0) {
            libraryRow = 0; libraryColumn = 0;
            hero.setDescendantFocusability(FrameLayout.FOCUS_AFTER_DESCENDANTS);
            libraryList.smoothScrollTo(0, 0);
            watch.requestFocus();
            return true;
        }
        if (libraryGroups.isEmpty()) return true;
        libraryList.ensureRow(targetRow); libraryRow = targetRow;
        hero.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);
        ViewGroup target = libraryCardsAt(targetRow);
        // The column is clamped to the target strip: column 5 in a strip of 3 children focuses the
        // last child.
        target.getChildAt(Math.min(libraryColumn, target.getChildCount() - 1)).requestFocus();
        return true;
    }

    /**
     * Routes keys in priority order. The startup intro swallows navigation keys, the side menu
     * steps through its buttons, up and down move between the hero header and the hero, and
     * library pages handle up and down row by row. Everything else goes to the default dispatch.
     */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        int key = event.getKeyCode();
        if (startupIntro != null && (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_DPAD_CENTER
                || key == KeyEvent.KEYCODE_ENTER || key == KeyEvent.KEYCODE_DPAD_UP
                || key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_DPAD_LEFT
                || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // The intro is dismissed when Back is released; every listed key is consumed on both
            // press and release.
            if (key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) dismissStartupIntro();
            return true;
        }
        // Any directional press means the user is navigating, so a pending hero auto-focus is
        // cancelled.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT))
            focusHeroOnReady = false;

        if (menu != null && !navigationButtons.isEmpty() && (key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_LEFT
                || key == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Focus outside the list jumps to the first button; left and right keep the
                // current one.
                int currentIndex = navigationButtons.indexOf(getCurrentFocus());
                if (currentIndex < 0) currentIndex = 0;
                else if (key == KeyEvent.KEYCODE_DPAD_DOWN)
                    currentIndex = Math.min(currentIndex + 1, navigationButtons.size() - 1);
                else if (key == KeyEvent.KEYCODE_DPAD_UP)
                    currentIndex = Math.max(currentIndex - 1, 0);
                navigationButtons.get(currentIndex).requestFocus();
            }
            return true;
        }

        if (menu == null && !heroHeader.isEmpty()
                && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_DPAD_DOWN)) {
            View focused = getCurrentFocus();
            boolean fromHeader = heroHeader.contains(focused);
            View ancestor = focused;
            while (ancestor != null && ancestor != hero)
                ancestor = ancestor.getParent() instanceof View ? (View) ancestor.getParent() : null;
            // Down from the header goes to the main button. Up from inside the hero goes to the
            // header: the tab of the current mode on home, or the first header button elsewhere.
            if (fromHeader || (key == KeyEvent.KEYCODE_DPAD_UP && ancestor == hero)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (fromHeader) { if (key == KeyEvent.KEYCODE_DPAD_DOWN) watch.requestFocus(); }
                    else (listMode || libraryKind != null ? heroHeader.get(0) : (seriesMode ? seriesTab : filmsTab)).requestFocus();
                }
                return true;
            }
        }

        if (libraryList != null && menu == null && (key == KeyEvent.KEYCODE_DPAD_DOWN
                || key == KeyEvent.KEYCODE_DPAD_UP)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                moveBetweenLibraryRows(key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Dialog on the left side listing the favourites category followed by every library group.
     * Choosing one opens that category.
     */
    private void showLibraryCategories() {
        if (libraryPanel != null && libraryPanel.isShowing()) return;
        View origin = getCurrentFocus();
        libraryPanel = new NavigationDialog(this);
        LinearLayout panel = new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(scaled(24), scaled(30), scaled(24), scaled(20)); panel.setBackgroundColor(-183494380);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.loomi_logo);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setContentDescription("Loomi");
        LinearLayout.LayoutParams logoPosition = NavigationBrand.layout(this, true);
        logoPosition.gravity = Gravity.CENTER_HORIZONTAL;
        panel.addView(logo, logoPosition);
        View logoGap = new View(this); panel.addView(logoGap, new LinearLayout.LayoutParams(-1, scaled(24)));
        NavigationBrand.sectionHeading(this, panel, seriesMode ? "SÉRIES" : "FILMS");
        ScrollView categoryScroll = new ScrollView(this); categoryScroll.setVerticalScrollBarEnabled(false);
        LinearLayout list = new LinearLayout(this); list.setOrientation(LinearLayout.VERTICAL);
        categoryScroll.addView(list); panel.addView(categoryScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        NavigationBrand.categoryHints(this, panel);
        List<JSONObject> options = new ArrayList<>();
        try { options.add(new JSONObject().put("category_id", "__favorites__").put("category_name", "♥ Favoris")); }
        catch (JSONException impossible) { throw new IllegalStateException(impossible); }
        options.addAll(libraryGroups);
        for (JSONObject group : options) {
            Button button = button(group.optString("category_name"), () -> {
                libraryPanel.dismiss();
                openCategory(group);
            });
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setPadding(scaled(16), 0, scaled(12), 0);
            button.setSingleLine(true); button.setEllipsize(TextUtils.TruncateAt.END);
            if (Build.VERSION.SDK_INT >= 26) button.setDefaultFocusHighlightEnabled(false);
            button.setBackground(shape(0, 0, 12));
            button.setOnFocusChangeListener((view, focused) -> {
                button.setBackground(shape(focused ? WHITE : 0, 0, 12)); button.setTextColor(focused ? BG : WHITE);
            });
            LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(-1, scaled(43));
            position.bottomMargin = scaled(6); list.addView(button, position);
        }
        if (libraryGroups.isEmpty()) list.addView(text("Catégories en cours de chargement…", 16, MUTED));
        libraryPanel.setContentView(panel);
        libraryPanel.setCanceledOnTouchOutside(false);
        // Right closes the dialog and refocuses the view it was opened from. Back and left close
        // it and open the side menu. Both act on release, and the press is consumed as well.
        libraryPanel.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    dialog.dismiss();
                    if (origin != null && origin.isAttachedToWindow()) origin.requestFocus();
                }
                return true;
            }
            if (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dialog.dismiss();
                if (menu == null) toggleMenu();
            }
            return true;
        });
        libraryPanel.setOnCancelListener(dialog -> { if (menu == null) toggleMenu(); });
        Window window = libraryPanel.getWindow();
        if (window != null) {
            NavigationMotion.window(window);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams attributes = window.getAttributes(); attributes.dimAmount = 0.59607846f; window.setAttributes(attributes);
            window.setGravity(Gravity.TOP | Gravity.LEFT);
        }
        libraryPanel.show();
        if (window != null) window.setLayout(scaled(300), -1);
        // The first entry, favourites, gets focus.
        if (list.getChildCount() > 0) list.getChildAt(0).requestFocusFromTouch();
    }

    /**
     * Back in priority order: dismiss the intro, leave the preparation overlay for settings, close
     * detail or search pages, close a category grid with RESULT_OK so the library reopens its
     * panel, open the category panel on a library page, or otherwise toggle the side menu.
     */
    @Override public void onBackPressed() {
        if (startupIntro != null) { dismissStartupIntro(); return; }
        if (preparation != null) { returnToConnection(); return; }
        if (detailMode || searchMode) finish();
        else if (categoryId != null) { setResult(RESULT_OK); finish(); }
        else if (libraryKind != null && menu == null) showLibraryCategories();
        else toggleMenu();
    }

    /**
     * On return from another screen, a changed account closes the page. Otherwise each mode
     * refreshes what may have changed elsewhere, such as favourites and watch history. A shelf
     * rebuild is deferred while the menu is open and runs when the menu closes.
     */
    @Override protected void onResume() {
        super.onResume();
        if (Session.client == null || !accountScope.equals(Session.scope)) { finish(); return; }
        if (searchMode) return;
        if (!detailMode && !listMode && libraryKind == null) {
            focusHeroOnReady = true;
            focusPrimaryHero();
        }
        if (detailMode && ready) updateHero();
        else if (isFavoriteCategory() && ready) loadCategory();
        else if (listMode && ready) refreshMyList();
        else if (ready && libraryKind == null) {
            if (menu != null) shelvesRefreshPending = true;
            else renderShelves();
        }
        homeResumed = true;
        resetHeroTimer();
    }
    private boolean shelvesRefreshPending;

    /**
     * Puts focus on the hero's main button after the next layout pass, once per request. The
     * conditions are checked again in the posted block because a key press or the menu may come in
     * between.
     */
    private void focusPrimaryHero() {
        if (!focusHeroOnReady || current == null || watch == null || menu != null
                || searchMode || detailMode || listMode || (categoryId != null && !isFavoriteCategory()))
            return;
        root.post(() -> {
            if (isDestroyed() || !focusHeroOnReady || menu != null || current == null) return;
            hero.setDescendantFocusability(FrameLayout.FOCUS_AFTER_DESCENDANTS);
            if (libraryList != null) {
                libraryRow = 0;
                libraryColumn = 0;
                libraryList.scrollTo(0, 0);
            } else {
                scroll.scrollTo(0, 0);
            }
            watch.requestFocus();
            focusHeroOnReady = false;
        });
    }

    private boolean focusHeroOnReady;

    /**
     * Bumping all generation counters makes queued main-thread callbacks give up, and shutdownNow
     * interrupts the workers; loadHomeSection rethrows when its thread is interrupted.
     */
    @Override protected void onDestroy() {
        heroTimer.removeCallbacks(autoAdvance);
        libraryScrollHandler.removeCallbacksAndMessages(null);
        searchDebounce.removeCallbacksAndMessages(null);
        searchGeneration++; loadGeneration++; heroGeneration++;
        network.shutdownNow(); searchWorker.shutdownNow(); pictures.shutdownNow();
        super.onDestroy();
    }

    /**
     * Library list: a ScrollView whose body holds the hero at position 0 and one fixed-height slot
     * per category group. refreshVisible builds rows lazily around the visible area and drops them
     * again when they are far away and not focused, so a long library keeps few views alive.
     */
    final class LibraryScroll extends ScrollView {
        final LinearLayout body = new LinearLayout(HomeActivity.this);
        final ArrayList<FrameLayout> slots = new ArrayList<>();
        /**
         * Every slot has the same height, so a position converts to a scroll offset by
         * multiplication.
         */
        final int rowHeight = scaled(374);

        LibraryScroll() {
            super(HomeActivity.this);
            setVerticalScrollBarEnabled(false); setClipChildren(false); setClipToPadding(false);
            body.setOrientation(LinearLayout.VERTICAL); body.setClipChildren(false);
            body.setPadding(0, 0, 0, scaled(56));
            addView(body, new FrameLayout.LayoutParams(-1, -2));
            body.addView(hero, new LinearLayout.LayoutParams(-1, screenHeight - scaled(140)));
        }

        public int getCount() { return slots.size() + 1; }
        public int getFirstVisiblePosition() {
            // Example: hero 940 px high, rows 374 px, scrollY 1500 gives (1500 − 940) / 374 = 1,
            // plus 1, so position 2.
            return getScrollY() < hero.getHeight() ? 0 : Math.max(0, (getScrollY() - hero.getHeight()) / rowHeight) + 1;
        }
        /**
         * Walks up to the direct child of body; its index is the position, since the hero is child
         * 0.
         */
        public int getPositionForView(View view) {
            View current = view;
            while (current != null && current.getParent() != body)
                current = current.getParent() instanceof View ? (View) current.getParent() : null;
            return current == null ? -1 : body.indexOfChild(current);
        }
        View rowAt(int position) {
            if (position == 0) return hero;
            if (position < 1 || position > slots.size()) return null;
            return slots.get(position - 1).getChildAt(0);
        }
        void ensureRow(int position) {
            if (position < 1 || position > slots.size()) return;
            FrameLayout slot = slots.get(position - 1);
            if (slot.getChildCount() == 0)
                slot.addView(categoryShelf(libraryGroups.get(position - 1)), new FrameLayout.LayoutParams(-1, -2));
        }
        /**
         * Recreates all slots for the current groups, then restores the old scroll offset and
         * refocuses the remembered card after layout.
         */
        void refresh() {
            int old = getScrollY();
            while (body.getChildCount() > 1) body.removeViewAt(1);
            slots.clear();
            for (int index = 0; index < libraryGroups.size(); index++) {
                FrameLayout slot = new FrameLayout(HomeActivity.this); slot.setClipChildren(false); slots.add(slot);
                body.addView(slot, new LinearLayout.LayoutParams(-1, rowHeight));
            }
            refreshVisible();
            if (libraryRow > 0 && libraryRow < getCount()) {
                ensureRow(libraryRow); post(() -> { scrollTo(0, old); ViewGroup cards = libraryCardsAt(libraryRow); if (cards != null) cards.getChildAt(Math.min(libraryColumn, cards.getChildCount() - 1)).requestFocus(); });
            }
        }
        void refreshVisible() {
            // Builds rows from one before to four after the first visible position: with row 3
            // first visible, rows 2 to 7 are built. The remembered row and any focused slot are
            // kept.
            int first = Math.max(1, getFirstVisiblePosition() - 1), last = Math.min(slots.size(), getFirstVisiblePosition() + 4);
            for (int position = 1; position <= slots.size(); position++) {
                FrameLayout slot = slots.get(position - 1); boolean holdsLibraryRow = position == libraryRow;
                if (position >= first && position <= last || holdsLibraryRow) ensureRow(position);
                else if (slot.getChildCount() > 0 && !slot.hasFocus()) slot.removeAllViews();
            }
        }
        void setSelection(int position) { setSelectionFromTop(position, 0); }
        void setSelectionFromTop(int position, int offset) {
            ensureRow(position);
            // Row p starts at the hero height plus (p − 1) rows: at scale 1 on a 1080 px screen,
            // position 3 gives 940 + 2 × 374 = 1688.
            int target = position == 0 ? 0 : (screenHeight - scaled(140) + (position - 1) * rowHeight) - offset;
            scrollTo(0, Math.max(0, target)); refreshVisible();
        }
        /**
         * Returning false means the list does not scroll itself to a focused child;
         * keepCardVisible does that scrolling instead.
         */
        @Override public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean now) { return false; }

        @Override protected void onScrollChanged(int x, int y, int oldX, int oldY) {
            super.onScrollChanged(x, y, oldX, oldY); refreshVisible();
            float amount = Math.min(1f, Math.max(0, y) / (screenHeight * .32f));
            // Changes under 0.005 are skipped, so the blur effect is not recreated on every pixel
            // of scrolling.
            if (Math.abs(amount - libraryBlurAmount) < .005f) return;
            libraryBlurAmount = amount; darken.setAlpha(.48f * amount);
            if (Build.VERSION.SDK_INT >= 31) backdrop.setRenderEffect(amount > .01f
                    ? RenderEffect.createBlurEffect(Math.max(.1f, scaled(18) * amount), Math.max(.1f, scaled(18) * amount), Shader.TileMode.CLAMP) : null);
        }
    }
}
