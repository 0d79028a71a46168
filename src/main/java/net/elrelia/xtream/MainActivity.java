/*
 * Routes startup to one of three paths: open the browse shell for a section when a client already
 * sits in Session, show the legacy login form, or restore the saved playlist and hand off to
 * HomeActivity (or to SettingsActivity when none is usable). In shell mode the whole UI is built
 * in code: navigation buttons call loadSection, which fetches categories and then loadRows, which
 * fetches or caches items and feeds them through applyFilter into the grid's CardAdapter. Network
 * work runs on the io pool and returns through runOnUiThread, where the generation and
 * rowGeneration counters drop results that belong to a screen or load that has since been
 * replaced. Favorites and the live stream format are kept in the "library" preferences, and
 * Session carries the client and the scope string across activities.
 */
package net.elrelia.xtream;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * ARGB colors shared by text(), shape() and focusBackground(); the top byte 0xFF makes each
     * one fully opaque.
     */
    private static final int BG = 0xFF101914, PANEL = 0xFF1A241E, RED = 0xFFA22C29, TEXT = 0xFFF6F6F3, MUTED = 0xFFA3AFA6;
    /**
     * Two separate pools of three threads each, so artwork decoding cannot occupy the threads used
     * for login, catalog and programme requests; onDestroy shuts down both.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3), images = Executors.newFixedThreadPool(3);
    private SharedPreferences prefs; private EditText server, user, pass;
    private LinearLayout page, body, content, categories; private TextView status;
    /**
     * type holds "live", "movie" or "series"; a null category means no category filter, and query
     * is the raw search text that applyFilter lowercases.
     */
    private GridView grid; private CardAdapter adapter; private String type = "live", category = null, query = "";
    private TextView heading;
    /**
     * Raised whenever a screen is rebuilt or a new top-level request starts; background callbacks
     * capture the value and compare it through valid() before they touch the UI.
     */
    private int generation = 0;
    /**
     * Raised by every loadRows call, so only the newest row load may publish its result, and
     * loadSection can tell whether the user has already picked a category.
     */
    private int rowGeneration = 0;
    /**
     * True while the grid lists the episodes of one series; it changes what a click does, what
     * Back does and how card titles are drawn.
     */
    private boolean favorites = false, episodePage = false;
    /**
     * rows is the unfiltered list for the current selection and filtered is what the adapter
     * shows; applyFilter always rebuilds filtered from rows.
     */
    private List<JSONObject> rows = new java.util.ArrayList<JSONObject>(), filtered = new java.util.ArrayList<JSONObject>();
    /**
     * Keyed as scope:type:categoryId; a concurrent map because io threads write to it while the UI
     * thread clears it on refresh and on logout.
     */
    private final Map<String, JSONArray> cache = new ConcurrentHashMap<String, JSONArray>();

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // Fullscreen hides the status bar; ADJUST_RESIZE shrinks the layout when the keyboard
        // opens, so the login and search fields stay visible.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        prefs = getSharedPreferences("library", MODE_PRIVATE);
        String browse = getIntent().getStringExtra("browse");
        // The browse path needs both an extra and a live Session.client; if the client is gone,
        // the intent falls through to legacy login or to playlist restore.
        if (Session.client != null && browse != null) {
            showShell();
            loadSection(browse, getIntent().getBooleanExtra("favorites", false));
        } else if (getIntent().getBooleanExtra("legacy_catalog", false)) {
            showLogin();
        } else {
            restorePlaylist();
        }
    }

    /**
     * Opens the playlist settings and closes this activity. If reading PlaylistStore throws, the
     * onboarding extra is simply left out.
     */
    private void openPlaylists(String message) {
        Intent settings = new Intent(this, SettingsActivity.class);
        try {
            settings.putExtra("onboarding", PlaylistStore.all(this).length() == 0);
        } catch (Exception ignored) {}
        if (message != null) settings.putExtra("startup_message", message);
        finishStartup(() -> {
            startActivity(settings);
            finish();
        });
    }

    /**
     * When a StartupLogoView is showing, the action is handed to it to run when its animation
     * finishes; the lifecycle check inside is needed because that later run may arrive after the
     * activity has begun finishing.
     */
    private void finishStartup(Runnable action) {
        Runnable guarded = () -> {
            if (isFinishing() || isDestroyed()) return;
            action.run();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        };
        if (startup == null) guarded.run();
        else startup.finishWith(guarded);
    }

    /**
     * Session fields are set only after both fromProfile and scope succeed, so a failure leaves
     * Session.client null. No saved profile goes to settings without a message; a failing one goes
     * there with a warning.
     */
    private void restorePlaylist() {
        if (Session.client == null) {
            try {
                JSONObject saved = CredentialStore.load(this);
                if (saved == null) { showSettingsIntro(null); return; }
                XtreamClient restored = XtreamClient.fromProfile(saved);
                String scope = PlaylistStore.scope(saved);
                Session.client = restored;
                Session.scope = scope;
            } catch (Exception ignored) {
                showSettingsIntro("La playlist enregistrée est indisponible. Vérifiez sa connexion dans les réglages.");
                return;
            }
        }
        startActivity(new Intent(this, HomeActivity.class)
            .putExtra("startup_intro", true));
        finish();
        // A 0,0 transition makes the switch to HomeActivity instant, with no fade.
        overridePendingTransition(0, 0);
    }

    private StartupLogoView startup;

    /**
     * The logo view must become the content view before openPlaylists runs, because finishStartup
     * checks the startup field to decide whether to defer.
     */
    private void showSettingsIntro(String message) {
        startup = new StartupLogoView(this);
        setContentView(startup);
        openPlaylists(message);
    }

    /**
     * Converts dp to pixels with rounding; for example, at density 2.0 dp(46) gives 92 px, and at
     * density 1.5 dp(10) gives 15.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView text(String value, int size, int color) { TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }
    /**
     * A stroke of 0 means no border; a non-zero value draws a 2 dp outline in that color.
     */
    private GradientDrawable shape(int fill, int stroke) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(fill); drawable.setCornerRadius(dp(10)); if (stroke != 0) drawable.setStroke(dp(2), stroke); return drawable; }
    /**
     * A StateListDrawable uses the first state that matches, so focused must come before pressed,
     * and the empty default array must come last or it would hide the others.
     */
    private StateListDrawable focusBackground() { StateListDrawable drawable = new StateListDrawable(); drawable.addState(new int[]{android.R.attr.state_focused}, shape(0xFF254581, 0xFF9DB9FF)); drawable.addState(new int[]{android.R.attr.state_pressed}, shape(RED, 0)); drawable.addState(new int[]{}, shape(PANEL, 0)); return drawable; }

    private Button button(String label, Runnable action) { Button button = new Button(this); button.setText(label); button.setTextColor(TEXT); button.setTextSize(15); button.setAllCaps(false); button.setBackground(focusBackground()); button.setPadding(dp(14), dp(8), dp(14), dp(8)); button.setOnClickListener(view -> action.run()); button.setFocusable(true); return button; }
    /**
     * -1 is MATCH_PARENT, so nav buttons fill the column width at a fixed height of 46 dp.
     */
    private void addButton(LinearLayout parent, Button button) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(46)); params.setMargins(0, dp(4), 0, dp(4)); parent.addView(button, params); }

    /**
     * Replaces the whole content view; showLogin and showShell both start from this fresh page.
     */
    private void root() { page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); page.setBackgroundColor(BG); page.setPadding(dp(28), dp(20), dp(28), dp(20)); setContentView(page); }
    private EditText input(String hint, boolean password) { EditText input = new EditText(this); input.setSingleLine(true); input.setTextColor(TEXT); input.setHintTextColor(MUTED); input.setHint(hint); input.setTextSize(16); input.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); input.setPadding(dp(12), dp(8), dp(12), dp(8)); input.setBackground(focusBackground()); return input; }

    /**
     * Raising generation and clearing Session and cache makes any callbacks still in flight from a
     * previous login or section drop their results.
     */
    private void showLogin() {
        generation++;
        root(); Session.clear(); cache.clear();
        ScrollView scroll = new ScrollView(this); LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(28), dp(16), dp(28), dp(16)); scroll.addView(box); page.addView(scroll, new LinearLayout.LayoutParams(-1, -1));
        box.addView(text("Loomi", 30, TEXT)); box.addView(text("Votre télévision, vos films et vos séries", 18, MUTED));
        server = input("Serveur : https://exemple.com:port", false); server.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        user = input("Nom d’utilisateur", false); pass = input("Mot de passe", true);
        for (EditText item : new EditText[]{server, user, pass}) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(530), dp(48)); params.topMargin = dp(12); box.addView(item, params); }
        TextView message = text("Connexion Xtream Codes • Google TV / Fire TV", 14, MUTED); message.setPadding(0, dp(8), 0, dp(8)); box.addView(message);
        Button connect = button("Se connecter", () -> connect(message)); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(530), dp(48)); params.topMargin = dp(12); box.addView(connect, params);
        // The shortcut only appears when at least one playlist is stored; it raises generation so
        // a pending connect result is ignored once the user leaves for settings. Any exception
        // just leaves the button out.
        try { if (PlaylistStore.all(this).length() > 0) { Button savedPlaylists = button("Playlists enregistrées", () -> { generation++; startActivity(new Intent(this, SettingsActivity.class)); }); LinearLayout.LayoutParams savedPlaylistsParams = new LinearLayout.LayoutParams(dp(530), dp(48)); savedPlaylistsParams.topMargin = dp(12); box.addView(savedPlaylists, savedPlaylistsParams); } } catch (Exception ignored) {}
        // Views built in code have no id by default, so assign() gives each one a generated id
        // before it can be a D-pad focus target.
        server.setNextFocusDownId(user.getId() == View.NO_ID ? assign(user) : user.getId()); user.setNextFocusDownId(assign(pass)); pass.setNextFocusDownId(assign(connect));
        // Saved credentials prefill the form and connect at once, except in legacy_catalog mode,
        // where the user must press the button. If loading fails, the stored credentials are
        // wiped.
        try { JSONObject saved = CredentialStore.load(this); if (saved != null) { server.setText(saved.optString("server")); user.setText(saved.optString("user")); pass.setText(saved.optString("password")); connect.requestFocus(); if (!getIntent().getBooleanExtra("legacy_catalog", false)) connect(message); } else server.requestFocus(); }
        catch (Exception error) { CredentialStore.clear(this); message.setText("Connexion enregistrée indisponible. Saisissez vos identifiants."); }
    }
    private int assign(View view) { int id = View.generateViewId(); view.setId(id); return id; }

    /**
     * The server and user fields are trimmed but the password is not, so spaces around it are sent
     * as typed; constructor errors are shown as they are, without going through errorMessage.
     */
    private void connect(TextView message) {
        String serverValue = server.getText().toString().trim(), userValue = user.getText().toString().trim(), passValue = pass.getText().toString();
        final XtreamClient client;
        try { client = new XtreamClient(serverValue, userValue, passValue); }
        catch (Exception error) { message.setText(error.getMessage()); return; }
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(pass.getWindowToken(), 0); message.setText("Connexion au serveur…");
        // Claims a new generation, so a second press of the button makes the first attempt's
        // result stale.
        final int token = ++generation;
        io.execute(() -> {
            try {
                client.login();
                final JSONObject profile = new JSONObject()
                    .put("server", serverValue).put("user", userValue).put("password", passValue);
                // The scope is the lowercase hex SHA-256 of "server|user": 32 bytes give 64
                // characters, and a byte such as 0x0a becomes "0a". It separates cache entries and
                // favorites per account.
                String identity = serverValue + "|" + userValue;
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(identity.getBytes(StandardCharsets.UTF_8));
                final StringBuilder fingerprint = new StringBuilder();
                for (byte value : digest) fingerprint.append(String.format("%02x", value));
                runOnUiThread(() -> {
                    // Credentials are saved on the UI thread only while the attempt is still
                    // current; if saving fails, Session is left untouched.
                    if (!valid(token)) return;
                    try {
                        CredentialStore.save(this, profile);
                    } catch (Exception error) {
                        message.setText(errorMessage(error));
                        return;
                    }
                    Session.client = client; Session.scope = fingerprint.toString();
                    // Legacy mode stays in this activity and opens live TV; otherwise control
                    // passes to HomeActivity.
                    if (getIntent().getBooleanExtra("legacy_catalog", false)) { showShell(); loadSection("live", false); }
                    else { startActivity(new Intent(this, HomeActivity.class)); finish(); }
                });
            } catch (Exception error) {
                runOnUiThread(() -> { if (valid(token)) message.setText(errorMessage(error)); });
            }
        });
    }

    /**
     * A result is current only if the activity is still alive and no newer generation has been
     * claimed since the token was taken.
     */
    private boolean valid(int token) { return !isFinishing() && !isDestroyed() && generation == token; }
    private String errorMessage(Exception exception) {
        // Network and local validation errors are already user-oriented.
        return exception instanceof java.io.IOException || exception instanceof IllegalArgumentException ? exception.getMessage() : "Impossible de terminer cette opération. Vérifiez la connexion et réessayez.";
    }
    /**
     * Builds a header row, then a body with a fixed 175 dp navigation column and a weighted
     * content area that loadSection fills. Favoris keeps the current type, and Actualiser empties
     * the whole cache before reloading the current section and mode.
     */
    private void showShell() {
        root(); LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL); top.addView(text("Loomi", 24, TEXT), new LinearLayout.LayoutParams(0, -2, 1)); TextView tip = text("Flèches : naviguer   •   OK : ouvrir   •   Retour", 12, MUTED); top.addView(tip); page.addView(top);
        body = new LinearLayout(this); LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(-1, 0, 1); bodyParams.topMargin = dp(18); page.addView(body, bodyParams);
        LinearLayout nav = new LinearLayout(this); nav.setOrientation(LinearLayout.VERTICAL); nav.setPadding(0, 0, dp(16), 0); body.addView(nav, new LinearLayout.LayoutParams(dp(175), -1));
        addButton(nav, button("●  TV en direct", () -> loadSection("live", false))); addButton(nav, button("▣  Films", () -> loadSection("movie", false))); addButton(nav, button("▤  Séries", () -> loadSection("series", false))); addButton(nav, button("★  Favoris", () -> loadSection(type, true))); addButton(nav, button("↻  Actualiser", () -> { cache.clear(); loadSection(type, favorites); })); addButton(nav, button("⚙  Réglages", this::settings));
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); body.addView(content, new LinearLayout.LayoutParams(0, -1, 1));
    }
    /**
     * Any type other than "live" or "movie" is labelled as series.
     */
    private String label() { return type.equals("live") ? "TV en direct" : type.equals("movie") ? "Films" : "Séries"; }

    /**
     * Resets all selection state and claims a new generation. initialRowGeneration is read before
     * any loadRows call, so later it shows whether a row load started while the categories were
     * still loading.
     */
    private void loadSection(String section, boolean fav) {
        type = section; favorites = fav; episodePage = false; category = null; query = ""; final int token = ++generation; int initialRowGeneration = rowGeneration; final XtreamClient client = Session.client;
        content.removeAllViews(); heading = text((fav ? "Favoris · " : "") + label(), 25, TEXT); content.addView(heading);
        EditText search = input("Rechercher dans cette catégorie…", false); LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dp(44)); searchParams.topMargin = dp(10); content.addView(search, searchParams);
        // Each keystroke filters the rows already loaded, in memory; typing makes no network
        // request.
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int start, int count, int after) {} public void onTextChanged(CharSequence s, int start, int before, int count) { query = s.toString(); applyFilter(); } public void afterTextChanged(Editable s) {} });
        LinearLayout split = new LinearLayout(this); LinearLayout.LayoutParams splitParams = new LinearLayout.LayoutParams(-1, 0, 1); splitParams.topMargin = dp(12); content.addView(split, splitParams);
        ScrollView catScroll = new ScrollView(this); categories = new LinearLayout(this); categories.setOrientation(LinearLayout.VERTICAL); catScroll.addView(categories); split.addView(catScroll, new LinearLayout.LayoutParams(dp(155), -1));
        LinearLayout area = new LinearLayout(this); area.setOrientation(LinearLayout.VERTICAL); area.setPadding(dp(12), 0, 0, 0); split.addView(area, new LinearLayout.LayoutParams(0, -1, 1));
        status = text("Chargement…", 13, MUTED); area.addView(status); grid = new GridView(this); grid.setNumColumns(GridView.AUTO_FIT); grid.setColumnWidth(dp(155)); grid.setHorizontalSpacing(dp(12)); grid.setVerticalSpacing(dp(12)); grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH); grid.setSelector(android.R.color.transparent); grid.setDrawSelectorOnTop(true); grid.setPadding(dp(3), dp(6), dp(3), dp(6)); area.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        rows = new java.util.ArrayList<JSONObject>(); filtered = new java.util.ArrayList<JSONObject>(); adapter = new CardAdapter(); grid.setAdapter(adapter);
        // Positions index into filtered, the same list the adapter draws, so they match the tapped
        // card.
        grid.setOnItemClickListener((parent, view, pos, id) -> details(filtered.get(pos)));
        grid.setOnItemLongClickListener((parent, view, pos, id) -> {
            JSONObject row = filtered.get(pos);
            // Whether the row is a favorite is read from the presence of its "fav:" key in prefs.
            FavoriteOptions.show(this, Session.name(row), type, prefs.contains("fav:" + Session.key(type, row)), () -> toggleFavorite(row), view);
            return true;
        });
        // Builds the category action, for example get_vod_categories for movies,
        // get_live_categories for live and get_series_categories for series.
        String action = "get_" + (type.equals("movie") ? "vod" : type) + "_categories";
        final String current = type;
        // "Toutes" passes a null id, which loadRows sends with no category parameter.
        addButton(categories, button("Toutes", () -> loadRows(null)));
        // Favorites never fetch categories; loadRows reads them from prefs instead.
        if (fav) { loadRows(null); return; }
        io.execute(() -> { try { JSONArray response = client.list(action, null, null); runOnUiThread(() -> {
            if (!valid(token)) return;
            for (int i=0;i<response.length();i++) { JSONObject item=response.optJSONObject(i); if (item!=null) { String id=item.optString("category_id"); addButton(categories, button(item.optString("category_name", "Catégorie"), () -> loadRows(id))); } }
            // Do not discard a section the user reached while categories were still loading.
            if (rowGeneration == initialRowGeneration) {
                // The first category opens by default, or everything when the server returns no
                // categories.
                loadRows(response.length()>0?response.optJSONObject(0).optString("category_id"):null);
            }
        }); } catch (Exception error) { runOnUiThread(() -> { if (!valid(token)) return;
                // Retry reloads the section in normal mode, even if the error happened elsewhere.
                showError(errorMessage(error), () -> loadSection(current, false)); }); } });
    }

    /**
     * Uses the current generation without raising it, so switching category keeps the section
     * valid, while the new rowToken makes older row loads stale.
     */
    private void loadRows(String id) {
        category = id; episodePage = false; final int token = generation, rowToken = ++rowGeneration; final XtreamClient client = Session.client; final String scope = Session.scope;
        // Clears the grid at once, so items from the previous category are not shown while the
        // next load runs.
        rows.clear(); applyFilter(); status.setText("Chargement du catalogue…");
        // A null id becomes the text "null" in the key, for example scope:movie:null for all
        // films.
        final String current = type, cacheKey = scope + ":" + current + ":" + id;
        final boolean fav = favorites;
        io.execute(() -> {
            try {
                // Favorites are rebuilt by scanning every preference key with the prefix
                // fav:scope:type:; entries whose JSON cannot be parsed are skipped.
                final JSONArray data; if (fav) { data = new JSONArray(); for (String key : prefs.getAll().keySet()) if (key.startsWith("fav:" + scope + ":" + current + ":")) try { data.put(new JSONObject(prefs.getString(key, "{}"))); } catch (Exception ignored) {} }
                else { JSONArray cached = cache.get(cacheKey);
                    // Maps the type to its stream action; only successful responses are cached, so
                    // a failed fetch is retried on the next call.
                    if (cached == null) { String action = "get_" + (current.equals("movie") ? "vod_streams" : current.equals("series") ? "series" : "live_streams"); cached = client.list(action, id == null ? null : "category_id", id); cache.put(cacheKey, cached); }
                    data = cached; }
                final List<JSONObject> loaded = new java.util.ArrayList<JSONObject>();
                // Entries that are not JSON objects are dropped.
                for (int i=0;i<data.length();i++) { JSONObject item = data.optJSONObject(i); if (item != null) { loaded.add(item); } }
                runOnUiThread(() -> {
                    // Discarded if the section changed or a newer row load has started since this
                    // one.
                    if (!valid(token) || rowToken != rowGeneration) return;
                    rows = loaded;
                    applyFilter();
                });
            }
            catch (Exception error) { runOnUiThread(() -> {
                if (!valid(token) || rowToken != rowGeneration) return;
                showError(errorMessage(error), () -> loadRows(id)); }); } });
    }
    /**
     * Case-insensitive substring match using Locale.ROOT; an empty query keeps every row. It does
     * nothing before the shell has created the adapter.
     */
    private void applyFilter() {
        if (adapter == null) return;
        filtered = new java.util.ArrayList<JSONObject>(); String lower = query.toLowerCase(Locale.ROOT);
        for (JSONObject item : rows) if (Session.name(item).toLowerCase(Locale.ROOT).contains(lower)) filtered.add(item);
        adapter.notifyDataSetChanged(); if (status != null) status.setText(filtered.isEmpty() ? "Aucun résultat dans cette sélection." : filtered.size()+" éléments  •  OK : détails / lecture");
    }
    /**
     * Sets the status line and also opens a dialog whose retry button re-runs the given action.
     */
    private void showError(String message, Runnable retry) { status.setText(message); new AlertDialog.Builder(this).setTitle("Connexion au catalogue").setMessage(message).setPositiveButton("Réessayer", (dialog,which)->retry.run()).setNegativeButton("Fermer", null).show(); }
    /**
     * Stores the full row JSON so the favorites view can rebuild cards offline; in favorites mode
     * the list reloads, so a removed item disappears at once.
     */
    private void toggleFavorite(JSONObject item) { String key = "fav:" + Session.key(type, item); boolean existed = prefs.contains(key); if (existed) prefs.edit().remove(key).apply(); else prefs.edit().putString(key, item.toString()).apply(); FavoriteNotice.show(this, existed ? "Retiré des favoris" : "Ajouté aux favoris"); if (favorites) loadRows(null); }
    /**
     * Episode cards play as series. Non-live items open HomeActivity's details, so only live
     * channels reach the dialog below, and its choice is chosen by matching words in the label.
     */
    private void details(JSONObject item) {
        if (episodePage) { play(item, "series"); return; }
        if (!type.equals("live")) { HomeActivity.openDetails(this, item, type); return; }
        final String[] actions = type.equals("live") ? new String[]{"Regarder", "Ajouter / retirer des favoris", "Programme à venir"} : type.equals("series") ? new String[]{"Voir les épisodes", "Ajouter / retirer des favoris"} : new String[]{"Regarder", "Ajouter / retirer des favoris"};
        new AlertDialog.Builder(this).setTitle(Session.name(item)).setItems(actions, (dialog,which)->{ if(actions[which].contains("favoris")) toggleFavorite(item); else if(actions[which].contains("Programme")) epg(item); else if(type.equals("series")) episodes(item); else play(item,type); }).setNegativeButton("Retour", null).show();
    }
    /**
     * Raises generation so pending row results for the section are dropped, then swaps the episode
     * list into rows and clears the search query; rowGeneration is left as it is.
     */
    private void episodes(JSONObject series) { final int token=++generation; status.setText("Chargement des épisodes…"); io.execute(() -> { try { List<JSONObject> episodes=Session.client.episodes(Session.id(series)); runOnUiThread(() -> { if(!valid(token)) return; episodePage=true; heading.setText(Session.name(series)); rows=episodes; query=""; applyFilter(); grid.requestFocus(); }); } catch(Exception error){runOnUiThread(() -> { if(valid(token)) showError(errorMessage(error),()->episodes(series)); });} }); }
    /**
     * Each programme title is Base64-decoded as UTF-8; if decoding fails, the raw title is kept.
     * An empty or missing listing shows a fallback message.
     */
    private void epg(JSONObject channel) { final int token=generation; io.execute(() -> { try{JSONObject info=Session.client.object("get_short_epg","stream_id",Session.id(channel)); JSONArray list=info.optJSONArray("epg_listings"); final StringBuilder out=new StringBuilder(); if(list!=null)for(int i=0;i<list.length();i++){JSONObject item=list.optJSONObject(i); if(item==null)continue; String title=item.optString("title"); try{title=new String(android.util.Base64.decode(title,0),StandardCharsets.UTF_8);}catch(Exception ignored){} out.append(item.optString("start")).append("  ").append(title).append("\n\n");} final String message=out.length()==0?"Aucun programme fourni par le serveur.":out.toString(); runOnUiThread(() -> { if(valid(token)) new AlertDialog.Builder(this).setTitle(Session.name(channel)).setMessage(message).setPositiveButton("Fermer", null).show(); }); }catch(Exception error){runOnUiThread(() -> { if(valid(token)) showError(errorMessage(error),()->epg(channel)); });} }); }
    /**
     * For live playback a copy of the currently filtered channels is put in Session.live; the
     * container extension defaults to mp4.
     */
    private void play(JSONObject item, String kind) { if(kind.equals("live")) Session.live=new java.util.ArrayList<JSONObject>(filtered); Intent intent=new Intent(this,PlayerActivity.class); intent.putExtra("history_row", item.toString()); intent.putExtra("id",Session.id(item)); intent.putExtra("title",Session.name(item)); intent.putExtra("type",kind); intent.putExtra("extension",item.optString("container_extension","mp4")); startActivity(intent); }
    /**
     * The live format is stored as "m3u8" or "ts", and the choice dialog preselects the index
     * matching the current value. The second action wipes the credentials and returns to the login
     * form.
     */
    private void settings() { String liveFormat=prefs.getString("live_format","m3u8"); String[] actions={"Format direct : "+liveFormat, "Déconnexion et effacement des identifiants"}; new AlertDialog.Builder(this).setTitle("Réglages").setItems(actions,(dialog,which)->{ if(which==0)new AlertDialog.Builder(this).setTitle("Format des chaînes").setSingleChoiceItems(new String[]{"HLS (m3u8)","MPEG-TS (ts)"},liveFormat.equals("ts")?1:0,(d2,num)->{prefs.edit().putString("live_format",num==0?"m3u8":"ts").apply();d2.dismiss();}).setNegativeButton("Retour",null).show(); else { CredentialStore.clear(this); showLogin(); } }).setNegativeButton("Retour",null).show(); }
    /**
     * Browse launches close on Back unless episodes are showing; episodes return to the series
     * section; otherwise Back asks before quitting.
     */
    @Override public void onBackPressed() { if(Session.client != null) { if (getIntent().hasExtra("browse") && !episodePage) { finish(); return; } if(episodePage)loadSection("series",false); else new AlertDialog.Builder(this).setTitle("Quitter Loomi ?").setPositiveButton("Quitter",(d,w)->finish()).setNegativeButton("Rester",null).show(); } else super.onBackPressed(); }
    /**
     * Raising generation makes queued UI callbacks fail valid(); shutdownNow interrupts running
     * tasks and drops queued ones.
     */
    @Override protected void onDestroy() { generation++; io.shutdownNow(); images.shutdownNow(); super.onDestroy(); }
    /**
     * Only http and https URLs load. The URL is stored as the view's tag, so a decode that
     * finishes later is applied only if the view still wants that URL. Cached bitmaps are read
     * synchronously under the same 768-size key.
     */
    private void loadImage(String url, ImageView image) {
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) return;
        image.setTag(url);
        Bitmap cached = ArtworkCache.peek(ArtworkCache.key(url, 768));
        if (cached != null) { image.setImageBitmap(cached); return; }
        images.execute(() -> {
            try {
                if (isDestroyed()) return;
                Bitmap decoded = ArtworkCache.load(this, url, 768);
                if (decoded != null) {
                    runOnUiThread(() -> { if (!isDestroyed() && url.equals(image.getTag())) image.setImageBitmap(decoded); });
                }
            } catch (Exception ignored) {}
        });
    }
    /**
     * getView ignores the recycled view and builds a new card each time, reading from filtered at
     * the given position.
     */
    private class CardAdapter extends BaseAdapter {
        public int getCount() {return filtered.size();} public Object getItem(int pos) {return filtered.get(pos);} public long getItemId(int pos){return pos;}
        public View getView(int pos, View recycled, ViewGroup parent) {
            // Live cards are 120 dp tall and others 220 dp; the poster area takes the height left
            // over.
            JSONObject item = filtered.get(pos); LinearLayout card = new LinearLayout(MainActivity.this); card.setOrientation(LinearLayout.VERTICAL); card.setClipChildren(false); card.setClipToPadding(false); card.setPadding(dp(8), dp(8), dp(8), dp(8)); card.setBackground(shape(PANEL, 0)); CardFocus.install(card, dp(10), dp(3)); card.setLayoutParams(new AbsListView.LayoutParams(-1, dp(type.equals("live") ? 120 : 220)));
            ImageView image = new ImageView(MainActivity.this); image.setScaleType(type.equals("live") ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP); image.setBackgroundColor(0xFF1C2940); image.setImageResource(android.R.drawable.ic_media_play);
            FrameLayout poster=new PosterFrame(MainActivity.this); poster.addView(image, new FrameLayout.LayoutParams(-1,-1)); if(!episodePage)FavoriteBadge.add(poster,item,type); card.addView(poster,new LinearLayout.LayoutParams(-1,0,1));
            // For example, season 1, episode 3 of "Pilot" renders as "S1 · E3  Pilot".
            String title = Session.name(item); if (episodePage) title = "S" + item.optInt("season") + " · E" + item.optInt("episode_num") + "  " + title;
            TextView label=text(title,14,TEXT); label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); label.setPadding(0,dp(8),0,0); card.addView(label,new LinearLayout.LayoutParams(-1,dp(45)));
            // An empty image URL keeps the placeholder play icon.
            String thumb = Session.image(item); if (!thumb.isEmpty()) loadImage(thumb, image); return card; } }
}
