// Stands in for an Xtream Codes server: /player_api.php (login, categories, streams, film and
// series info, guide), the streams /live/ (.m3u8 or .ts), /movie/, /series/ and /timeshift/,
// the HLS segments of its playlists, and the pictures its rows name. All from the catalogue.
package stubs;

import com.sun.net.httpserver.*;
import java.nio.charset.*;
import java.text.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;

import static stubs.Catalogue.num;
import static stubs.Catalogue.str;

final class XtreamStandIn extends StandIn {
    /** Media answers being sent per user, reported as active_cons. */
    private final Map<String, AtomicInteger> connections = new ConcurrentHashMap<>();

    XtreamStandIn(Catalogue catalogue, int port) throws java.io.IOException { super(catalogue, "Xtream", "127.0.0.1", port); }

    @Override boolean handle(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (path.equals("/player_api.php")) return api(ex, q);
        // "", kind, user, password, ..., id.ext
        String[] p = path.split("/");
        Map<String, Object> account = p.length < 5 ? null : catalogue.account(decode(p[2]), decode(p[3]));
        // Only stream paths that start with a kind are recognised here. The short
        // /user/password/id form, which a real panel also takes for live streams, is not.
        if (p.length < 5 || !p[p.length - 1].matches("\\d+\\.[A-Za-z0-9]+")) return false;
        if (account == null || !"Active".equals(str(account, "status"))) { send(ex, 403, "text/plain", "Accès refusé"); return true; }
        AtomicInteger active = connections.computeIfAbsent(str(account, "username"), u -> new AtomicInteger());
        // No limit is kept here, so users already at max_connections are still served, while a
        // real panel refuses the extra stream.
        active.incrementAndGet();
        try { return media(ex, p, p[p.length - 1].split("\\.")[0], p[p.length - 1].split("\\.")[1]); }
        finally { active.decrementAndGet(); }
    }

    private boolean media(HttpExchange ex, String[] p, String id, String ext) throws Exception {
        Map<String, Object> channel = catalogue.find("live", p.length == 6 ? p[4] : id);
        switch (p[1] + p.length) {
            case "live5":
                if (channel != null && ext.equals("ts")) Media.liveTs(ex);
                else if (channel != null && ext.equals("m3u8")) send(ex, 200, "application/vnd.apple.mpegurl", Media.playlist(n -> "/hls/" + p[2] + "/" + p[3] + "/" + id + "/" + n + ".ts"));
                else return false;
                return true;
            case "hls6": return channel != null && ext.equals("ts") && Media.segment(ex, Long.parseLong(id));
            case "movie5": case "series5": {
                Map<String, Object> row = p[1].equals("movie") ? catalogue.find("movie", id) : catalogue.episode(id);
                if (row != null) Media.mp3(ex, Catalogue.seconds(row));
                return row != null;
            }
            case "timeshift7": {
                // /timeshift/user/password/minutes/yyyy-MM-dd:HH-mm/id.ts, in the server's zone
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
                f.setTimeZone(catalogue.zone);
                Date start = f.parse(p[5], new ParsePosition(0));
                long now = System.currentTimeMillis() / 1000, from = start == null ? 0 : start.getTime() / 1000;
                if (channel == null || !ext.equals("ts") || !p[4].matches("\\d{1,5}") || from < now - 86400 * num(channel, "archive") || from >= now) return false;
                Media.ts(ex, Math.min(60 * Long.parseLong(p[4]), now - from));
                return true;
            }
            default: return false;
        }
    }

    private boolean api(HttpExchange ex, Map<String, String> q) throws Exception {
        Map<String, Object> a = catalogue.account(q.getOrDefault("username", ""), q.getOrDefault("password", ""));
        String action = q.getOrDefault("action", ""), category = q.get("category_id");
        // Wrong credentials get auth 0; an inactive account gets its user_info whatever the action.
        if (a == null) return json(ex, 200, Json.obj("user_info", Json.obj("auth", 0)));
        if (action.isEmpty() || !"Active".equals(str(a, "status"))) {
            AtomicInteger active = connections.get(str(a, "username"));
            // Only a few user_info fields and a lone server_info timezone are sent here. A real
            // panel adds fields such as url, port and timestamp_now.
            return json(ex, 200, Json.obj("user_info", Json.obj("username", str(a, "username"), "auth", 1, "status", str(a, "status"),
                    "exp_date", a.containsKey("exp_days") ? String.valueOf(catalogue.origin + 86400 * num(a, "exp_days")) : null,
                    "active_cons", String.valueOf(active == null ? 0 : active.get()), "max_connections", str(a, "max_connections")),
                "server_info", Json.obj("timezone", catalogue.zone.getID())));
        }
        String kind = action.startsWith("get_live") ? "live" : action.startsWith("get_vod") ? "movie" : "series";
        switch (action) {
            case "get_live_categories": case "get_vod_categories": case "get_series_categories": {
                List<Object> out = new ArrayList<>();
                for (List<String> c : catalogue.categories(kind)) out.add(Json.obj("category_id", c.get(0), "category_name", c.get(1), "parent_id", 0));
                return json(ex, 200, out);
            }
            case "get_live_streams": case "get_vod_streams": case "get_series": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> r : catalogue.rows(kind)) if (category == null || category.equals(str(r, "cat"))) out.add(row(kind, r));
                return json(ex, 200, out);
            }
            case "get_vod_info": return json(ex, 200, vodInfo(catalogue.find("movie", q.getOrDefault("vod_id", ""))));
            case "get_series_info": return json(ex, 200, seriesInfo(catalogue.find("series", q.getOrDefault("series_id", ""))));
            case "get_simple_data_table": case "get_short_epg": return json(ex, 200, epg(catalogue.find("live", q.getOrDefault("stream_id", "")),
                action.equals("get_simple_data_table"), Integer.parseInt(q.getOrDefault("limit", "4"))));
            default: return json(ex, 200, List.of());
        }
    }

    private String art(String kind, Map<String, Object> r) { return base() + "/" + Catalogue.image(kind, r); }

    private Map<String, Object> row(String kind, Map<String, Object> r) {
        Map<String, Object> o = Json.obj("num", catalogue.rows(kind).indexOf(r) + 1, "name", str(r, "name"));
        o.put(kind.equals("series") ? "series_id" : "stream_id", num(r, "id"));
        o.put(kind.equals("series") ? "cover" : "stream_icon", art(kind.equals("live") ? "logo" : "poster", r));
        o.put(kind.equals("series") ? "last_modified" : "added", String.valueOf(catalogue.added(kind, r)));
        o.put("category_id", str(r, "cat"));
        if (kind.equals("live")) o.putAll(Json.obj("epg_channel_id", r.containsKey("epg") ? str(r, "epg") : null,
            "tv_archive", num(r, "archive") > 0 ? 1 : 0, "tv_archive_duration", String.valueOf(num(r, "archive"))));
        else o.putAll(Json.obj("rating", str(r, "rating"), "plot", Catalogue.plot(r), "genre", catalogue.genre(kind, r)));
        if (kind.equals("movie")) o.putAll(Json.obj("container_extension", Catalogue.ext(r), "year", str(r, "year")));
        if (kind.equals("series")) o.putAll(Json.obj("releaseDate", Catalogue.releaseDate(r), "backdrop_path", List.of(art("backdrop", r))));
        if (r.containsKey("tmdb")) o.put("tmdb", str(r, "tmdb"));
        return o;
    }

    private static String clock(long s) { return String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60); }

    private Object vodInfo(Map<String, Object> r) {
        if (r == null) return Json.obj("info", List.of(), "movie_data", List.of());
        long s = Catalogue.seconds(r);
        return Json.obj("info", Json.obj("tmdb_id", str(r, "tmdb"), "name", str(r, "name"), "cover_big", art("poster", r), "movie_image", art("poster", r),
                "releasedate", Catalogue.releaseDate(r), "plot", Catalogue.plot(r), "genre", catalogue.genre("movie", r),
                "backdrop_path", List.of(art("backdrop", r)), "duration_secs", s, "duration", clock(s), "rating", str(r, "rating")),
            "movie_data", Json.obj("stream_id", num(r, "id"), "name", str(r, "name"), "container_extension", Catalogue.ext(r)));
    }

    private Object seriesInfo(Map<String, Object> r) {
        if (r == null) return Json.obj("seasons", List.of(), "info", List.of(), "episodes", List.of());
        List<Object> seasons = new ArrayList<>();
        Map<String, Object> episodes = new LinkedHashMap<>();
        long s = Catalogue.seconds(r);
        for (int n = 1; n <= catalogue.seasons(r).size(); n++) {
            long count = catalogue.seasons(r).get(n - 1);
            seasons.add(Json.obj("season_number", n, "name", "Saison " + n, "episode_count", count));
            List<Object> list = new ArrayList<>();
            for (int e = 1; e <= count; e++)
                list.add(Json.obj("id", Catalogue.episodeId(str(r, "id"), n, e), "episode_num", e, "container_extension", Catalogue.ext(r),
                    "title", String.format(Locale.ROOT, "%s - S%02dE%02d", str(r, "name"), n, e), "info", Json.obj("movie_image", art("backdrop", r), "plot", "Épisode " + e + ". " + Catalogue.plot(r), "duration_secs", s, "duration", clock(s))));
            episodes.put(String.valueOf(n), list);
        }
        Map<String, Object> info = row("series", r);
        info.keySet().removeAll(List.of("num", "series_id"));
        return Json.obj("seasons", seasons, "info", info, "episodes", episodes);
    }

    /** Table (archive depth, a day at least, to a day ahead) or short (limit from now); Base64 texts. */
    private Object epg(Map<String, Object> channel, boolean table, int limit) {
        List<Object> out = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000, archive = channel == null ? 0 : num(channel, "archive");
        if (channel != null) for (Object[] p : catalogue.programmes(channel, table ? now - 86400 * Math.max(1, archive) : now, now + 86400)) {
            long start = (Long) p[0], stop = (Long) p[1];
            if (!table && out.size() >= limit) break;
            Map<String, Object> e = Json.obj("title", b64(p[2]), "description", b64(p[3]), "start", catalogue.local(start), "end", catalogue.local(stop),
                "start_timestamp", String.valueOf(start), "stop_timestamp", String.valueOf(stop));
            if (table) e.putAll(Json.obj("now_playing", start <= now && now < stop ? 1 : 0, "has_archive", stop <= now && start >= now - 86400 * archive ? 1 : 0));
            out.add(e);
        }
        return Json.obj("epg_listings", out);
    }

    private static String b64(Object text) { return Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8)); }
}
