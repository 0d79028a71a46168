package net.elrelia.xtream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 17: TMDB's weekly trends, matched to the catalogue, lead the home hero. */
public class TrendsTest extends Stage {
    /** The hero's rank line, title and plot. */
    private List<String> hero() {
        List<String> lines = Arrays.asList(host.screen().split("\n"));
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).contains("TENDANCES TMDB") || lines.get(i).contains("AJOUTÉ RÉCEMMENT"))
                return Arrays.asList(lines.get(i).trim(), lines.get(i + 1).trim(), lines.get(i + 3).trim());
        throw new AssertionError("no hero:\n" + host.screen());
    }

    private int rank() { return Integer.parseInt(hero().get(0).replaceAll("N° (\\d+) · .*", "$1")); }

    /** The hero list's titles by rank, once round with ›. */
    private List<String> heroTitles(int count) {
        String[] titles = new String[count];
        for (int i = 0; i < count; i++) { titles[rank() - 1] = hero().get(1); host.click("›"); }
        return Arrays.asList(titles);
    }

    @Test public void heldTrendingTitlesLeadTheHeroInTmdbOrderWithTmdbText() throws Exception {
        home();
        assertTrue(host.untilShown("TENDANCES TMDB", 20000));
        // TMDB ranks "Le Dernier Automne" second: the catalogue does not hold it. It holds
        // "Les Ailes de Papier" under no TMDB id, matched by title.
        assertEquals(Arrays.asList("Océans Profonds", "Les Ailes de Papier", "L'Écho des Collines", "Cendres et Lumière",
            "Le Phare des Brumes", "Marée Haute", "La Maison du Lac", "Mon Voisin le Baron"), heroTitles(8));
        while (rank() != 1) host.click("›");
        // TMDB's year and rating, the genre from get_vod_info.
        assertTrue(host.until(() -> host.screen().contains("2023  ·  Documentaire  ·  ★ 8.1"), 10000));
        // Left idle for 12 s, the hero moves on by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        host.settle();
        assertEquals(Arrays.asList("N° 2 · TENDANCES TMDB", "Les Ailes de Papier", "Un origamiste transmet son art."), hero());

        host.click("Séries");
        assertEquals(Arrays.asList("Les Gardiens du Port", "Pilou et la Forêt", "Nuit Blanche à Marseille"), heroTitles(3));
    }

    @Test public void savedTrendsShowOnTheNextLaunchWithoutAskingTmdb() throws Exception {
        home();
        assertTrue(host.untilShown("N° 1 · TENDANCES TMDB", 20000));
        host.close();
        Session.clear();
        String key = System.clearProperty("loomi.tmdb.key");
        try {
            host.launcher();
            assertTrue(host.untilShown("Ajoutés récemment — Films", 20000));
            assertEquals(Arrays.asList("N° 1 · TENDANCES TMDB", "Océans Profonds", "Résumé de « Océans Profonds », 2023."), hero());
        } finally { System.setProperty("loomi.tmdb.key", key); }
    }

    @Test public void withoutAKeyTheHomeKeepsItsCatalogue() throws Exception {
        String key = System.clearProperty("loomi.tmdb.key");
        try {
            home();
            assertTrue(host.until(() -> "Métadonnées indisponibles. Votre catalogue reste accessible.".equals(ShadowToast.getTextOfLatestToast()), 20000));
            // The title's plot (get_vod_info) may come in after the notice.
            List<String> recent = Arrays.asList("AJOUTÉ RÉCEMMENT · FILM", "Le Phare des Brumes", "Résumé de « Le Phare des Brumes », 2019.");
            host.until(() -> recent.equals(hero()), 10000);
            assertEquals(recent, hero());
        } finally { System.setProperty("loomi.tmdb.key", key); }
    }
}
