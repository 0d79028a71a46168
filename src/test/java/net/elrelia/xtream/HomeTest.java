/*
 * Exercises the home screen's preparation overlay, catalogue cache, hero search, shelves, main
 * menu and manual refresh through keys and clicks. It checks the visible text, the intent extras
 * of the page that opens, and the timestamps that HomeCache stores per playlist scope. Some tests
 * rewrite the stored cache or redirect the TMDB API through a system property, then relaunch the
 * app to see how the home screen reacts. Waits poll the screen or stored state, because loading
 * finishes in the background after the screen first appears.
 */
package net.elrelia.xtream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 16 and 18 to 21: preparation overlay, hero search, shelves, main menu, manual refresh. */
public class HomeTest extends Pages {
    @Test public void preparationFailsThenRetriesOrGoesBackToThePlaylist() throws Exception {
        saved(broken());
        host.launcher();
        shown("Chargement interrompu");
        // A failed load still lists the playlist heading and one status line per kind: films "En
        // cours", series and live TV "À venir".
        assertTrue(host.screen(), host.screen().contains("  Votre playlist\n  Chargement interrompu\n") && host.screen().contains("  Films En cours\n  Séries À venir\n  TV en direct À venir\n"));
        assertEquals("Réessayer", focused());
        // Keeps the failing overlay view so that the test can tell a retry that built a new
        // overlay from the old one still on screen.
        android.view.View decor = host.front().getWindow().getDecorView(), failed = decor.findViewWithTag("playlist-preparation");
        host.click("Réessayer");
        // The retry counts only once a different view holds the tag and it also reports the
        // failure.
        wait("a second try", () -> decor.findViewWithTag("playlist-preparation") != failed && host.screen().contains("Chargement interrompu"));
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.front() instanceof SettingsActivity);
        // Back from a failed preparation opens the settings with edit_active_playlist set, so the
        // playlist can be corrected.
        assertTrue(host.front().getIntent().getBooleanExtra("edit_active_playlist", false));
    }

    @Test public void preparedCatalogueIsKeptSixHours() throws Exception {
        ready();
        JSONObject cache = HomeCache.load(context(), Session.scope);
        // catalogSaved is the time the catalogue was stored; comparing it before and after a
        // relaunch shows whether a fetch happened.
        long saved = cache.getLong("catalogSaved");
        host.close();
        host.launcher();
        assertTrue(host.screen().contains("[Le Phare des Brumes]"));
        assertFalse(host.screen().contains("Préparation de votre playlist"));
        host.pass(1500);
        // After 1.5 s the timestamp is unchanged, so a fresh cache is shown without being fetched
        // again.
        assertEquals(saved, HomeCache.load(context(), Session.scope).getLong("catalogSaved"));
        // Seven hours later the catalogue is fetched again behind the shown one.
        HomeCache.save(context(), Session.scope, cache.put("catalogSaved", saved - 7 * 3_600_000L));
        host.close();
        host.launcher();
        assertFalse(host.screen().contains("Préparation de votre playlist"));
        // The stale cache is still shown without the overlay, and a newer catalogSaved proves that
        // a reload ran behind it.
        wait("reload", () -> HomeCache.load(context(), Session.scope).optLong("catalogSaved") > saved);
    }

    @Test public void heroSearchLooksForEveryVersionOfTheTitle() throws Exception {
        ready();
        shown("TENDANCES TMDB");
        host.click("Rechercher");
        assertTrue(host.front().getIntent().getBooleanExtra("search_page", false));
        // The hero's search button opens the search page for the hero's kind and title, given as
        // search_kind and search_query.
        assertEquals("movie", host.front().getIntent().getStringExtra("search_kind"));
        String film = host.front().getIntent().getStringExtra("search_query");
        shown("Films · 1");
        assertEquals("[" + film + "]", focused());
        host.key(KeyEvent.KEYCODE_BACK);
        // Switching the hero to Séries makes the same button search series instead of films.
        host.click("Séries");
        host.click("Rechercher");
        assertEquals("series", host.front().getIntent().getStringExtra("search_kind"));
        String title = host.front().getIntent().getStringExtra("search_query");
        shown("Séries · 1");
        assertTrue(host.screen().contains("[" + title + "]"));
    }

    @Test public void shelvesShowHistoryAndCardsPlayOrOpenTheirPage() throws Exception {
        Session.scope = PlaylistStore.scope(demo());
        // Positions are in ms: 600,000 of 6,600,000 is 10 minutes into the film. The next film
        // stops 5 s before its end, and only the first one appears on the films shelf below.
        WatchHistory.save(context(), "movie", new JSONObject("{\"stream_id\":\"205\",\"name\":\"Marée Haute\"}"), 600_000, 6_600_000);
        WatchHistory.save(context(), "movie", new JSONObject("{\"stream_id\":\"206\",\"name\":\"Les Heures Claires\"}"), 7_255_000, 7_260_000);
        // The episode entry carries _series_id and _detailEpisode so that its card can be linked
        // to its series.
        WatchHistory.save(context(), "series", new JSONObject("{\"id\":\"302302\",\"name\":\"Épisode 2\",\"_series_id\":\"302\",\"_detailEpisode\":true}"), 300_000, 1_560_000);
        ready();
        // With no channel watched yet, the live shelf shows only its placeholder line.
        assertEquals("  Regarder une chaîne pour la retrouver ici\n", between(host.screen(), "Dernières chaînes regardées", "Continuer à regarder — Films"));
        // A channel is watched from its card until the player shows its first picture, then left.
        host.click("Loomi Info");
        // Reads the player's firstFrame field, so the channel counts as watched only once a
        // picture has shown.
        wait("the first picture", () -> host.front() instanceof PlayerActivity && Boolean.TRUE.equals(field(host.front(), "firstFrame")));
        // Up to two Backs, in case the first one is used up inside the player.
        for (int i = 0; i < 2 && host.front() instanceof PlayerActivity; i++) host.key(KeyEvent.KEYCODE_BACK);
        wait("the watched channel", () -> host.screen().contains("Dernières chaînes regardées\n  Loomi Info\n"));
        String screen = host.screen();
        assertEquals("  Loomi Info\n  TV en direct\n", between(screen, "Dernières chaînes regardées", "Continuer à regarder — Films"));
        assertEquals("  [Marée Haute]\n  Marée Haute\n", between(screen, "Continuer à regarder — Films", "Continuer à regarder — Séries"));
        assertTrue(between(screen, "Continuer à regarder — Séries", "Ajoutés récemment — Films").contains("[Épisode 2]"));
        host.click("[Épisode 2]");
        // The episode card starts playback of that episode's id rather than opening its series
        // page.
        assertEquals("302302", host.front().getIntent().getStringExtra("id"));
        host.close();
        ready();
        host.click("Loomi Info");
        assertTrue(host.front() instanceof PlayerActivity);
        assertEquals("live", host.front().getIntent().getStringExtra("type"));
        // A live card plays at once with type "live" and the channel's id.
        assertEquals("101", host.front().getIntent().getStringExtra("id"));
        host.close();
        ready();
        host.click("[Marée Haute]");
        // A film card opens the detail page instead of playing.
        assertEquals("205", new JSONObject(host.front().getIntent().getStringExtra("detail_row")).getString("stream_id"));
        assertEquals("movie", host.front().getIntent().getStringExtra("detail_kind"));
    }

    private static String between(String screen, String from, String to) {
        // Returns the text after the line equal to from, up to the indented line equal to to. For
        // "A\n  x\n  B\n", the start is 0 + 1 + 1 = 2 and the end is 6, giving "  x\n".
        return screen.substring(screen.indexOf(from + "\n") + from.length() + 1, screen.indexOf("  " + to + "\n"));
    }

    @Test public void menuLeadsToEveryPage() throws Exception {
        android.app.Activity home = ready();
        host.key(KeyEvent.KEYCODE_BACK);
        // Menu items appear with either three or two leading spaces, so both forms are accepted.
        for (String item : new String[] {"Accueil", "TV en direct", "Films", "Séries", "Favoris", "Aléatoire", "Recherche", "Actualiser", "Réglages"})
            assertTrue(item, host.screen().contains("   " + item + "\n") || host.screen().contains("  " + item + "\n"));
        assertTrue(focused().endsWith("Accueil"));
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(host.screen().contains("Réglages"));
        // The menu closes and focus is back on the hero's search button.
        assertEquals("Rechercher", focused());
        menu("Aléatoire");
        assertTrue(host.front() instanceof RandomActivity);
        host.key(KeyEvent.KEYCODE_BACK);
        // Back from the random page returns to the same home instance, with focus on Accueil.
        assertTrue(host.front() == home && focused().endsWith("Accueil"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        menu("Films");
        assertEquals("movie", host.front().getIntent().getStringExtra("library_kind"));
        home(home);
        menu("Séries");
        assertEquals("series", host.front().getIntent().getStringExtra("library_kind"));
        home(home);
        menu("Favoris");
        assertTrue(host.front().getIntent().getBooleanExtra("my_list", false));
        home(home);
        menu("Recherche");
        assertTrue(host.front().getIntent().getBooleanExtra("search_page", false));
        home(home);
        menu("TV en direct");
        assertTrue(host.front() instanceof GuideActivity);
        // As a viewer would, the test leaves only once the guide shows its channels.
        assertTrue(host.until(() -> host.screen().contains("Loomi Info"), 20000));
        home(home);
        menu("Réglages");
        assertTrue(host.front() instanceof SettingsActivity);
        home(home);
        assertFalse(host.screen().contains("Réglages"));
    }

    /** Back to the home screen the way a user would: Back, or "Accueil" once a menu shows. */
    private void home(android.app.Activity home) {
        // Presses centre when Accueil has focus and Back otherwise, for at most 8 keys, until the
        // home instance is in front with no menu showing.
        for (int i = 0; i < 8 && !(host.front() == home && !host.screen().contains("Réglages")); i++)
            host.key(focused().endsWith("Accueil") ? KeyEvent.KEYCODE_DPAD_CENTER : KeyEvent.KEYCODE_BACK);
        assertTrue(host.screen(), host.front() == home);
    }

    @Test public void refreshReloadsTheCatalogueUnlessALoadIsRunning() throws Exception {
        // Port 0 gives a free port that accepts connections but never answers. Pointing the TMDB
        // API there keeps the trends load running, so Actualiser reports the load already in
        // progress.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("loomi.tmdb.api", "http://127.0.0.1:" + silent.getLocalPort() + "/3");
            ready();
            menu("Actualiser");
            shown("Un chargement est déjà en cours");
            assertFalse(host.screen().contains("Actualisation en cours"));
        }
        // Closing the socket makes the trends request fail; the status file then reports the
        // metadata as unavailable, which ends the running load.
        wait("trends given up", () -> status().startsWith("Métadonnées indisponibles."));
        long before = HomeCache.load(context(), Session.scope).getLong("catalogSaved");
        menu("Actualiser");
        shown("Actualisation terminée");
        // A refresh with no other load running stores a newer catalogSaved.
        assertTrue(HomeCache.load(context(), Session.scope).getLong("catalogSaved") > before);
        host.pass(4500);
        // After 4.5 s the completion message has gone from the screen.
        assertFalse(host.screen().contains("Actualisation terminée"));
    }

    /** The catalogue status that the home screen writes for the diagnostics. */
    private static String status() {
        try (java.io.InputStream in = context().openFileInput("metadata-status.json")) {
            // A file that is missing, unreadable or lacks the key gives "", so the polling wait
            // keeps trying instead of failing.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getString("status");
        } catch (Exception missing) { return ""; }
    }
}
