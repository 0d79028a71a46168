/*
 * Sends one GET to TMDB's weekly trending list for films or for TV. It then looks up each result
 * in SearchIndex.metadataMatch for the given scope. Each matched row is enriched through
 * HomeCatalog.enriched and kept once, by its Session.id. get does the HTTP call with timeouts and
 * parses the body as one JSON object. No state is kept between calls.
 */
package net.elrelia.xtream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TMDB weekly trends matched to the catalogue. The system property loomi.tmdb.api replaces the
 * base address and loomi.tmdb.key gives the API key; without a key none is sent.
 */
final class MetadataClient {
    /**
     * Catalogue rows matching TMDB's trending films or series, in TMDB's rank order, each row at
     * most once. client is not used. Network and HTTP errors throw.
     */
    List<JSONObject> trending(
            XtreamClient client,
            SearchIndex index,
            String scope,
            boolean series
    ) throws Exception {
        // An empty key leaves the api_key parameter out of the query.
        String key = System.getProperty("loomi.tmdb.key", "");
        // For example, with no key and series false, the address is the default base followed by
        // "/trending/movie/week?language=fr-FR".
        String target = System.getProperty("loomi.tmdb.api", "https://api.themoviedb.org/3")
                + "/trending/" + (series ? "tv" : "movie") + "/week?"
                + (key.isEmpty() ? "" : "api_key=" + URLEncoder.encode(key, "UTF-8") + "&")
                + "language=fr-FR";
        // A response without a results array gives an empty list.
        JSONArray results = get(target).optJSONArray("results");
        List<JSONObject> matches = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (results == null) return matches;
        for (int i = 0; i < results.length(); i++) {
            JSONObject meta = results.optJSONObject(i);
            if (meta == null) continue;
            JSONObject local = index.metadataMatch(scope, series ? "series" : "movie", meta, series);
            // seen.add returns false for an id already taken. When two TMDB results match the same
            // row, only the better-ranked one is kept.
            if (local != null && seen.add(Session.id(local)))
                matches.add(HomeCatalog.enriched(local, meta, series));
        }
        return matches;
    }

    private static JSONObject get(String target) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(25000);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            // Every status other than 200, other 2xx codes included, throws with the code in the
            // message.
            if (status != 200) throw new IOException("TMDB répond avec le code HTTP " + status + ".");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                // The body is decoded as UTF-8; text that is not a JSON object throws.
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // The connection is released whether the read succeeds or throws.
            connection.disconnect();
        }
    }
}
