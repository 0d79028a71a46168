/*
 * Refreshes the cached catalog for one profile scope and reports each phase through Progress. For
 * a client where isMac() is true, it builds a new baseline from the client's preview titles,
 * portal libraries and preview channels. Otherwise it streams every movie, series and live item
 * through CatalogReader, which feeds the search index, a LibraryCatalog and a queue that keeps the
 * 20 newest items. It then writes the results into the already cached baseline. In both paths, if
 * the scope is the session's current one, Session.live is replaced with the channel list. Client
 * and cache exceptions propagate to the caller.
 */
package net.elrelia.xtream;

import android.content.Context;

import java.util.List;
import java.util.PriorityQueue;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaylistRefresh {
    interface Progress {
        void update(String message);
    }

    static void update(
            Context context,
            String profileScope,
            XtreamClient client,
            Progress progress
    ) throws Exception {
        // This path starts from an empty object, so any keys cached earlier for the scope are
        // dropped when it saves.
        if (client.isMac()) {
            JSONObject baseline = new JSONObject();
            for (String kind : new String[]{"movie", "series"}) {
                progress.update("Actualisation · " +
                        (kind.equals("movie") ? "Films" : "Séries"));
                baseline.put(kind.equals("movie") ? "movies" : "shows",
                        new JSONArray(client.previewTitles(kind)));
                // Per-kind library snapshots use the key scope + ":library:" + kind, for example
                // "<scope>:library:movie", kept apart from the scope's own baseline entry.
                HomeCache.save(context, profileScope + ":library:" + kind,
                        client.portalLibrary(kind));
            }
            progress.update("Actualisation · TV en direct");
            List<JSONObject> channels = client.previewChannels();
            baseline.put("channels", new JSONArray(channels))
                    .put("catalogReady", true)
                    .put("portalVodVersion", 1)
                    .put("catalogSaved", System.currentTimeMillis());
            HomeCache.save(context, profileScope, baseline);
            if (profileScope.equals(Session.scope))
                Session.live = new java.util.ArrayList<>(channels);
            return;
        }
        SearchIndex index = SearchIndex.get(context);
        JSONObject existing = HomeCache.load(context, profileScope);
        // Starting from the cached object keeps keys this path never writes; only movies, shows
        // and channels are replaced.
        JSONObject baseline = existing == null ? new JSONObject() : existing;
        for (String kind : new String[]{"movie", "series"}) {
            String label = kind.equals("movie") ? "Films" : "Séries";
            progress.update("Actualisation · " + label);
            JSONArray categories = client.list(kind.equals("movie")
                    ? "get_vod_categories" : "get_series_categories", null, null);
            LibraryCatalog library = new LibraryCatalog(new Random());
            // A min-heap ordered by timestamp keeps the oldest item at its head. When the 21st
            // item pushes the size to 21, poll() removes the oldest, so after the scan only the 20
            // newest remain.
            PriorityQueue<JSONObject> newest = new PriorityQueue<>(20, (a, b) ->
                    Long.compare(HomeCatalog.timestamp(a), HomeCatalog.timestamp(b)));
            // The lock for this scope and kind is held for the whole scan. writer.complete() runs
            // only if the scan returns without throwing; on an exception the writer is just
            // closed.
            synchronized (index.lock(profileScope, kind)) {
                try (SearchIndex.Writer writer = index.writer(profileScope, kind)) {
                    CatalogReader.scan(client,
                            kind.equals("movie") ? "get_vod_streams" : "get_series",
                            item -> {
                                writer.add(item);
                                library.add(item);
                                newest.add(item);
                                if (newest.size() > 20) newest.poll();
                            });
                    writer.complete();
                }
            }
            HomeCache.save(context, profileScope + ":library:" + kind,
                    library.snapshot(categories));
            // The heap iterates in no particular order, so it is copied and sorted newest first
            // before being stored.
            List<JSONObject> latest = new java.util.ArrayList<>(newest);
            java.util.Collections.sort(latest, (a, b) -> Long.compare(
                    HomeCatalog.timestamp(b), HomeCatalog.timestamp(a)));
            baseline.put(kind.equals("movie") ? "movies" : "shows",
                    new JSONArray(latest));
        }
        progress.update("Actualisation · TV en direct");
        List<JSONObject> live = new java.util.ArrayList<>();
        synchronized (index.lock(profileScope, "live")) {
            try (SearchIndex.Writer writer = index.writer(profileScope, "live")) {
                CatalogReader.scan(client, "get_live_streams", item -> {
                    writer.add(item);
                    live.add(item);
                });
                writer.complete();
            }
        }
        // Only the first 60 channels in scan order go into the cached baseline, while Session.live
        // receives the full list.
        baseline.put("channels", new JSONArray(live.subList(0,
                Math.min(60, live.size()))));
        HomeCache.save(context, profileScope, baseline);
        if (profileScope.equals(Session.scope))
            Session.live = new java.util.ArrayList<>(live);
    }
}
