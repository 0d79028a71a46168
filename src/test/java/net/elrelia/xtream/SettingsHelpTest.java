/*
 * Drives the settings screens through the shared host with key presses and clicks, and reads the
 * rendered text back from host.screen(), where a leading "> " goes with the focused entry. It
 * covers the long-press options of a playlist card and the help page's 48-hour playback summary,
 * with its shared JSON report and clearing. It also covers the sidebar's navigation and the result
 * that Réglages hands back to the home screen.
 */
package net.elrelia.xtream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** Jobs 9, 14 and 15: a card's options, help and diagnostics, and the settings navigation. */
public class SettingsHelpTest extends Stage {
    /** Home with its catalogue shown, then Back (the main menu) and Réglages. */
    private void settingsFromHome() throws Exception {
        // Waits up to 20 s until both the preparation message and the view tagged startup-intro
        // are gone, so the key presses reach the home screen and not the intro.
        Activity home = home();
        assertTrue(host.until(() -> !host.screen().contains("Préparation de votre playlist")
            && home.getWindow().getDecorView().findViewWithTag("startup-intro") == null, 20000));
        // Back on the home screen opens its main menu, where the Réglages entry is then clicked.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.click("⚙   Réglages"));
        assertTrue(host.front() instanceof SettingsActivity);
    }

    @Test public void longPressOnACardOpensItsOptionsWithoutPressingTheFirstOne() throws Exception {
        settingsFromHome();
        // Left, then Right, then Down brings focus onto the Salon card, as the next assertion
        // checks.
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.screen().contains("> [Playlist : Salon]"));
        // A long press opens the options with the disconnect entry focused; the absent question
        // shows it was not also activated, and only the next centre press asks it.
        host.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.screen().contains("> Déconnecter cette playlist"));
        assertFalse(host.screen().contains("Déconnecter cette playlist ?"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.screen().contains("Déconnecter cette playlist ?"));
    }

    @Test public void helpShowsSharesAndClearsThePlaybackJournal() throws Exception {
        // The journal is one per process; a Robolectric run keeps it from an earlier test's context.
        Field instance = PlaybackDiagnostics.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulls the static field so the next get() call cannot hand back the earlier test's
        // journal.
        instance.set(null, null);
        PlaybackDiagnostics diagnostics = PlaybackDiagnostics.get(context());
        // Two starts and one error with HTTP status 404 give the counts checked below: 2 lectures,
        // 1 erreur and zero for every other kind.
        diagnostics.record(PlaybackDiagnosticJournal.Event.PLAYBACK_START, new PlaybackDiagnosticJournal.Values());
        diagnostics.record(PlaybackDiagnosticJournal.Event.PLAYBACK_START, new PlaybackDiagnosticJournal.Values());
        diagnostics.record(PlaybackDiagnosticJournal.Event.ERROR, new PlaybackDiagnosticJournal.Values()
            .put(PlaybackDiagnosticJournal.Metric.HTTP_STATUS, 404));

        host.start(new Intent(context(), SettingsActivity.class));
        host.click("Aide et diagnostic");
        assertTrue(host.untilShown("Ces dernières 48 heures : 2 lectures · 1 erreur · 0 attente · 0 gel possible · 0 reconnexion", 10000));
        assertTrue(host.screen().contains("Dernier événement : Erreur de lecture, le "));

        host.click("Partager le rapport de diagnostic");
        assertTrue(host.untilShown("Rapport prêt à partager.", 10000));
        // The first intent sent outside the app is a chooser wrapping an ACTION_SEND of the JSON
        // report as a content URI.
        Intent chooser = host.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/json", send.getType());
        Uri report = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("net.elrelia.xtream.diagnostics", report.getAuthority());
        // The provider's "diagnostics" root is the cache's diagnostics folder (read directly: closing
        // a provider stream needs java.io opened to Robolectric on Java 17).
        assertEquals("diagnostics", report.getPathSegments().get(0));
        File file = new File(new File(context().getCacheDir(), "diagnostics"), report.getLastPathSegment());
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The report holds the three recorded events in order, so the 404 error sits at index 2.
        assertEquals(3, json.getJSONArray("events").length());
        assertEquals(404, json.getJSONArray("events").getJSONObject(2).getInt("httpStatus"));

        host.click("Effacer le journal de lecture");
        assertTrue(host.untilShown("Journal effacé.", 10000));
        assertTrue(host.untilShown("Aucune lecture enregistrée ces dernières 48 heures.", 10000));
        // Clearing the journal also deletes the shared report file.
        assertFalse(file.exists());
    }

    @Test public void sidebarMovesOpensAndReturnsAndBackReopensTheHomeMenu() throws Exception {
        settingsFromHome();
        Activity settings = host.front();
        // Left moves focus to the sidebar on Playlists; Up there keeps it on Playlists, the first
        // entry.
        host.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(host.screen().contains("> Playlists"));
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(host.screen().contains("> Playlists"));
        // Six steps down reach Optimisation, whose description shows beside it.
        for (int i = 0; i < 6; i++) host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.screen().contains("> Optimisation"));
        assertTrue(host.screen().contains("Choisissez votre connexion."));
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertTrue(host.screen().contains("> Vider le cache d’images"));
        host.click("Actualiser les catalogues");
        assertTrue(host.untilShown("Actualisation terminée", 20000));
        // The first Back returns focus to the sidebar entry; the second leaves Réglages for the
        // home screen.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.screen().contains("> Optimisation"));
        host.key(KeyEvent.KEYCODE_BACK);

        assertTrue(host.front() instanceof HomeActivity);
        // Réglages sets a result asking home to reopen its menu and noting the refresh, so home
        // shows the menu entry and its recently added row.
        Intent result = shadowOf(settings).getResultIntent();
        assertTrue(result.getBooleanExtra("open_navigation", false));
        assertTrue(result.getBooleanExtra("catalog_updated", false));
        assertTrue(host.screen().contains("⚙   Réglages"));
        assertTrue(host.screen().contains("Ajoutés récemment — Films"));
    }
}
