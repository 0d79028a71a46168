/*
 * Exercises the film and series library pages, the category panel, category grids, favourites and
 * detail pages, ending with the Favoris page. Each test opens a library with extras such as
 * library_kind, category_id, detail_kind or my_list, on the demo, portal or unreachable playlist,
 * then moves with D-pad keys and checks focus, screen text and intent extras. Favourites are added
 * through the long-press menu on a card or the detail button. Their effect is checked on later
 * pages within the same test, so the order of steps inside a test matters.
 */
package net.elrelia.xtream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;

import stubs.StandIns;

/** Jobs 22 to 29: library pages, category panel, grids, favourites category, detail pages, favourites, Favoris page. */
public class LibraryTest extends Pages {
    private Activity library(JSONObject playlist, String kind) throws Exception {
        // The "Voir tout" of the last category (Documentaire for films, Animation for series) is
        // the test's sign that every row has loaded.
        Activity page = open(playlist, page().putExtra("library_kind", kind));
        shown("Voir tout · " + (kind.equals("movie") ? "Documentaire" : "Animation"));
        return page;
    }

    private void keys(int... codes) { for (int code : codes) host.key(code); }

    @Test public void libraryShowsCategoryRowsMovedThroughByRow() throws Exception {
        library(demo(), "movie");
        String screen = host.screen();
        assertTrue(screen.contains("À DÉCOUVRIR · FILM"));
        // Categories are listed in the order Drame, Comédie, Documentaire.
        assertTrue(screen.indexOf("  Drame\n") < screen.indexOf("  Comédie\n") && screen.indexOf("  Comédie\n") < screen.indexOf("  Documentaire\n"));
        assertTrue(screen.contains("[Les Heures Claires]\n  Les Heures Claires\n  [Voir tout · Drame]"));
        keys(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("[Le Phare des Brumes]", focused());
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN);
        // Down moves by row and keeps the column only as far as the next row allows, so two rights
        // then down reach Comédie's "Voir tout".
        assertEquals("[Voir tout · Comédie]", focused());
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("[Voir tout · Documentaire]", focused());
        keys(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        // Three ups from Documentaire climb past the rows to the search button at the top.
        assertEquals("Rechercher", focused());
        // The rows are kept six hours: a second visit shows them before any answer.
        long saved = HomeCache.load(context(), Session.scope + ":library:movie").getLong("saved");
        host.close();
        host.start(page().putExtra("library_kind", "series"));
        shown("Voir tout · Animation");
        assertTrue(host.screen().contains("Séries françaises") && host.screen().contains("À DÉCOUVRIR · SÉRIE"));
        host.close();
        host.start(page().putExtra("library_kind", "movie"));
        assertTrue(host.screen().contains("[Voir tout · Documentaire]"));
        host.pass(1500);
        // The cached rows show at once, and their timestamp is unchanged after 1.5 s, so no fetch
        // replaced them.
        assertEquals(saved, HomeCache.load(context(), Session.scope + ":library:movie").getLong("saved"));
    }

    @Test public void categoryPanelOpensACategoryOrTheMenu() throws Exception {
        library(demo(), "movie");
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BACK);
        String panel = host.screen().substring(host.screen().indexOf("  FILMS\n"));
        // The panel lists Favoris first, then the categories in order, then hints for the menu and
        // for returning to the content.
        assertTrue(panel, panel.contains("♥ Favoris\n  Drame\n  Comédie\n  Documentaire\n  ←  Menu principal →  Revenir au contenu"));
        keys(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(host.screen().contains("Menu principal"));
        // Right closes the panel and puts focus back on the first card.
        assertEquals("[Le Phare des Brumes]", focused());
        keys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_LEFT);
        assertFalse(host.screen().contains("Menu principal"));
        // Left from the panel opens the main menu, with focus on Accueil.
        assertEquals("⌂   Accueil", focused());
        keys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        host.click("Comédie");
        // Comédie opens its grid with category id 11, holding two films.
        assertEquals("11", host.front().getIntent().getStringExtra("category_id"));
        shown("2 films");
        keys(KeyEvent.KEYCODE_BACK);
        // Back from a category grid returns to the panel.
        assertTrue(host.screen().contains("Menu principal"));
    }

    @Test public void categoryGridShowsEveryTitleAndAddsFavourites() throws Exception {
        library(demo(), "movie");
        host.click("[Voir tout · Drame]");
        shown("16 films");
        assertTrue(host.screen().contains("Cendres et Lumière"));
        // Three rights reach the fourth card, and centre opens its detail page.
        keys(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Le Dernier Train pour Lyon", new JSONObject(host.front().getIntent().getStringExtra("detail_row")).getString("name"));
        keys(KeyEvent.KEYCODE_BACK);
        host.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.screen().contains("FILM\n  Le Dernier Train pour Lyon\n> ♡  Ajouter aux favoris\n  Fermer"));
        host.click("♡  Ajouter aux favoris");
        shown("Ajouté aux favoris");
        keys(KeyEvent.KEYCODE_BACK);
        assertEquals("[Voir tout · Drame]", focused());
        // The new favourite's card gains a ♥ line, and focus has returned to the row's "Voir
        // tout".
        assertTrue(host.screen().contains("[Le Dernier Train pour Lyon]\n  Le Dernier Train pour Lyon\n  ♥\n"));
    }

    @Test public void portalCategoryGridFetchesTheNextPageNearTheEnd() throws Exception {
        library(portal("Portail", StandIns.MAC), "movie");
        host.click("[Voir tout · Drame]");
        // The portal grid first shows 14 of 16 films and lacks the last titles.
        shown("14 / 16 films");
        assertFalse(host.screen().contains("Cendres et Lumière"));
        keys(KeyEvent.KEYCODE_DPAD_DOWN);
        // Moving down near the end of the grid fetches the rest, bringing the count to 16.
        shown("16 films");
        assertTrue(host.screen().contains("Le Verger\n  Cendres et Lumière\n"));
    }

    @Test public void favouritesCategoryGroupsSavedTitlesBySix() throws Exception {
        library(demo(), "movie");
        keys(KeyEvent.KEYCODE_BACK);
        host.click("♥ Favoris");
        shown("Aucun film favori");
        keys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_RIGHT);
        host.click("[Voir tout · Drame]");
        shown("16 films");
        for (int i = 0; i < 7; i++) {
            host.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
            host.click("♡  Ajouter aux favoris");
            // Keycode 21 is DPAD_LEFT. Five rights cover the first six cards; after the sixth,
            // down and five lefts reach the start of the next row, where the seventh is added.
            if (i < 5) keys(KeyEvent.KEYCODE_DPAD_RIGHT);
            else if (i == 5) keys(KeyEvent.KEYCODE_DPAD_DOWN, 21, 21, 21, 21, 21);
        }
        keys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_BACK);
        host.click("♥ Favoris");
        // The favourites category uses the id "__favorites__" instead of a server category.
        assertEquals("__favorites__", host.front().getIntent().getStringExtra("category_id"));
        // Seven favourites in rows of six make 6 + 1 = 2 rows, which matches the "· 2" heading.
        shown("Films favoris · 2");
        String screen = host.screen();
        assertTrue(screen.contains("FAVORIS · FILMS") && screen.contains("Voir les détails"));
        assertTrue(screen.substring(screen.indexOf("Films favoris · 2")).contains("[Sous les Tilleuls]"));
        keys(KeyEvent.KEYCODE_DPAD_DOWN);
        host.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        host.click("♥  Retirer des favoris");
        shown("Retiré des favoris");
        // Removing one leaves six, and the heading with 2 is gone.
        assertFalse(host.screen().contains("Films favoris · 2"));
        // The title removed is the card focused after one step down.
        assertFalse(host.screen().contains("[La Maison du Lac (2021)]"));
    }

    @Test public void filmPageShowsItsDetailsAndPlays() throws Exception {
        library(demo(), "movie");
        host.click("[Le Dernier Train pour Lyon]");
        shown("1 h 28 min");
        String screen = host.screen();
        // The line under the title joins year, genre, duration and rating with "  ·  ", and the
        // buttons follow the summary.
        assertTrue(screen, screen.contains("  FILM\n  Le Dernier Train pour Lyon\n  2018  ·  Drame  ·  1 h 28 min  ·  ★ 6.2\n  Résumé de « Le Dernier Train pour Lyon », 2018.\n  ▶ Regarder\n  ＋ Favoris\n"));
        host.click("▶ Regarder");
        assertTrue(host.front() instanceof PlayerActivity);
        assertEquals("movie", host.front().getIntent().getStringExtra("type"));
        assertEquals("204", host.front().getIntent().getStringExtra("id"));
        // The film plays with its own container extension, here mkv.
        assertEquals("mkv", host.front().getIntent().getStringExtra("extension"));
    }

    @Test public void seriesPageListsSeasonsAndPlaysAnEpisode() throws Exception {
        // The same steps run on the demo and the portal playlist.
        for (JSONObject playlist : new JSONObject[] {demo(), portal("Portail", StandIns.MAC)}) {
            library(playlist, "series");
            host.click("[Bistrot Familial]");
            shown("16 épisodes · 3 saisons");
            assertTrue(host.screen().contains("  Saison 1\n  Saison 2\n  Saison 3\n  Épisode 1 · "));
            host.click("Voir les épisodes");
            assertEquals("Saison 1", focused());
            host.click("Saison 3");
            String episodes = host.screen().substring(host.screen().indexOf("  Saison 3\n"));
            // Season 3 has episodes up to 4 and no episode 5.
            assertTrue(episodes, episodes.contains("Épisode 4 · ") && !episodes.contains("Épisode 5 · "));
            // Portal episodes are titled "Épisode N", while the demo uses the series name with
            // SxxEyy.
            host.click("Épisode 2 · " + (playlist.has("mac") ? "Épisode 2" : "Bistrot Familial - S03E02"));
            assertTrue(host.front() instanceof PlayerActivity);
            assertEquals("series", host.front().getIntent().getStringExtra("type"));
            // The episode id is checked only for the demo playlist.
            if (!playlist.has("mac")) assertEquals("302302", host.front().getIntent().getStringExtra("id"));
            host.close();
        }
    }

    @Test public void unreachableCatalogueSaysSoOnEachPage() throws Exception {
        open(broken(), page().putExtra("library_kind", "series"));
        shown("Appuyez sur Retour puis Actualiser pour réessayer.");
        assertTrue(host.screen().contains("Catalogue indisponible"));
        host.start(page().putExtra("library_kind", "movie").putExtra("category_id", "10").putExtra("category_name", "Drame"));
        // Each page reports the unreachable catalogue in its own way: the library, the category
        // grid and the series detail page.
        shown("Chargement impossible · Retour pour réessayer");
        host.start(page().putExtra("detail_kind", "series").putExtra("detail_row", "{\"name\":\"Bistrot Familial\",\"series_id\":\"302\"}"));
        shown("Épisodes indisponibles pour le moment.");
        assertTrue(host.screen().contains("Réessayer"));
    }

    @Test public void favouritesToggleFromTheHeroAndFromACardAsTheirSeries() throws Exception {
        Session.scope = PlaylistStore.scope(demo());
        WatchHistory.save(context(), "series", new JSONObject("{\"id\":\"302302\",\"name\":\"Épisode 2\",\"_series_id\":\"302\",\"_series_name\":\"Bistrot Familial\",\"_detailEpisode\":true}"), 300_000, 1_560_000);
        ready();
        // The trends, once in, take the hero's place: the button is pressed on the title that stays.
        shown("N° 1 · TENDANCES TMDB");
        host.click("＋ Favoris");
        assertTrue(host.screen(), host.screen().contains("✓ Favoris") && host.screen().contains("Ajouté aux favoris"));
        host.click("✓ Favoris");
        assertTrue(host.screen().contains("＋ Favoris") && host.screen().contains("Retiré des favoris"));
        // Moves down until the history's episode card has focus, giving up after 6 tries.
        for (int i = 0; i < 6 && !focused().equals("[Épisode 2]"); i++) host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        // The long-press menu on an episode offers its series, named from _series_name, as the
        // favourite.
        assertTrue(host.screen().contains("SÉRIE\n  Bistrot Familial\n> ♡  Ajouter aux favoris"));
        host.click("♡  Ajouter aux favoris");
        assertTrue(host.screen().contains("[Bistrot Familial]\n  Bistrot Familial\n  ♥\n"));
        // Adding the favourite leaves focus on the episode card and marks the series card with ♥.
        assertEquals("[Épisode 2]", focused());
    }

    @Test public void favorisPageShowsFavouritesAndPicksAnEpisode() throws Exception {
        open(demo(), page().putExtra("detail_kind", "series").putExtra("detail_row", "{\"name\":\"Bistrot Familial\",\"series_id\":\"302\"}"));
        host.click("＋ Favoris");
        host.start(page().putExtra("my_list", true));
        String screen = host.screen();
        assertTrue(screen, screen.contains("FAVORIS · SÉRIE\n  Bistrot Familial\n"));
        // The page groups favourites by kind; an empty Films group shows a link to browse films.
        assertTrue(screen.contains("  Séries\n  [Bistrot Familial]\n  Bistrot Familial\n  ♥\n  Films\n  Aucun favori · Parcourir les films\n"));
        host.click("Voir les épisodes");
        shown("Bistrot Familial - S01E03");
        keys(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_CENTER);
        // Two steps down and centre pick the third episode of the first season, id 302103.
        assertEquals("302103", host.front().getIntent().getStringExtra("id"));
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_BACK);
        host.click("✓ Favoris");
        // Removing the last favourite shows the empty page.
        shown("Vos favoris vous attendent");
        host.click("Aucun favori · Parcourir les films");
        // The empty group's link opens the film library.
        assertEquals("movie", host.front().getIntent().getStringExtra("library_kind"));
    }
}
