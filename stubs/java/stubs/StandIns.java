// Entry of the stand-ins, no product counterpart: starts the Xtream Codes server, the
// Stalker/MAC portal with its link server, and TMDB on loopback, and names the accounts and MACs
// of stubs/data/catalogue.json.
package stubs;

import java.io.IOException;
import java.util.UUID;

public final class StandIns implements AutoCloseable {
    /** Xtream accounts: active (its password has a space and a plus), "Expired", active without expiry. */
    public static final String USER = "demo", PASSWORD = "soleil 42+", EXPIRED_USER = "ancien", EXPIRED_PASSWORD = "ancien",
        UNLIMITED_USER = "libre", UNLIMITED_PASSWORD = "libre";
    /** A MAC the portal serves, and one it reports blocked (as any unknown MAC). */
    public static final String MAC = "00:1A:79:4C:00:01", BLOCKED_MAC = "00:1A:79:4C:00:02";

    private final StandIn[] all = new StandIn[3];
    private final String tmdbKey = System.getProperty("stubs.tmdb.key", UUID.randomUUID().toString().replace("-", ""));

    /**
     * Starts all on the ports of the properties stubs.xtream.port (default 18080), stubs.portal.port
     * (18081), stubs.links.port (18083, on 127.0.0.2), stubs.tmdb.port (18082); 0 picks a free
     * port. The TMDB key is the property stubs.tmdb.key, or random.
     */
    public static StandIns start() throws IOException {
        return start(Integer.getInteger("stubs.xtream.port", 18080), Integer.getInteger("stubs.portal.port", 18081),
            Integer.getInteger("stubs.links.port", 18083), Integer.getInteger("stubs.tmdb.port", 18082));
    }

    public static StandIns start(int xtream, int portal, int links, int tmdb) throws IOException { return new StandIns(xtream, portal, links, tmdb); }

    private StandIns(int xtream, int portal, int links, int tmdb) throws IOException {
        Catalogue catalogue = new Catalogue();
        try {
            all[0] = new XtreamStandIn(catalogue, xtream);
            all[1] = new PortalStandIn(catalogue, portal, links);
            all[2] = new TmdbStandIn(catalogue, tmdb, tmdbKey);
        } catch (IOException | RuntimeException e) { close(); throw e; }
    }

    /** e.g. http://127.0.0.1:18080 */
    public String xtreamUrl() { return all[0].base(); }
    /** e.g. http://127.0.0.1:18081/c/ */
    public String portalUrl() { return all[1].base() + "/c/"; }
    /** Base of the portal's playback links, e.g. http://127.0.0.2:18083 */
    public String linkUrl() { return ((PortalStandIn) all[1]).links.base(); }
    /** e.g. http://127.0.0.1:18082/3, before /trending/movie/week?api_key=… */
    public String tmdbUrl() { return all[2].base() + "/3"; }
    public String tmdbKey() { return tmdbKey; }

    /** Points the app's MetadataClient here: sets loomi.tmdb.api and loomi.tmdb.key. */
    public StandIns useTmdb() {
        System.setProperty("loomi.tmdb.api", tmdbUrl());
        System.setProperty("loomi.tmdb.key", tmdbKey);
        return this;
    }

    @Override public void close() { for (StandIn s : all) if (s != null) s.close(); }
}
