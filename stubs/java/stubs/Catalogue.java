// Stand-in helper, no product counterpart: the catalogue of /catalogue.json (stubs/data) and what
// the stand-ins derive from it.
package stubs;

import java.io.*;
import java.nio.charset.*;
import java.text.*;
import java.util.*;

@SuppressWarnings("unchecked")
final class Catalogue {
    final Map<String, Object> data;
    /** Load time in epoch seconds, down to the hour: dates added and expiries count from it. */
    final long origin = System.currentTimeMillis() / 3_600_000L * 3600;
    final TimeZone zone;

    Catalogue() throws IOException {
        try (InputStream in = Catalogue.class.getResourceAsStream("/catalogue.json")) {
            if (in == null) throw new IOException("catalogue.json absent du class path (stubs/data)");
            data = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        zone = TimeZone.getTimeZone(str(data, "timezone"));
    }

    static String str(Map<String, Object> m, String key) { Object v = m.get(key); return v == null ? "" : v.toString(); }
    static long num(Map<String, Object> m, String key) { Object v = m.get(key); return v instanceof Number ? ((Number) v).longValue() : 0; }
    <T> List<T> list(String key) { return (List<T>) data.get(key); }

    /** Rows of kind live, movie or series. */
    List<Map<String, Object>> rows(String kind) { return list(kind.equals("live") ? "channels" : kind.equals("movie") ? "films" : "series"); }
    List<List<String>> categories(String kind) { return list(kind.equals("live") ? "live_categories" : kind.equals("movie") ? "vod_categories" : "series_categories"); }

    Map<String, Object> find(String kind, String id) {
        for (Map<String, Object> row : rows(kind)) if (str(row, "id").equals(id)) return row;
        return null;
    }

    /** The category name, used as genre. */
    String genre(String kind, Map<String, Object> row) {
        for (List<String> c : categories(kind)) if (c.get(0).equals(str(row, "cat"))) return c.get(1);
        return "";
    }

    /** Rows are newest first, each added 36 hours before the one above it. */
    long added(String kind, Map<String, Object> row) { return origin - 129600L * (rows(kind).indexOf(row) + 1); }

    static String releaseDate(Map<String, Object> row) {
        long id = num(row, "id");
        return String.format(Locale.ROOT, "%d-%02d-%02d", num(row, "year"), 1 + id % 12, 1 + id % 28);
    }

    Map<String, Object> account(String user, String password) {
        for (Map<String, Object> a : this.<Map<String, Object>>list("accounts"))
            if (str(a, "username").equals(user) && str(a, "password").equals(password)) return a;
        return null;
    }

    static String plot(Map<String, Object> row) { return "Résumé de « " + str(row, "name") + " », " + str(row, "year") + "."; }
    static String ext(Map<String, Object> row) { return row.containsKey("ext") ? str(row, "ext") : "mp4"; }
    /** Seconds of media of a film, or of each episode of a series. */
    static long seconds(Map<String, Object> row) { return 60 * num(row, "min"); }
    List<Long> seasons(Map<String, Object> series) { return (List<Long>) series.get("seasons"); }

    /** Episode ids are series id × 1000 + season × 100 + episode, e.g. 301102. */
    static String episodeId(String series, long season, long episode) { return String.valueOf(Long.parseLong(series) * 1000 + season * 100 + episode); }

    /** The series of an episode id, or null when no such episode exists. */
    Map<String, Object> episode(String id) {
        if (!id.matches("\\d{4,9}")) return null;
        long v = Long.parseLong(id), season = v % 1000 / 100, episode = v % 100;
        Map<String, Object> s = find("series", String.valueOf(v / 1000));
        return s != null && season >= 1 && season <= seasons(s).size() && episode >= 1 && episode <= seasons(s).get((int) season - 1) ? s : null;
    }

    static String fold(String s) { return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT); }

    String local(long seconds) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        f.setTimeZone(zone);
        return f.format(new Date(seconds * 1000));
    }

    /** Guide {start, stop, title, description} of a channel with an epg id, from..to: 30, 60 or 90 min slots. */
    List<Object[]> programmes(Map<String, Object> channel, long from, long to) {
        List<Object[]> out = new ArrayList<>();
        List<List<String>> shows = list("programmes");
        int place = rows("live").indexOf(channel);
        long slot = 1800L * (1 + place % 3);
        if (channel.containsKey("epg")) for (long n = from / slot; n * slot < to; n++) {
            List<String> show = shows.get((int) ((n * 5 + place) % shows.size()));
            out.add(new Object[]{n * slot, n * slot + slot, show.get(0), show.get(1) + " Sur " + str(channel, "name") + "."});
        }
        return out;
    }

    /** Path of a row's generated picture (poster, backdrop or logo). */
    static String image(String kind, Map<String, Object> row) { return "images/" + kind + "-" + str(row, "id") + ".png"; }
}
