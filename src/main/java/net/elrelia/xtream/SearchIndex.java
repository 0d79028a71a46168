/*
 * Keeps a local SQLite copy of catalog entries in two tables: a titles table keyed by scope, kind
 * and id, and a table recording when each scope and kind was last filled. A Writer replaces a
 * whole scope and kind in one transaction, and replace runs that work under a lock for the pair.
 * fresh and hasUncategorized tell callers whether the stored copy is recent and whether it has
 * entries without a category. Reads return the stored JSON payloads as random samples, a match for
 * outside metadata, recent titles as suggestions, and substring searches over the name in the form
 * normalize produces.
 */
package net.elrelia.xtream;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class SearchIndex extends SQLiteOpenHelper {
    private static final Pattern MARKS =
            Pattern.compile("\\p{M}+");
    private static final Pattern SEPARATORS =
            Pattern.compile("[^\\p{L}\\p{N}]+");
    /**
     * Single shared helper created by get, so every caller uses the same database object and the
     * same lock map.
     */
    private static SearchIndex instance;
    private final ConcurrentHashMap<String, Object> locks =
            new ConcurrentHashMap<>();

    private SearchIndex(Context context) {
        super(context, "search-index.db", null, 2);
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Returns one lock object per scope and kind, creating it on first use. Because the method is
     * synchronized, two threads asking for the same pair at once get the same object.
     */
    synchronized Object lock(String scope, String kind) {
        String key = scope + ":" + kind;
        Object lock = locks.get(key);
        if (lock == null) {
            lock = new Object();
            locks.put(key, lock);
        }
        return lock;
    }

    /**
     * Creates the single instance on first call, using the application context so that the
     * long-lived instance holds no activity.
     */
    static synchronized SearchIndex get(Context context) {
        if (instance == null)
            instance = new SearchIndex(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // payload holds the full JSON of an entry. normalized, category, tmdb and added are copied
        // out of it so they can be filtered and sorted in SQL.
        db.execSQL("CREATE TABLE titles(scope TEXT,kind TEXT,id TEXT,category TEXT,normalized TEXT,tmdb TEXT,added INTEGER,payload TEXT,PRIMARY KEY(scope,kind,id))");
        db.execSQL("CREATE TABLE catalog_state(scope TEXT,kind TEXT,updated INTEGER,PRIMARY KEY(scope,kind))");
        db.execSQL("CREATE INDEX titles_metadata ON titles(scope,kind,tmdb)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases created at version 1 lack the tmdb index; onCreate already builds it for new
        // installs.
        if (oldVersion < 2) db.execSQL("CREATE INDEX IF NOT EXISTS titles_metadata ON titles(scope,kind,tmdb)");
    }

    /**
     * Decomposes accented letters, deletes the combining marks, lowercases with the root locale,
     * turns each run of characters that are neither letters nor digits into one space, and trims
     * the result. For example, "Élan-Vital!" becomes "elan vital " and then "elan vital".
     */
    static String normalize(String value) {
        String text = MARKS.matcher(Normalizer.normalize(value, Normalizer.Form.NFD)).replaceAll("").toLowerCase(Locale.ROOT);
        return SEPARATORS.matcher(text).replaceAll(" ").trim();
    }

    boolean fresh(String scope, String kind) {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT updated FROM catalog_state WHERE scope=? AND kind=?", new String[]{scope, kind})) {
            // True only when a state row exists and was written less than 21,600,000 ms (six
            // hours) ago.
            return cursor.moveToFirst() && System.currentTimeMillis() - cursor.getLong(0) < 21_600_000L;
        }
    }

    /**
     * Entries written without category_id are stored with an empty category, which is what this
     * query looks for.
     */
    boolean hasUncategorized(String scope, String kind) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT 1 FROM titles WHERE scope=? AND kind=? AND category='' LIMIT 1",
                new String[]{scope, kind}
        )) {
            return cursor.moveToFirst();
        }
    }

    Writer writer(String scope, String kind) {
        return new Writer(scope, kind);
    }

    /**
     * Rebuilds one scope and kind from rows while holding that pair's lock. If any add throws,
     * close ends the transaction without complete having run, so the delete is undone and the old
     * rows remain.
     */
    void replace(String scope, String kind, List<JSONObject> rows) {
        synchronized (lock(scope, kind)) {
            try (Writer writer = writer(scope, kind)) {
                for (JSONObject item : rows)
                    writer.add(item);
                writer.complete();
            }
        }
    }

    List<JSONObject> randomSample(String scope, String kind, int limit) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        // limit is clamped to the range 1 to 128 before it is bound as a parameter.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload FROM titles WHERE scope=? AND kind=? ORDER BY RANDOM() LIMIT ?", new String[]{scope, kind, String.valueOf(Math.max(1, Math.min(128, limit)))})) {
            while (cursor.moveToNext()) result.add(new JSONObject(cursor.getString(0)));
        }
        return result;
    }

    JSONObject metadataMatch(String scope, String kind, JSONObject meta, boolean series) throws Exception {
        SQLiteDatabase db = getReadableDatabase();
        // An exact tmdb match on meta's id wins before any title comparison is made.
        String tmdb = meta.optString("id");
        if (!tmdb.isEmpty()) {
            try (Cursor cursor = db.rawQuery("SELECT payload FROM titles WHERE scope=? AND kind=? AND tmdb=? LIMIT 1", new String[]{scope, kind, tmdb})) {
                if (cursor.moveToFirst()) return new JSONObject(cursor.getString(0));
            }
        }
        // Uses the name fields for series and the title fields otherwise.
        String title = HomeCatalog.normalized(meta.optString(series ? "name" : "title"));
        String original = HomeCatalog.normalized(meta.optString(series ? "original_name" : "original_title"));
        if (title.isEmpty() && original.isEmpty()) return null;
        List<JSONObject> candidates = new ArrayList<>();
        // Coarse SQL filter: keeps stored names that, with spaces removed, contain either title.
        // The ?<>'' guards stop an empty title from matching every row. The loop then keeps only
        // entries whose name is exactly equal after HomeCatalog.normalized.
        try (Cursor cursor = db.rawQuery("SELECT payload FROM titles WHERE scope=? AND kind=? AND ((?<>'' AND instr(replace(normalized,' ',''),?)>0) OR (?<>'' AND instr(replace(normalized,' ',''),?)>0))", new String[]{scope, kind, title, title, original, original})) {
            while (cursor.moveToNext()) {
                JSONObject item = new JSONObject(cursor.getString(0));
                String normalized = HomeCatalog.normalized(Session.name(item));
                if (normalized.equals(title) || normalized.equals(original)) candidates.add(item);
                // More than 256 exact candidates ends the search with null.
                if (candidates.size() > 256) return null;
            }
        }
        return HomeCatalog.match(meta, candidates, series);
    }

    List<String> suggestions(String scope, String kind, String category) throws Exception {
        List<String> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Without a kind, each of the three kinds contributes up to 2 titles, for at most 6 in
        // total. With a kind, up to 6 titles come from that kind. Each kind reads only its 30
        // newest rows.
        String[] kinds = kind == null ? new String[]{"movie", "series", "live"} : new String[]{kind};
        for (String source : kinds) {
            String where = "scope=? AND kind=?";
            List<String> args = new ArrayList<>(Arrays.asList(scope, source));
            if (category != null) {
                where += " AND category=?";
                args.add(category);
            }
            int added = 0;
            try (Cursor cursor = getReadableDatabase().rawQuery("SELECT payload FROM titles WHERE " + where + " ORDER BY added DESC,id DESC LIMIT 30", args.toArray(new String[0]))) {
                while (cursor.moveToNext()) {
                    String value = HomeCatalog.searchTitle(Session.name(new JSONObject(cursor.getString(0))));
                    String key = normalize(value);
                    // Skips titles under two characters and titles whose normalize form has
                    // already been used, even by another kind.
                    if (value.length() >= 2 && seen.add(key)) {
                        result.add(value);
                        if (++added >= (kind == null ? 2 : 6)) break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The query is matched with instr against the stored normalized column, so it finds entries
     * only when written in the form normalize produces.
     */
    Results query(String scope, String kind, String category, String query, JSONObject selected) throws Exception {
        Results result = new Results();
        ArrayList<String> args = new ArrayList<>(Arrays.asList(scope, kind));
        String where = "scope=? AND kind=?";
        if (category != null) {
            where += " AND category=?";
            args.add(category);
        }
        where += " AND (instr(normalized,?)>0";
        args.add(query);
        // A selected entry is included by its id, or by its tmdb value when that value is set and
        // not "0", even if its name does not contain the query. The tmdb value is read from _tmdb,
        // then tmdb, then tmdb_id.
        if (selected != null) {
            where += " OR id=?";
            args.add(Session.id(selected));
            String tmdb = selected.optString("_tmdb", selected.optString("tmdb", selected.optString("tmdb_id", "")));
            if (!tmdb.isEmpty() && !tmdb.equals("0")) {
                where += " OR tmdb=?";
                args.add(tmdb);
            }
        }
        where += ")";
        String[] parameters = args.toArray(new String[0]);
        SQLiteDatabase db = getReadableDatabase();
        // count is the total number of matches, while rows holds at most the 60 newest, so count
        // can exceed rows.size().
        try (Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM titles WHERE " + where, parameters)) {
            if (cursor.moveToFirst()) result.count = cursor.getInt(0);
        }
        try (Cursor cursor = db.rawQuery("SELECT payload FROM titles WHERE " + where + " ORDER BY added DESC,id DESC LIMIT 60", parameters)) {
            while (cursor.moveToNext()) result.rows.add(new JSONObject(cursor.getString(0)));
        }
        return result;
    }

    static final class Results {
        int count;
        final List<JSONObject> rows = new ArrayList<>();
    }

    /**
     * Use in this order: construct, add each entry, call complete, then close, typically with
     * try-with-resources. Construction opens a non-exclusive transaction and deletes the pair's
     * rows at once. The writes commit only if complete ran before close. Writers obtained from
     * writer() do not take the lock that replace uses.
     */
    final class Writer implements AutoCloseable {
        private final String scope;
        private final String kind;
        private final SQLiteDatabase db;
        private final SQLiteStatement insert;
        private boolean closed;

        Writer(String scope, String kind) {
            this.scope = scope;
            this.kind = kind;
            db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            db.delete("titles", "scope=? AND kind=?", new String[]{scope, kind});
            insert = db.compileStatement("INSERT OR REPLACE INTO titles VALUES(?,?,?,?,?,?,?,?)");
        }

        /**
         * Entries without an id are skipped and return an empty string; otherwise the normalized
         * name is returned. INSERT OR REPLACE keeps the last entry written for a repeated id.
         */
        String add(JSONObject item) {
            String id = Session.id(item);
            if (id.isEmpty()) return "";
            String normalized = normalize(Session.name(item));
            insert.clearBindings();
            insert.bindString(1, scope);
            insert.bindString(2, kind);
            insert.bindString(3, id);
            insert.bindString(4, item.optString("category_id"));
            insert.bindString(5, normalized);
            insert.bindString(6, item.optString("tmdb", item.optString("tmdb_id", "")));
            insert.bindLong(7, HomeCatalog.timestamp(item));
            insert.bindString(8, item.toString());
            insert.executeInsert();
            return normalized;
        }

        void complete() {
            db.execSQL(
                    "INSERT OR REPLACE INTO catalog_state VALUES(?,?,?)",
                    new Object[]{scope, kind, System.currentTimeMillis()}
            );
            db.setTransactionSuccessful();
        }

        @Override
        public void close() {
            // A second close does nothing, so the statement is closed and the transaction ended
            // only once.
            if (closed) return;
            closed = true;
            insert.close();
            db.endTransaction();
        }
    }
}
