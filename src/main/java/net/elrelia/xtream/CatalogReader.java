/*
 * Reads provider catalogs, which are JSON arrays of objects, as a stream and keeps only a fixed
 * set of string or number fields per row. load returns rows newest first and remembers them per
 * client for searches. loadHome writes every row into the search index while keeping the 60 newest
 * rows and a library snapshot, and scan hands rows to a consumer without keeping them. When
 * client.isMac() is true, rows come from the client itself instead of parsed HTTP. Each network
 * path requests the client's API URL, requires status 200 and disconnects afterwards.
 */
package net.elrelia.xtream;

import android.content.Context;
import android.os.SystemClock;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class CatalogReader {
    interface RowConsumer {
        void accept(JSONObject row) throws Exception;
    }

    interface Progress {
        void update(int rows);
    }

    /**
     * Keyed weakly by client, so a client no longer referenced elsewhere drops its cached
     * catalogs; every access synchronizes on this map.
     */
    private static final Map<XtreamClient, Map<String, Cached>> SEARCH_CACHE = new WeakHashMap<>();

    private static final class Cached {
        final long storedAt = SystemClock.elapsedRealtime();
        /**
         * Held softly, so the collector may drop the rows under memory pressure, and peekForSearch
         * then returns null.
         */
        final SoftReference<List<JSONObject>> rows;

        Cached(List<JSONObject> rows) {
            this.rows = new SoftReference<>(rows);
        }
    }

    /**
     * A null key and value appear as the text null, so load(client, "get_series") is cached under
     * "get_series:null:null".
     */
    private static String cacheKey(String action, String key, String value) {
        return action + ":" + key + ":" + value;
    }

    static List<JSONObject> peekForSearch(XtreamClient client, String action, String key, String value) {
        synchronized (SEARCH_CACHE) {
            Map<String, Cached> catalogs = SEARCH_CACHE.get(client);
            Cached cached = catalogs == null ? null : catalogs.get(cacheKey(action, key, value));
            // Entries expire ten minutes after they were stored, whether or not they were read
            // since.
            if (cached == null || SystemClock.elapsedRealtime() - cached.storedAt >= 10 * 60_000) return null;
            return cached.rows.get();
        }
    }

    static List<JSONObject> forSearch(XtreamClient client, String action, String key, String value)
            throws Exception {
        List<JSONObject> cached = peekForSearch(client, action, key, value);
        // On a miss, an expiry or a cleared reference this reloads, which also refreshes the
        // cache.
        return cached != null ? cached : load(client, action, key, value);
    }

    private static void remember(XtreamClient client, String action, String key, String value,
                                 List<JSONObject> rows) {
        synchronized (SEARCH_CACHE) {
            Map<String, Cached> catalogs = SEARCH_CACHE.get(client);
            if (catalogs == null) {
                // Access-ordered with eviction above six, so each client keeps its six most
                // recently used catalogs.
                catalogs = new LinkedHashMap<String, Cached>(8, 0.75f, true) {
                    @Override
                    protected boolean removeEldestEntry(Map.Entry<String, Cached> eldest) {
                        return size() > 6;
                    }
                };
                SEARCH_CACHE.put(client, catalogs);
            }
            catalogs.put(cacheKey(action, key, value), new Cached(rows));
        }
    }

    /**
     * Only these keys survive readEach; everything else in a row is dropped.
     */
    private static final Set<String> FIELDS = new HashSet<>(Arrays.asList(
            "num", "stream_id", "series_id", "id", "name", "title", "stream_icon",
            "cover", "added", "last_modified", "year", "releaseDate", "rating",
            "tmdb", "tmdb_id", "_portal_cmd", "container_extension",
            "category_id", "tv_archive", "tv_archive_duration", "epg_channel_id"));

    static List<JSONObject> load(XtreamClient client, String action) throws Exception {
        return load(client, action, null, null);
    }

    static List<JSONObject> load(XtreamClient client, String action, String key, String value)
            throws Exception {
        return load(client, action, key, value, null);
    }

    static List<JSONObject> loadHome(Context context, String scope, XtreamClient client,
                                     String kind, Progress progress) throws Exception {
        // Any kind other than movie or series, live included, maps to the live streams action.
        String action = kind.equals("movie") ? "get_vod_streams"
                : kind.equals("series") ? "get_series" : "get_live_streams";
        if (client.isMac()) {
            List<JSONObject> rows = kind.equals("live")
                    ? client.previewChannels() : client.previewTitles(kind);
            if (progress != null) progress.update(rows.size());
            return rows;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                client.apiUrl(action, null, null)).openConnection();
        final HomeSnapshot snapshot;
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            // Redirects are not followed, so a redirect status fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "XtreamTV/0.1");
            if (connection.getResponseCode() != 200)
                throw new IOException("Catalogue fournisseur indisponible.");
            // The response streams straight into the index rather than into a list, since only the
            // newest rows are returned.
            snapshot = indexHome(SearchIndex.get(context), scope, kind,
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8),
                    progress);
        } finally {
            connection.disconnect();
        }
        // Live catalogs get no library snapshot; for movies and series, the category request runs
        // after the stream connection is closed.
        if (!kind.equals("live")) {
            try {
                JSONArray categories = client.list(kind.equals("movie")
                        ? "get_vod_categories" : "get_series_categories", null, null);
                HomeCache.save(context, scope + ":library:" + kind,
                        snapshot.library.snapshot(categories));
            } catch (Exception ignored) {
                // The library snapshot is optional; the home rows are still returned.
            }
        }
        return snapshot.rows;
    }

    static final class HomeSnapshot {
        final List<JSONObject> rows;
        final LibraryCatalog library;
        final int total;

        HomeSnapshot(List<JSONObject> rows, LibraryCatalog library, int total) {
            this.rows = rows;
            this.library = library;
            this.total = total;
        }
    }

    static HomeSnapshot indexHome(SearchIndex index, String scope, String kind, Reader reader,
                                  Progress progress) throws Exception {
        // A min-heap on timestamp: once it holds 61 rows the oldest is polled, leaving the 60
        // newest.
        PriorityQueue<JSONObject> latest = new PriorityQueue<>(61,
                (left, right) -> Long.compare(HomeCatalog.timestamp(left),
                        HomeCatalog.timestamp(right)));
        LibraryCatalog library = new LibraryCatalog(new Random());
        // A one-element array, so the lambda can increment a count it cannot reassign.
        final int[] total = {0};
        // Callers that take the same lock for this scope and kind cannot index at the same time.
        synchronized (index.lock(scope, kind)) {
            try (SearchIndex.Writer writer = index.writer(scope, kind)) {
                readEach(reader, row -> {
                    writer.add(row);
                    if (!kind.equals("live")) library.add(row);
                    latest.add(row);
                    if (latest.size() > 60) latest.poll();
                    // Reports at 1000, 2000 and so on, then once more with the final total below.
                    if (++total[0] % 1000 == 0 && progress != null) progress.update(total[0]);
                });
                // Reached only when the whole array was read; if readEach throws, this is skipped
                // and the writer is only closed.
                writer.complete();
            }
        }
        if (progress != null) progress.update(total[0]);
        // The heap iterates in no useful order, so the rows are sorted newest first here.
        List<JSONObject> rows = new ArrayList<>(latest);
        Collections.sort(rows, (left, right) -> Long.compare(
                HomeCatalog.timestamp(right), HomeCatalog.timestamp(left)));
        return new HomeSnapshot(rows, library, total[0]);
    }

    static List<JSONObject> load(XtreamClient client, String action, Progress progress)
            throws Exception {
        return load(client, action, null, null, progress);
    }

    private static List<JSONObject> load(XtreamClient client, String action, String key,
                                         String value, Progress progress) throws Exception {
        if (client.isMac()) {
            // These rows keep the client's order and are not sorted, unlike the HTTP path.
            JSONArray values = client.list(action, key, value);
            List<JSONObject> rows = new ArrayList<>();
            for (int i = 0; i < values.length(); i++) rows.add(values.getJSONObject(i));
            remember(client, action, key, value, rows);
            return rows;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                client.apiUrl(action, key, value)).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            if (connection.getResponseCode() != 200)
                throw new IOException("Catalogue fournisseur indisponible.");
            try (Reader reader = new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8)) {
                List<JSONObject> rows = new ArrayList<>();
                readEach(reader, row -> {
                    rows.add(row);
                    // Progress every 1000 rows and once at the end with the exact count.
                    if (progress != null && rows.size() % 1000 == 0)
                        progress.update(rows.size());
                });
                if (progress != null) progress.update(rows.size());
                // Newest first by HomeCatalog.timestamp; the cache stores this sorted list.
                Collections.sort(rows, (first, second) -> Long.compare(
                        HomeCatalog.timestamp(second), HomeCatalog.timestamp(first)));
                remember(client, action, key, value, rows);
                return rows;
            }
        } finally {
            connection.disconnect();
        }
    }

    static void scan(XtreamClient client, String action, RowConsumer consumer) throws Exception {
        if (client.isMac()) {
            // Goes through load, so these rows are also cached for search.
            for (JSONObject row : load(client, action)) consumer.accept(row);
            return;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                client.apiUrl(action, null, null)).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            connection.setInstanceFollowRedirects(false);
            if (connection.getResponseCode() != 200)
                throw new IOException("Catalogue fournisseur indisponible.");
            // Rows reach the consumer one at a time as they are parsed; none are held here.
            readEach(new InputStreamReader(connection.getInputStream(),
                    StandardCharsets.UTF_8), consumer);
        } finally {
            connection.disconnect();
        }
    }

    static List<JSONObject> read(Reader reader) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        // Unlike scan, all rows are kept and then sorted newest first.
        readEach(reader, rows::add);
        Collections.sort(rows, (first, second) -> Long.compare(
                HomeCatalog.timestamp(second), HomeCatalog.timestamp(first)));
        return rows;
    }

    static void readEach(Reader reader, RowConsumer consumer) throws Exception {
        // Closing the JsonReader also closes the given reader.
        try (JsonReader json = new JsonReader(reader)) {
            // The top level must be an array; anything else makes beginArray throw.
            json.beginArray();
            int rowCount = 0;
            while (json.hasNext()) {
                // Checked before each element, so cancellation stops parsing between rows.
                if (Thread.currentThread().isInterrupted()) throw new IOException("Chargement annulé.");
                // Elements that are not objects, such as numbers or nested arrays, are skipped
                // rather than failing the whole catalog.
                if (json.peek() != JsonToken.BEGIN_OBJECT) {
                    json.skipValue();
                    continue;
                }
                JSONObject row = new JSONObject();
                json.beginObject();
                while (json.hasNext()) {
                    String key = json.nextName();
                    JsonToken type = json.peek();
                    // Nested objects, arrays, booleans and nulls are skipped even for known keys.
                    if (!FIELDS.contains(key)
                            || (type != JsonToken.STRING && type != JsonToken.NUMBER)) {
                        json.skipValue();
                        continue;
                    }
                    // nextString also reads numbers, so every kept value is stored as text.
                    String value = json.nextString();
                    // A value longer than 4096 characters is dropped, leaving its key absent.
                    if (value.length() <= 4_096) row.put(key, value);
                }
                json.endObject();
                consumer.accept(row);
                // Counted after the consumer runs, so the 300,001st row is consumed before the
                // throw.
                if (++rowCount > 300_000) throw new IOException("Catalogue trop volumineux.");
            }
            json.endArray();
        }
    }
}
