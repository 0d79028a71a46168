// Stands in for TMDB's v3 trending lists, /3/trending/{movie|tv}/{window}, with its field names
// and errors (401 without the right api_key): the catalogue's rows that have a tmdb id, and
// tmdb_extra (one matching a row by name only, others not held). No picture paths.
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.util.*;

import static stubs.Catalogue.str;

final class TmdbStandIn extends StandIn {
    private final String key;

    TmdbStandIn(Catalogue catalogue, int port, String key) throws IOException {
        super(catalogue, "TMDB", "127.0.0.1", port);
        this.key = key;
    }

    @Override boolean handle(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (!key.equals(q.get("api_key")))
            return json(ex, 401, Json.obj("status_code", 7, "status_message", "Invalid API key: You must be granted a valid key.", "success", false));
        // Any lowercase window passes here, unlike TMDB, which accepts only day and week.
        if (!path.matches("/3/trending/(movie|tv)/[a-z]+"))
            return json(ex, 404, Json.obj("success", false, "status_code", 34, "status_message", "The resource you requested could not be found."));
        String type = path.split("/")[3];
        boolean tv = type.equals("tv");
        String title = tv ? "name" : "title", date = tv ? "first_air_date" : "release_date";
        List<Map<String, Object>> all = new ArrayList<>();
        for (Map<String, Object> r : catalogue.rows(tv ? "series" : "movie")) if (r.containsKey("tmdb")) {
            String name = str(r, "name").replaceFirst(" \\(\\d{4}\\)$", "");
            all.add(Json.obj("id", Long.parseLong(str(r, "tmdb")), title, name, "original_" + title, name, date, Catalogue.releaseDate(r), "overview", Catalogue.plot(r), "vote_average", r.get("rating")));
        }
        for (Map<String, Object> extra : extras(type)) all.add(new LinkedHashMap<>(extra));
        all.sort(Comparator.comparing((Map<String, Object> r) -> ((Number) r.get("vote_average")).doubleValue()).reversed());
        // Language and popularity are invented here rather than being TMDB's own values for each
        // title.
        for (int i = 0; i < all.size(); i++) all.get(i).putAll(Json.obj("media_type", type, "original_language", "fr", "popularity", 100.0 / (i + 1)));
        // Everything comes on page 1 whatever page is asked for, unlike TMDB, which serves twenty
        // results a page.
        return json(ex, 200, Json.obj("page", 1, "results", all, "total_pages", 1, "total_results", all.size()));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> extras(String type) { return (List<Map<String, Object>>) ((Map<String, Object>) catalogue.data.get("tmdb_extra")).get(type); }
}
