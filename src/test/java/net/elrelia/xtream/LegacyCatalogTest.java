/*
 * Drives the older MainActivity screens, reached through the legacy_catalog and browse extras. The
 * tests cover login, sections, categories, filtering, the channel dialog, favourites, settings and
 * the quit dialog. Most tests first log in with the demo account, either typed in or saved
 * beforehand. They then assert on screen counts such as "3 éléments" and on what was stored:
 * CredentialStore, PlaylistStore, the library preferences and the Session fields. Error cases
 * check both the message and that no credentials or client are left behind.
 */
package net.elrelia.xtream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubs.StandIns;

/** Job 43: the older MainActivity screens, reached by legacy_catalog and by browse. */
public class LegacyCatalogTest extends Stage {
    private static Intent legacy() { return new Intent(context(), MainActivity.class).putExtra("legacy_catalog", true); }

    /** The login form of the legacy screens, filled in with the remote and sent. */
    private void login(String server, String user, String password) {
        host.start(legacy());
        // Fills server, user and password in that order, moving down one field between them.
        host.type(server);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.type(user);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.type(password);
        host.click("Se connecter");
    }

    private static Intent browse(String kind, boolean favorites) {
        return new Intent(context(), MainActivity.class).putExtra("browse", kind).putExtra("favorites", favorites);
    }

    private static SharedPreferences library() { return context().getSharedPreferences("library", 0); }

    /** The legacy login with the demo account saved, connected: live TV, first category. */
    private void shell() throws Exception {
        // The account is saved first, so the form is already filled and one click connects; "3
        // éléments" is the first live category's count.
        saved(xtream("Salon", StandIns.USER, StandIns.PASSWORD));
        host.start(legacy());
        host.click("Se connecter");
        assertTrue(host.screen(), host.untilShown("3 éléments", 10000));
    }

    @Test public void loginConnectsThenSectionsCategoriesAndFilterLeadToTheTitle() throws Exception {
        login(servers.xtreamUrl(), StandIns.USER, StandIns.PASSWORD);
        assertTrue(host.untilShown("3 éléments", 10000));
        assertTrue(host.screen().contains("Loomi Info"));
        // A successful login stores the credentials with the typed user.
        assertEquals(StandIns.USER, CredentialStore.load(context()).getString("user"));
        // The same scope as the playlist of that account, so favourites and history are shared.
        assertEquals(PlaylistStore.scope(xtream("", StandIns.USER, StandIns.PASSWORD)), Session.scope);

        host.click("Sport");
        assertTrue(host.untilShown("2 éléments", 10000));
        assertTrue(host.screen().contains("Stade Plus"));
        // Choosing Sport replaces the list with that category's two channels.
        assertFalse(host.screen().contains("Loomi Info"));

        host.click("▣  Films");
        assertTrue(host.untilShown("16 éléments", 10000));
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // "MAR" matches "Marée Haute" and "Le Silence de Mars" without regard to case, narrowing
        // 16 films to 2.
        host.type("MAR");
        assertTrue(host.screen().contains("2 éléments"));
        assertTrue(host.screen().contains("Le Silence de Mars"));
        host.click("Marée Haute");
        // A film from the legacy grid opens its detail on HomeActivity, and Back returns to the
        // legacy screen.
        assertTrue(host.front() instanceof HomeActivity);
        assertTrue(host.untilShown("▶ Regarder", 10000));
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.front() instanceof MainActivity);
    }

    @Test public void loginRefusesABadAddressAndAnExpiredAccountAndKeepsNothing() throws Exception {
        login("ftp://127.0.0.1", StandIns.USER, StandIns.PASSWORD);
        assertTrue(host.screen().contains("Adresse invalide : utilisez http:// ou https:// suivi du serveur et du port."));

        host.close();
        login(servers.xtreamUrl(), StandIns.EXPIRED_USER, StandIns.EXPIRED_PASSWORD);
        assertTrue(host.untilShown("Abonnement inactif ou expiré.", 10000));
        assertNull(CredentialStore.load(context()));
        // An expired account leaves no stored credentials and no client in the session.
        assertNull(Session.client);
    }

    @Test public void savedCredentialsOnlyFillTheFormAndUnreadableOnesAreErased() throws Exception {
        saved(xtream("Salon", StandIns.USER, StandIns.PASSWORD));
        host.start(legacy());
        assertTrue(host.screen().contains(servers.xtreamUrl()));
        // Saved credentials only fill in the form: no connection starts until the user clicks.
        assertFalse(host.screen().contains("Connexion au serveur…"));

        host.close();
        // Writes a truncated JSON value as the active credentials, so it cannot be read back.
        context().getSharedPreferences("credentials", 0).edit().putString("active", "{\"server\":").commit();
        host.start(legacy());
        assertTrue(host.screen().contains("Connexion enregistrée indisponible. Saisissez vos identifiants."));
        // The unreadable entry is erased and the user is asked to type the credentials again.
        assertNull(CredentialStore.load(context()));
    }

    @Test public void channelDialogShowsTheGuideAndPlaysWithTheCategoryToZap() throws Exception {
        shell();
        host.click("Sport");
        assertTrue(host.untilShown("2 éléments", 10000));
        host.click("Vélo TV");
        host.click("Programme à venir");
        // A channel without guide data shows the server's empty-guide message.
        assertTrue(host.untilShown("Aucun programme fourni par le serveur.", 10000));
        host.click("Fermer");

        host.click("Stade Plus");
        host.click("Programme à venir");
        // Each programme line starts with an HH:MM:SS time and two spaces, followed by one of the
        // demo titles.
        assertTrue(host.until(() -> host.screen().matches("(?s).*\\d\\d:\\d\\d:\\d\\d  (Le Journal|Météo des Régions|Le Grand Débat"
            + "|Magazine Santé|Les Côtes Sauvages|Concert Acoustique|Les Aventures de Pilou) .*"), 10000));
        host.click("Fermer");

        host.click("Stade Plus");
        host.click("Regarder");
        assertTrue(host.front() instanceof PlayerActivity);
        assertEquals("111", host.front().getIntent().getStringExtra("id"));
        assertEquals("live", host.front().getIntent().getStringExtra("type"));
        List<String> zap = new ArrayList<>();
        for (JSONObject channel : Session.live) zap.add(Session.name(channel));
        // The zapping list is the clicked channel's category, in display order, not the whole live
        // list.
        assertEquals(List.of("Stade Plus", "Vélo TV"), zap);
    }

    @Test public void favouritesFromTheGridShowUnderFavorisAndThroughTheBrowseIntent() throws Exception {
        home();
        host.start(browse("movie", false));
        assertTrue(host.untilShown("16 éléments", 10000));
        // Two steps right and one down reach "Le Dernier Train pour Lyon", and a long press opens
        // its menu.
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.screen().contains("Le Dernier Train pour Lyon\n> ♡  Ajouter aux favoris"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.screen().contains("Ajouté aux favoris"));
        assertTrue(host.screen().contains("♥"));
        // The favourite is stored under "fav:", the scope, the kind and the stream id.
        assertTrue(library().contains("fav:" + Session.scope + ":movie:204"));

        host.click("★  Favoris");
        assertTrue(host.untilShown("1 éléments", 10000));
        assertTrue(host.screen().contains("Favoris · Films"));
        assertTrue(host.screen().contains("Le Dernier Train pour Lyon"));
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.front() instanceof HomeActivity);

        // browse with favorites set opens straight onto the favourite films.
        host.start(browse("movie", true));
        assertTrue(host.untilShown("1 éléments", 10000));
        assertTrue(host.screen().contains("Favoris · Films"));
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.untilShown("Aucun résultat dans cette sélection.", 10000));
        // Removing the only favourite empties the selection and deletes its stored key.
        assertFalse(library().contains("fav:" + Session.scope + ":movie:204"));
    }

    @Test public void settingsDialogSetsTheLiveFormatAndLogoutErasesTheCredentials() throws Exception {
        shell();
        host.click("⚙  Réglages");
        host.click("Format direct : m3u8");
        host.click("MPEG-TS (ts)");
        // The chosen live format is stored under live_format, and the button label reflects it
        // when settings reopen.
        assertEquals("ts", library().getString("live_format", null));
        host.click("⚙  Réglages");
        assertTrue(host.screen().contains("Format direct : ts"));
        host.click("Déconnexion et effacement des identifiants");
        assertNull(CredentialStore.load(context()));
        // Logout erases the credentials, every saved playlist and the session client, then shows
        // the empty login form.
        assertEquals(0, PlaylistStore.all(context()).length());
        assertNull(Session.client);
        assertTrue(host.screen().contains("Se connecter"));
        assertFalse(host.screen().contains("Playlists enregistrées"));
    }

    @Test public void backAsksBeforeQuitting() throws Exception {
        shell();
        host.key(KeyEvent.KEYCODE_BACK);
        host.click("Rester");
        assertTrue(host.front() instanceof MainActivity);
        host.key(KeyEvent.KEYCODE_BACK);
        // Back asks before quitting; Rester keeps the screen, while Quitter closes it and leaves
        // no activity in front.
        assertTrue(host.screen().contains("Quitter Loomi ?"));
        host.click("Quitter");
        assertNull(host.front());
    }
}
