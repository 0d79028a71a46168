/*
 * Drives the search page and the random pick with typed text, key presses and clicks, then checks
 * the screen text and the intents that the pages start. Each test reaches its page from the menu
 * or by starting it with extras such as search_page, search_kind, search_category or
 * initial_filter, on a demo, portal or unreachable playlist from the Pages helpers. Recent
 * searches and the random filter persist between page starts. Within a test, later steps therefore
 * depend on earlier ones: the recent-search test types, opens a result, leaves, reopens, then
 * clears.
 */
package net.elrelia.xtream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;

import stubs.StandIns;

/** Jobs 30 to 32: the search page, recent searches and suggestions, the random pick. */
public class DiscoveryTest extends Pages {
    /**
     * Deletes until focused() reads "(EditText)", which these tests treat as an empty query field.
     * The cap of 20 presses keeps a field that never reads empty from looping forever.
     */
    private void erase() { for (int i = 0; i < 20 && !focused().equals("(EditText)"); i++) host.key(KeyEvent.KEYCODE_DEL); }

    @Test public void searchFindsEachKindAsTheTitleIsTyped() throws Exception {
        ready();
        menu("Recherche");
        assertTrue(host.screen().contains("Films, séries et TV en direct"));
        host.type("mar");
        shown("3 résultats");
        String screen = host.screen();
        // Pins both grouping and order: films come before series, each group is headed by its kind
        // and count, and each result shows as a bracketed line followed by its plain title.
        assertTrue(screen, screen.contains("  Films · 2\n  [Marée Haute]\n  Marée Haute\n  [Le Silence de Mars]\n  Le Silence de Mars\n  Séries · 1\n  [Nuit Blanche à Marseille]\n"));
        // Adding "s" makes the query "mars", which drops "Marée Haute" and leaves the two other
        // titles.
        host.type("s");
        shown("2 résultats");
        assertFalse(host.screen().contains("Marée Haute"));
        erase();
        host.type("INFO");
        shown("TV en direct · 1");
        assertTrue(host.screen().contains("  Loomi Info\n  TV en direct\n"));
        erase();
        host.type("zzz");
        shown("Aucun résultat dans votre catalogue.");
        // From the film library, only films are searched.
        host.key(KeyEvent.KEYCODE_BACK);
        menu("Films");
        shown("Voir tout · Documentaire");
        host.click("[Rechercher]");
        // The empty page may show either the film prompt or the bare Films heading, so the
        // assertion accepts both.
        assertTrue(host.screen().contains("Titre d’un film…") || host.screen().contains("  Films\n"));
        host.type("mar");
        // The film library searches films only, so "mar" gives 2 results here instead of the 3 on
        // the full search page.
        shown("2 résultats");
        assertFalse(host.screen().contains("Séries · "));
    }

    @Test public void portalSearchAsksTheServerAndABrokenPlaylistSaysSo() throws Exception {
        // A portal playlist asks its server for matches rather than relying on a local catalogue,
        // yet finds the same three titles.
        open(portal("Portail", StandIns.MAC), page().putExtra("search_page", true));
        host.type("mar");
        shown("3 résultats");
        assertTrue(host.screen().contains("[Nuit Blanche à Marseille]"));
        host.close();
        // With an unreachable playlist, the page reports an incomplete search instead of showing
        // an empty result list.
        open(broken(), page().putExtra("search_page", true));
        host.type("mar");
        shown("Recherche incomplète : connexion indisponible, réessayez.");
    }

    @Test public void recentSearchesAndSuggestionsFillTheEmptyPage() throws Exception {
        open(demo(), page().putExtra("search_page", true));
        shown("Cap Actu 24");
        String landing = host.screen();
        // Before anything is typed, the page shows the placeholder for recent searches followed by
        // the suggestions, in this exact order.
        assertTrue(landing, landing.contains("Vos prochaines recherches apparaîtront ici.\n  À découvrir\n  Le Phare des Brumes\n  La Maison du Lac\n  Les Gardiens du Port\n  Bistrot Familial\n  Loomi Info\n  Cap Actu 24\n"));
        host.type("heures");
        shown("[Les Heures Claires]");
        host.click("[Les Heures Claires]");
        // Clicking a result opens the detail page, which carries the chosen title's row as
        // detail_row.
        assertTrue(host.front().getIntent().hasExtra("detail_row"));
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_BACK);
        host.start(page().putExtra("search_page", true));
        // After two Backs and a fresh start, the query typed earlier is listed under recent
        // searches.
        shown("Recherches récentes\n  Effacer\n  heures\n");
        host.click("heures");
        shown("1 résultat");
        // Choosing a recent search runs it again and puts focus on its single result.
        assertEquals("[Les Heures Claires]", focused());
        host.close();
        // A search opened with a kind and category shows that category's titles and no recent
        // searches; the next start shows the history again, so it was hidden but kept.
        host.start(page().putExtra("search_page", true).putExtra("search_kind", "movie").putExtra("search_category", "11").putExtra("search_name", "Comédie"));
        shown("Vacances à Tout Prix");
        assertTrue(host.screen().contains("Films · Comédie") && host.screen().contains("  Mon Voisin le Baron\n  Vacances à Tout Prix\n"));
        assertFalse(host.screen().contains("heures"));
        host.close();
        host.start(page().putExtra("search_page", true));
        shown("heures");
        host.click("Effacer");
        // Effacer empties the history and brings back the placeholder text.
        shown("Vos prochaines recherches apparaîtront ici.");
        assertFalse(host.screen().contains("heures"));
    }

    @Test public void randomPickKeepsToItsFilterAndOpensTheFiche() throws Exception {
        ready();
        menu("Aléatoire");
        shown("Votre prochaine obsession se cache ici.");
        host.click("Séries");
        // The chosen filter is stored in the library preferences under "random-filter:" plus the
        // playlist scope, so each playlist keeps its own filter.
        assertEquals("series", context().getSharedPreferences("library", 0).getString("random-filter:" + Session.scope, ""));
        assertEquals("Lancer les dés", focused());
        // Focus moves from the dice up to the filter row and back down again before the roll.
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("Séries", focused());
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        shown("Voir la fiche");
        assertTrue(host.screen().contains("LE HASARD A CHOISI"));
        String first = picked()[0];
        assertTrue(picked()[1].startsWith("SÉRIE"));
        // A second press of centre rolls again, and the test requires a different title from the
        // first pick.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        shown("Voir la fiche");
        String second = picked()[0];
        assertNotEquals(first, second);
        host.click("Voir la fiche");
        assertEquals("series", host.front().getIntent().getStringExtra("detail_kind"));
        // The fiche opens the title that the reel shows, matched by name in detail_row.
        assertEquals(second, new JSONObject(host.front().getIntent().getStringExtra("detail_row")).getString("name"));
        host.close();
        // The library's dice open the random pick on films.
        host.start(page().putExtra("library_kind", "movie"));
        // The library's dice button passes its kind as initial_filter, so the pick is limited to
        // films.
        host.click("[Ouvrir Au hasard]");
        assertEquals("movie", host.front().getIntent().getStringExtra("initial_filter"));
        shown("Votre prochaine obsession se cache ici.");
        host.click("Lancer les dés");
        shown("Voir la fiche");
        assertTrue(picked()[1].startsWith("FILM"));
        host.close();
        // With nothing loadable, the page says that the filter has no titles and offers a retry.
        open(broken(), new Intent(context(), RandomActivity.class));
        shown("Aucun titre pour ce filtre.");
        assertTrue(host.screen().contains("Réessayer"));
        host.close();
        // A filter with two titles, in a playlist of its own (the index outlives the test): both stand on the reel.
        JSONObject two = saved(xtream("Deux", "inconnu", "inconnu").put("server", servers.xtreamUrl().replace("127.0.0.1", "localhost")));
        SearchIndex.get(context()).replace(PlaylistStore.scope(two), "series", java.util.Arrays.asList(
            new JSONObject().put("series_id", "91").put("name", "Rive Nord"), new JSONObject().put("series_id", "92").put("name", "Rive Sud")));
        open(two, new Intent(context(), RandomActivity.class).putExtra("initial_filter", "series"));
        host.click("Lancer les dés");
        shown("Voir la fiche");
        // With only these two series in the scope, either one is a valid pick; the test checks
        // only the shared "Rive " prefix.
        assertTrue(picked()[0], picked()[0].startsWith("Rive "));
    }

    /** The title and the kind line that the pick shows. */
    private String[] picked() {
        String screen = host.screen();
        // "LE HASARD A CHOISI\n" is 19 characters, and 2 more skip the next line's indent: 19 + 2
        // = 21. Stripping the remaining indents and splitting gives [0] the title and [1] the kind
        // line.
        return screen.substring(screen.indexOf("LE HASARD A CHOISI\n") + 21).replace("\n  ", "\n").split("\n");
    }
}
