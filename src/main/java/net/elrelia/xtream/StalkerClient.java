/*
 * Talks to a set-top-box style IPTV portal over HTTP and reshapes its replies into the JSON shapes
 * used on the Xtream side: catalogue pages, category lists, episodes, short EPG listings and
 * playable links. Catalogue and playback requests go through call(), which first runs
 * authenticate() and then request(). authenticate() does a handshake for a bearer token, then a
 * profile check, and reuses the token for 30 minutes. request() builds the query, sends box-like
 * headers and parses the reply. Converting rows fills shared caches as a side effect: channel()
 * records commands and title() records detail info, later read by prepare() and object(). Playback
 * needs prepare() before stream(), which hands the stored link out once.
 */
package net.elrelia.xtream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The non-private methods that reach the portal are synchronized on the instance, so token,
 * endpoint, commands and the access-ordered maps change under one lock; stream() is not
 * synchronized and relies on media being a ConcurrentHashMap.
 */
final class StalkerClient {
    /**
     * Sent as the User-Agent of every request through headers().
     */
    static final String AGENT = "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 2 rev: 250 Safari/533.3";
    /**
     * Both are validated in the constructor: base is the portal root with trailing slashes and
     * known script paths removed, and mac is the upper-case colon form.
     */
    private final String base, mac;
    /**
     * Volatile because headers() reads it on every request; empty means no session, and it is
     * cleared at the start of authenticate(), on HTTP 401/403 and on a blocked profile.
     */
    private volatile String token = "";
    /**
     * Script path that answered the last handshake; null until then, and set back to null after a
     * failed handshake so the next attempt probes both known paths again.
     */
    private String endpoint;
    /**
     * Time in milliseconds of the last successful profile check; authenticate() does a new
     * handshake once it is 30 minutes old.
     */
    private long authenticatedAt;
    /**
     * commands maps a channel id to its portal cmd for prepare() when an item lacks _portal_cmd;
     * media maps "kind:id" to a resolved link between prepare() and stream().
     */
    private final Map<String,String> commands = new HashMap<>(), media = new ConcurrentHashMap<>();
    /**
     * Access-ordered (third constructor argument true), so get() refreshes an entry;
     * removeEldestEntry drops the least recently used entry once more than 240 are held, so old
     * titles can fall out of the cache.
     */
    private final Map<String,JSONObject> details = new LinkedHashMap<String,JSONObject>(128, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String,JSONObject> entry) { return size() > 240; }
    };
    /**
     * Same 240-entry LRU scheme, keyed "kind:genre:search:page" and holding the first item id of
     * that page, for the repeated-page check in page().
     */
    private final Map<String,String> pageStarts = new LinkedHashMap<String,String>(128, .75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String,String> entry) { return size() > 240; }
    };
    /**
     * Both helpers throw IllegalArgumentException on bad input, so a constructed client always has
     * a usable base and mac; no network call happens here.
     */
    StalkerClient(String server, String hardwareId) { base = portalBase(server); mac = normalizeMac(hardwareId); }

    /**
     * Accepts a bare array or an object wrapping one under "data", then "results"; anything else,
     * null included, yields a new empty array, so callers can loop without checks.
     */
    private static JSONArray array(Object raw) {
        if (raw instanceof JSONArray) return (JSONArray) raw;
        if (raw instanceof JSONObject) {
            JSONObject object = (JSONObject) raw;
            JSONArray data = object.optJSONArray("data");
            if (data == null) data = object.optJSONArray("results");
            if (data != null) return data;
        }
        return new JSONArray();
    }

    /**
     * Any kind other than "live" or "movie" maps to "series".
     */
    private static String type(String kind) {
        // The result is the portal's "type" query value.
        return "live".equals(kind) ? "itv" : "movie".equals(kind) ? "vod" : "series";
    }

    private String image(String raw) {
        if (raw == null || raw.equals("null") || raw.isEmpty()) return "";
        try { return new URL(new URL(base + "/"), raw).toString(); } catch (Exception ignored) { return ""; }
    }

    /**
     * Each output field falls back through alternate portal key names by nesting optString
     * defaults; a missing key ends at the innermost default, often "".
     */
    private JSONObject title(JSONObject item, String kind) throws Exception {
        String id = item.optString("id", item.optString("movie_id"));
        String image = image(item.optString("screenshot_uri", item.optString("cover", item.optString("pic"))));
        // series rows carry series_id and every other kind stream_id; episodes() passes "movie"
        // and then removes stream_id.
        JSONObject out = new JSONObject()
            .put(kind.equals("series") ? "series_id" : "stream_id", id)
            .put("name", item.optString("name", item.optString("title", "Sans titre")))
            .put("category_id", item.optString("category_id", item.optString("genre_id")))
            .put("cover", image).put("stream_icon", image)
            .put("plot", item.optString("description", item.optString("plot")))
            .put("genre", item.optString("genres_str")).put("year", HomeCatalog.year(item.optString("year")))
            .put("rating", item.optString("rating_imdb", item.optString("rating", "0")))
            .put("tmdb", item.optString("tmdb_id", item.optString("tmdb")))
            .put("added", item.optString("added", "0"))
            .put("container_extension", item.optString("container_extension", "mp4"))
            .put("_portal_cmd", item.optString("cmd"));
        // The portal gives minutes: time 95 becomes duration_secs 5700; out only gets the field
        // when positive, while info below always gets runtime*60, possibly 0.
        int runtime = item.optInt("time", 0);
        if (runtime > 0) out.put("duration_secs", runtime * 60);
        // releasedate keeps the raw year string, unlike the top-level year, which goes through
        // HomeCatalog.year.
        JSONObject info = new JSONObject()
            .put("plot", out.optString("plot")).put("genre", out.optString("genre"))
            .put("rating", out.optString("rating")).put("releasedate", item.optString("year"))
            .put("duration_secs", runtime * 60);
        out.put("info", info);
        // The key has the form "kind:id" so that object() can serve get_vod_info and
        // get_series_info from this cache without a request.
        details.put(kind + ":" + id, info);
        return out;
    }

    /**
     * An unknown kind or a page number below 1 throws IllegalArgumentException before any request
     * is sent.
     */
    synchronized XtreamClient.CatalogPage page(String kind, String genre, int pageNumber, String search) throws Exception {
        if (!java.util.Arrays.asList("movie","series","live").contains(kind) || pageNumber < 1)
            throw new IllegalArgumentException("Page de catalogue invalide.");
        Map<String,String> parameters = new HashMap<>();
        // Live lists filter by "genre" and VOD/series by "category"; a null or empty genre is sent
        // as "*".
        parameters.put(kind.equals("live") ? "genre" : "category", genre == null || genre.isEmpty() ? "*" : genre);
        parameters.put("p", String.valueOf(pageNumber));
        parameters.put("sortby", kind.equals("live") ? "number" : "added");
        // The search text is trimmed, and a blank one is not sent.
        if (search != null && !search.trim().isEmpty()) parameters.put("search", search.trim());
        Object raw = call(type(kind), "get_ordered_list", parameters);
        // A response that is neither a list nor an object means this catalogue is not
        // offered; report it as "unavailable" so callers can use their fallback.
        if (!(raw instanceof JSONObject) && !(raw instanceof JSONArray)) throw new Unavailable();
        // Pagination fields come only from an object reply; a bare array gets an empty meta, so
        // totals are unknown.
        JSONArray data = array(raw); JSONObject meta = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject();
        int maxPageItems = meta.optInt("max_page_items", data.length());
        int totalItems = meta.optInt("total_items", -1);
        // An empty page with no metadata would give 0; forcing at least 1 keeps the hasMore
        // arithmetic meaningful.
        if (maxPageItems <= 0) maxPageItems = Math.max(1, data.length());
        // Some STB portals silently ignore the requested page and return the first page
        // again. Accepting that response makes the adapter believe there is an endless
        // list. Remember the first item of every requested page and reject a repeat.
        String pageKey = kind + ":" + genre + ":" + search;
        if (data.length() > 0) {
            String firstId = data.getJSONObject(0).optString("id");
            // Only the directly preceding page is compared: if page 2 starts with id "501" and
            // page 1 was recorded with "501", the request fails. An unrecorded or evicted
            // predecessor gives null, which never equals firstId.
            String previousFirst = pageStarts.get(pageKey + ":" + (pageNumber - 1));
            if (pageNumber > 1 && firstId.equals(previousFirst)) {
                throw new IOException("Ce portail ne permet pas de charger la page suivante.");
            }
            // Recorded only after the check passes, so a repeated page is never stored as a page
            // start.
            pageStarts.put(pageKey + ":" + pageNumber, firstId);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (int index = 0; index < data.length(); index++) {
            JSONObject item = data.optJSONObject(index); if (item == null) continue;
            // channel() also fills commands and title() fills details, so listing a page is what
            // makes later prepare() and object() work.
            JSONObject row = kind.equals("live") ? channel(item) : title(item, kind);
            // Rows without a category take the requested genre; with a null genre they stay empty.
            if (row.optString("category_id").isEmpty() && genre != null) row.put("category_id", genre);
            rows.add(row);
        }
        // With total_items known, page 3 of 14 against 50 items gives 42 < 50, so more; page 4
        // gives 56, so none. Without it, a full page implies more. The long cast keeps the product
        // from overflowing.
        boolean hasMore = raw instanceof JSONObject && data.length() > 0 &&
            (totalItems >= 0 ? (long) pageNumber * maxPageItems < totalItems : data.length() >= maxPageItems);
        return new XtreamClient.CatalogPage(rows, totalItems, hasMore);
    }

    /**
     * Gathers up to maximum rows from page 1 onward with no genre or search; Unavailable ends the
     * walk with what was gathered, possibly nothing, and other exceptions propagate. A maximum of
     * 0 or less sends no request.
     */
    synchronized List<JSONObject> preview(String kind, int maximum) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (int pageNumber = 1; rows.size() < maximum; pageNumber++) {
            XtreamClient.CatalogPage result;
            try { result = page(kind, null, pageNumber, null); }
            catch (Unavailable unsupported) { return rows; }
            // subList trims the last page so the result never exceeds maximum: 28 wanted from
            // pages of 20 takes 20, then 8.
            rows.addAll(result.rows.subList(0, Math.min(result.rows.size(), maximum - rows.size())));
            if (!result.more) break;
        }
        return rows;
    }

    /**
     * Only the first 28 preview items are spread into groups, so a portal category with no match
     * among them gets an empty items array; categories keep portal order and any kind other than
     * "movie" uses series categories.
     */
    synchronized JSONObject library(String kind) throws Exception {
        JSONArray portalCategories = list(kind.equals("movie") ? "get_vod_categories" : "get_series_categories", null, null);
        List<JSONObject> items = preview(kind, 28);
        JSONArray output = new JSONArray();
        for (int index = 0; index < portalCategories.length(); index++) {
            JSONObject portalCategory = portalCategories.getJSONObject(index); List<JSONObject> matches = new ArrayList<>();
            for (JSONObject item : items) if (portalCategory.optString("category_id").equals(item.optString("category_id"))) matches.add(item);
            // The toString round trip copies the category, so adding "items" and the pending flag
            // leaves the listed object untouched; each group holds at most 12 items.
            output.put(new JSONObject(portalCategory.toString()).put("items", new JSONArray(matches.subList(0, Math.min(12, matches.size())))).put("_portal_preview_pending", true));
        }
        // heroes holds every preview item; portalVodVersion is the constant 1.
        return new JSONObject().put("groups", output).put("heroes", new JSONArray(items)).put("portalVodVersion", 1);
    }

    /**
     * Returns page 1 plus up to five other distinct pages chosen at random, all unfiltered.
     */
    synchronized List<JSONObject> sample(String kind) throws Exception {
        XtreamClient.CatalogPage first = page(kind, null, 1, null); List<JSONObject> rows = new ArrayList<>(first.rows);
        int pageSize = Math.max(1, first.rows.size());
        // Ceiling division: total 100 with pages of 14 gives 8 pages; an unknown or zero total
        // gives 1, so only page 1 is fetched.
        int pageCount = first.total > 0 ? (first.total + pageSize - 1) / pageSize : 1;
        Set<Integer> choices = new HashSet<>(); choices.add(1); Random random = new Random();
        // Add up to five further distinct pages picked at random.
        for (int attempt = 0; attempt < 5 && choices.size() < pageCount; attempt++) {
            // The loop condition guarantees an unused page number exists, so this redraw loop
            // ends; Random is unseeded, so picks differ per call.
            int pageNumber; do pageNumber = random.nextInt(pageCount) + 1; while (!choices.add(pageNumber));
            rows.addAll(page(kind, null, pageNumber, null).rows);
        }
        return rows;
    }
    /**
     * Walks at most 200 season pages, flattens each season's episode list into rows, drops
     * duplicates and returns them sorted; no episodes at all throws IOException.
     */
    synchronized List<JSONObject> episodes(String seriesId) throws Exception {
        // identities holds "series:season:number" keys already emitted; previousFirstSeason holds
        // the first season id of the last page for the repeat check.
        List<JSONObject> rows = new ArrayList<>(); Set<String> identities = new HashSet<>(); String previousFirstSeason = ""; // Portals use "movie_id" as the series identifier in this listing.
        for (int pageNumber = 1; pageNumber <= 200; pageNumber++) {
            Map<String,String> parameters = new HashMap<>(); parameters.put("movie_id", seriesId); parameters.put("p", String.valueOf(pageNumber));
            Object raw = call("series", "get_ordered_list", parameters); JSONArray seasons = array(raw); // Each row is a season with its episodes
            // under "series" or "episodes".
            if (seasons.length() == 0) break;
            // If a portal ignores the page parameter it returns the same page again;
            // without this guard the loop would only stop at the safety cap.
            String marker = seasons.getJSONObject(0).optString("id");
            if (marker.equals(previousFirstSeason)) throw new IOException("Pagination des saisons non reconnue.");
            previousFirstSeason = marker;
            for (int position = 0; position < seasons.length(); position++) {
            JSONObject source = seasons.getJSONObject(position);
            JSONArray episodeList = source.optJSONArray("series");
            if (episodeList == null) episodeList = source.optJSONArray("episodes");
            // Season number order: "season", then "season_number", then the name, then trailing
            // digits of the id, then row position.
            int season = source.optInt("season", source.optInt("season_number", 0));
            if (season <= 0) {
                // Case-insensitive, so names such as "Saison 3" or "S02" give 3 and 2.
                Matcher seasonName = Pattern.compile("(?i)(?:season|saison|s)\\s*(\\d+)").matcher(source.optString("name"));
                if (seasonName.find()) season = Integer.parseInt(seasonName.group(1));
            }
            // Several Stalker implementations explicitly number season rows in "id";
            // only when no number is available may row order be used as a best effort.
            if (season <= 0) {
                // An id such as "12345:2" yields 2.
                Matcher trailingNumber = Pattern.compile("(\\d+)$").matcher(source.optString("id"));
                if (trailingNumber.find()) season = Integer.parseInt(trailingNumber.group(1));
            }
            // One-based position, so the first season row becomes season 1.
            if (season <= 0) season = position + 1;
            // Checked after numbering so position-based numbering stays tied to the row's place in
            // the page.
            if (episodeList == null) continue;
            for (int episodePosition = 0; episodePosition < episodeList.length(); episodePosition++) {
                Object episodeValue = episodeList.get(episodePosition);
                JSONObject object = episodeValue instanceof JSONObject ? (JSONObject) episodeValue : null;
                // Episodes may be objects or bare values; a bare entry becomes the episode number
                // itself, and an unreadable one falls back to position plus 1.
                int number = object == null ? episodeList.optInt(episodePosition, episodePosition + 1) :
                    object.optInt("episode_num", object.optInt("number", episodePosition + 1));
                String identity = seriesId + ":" + season + ":" + number;
                // The first occurrence wins, so an episode repeated on a later page or row is
                // skipped.
                if (!identities.add(identity)) continue;
                // Bare entries take their metadata from the season row; title() also caches
                // details under "movie:" plus the source id.
                JSONObject episode = title(object == null ? source : object, "movie"); episode.remove("stream_id");
                episode.put("id", identity).put("season", season).put("episode_num", number)
                    .put("title", object == null ? "Épisode " + number : object.optString("name", object.optString("title", "Épisode " + number)))
                    .put("_portal_cmd", object == null ? source.optString("cmd") : object.optString("cmd", source.optString("cmd")))
                    .put("_portal_episode", number).put("_series_id", seriesId);
                episode.put("name", episode.optString("title")); rows.add(episode);
            }
            }
            if (!(raw instanceof JSONObject)) break; // Some portals return one season only and no pagination metadata.
            // With 5 seasons per page and total 8, page 2 gives 10 ≥ 8 and stops; without a total,
            // a short page stops.
            JSONObject meta = (JSONObject) raw; int perPage = Math.max(1, meta.optInt("max_page_items", seasons.length()));
            int total = meta.optInt("total_items", -1);
            if ((total >= 0 && (long) pageNumber * perPage >= total) || (total < 0 && seasons.length() < perPage)) break;
        }
        if (rows.isEmpty()) throw new IOException("Ce portail n’a fourni aucun épisode pour cette série.");
        // Orders by season, then by episode number.
        Collections.sort(rows, (left, right) -> {
            int season = Integer.compare(left.optInt("season"), right.optInt("season"));
            return season != 0 ? season : Integer.compare(left.optInt("episode_num"), right.optInt("episode_num"));
        }); return rows;
    }
    /**
     * Trims and upper-cases, then requires six colon-separated hex pairs: " 0a:0b:0c:0d:0e:0f "
     * becomes "0A:0B:0C:0D:0E:0F", while dashes or null throw IllegalArgumentException.
     */
    static String normalizeMac(String raw) { String value = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT); if (!value.matches("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")) throw new IllegalArgumentException("Adresse MAC invalide. Format attendu : 00:1A:79:12:34:56."); return value; }
    static String portalBase(String raw) {
        try { URI uri = new URI(raw.trim()); if (!java.util.Arrays.asList("http","https").contains(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) throw new Exception(); String path = uri.getPath().replaceAll("/+$", "").replaceAll("/c(?:/index\\.html)?$", "").replaceAll("/(?:portal\\.php|server/load\\.php)$", ""); return new URI(uri.getScheme().toLowerCase(Locale.ROOT), null, uri.getHost().toLowerCase(Locale.ROOT), uri.getPort(), path, null, null).toString(); }
        catch (Exception ignored) { throw new IllegalArgumentException("Adresse du portail invalide. Utilisez http:// ou https:// suivi de son adresse."); }
    }
    /**
     * Form encoding in UTF-8, so the colons of a MAC become %3A.
     */
    private static String enc(String value) throws Exception { return URLEncoder.encode(value, "UTF-8"); }
    /**
     * Built fresh per request; Authorization is added only with a non-empty token, so the
     * handshake goes without it.
     */
    Map<String,String> headers() { Map<String,String> result=new HashMap<>(); result.put("User-Agent",AGENT); result.put("X-User-Agent","Model: MAG250; Link: Ethernet"); try { result.put("Cookie","mac=" + enc(mac) + "; stb_lang=fr; timezone=America%2FToronto"); } catch (Exception ignored) {} result.put("Referer",base+"/c/"); if (!token.isEmpty()) result.put("Authorization","Bearer "+token); return result; }
    /**
     * Sends one GET to base plus endpoint, or "/portal.php" before any endpoint is known, and
     * returns the whole parsed object; network failures become IOExceptions with user-facing
     * messages.
     */
    private JSONObject request(String type, String action, Map<String,String> parameters) throws Exception {
        // Stop early when the calling thread has been interrupted.
        if (Thread.currentThread().isInterrupted()) throw new IOException("Chargement annulé.");
        // type and action are appended as given; only the extra parameters are encoded.
        StringBuilder query = new StringBuilder("?type="+type+"&action="+action+"&JsHttpRequest=1-xml");
        for (Map.Entry<String,String> entry : parameters.entrySet()) query.append('&').append(enc(entry.getKey())).append('=').append(enc(entry.getValue()));
        HttpURLConnection connection = (HttpURLConnection) new URL(base + (endpoint == null ? "/portal.php" : endpoint) + query).openConnection();
        // Redirects are not followed, so a 3xx reply reaches the non-200 branch and fails.
        connection.setConnectTimeout(15000); connection.setReadTimeout(25000); connection.setInstanceFollowRedirects(false);
        for (Map.Entry<String,String> header : headers().entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
        try {
            // Clearing the token is what lets call() retry with a fresh handshake.
            int code = connection.getResponseCode(); if (code==401 || code==403) { token=""; throw new IOException("Accès au portail refusé. Vérifiez la MAC et les paramètres de votre compte."); }
            if (code != 200) throw new IOException("Le portail répond avec le code HTTP "+code+".");
            // Reads in 8 KiB chunks, checks interruption between reads and aborts once the body
            // passes 4 MiB; a body that is not a JSON object becomes an IOException.
            int size; byte[] buffer = new byte[8192]; try (java.io.InputStream input = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) { while ((size=input.read(buffer)) != -1) { if (Thread.currentThread().isInterrupted()) throw new IOException("Chargement annulé."); bytes.write(buffer,0,size); if (bytes.size()>4*1024*1024) throw new IOException("Réponse du portail trop volumineuse."); } try { return new JSONObject(bytes.toString("UTF-8")); } catch (org.json.JSONException malformed) { throw new IOException("Réponse du portail non reconnue."); } }
        } catch (java.net.UnknownHostException host) {
            throw new IOException("Adresse du serveur introuvable. Vérifiez l’adresse saisie et votre connexion Internet.");
        } catch (java.net.SocketTimeoutException | java.net.ConnectException unreachable) {
            throw new IOException("Connexion impossible. Vérifiez les informations saisies, notamment l’adresse du serveur et le port. Vérifiez aussi Internet ; le serveur peut être temporairement indisponible.");
        }
        finally { connection.disconnect(); }
    }
    /**
     * A token under 30 minutes old (1800000 ms) is reused without any request.
     */
    private synchronized void authenticate() throws Exception {
        if (!token.isEmpty() && System.currentTimeMillis()-authenticatedAt < 1800000) return;
        token=""; JSONObject profile=null; Exception lastFailure=null;
    // endpoint is set before each request so request() targets the candidate; the first path whose
    // handshake returns a non-empty token wins, and failures only move on to the next.
    for (String candidate : endpoint == null ? new String[]{"/portal.php","/server/load.php"} : new String[]{endpoint}) { endpoint=candidate; try { JSONObject raw=request("stb","handshake",Collections.singletonMap("token","")); profile=raw.optJSONObject("js"); if (profile!=null && !profile.optString("token").isEmpty()) break; } catch(Exception failed){ lastFailure=failed; } }
        // On total failure the last request error is rethrown, or a generic one when the handshake
        // answered without a token.
        if (profile==null || profile.optString("token").isEmpty()) { endpoint=null; throw lastFailure==null ? new IOException("Le portail n’a pas ouvert de session.") : lastFailure; }
        // The token is stored before get_profile so that request carries the bearer header.
        token=profile.getString("token"); Map<String,String> parameters=new HashMap<>(); parameters.put("hd","1"); parameters.put("stb_type","MAG250"); parameters.put("client_type","STB");
        // A missing profile or blocked "1" clears the token; authenticatedAt is set only after the
        // profile passes.
        JSONObject account=request("stb","get_profile",parameters).optJSONObject("js"); if (account==null || "1".equals(account.optString("blocked"))) { token=""; throw new IOException("Accès au portail refusé. Vérifiez la MAC et les paramètres de votre compte."); } authenticatedAt=System.currentTimeMillis();
    }
    private Object call(String type, String action, Map<String,String> parameters) throws Exception {
        // Retries once, only when the failure cleared the token (401/403); other IOExceptions with
        // a live token are rethrown. The "js" value returned may be null, an array, an object or a
        // primitive.
        authenticate(); try { return request(type,action,parameters).opt("js"); } catch (IOException first) { if(!token.isEmpty()) throw first; authenticate(); return request(type,action,parameters).opt("js"); }
    }
    /**
     * The session is checked by requiring live genres as an array; the returned account fields are
     * fixed values, not read from the portal.
     */
    synchronized JSONObject login() throws Exception { authenticate(); Object genres=call("itv","get_genres", Collections.emptyMap()); if(!(genres instanceof JSONArray)) throw new IOException("Le portail n’a pas fourni ses catégories TV."); JSONObject info=new JSONObject().put("auth",1).put("status","Active"); return new JSONObject().put("user_info",info).put("server_info",new JSONObject().put("timezone","America/Toronto")); }
    private JSONObject channel(JSONObject item) throws Exception {
        // Only non-empty commands are cached, so a later row without cmd keeps an earlier one.
        String id=item.optString("id"), cmd=item.optString("cmd"); if(!cmd.isEmpty()) commands.put(id,cmd);
        // Unlike image(), an unresolvable logo keeps its raw value instead of becoming "".
        String icon=item.optString("logo",""); if(!icon.isEmpty()) { try { icon=new URL(new URL(base+"/"),icon).toString(); } catch(Exception ignored){} }
        return new JSONObject().put("stream_id",id).put("name",item.optString("name","Sans titre")).put("stream_icon",icon).put("num",item.optString("number", item.optString("num","0"))).put("category_id",item.optString("tv_genre_id", item.optString("genre_id"))).put("_portal_cmd",cmd).put("tv_archive",0);
    }
    /**
     * Pages through the live list until limit channels are gathered; a non-object reply or a
     * repeated first id throws, an empty page stops.
     */
    synchronized List<JSONObject> channels(String genre,int limit) throws Exception {
        List<JSONObject> result=new ArrayList<>(); String previousFirstId=""; int pageNumber=1;
        while(result.size()<limit) { Map<String,String> parameters=new HashMap<>(); parameters.put("genre",genre==null||genre.isEmpty()?"*":genre); parameters.put("p",Integer.toString(pageNumber)); parameters.put("fav","0"); parameters.put("sortby","number"); Object raw=call("itv","get_ordered_list",parameters); if(!(raw instanceof JSONObject)) throw new IOException("Liste de chaînes indisponible."); JSONObject object=(JSONObject)raw; JSONArray data=object.optJSONArray("data"); if(data==null||data.length()==0) break; String marker=data.getJSONObject(0).optString("id"); if(marker.equals(previousFirstId)) throw new IOException("Pagination du portail incompatible."); previousFirstId=marker;
            // Do not convert the whole returned page when only a few channels are still
            // needed.
            for(int index=0;index<data.length() && result.size()<limit;index++) { JSONObject channel=channel(data.getJSONObject(index)); if(channel.optString("category_id").isEmpty() && genre != null) channel.put("category_id",genre); result.add(channel); }
            // Total 250 with pages of 100 stops after page 3, since 300 ≥ 250; past 22000 pages
            // the walk throws.
            int total=object.optInt("total_items",-1), pageSize=object.optInt("max_page_items",data.length()); if((total>=0&&pageNumber*pageSize>=total)||(total<0&&data.length()<pageSize)) break; pageNumber++; if(pageNumber>22000) throw new IOException("Catalogue trop volumineux.");
        }
        return result;
    }
    /**
     * Category actions map to the portal type and action, live using get_genres; entries with id
     * "*" are dropped. A non-list reply throws for live categories and gives an empty array for
     * VOD and series.
     */
    synchronized JSONArray list(String action,String key,String category) throws Exception {
        if("get_live_categories".equals(action) || "get_vod_categories".equals(action) || "get_series_categories".equals(action)) {
            String type="get_live_categories".equals(action) ? "itv" : "get_vod_categories".equals(action) ? "vod" : "series"; Object raw=call(type,"get_live_categories".equals(action)?"get_genres":"get_categories",Collections.emptyMap()); JSONArray output=new JSONArray();
            if(raw instanceof JSONArray || raw instanceof JSONObject) { JSONArray categories=array(raw); for(int index=0;index<categories.length();index++) { JSONObject entry=categories.optJSONObject(index); if(entry!=null && !entry.optString("id").equals("*")) output.put(new JSONObject().put("category_id",entry.optString("id")).put("category_name",entry.optString("title", entry.optString("name")))); } }
            else if("get_live_categories".equals(action)) throw new IOException("Catégories du portail indisponibles."); return output;
        }
        // Stream listings; any other action yields an empty list.
        if("get_live_streams".equals(action)) return new JSONArray(channels(category,300000));
        // Only page 1 of the category is returned.
        if("get_vod_streams".equals(action) || "get_series".equals(action)) return new JSONArray(page("get_series".equals(action) ? "series" : "movie", category, 1, null).rows);
        return new JSONArray();
    }
    synchronized JSONObject object(String action,String key,String id) throws Exception {
        // Served only from the details cache filled by title(); a title never listed or evicted
        // gets an empty info object.
        if("get_vod_info".equals(action) || "get_series_info".equals(action)) { JSONObject cached=details.get(("get_series_info".equals(action)?"series":"movie") + ":" + id); return new JSONObject().put("info", cached==null ? new JSONObject() : cached); }
        if("get_short_epg".equals(action) || "get_simple_data_table".equals(action)) {
            // Requests 20 entries for the channel; a non-array reply gives no listings.
            Map<String,String> parameters=new HashMap<>(); parameters.put("ch_id",id); parameters.put("size","20"); Object raw=call("itv","get_short_epg",parameters); JSONArray source=raw instanceof JSONArray ? (JSONArray)raw : new JSONArray(); JSONArray output=new JSONArray();
            // Entries without a positive start and a later end are dropped; title and description
            // are Base64 of their UTF-8 bytes without line breaks, and timestamps are in seconds.
            for(int index=0;index<source.length();index++) { JSONObject item=source.getJSONObject(index); long start=time(item,"start_timestamp","start"), end=time(item,"stop_timestamp","end"); if(start>0&&end>start) output.put(new JSONObject().put("title",android.util.Base64.encodeToString(item.optString("name", item.optString("title")).getBytes(java.nio.charset.StandardCharsets.UTF_8),android.util.Base64.NO_WRAP)).put("description",android.util.Base64.encodeToString(item.optString("descr", item.optString("description")).getBytes(java.nio.charset.StandardCharsets.UTF_8),android.util.Base64.NO_WRAP)).put("start_timestamp",start).put("stop_timestamp",end)); }
            return new JSONObject().put("epg_listings",output);
        }
        // Every other action is unsupported here.
        throw new IOException("Ce contenu n’est pas encore disponible avec un portail MAC.");
    }
    /**
     * Prefers the numeric unix field, then a numeric local field, then parses the local text as
     * "yyyy-MM-dd HH:mm:ss" in a fixed zone, returning seconds; anything unparsable gives 0, which
     * object() drops.
     */
    private long time(JSONObject item,String unix,String local) { long value=item.optLong(unix,item.optLong(local,0)); if(value>0) return value; try { SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ROOT); format.setTimeZone(TimeZone.getTimeZone("America/Toronto")); return format.parse(item.optString(local)).getTime()/1000; } catch(Exception ignored){ return 0; } }
    /**
     * Needs a command from the item or the commands cache, sends create_link, takes the first
     * http(s) URL in the returned cmd, strips trailing quotes, rejects links with no host or
     * pointing at localhost, and stores the result for stream().
     */
    synchronized void prepare(JSONObject item,String kind) throws Exception { String id=Session.id(item), command=item.optString("_portal_cmd",commands.get(id)); if(command==null||command.isEmpty()) throw new IOException("Rouvrez ce contenu depuis son catalogue pour actualiser son accès."); Map<String,String> parameters=new HashMap<>(); parameters.put("cmd",command); parameters.put("series",String.valueOf(item.optInt("_portal_episode",0))); parameters.put("forced_storage","0"); parameters.put("disable_ad","0"); parameters.put("download","0"); Object raw=call(kind.equals("live")?"itv":"vod","create_link",parameters); String candidate=raw instanceof JSONObject ? ((JSONObject)raw).optString("cmd") : ""; Matcher matcher=Pattern.compile("https?://\\S+").matcher(candidate); if(!matcher.find()) throw new IOException("Le portail n’a pas fourni de lien vidéo."); String url=matcher.group().replaceAll("[\\\"']+$",""); URI uri=new URI(url); if(uri.getHost()==null || java.util.Arrays.asList("localhost","127.0.0.1").contains(uri.getHost())) throw new IOException("Lien vidéo du portail incompatible."); media.put(kind+":"+id,url); }
    /**
     * remove() makes each prepared link usable once; a second call without a new prepare() throws
     * IllegalStateException.
     */
    String stream(String kind,String id) { String value=media.remove(kind+":"+id); if(value==null) throw new IllegalStateException("Le lien vidéo doit être préparé."); return value; }
    /**
     * A distinct IOException subtype so preview() can stop on a catalogue the portal does not
     * offer while other failures still propagate.
     */
    private static final class Unavailable extends IOException {
        Unavailable() { super("Catalogue non proposé par ce portail."); }
    }
}
