/*
 * Covers what a launch from the launcher leads to. A saved playlist restores the session and opens
 * home with the startup intro requested. No playlist opens the onboarding Réglages form, whose
 * login must pass on the server before anything is stored. An unusable saved playlist opens
 * Réglages on its card with a message.
 */
package net.elrelia.xtream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

import stubs.StandIns;

/** Jobs 1 and 2: the launch restores the saved playlist, or opens the first-run form. */
public class StartTest extends Stage {
    @Test public void launchRestoresTheSavedPlaylistAndOpensHomeWithTheIntro() throws Exception {
        home();
        // Home was started with the intro flag, and the session scope is the one derived from the
        // saved profile.
        assertTrue(host.front().getIntent().getBooleanExtra("startup_intro", false));
        assertEquals(PlaylistStore.scope(xtream("Salon", StandIns.USER, StandIns.PASSWORD)), Session.scope);
    }

    private void firstRun() {
        host.launcher();
        // With nothing saved, the launch ends on Réglages in onboarding mode, showing the welcome.
        assertTrue(host.until(() -> host.front() instanceof SettingsActivity && host.screen().contains("Bienvenue sur Loomi."), 20000));
        assertTrue(host.front().getIntent().getBooleanExtra("onboarding", false));
    }

    private void key(int code, int times) { for (int i = 0; i < times; i++) host.key(code); }

    @Test public void firstRunChecksTheTypedAccountThenOpensHome() throws Exception {
        firstRun();
        // From the first field, Down reaches the server, then the user name, then the password.
        key(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        host.type(servers.xtreamUrl());
        key(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        host.type(StandIns.USER);
        key(KeyEvent.KEYCODE_DPAD_DOWN, 1);
        host.type("faux");
        host.click("Se connecter");
        assertTrue(host.untilShown("Identifiants refusés par le serveur.", 20000));
        // A refused login stores no playlist.
        assertEquals(0, PlaylistStore.all(context()).length());
        // Back to the password field with the remote, then the right password.
        key(KeyEvent.KEYCODE_DPAD_DOWN, 4);
        EditText password = (EditText) host.front().getCurrentFocus();
        key(KeyEvent.KEYCODE_MOVE_END, 1);
        // One DEL per character, after moving to the end, empties the field.
        key(KeyEvent.KEYCODE_DEL, password.length());
        host.type(StandIns.PASSWORD);
        host.click("Se connecter");
        assertTrue(host.until(() -> host.front() instanceof HomeActivity && host.screen().contains("Ajoutées récemment"), 20000));
        JSONObject active = CredentialStore.load(context());
        // The name field was left empty, so the playlist is saved under the default name.
        assertEquals("Ma playlist", active.getString("name"));
        assertEquals(PlaylistStore.scope(active), Session.scope);
    }

    @Test public void firstRunBackOrQuitLeavesTheApp() {
        firstRun();
        // On the first-run form, Back and Quitter each finish the app, leaving no activity in
        // front.
        host.key(KeyEvent.KEYCODE_BACK);
        assertNull(host.front());
        firstRun();
        host.click("Quitter");
        assertNull(host.front());
    }

    @Test public void anUnusableSavedPlaylistOpensThePlaylistsWithAMessage() throws Exception {
        // An ftp server address makes the saved playlist unusable.
        saved(xtream("Salon", StandIns.USER, StandIns.PASSWORD).put("server", "ftp://exemple.fr"));
        host.launcher();
        assertTrue(host.until(() -> host.front() instanceof SettingsActivity
            && host.screen().contains("La playlist enregistrée est indisponible. Vérifiez sa connexion dans les réglages."), 20000));
        assertTrue(host.screen().contains("[Playlist : Salon]"));
    }
}
