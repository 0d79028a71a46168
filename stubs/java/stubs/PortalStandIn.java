// Stands in for a Stalker/MAG portal: /portal.php and /server/load.php (handshake, profile,
// genres, categories, paged get_ordered_list with search, sortby and seasons, get_short_epg,
// create_link), checking the bearer token. Its links go to a server on 127.0.0.2 (the app
// refuses localhost and 127.0.0.1), which checks their play token.
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;

import static stubs.Catalogue.num;
import static stubs.Catalogue.str;

final class PortalStandIn extends StandIn {
    static final int PAGE = 14;
    /** Session token to MAC; play token to {MAC, path, stream, seconds}. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Object[]> plays = new ConcurrentHashMap<>();
    final StandIn links;

    PortalStandIn(Catalogue catalogue, int port, int linkPort) throws IOException {
        super(catalogue, "portail MAC", "127.0.0.1", port);
        links = new StandIn(catalogue, "liens du portail", "127.0.0.2", linkPort) {
            @Override boolean handle(HttpExchange ex, String path, Map<String, String> q) throws Exception {
                Object[] play = plays.get(q.getOrDefault("play_token", ""));
                if (play == null || !play[0].equals(q.get("mac")) || !play[1].equals(path) || !play[2].equals(q.get("stream"))) send(ex, 403, "text/plain", "Lien expiré");
                else if (play[3] == null) Media.liveTs(ex);
                else Media.mp3(ex, (Long) play[3]);
                return true;
            }
        };
    }

    @Override public void close() { links.close(); super.close(); }

    @Override boolean handle(HttpExchange ex, String path, Map<String, String> q) throws Exception {
        if (!path.equals("/portal.php") && !path.equals("/server/load.php")) return false;
        Matcher cookie = Pattern.compile("(?:^|;\\s*)mac=([^;]*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        String mac = cookie.find() ? decode(cookie.group(1)).trim().toUpperCase() : null, auth = ex.getRequestHeaders().getFirst("Authorization");
        String type = q.getOrDefault("type", ""), action = q.getOrDefault("action", ""), kind = type.equals("itv") ? "live" : type.equals("vod") ? "movie" : "series";
        if (mac != null && action.equals("handshake")) {
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            tokens.put(token, mac);
            return json(ex, 200, Json.obj("js", Json.obj("token", token)));
        }
        if (mac == null || auth == null || !mac.equals(tokens.get(auth.replaceFirst("^Bearer ", "")))) { send(ex, 401, "text/plain", "Authorization failed."); return true; }
        boolean allowed = false;
        for (Map<String, Object> box : catalogue.<Map<String, Object>>list("macs")) allowed |= str(box, "mac").equals(mac) && !box.containsKey("blocked");
        if (action.equals("get_profile"))
            return json(ex, 200, Json.obj("js", Json.obj("id", allowed ? "1" : "0", "mac", mac, "status", allowed ? 0 : 1, "blocked", allowed ? "0" : "1")));
        if (!allowed) { send(ex, 403, "text/plain", "Accès refusé"); return true; }
        Object js = null;
        if (action.equals("get_genres") && kind.equals("live") || action.equals("get_categories") && !kind.equals("live")) {
            List<Object> out = new ArrayList<>(List.of(Json.obj("id", "*", "title", "Tout")));
            for (List<String> c : catalogue.categories(kind)) out.add(Json.obj("id", c.get(0), "title", c.get(1)));
            js = out;
        } else if (action.equals("get_ordered_list")) js = q.containsKey("movie_id") ? seasons(catalogue.find("series", q.get("movie_id")), q) : list(kind, q);
        else if (action.equals("get_short_epg")) js = epg(catalogue.find("live", q.getOrDefault("ch_id", "")), Integer.parseInt(q.getOrDefault("size", "10")));
        else if (action.equals("create_link")) js = link(kind.equals("live"), q.getOrDefault("cmd", ""), q.getOrDefault("series", "0"), mac);
        return json(ex, 200, Json.obj("js", js));
    }

    private static Map<String, Object> page(List<Object> all, Map<String, String> q) {
        // A p below 1 reads as page 1, and a page past the end gives an empty data list; a p that
        // is not a number throws, which the server answers with 500.
        int p = Math.max(1, Integer.parseInt(q.getOrDefault("p", "1"))), from = Math.min(all.size(), (p - 1) * PAGE);
        return Json.obj("total_items", all.size(), "max_page_items", PAGE, "cur_page", p, "data", all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    /** A page of the rows of a genre or category ("*": all) whose name holds search, in sortby order. */
    private Map<String, Object> list(String kind, Map<String, String> q) {
        String group = q.getOrDefault(kind.equals("live") ? "genre" : "category", "*"), search = Catalogue.fold(q.getOrDefault("search", ""));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> r : catalogue.rows(kind))
            if ((group.equals("*") || group.equals(str(r, "cat"))) && Catalogue.fold(str(r, "name")).contains(search)) rows.add(r);
        // number and added keep the catalogue order (by number, newest first).
        if (q.getOrDefault("sortby", "").equals("name")) rows.sort(Comparator.comparing(r -> Catalogue.fold(str(r, "name"))));
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> r : rows) out.add(kind.equals("live") ? Json.obj("id", str(r, "id"), "name", str(r, "name"), "number", String.valueOf(catalogue.rows("live").indexOf(r) + 1),
            "cmd", "ffrt http://localhost/ch/" + str(r, "id") + "_", "logo", Catalogue.image("logo", r), "tv_genre_id", str(r, "cat")) : title(kind, r));
        return page(out, q);
    }

    private Map<String, Object> title(String kind, Map<String, Object> r) {
        return Json.obj("id", str(r, "id"), "name", str(r, "name"), "description", Catalogue.plot(r), "screenshot_uri", Catalogue.image("poster", r),
            "year", str(r, "year"), "genres_str", catalogue.genre(kind, r), "rating_imdb", str(r, "rating"), "time", num(r, "min"), "category_id", str(r, "cat"),
            "added", String.valueOf(catalogue.added(kind, r)), "tmdb_id", str(r, "tmdb"), "cmd", kind.equals("movie") ? "/media/film/" + str(r, "id") + ".mpg" : "");
    }

    /** The seasons of a series, their episode numbers under "series". */
    private Map<String, Object> seasons(Map<String, Object> r, Map<String, String> q) {
        List<Object> out = new ArrayList<>();
        for (int s = 1; r != null && s <= catalogue.seasons(r).size(); s++) {
            List<Object> numbers = new ArrayList<>();
            for (int e = 1; e <= catalogue.seasons(r).get(s - 1); e++) numbers.add(e);
            Map<String, Object> row = title("series", r);
            row.putAll(Json.obj("id", str(r, "id") + ":" + s, "name", "Saison " + s, "series", numbers, "cmd", "/media/series/" + str(r, "id") + "/" + s + ".mpg"));
            out.add(row);
        }
        return page(out, q);
    }

    private List<Object> epg(Map<String, Object> channel, int size) {
        List<Object> out = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000;
        if (channel != null) for (Object[] p : catalogue.programmes(channel, now, now + 86400)) {
            if (out.size() >= size) break;
            out.add(Json.obj("ch_id", str(channel, "id"), "name", p[2], "descr", p[3], "start_timestamp", p[0], "stop_timestamp", p[1]));
        }
        return out;
    }

    /** A link with a fresh play token for a cmd of the catalogue; for a season, series is the episode number. */
    private Object link(boolean live, String cmd, String episode, String mac) {
        Matcher m = Pattern.compile("/ch/(\\d+)_|/media/film/(\\d+)\\.mpg|/media/series/(\\d+)/(\\d+)\\.mpg").matcher(cmd);
        String id = !m.find() ? null : live ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3) == null ? null
            : Catalogue.episodeId(m.group(3), Long.parseLong(m.group(4)), Long.parseLong(episode));
        Map<String, Object> row = id == null ? null : live ? catalogue.find("live", id) : m.group(2) != null ? catalogue.find("movie", id) : catalogue.episode(id);
        if (row == null) return Json.obj("cmd", "", "error", "nothing_to_play");
        String token = UUID.randomUUID().toString().replace("-", ""), path = live ? "/play/live.php" : "/play/movie.php", stream = live ? id : id + "." + Catalogue.ext(row);
        plays.put(token, new Object[]{mac, path, stream, live ? null : Catalogue.seconds(row)});
        return Json.obj("cmd", "ffmpeg " + links.base() + path + "?mac=" + mac + "&stream=" + stream + "&play_token=" + token
            + (live ? "&extension=ts" : m.group(2) != null ? "&type=movie" : "&type=series"));
    }
}
