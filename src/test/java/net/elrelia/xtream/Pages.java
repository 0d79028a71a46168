package net.elrelia.xtream;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import org.json.JSONObject;

import stubs.StandIns;

/** What the home, library and search tests share: a ready home screen, the menu, direct starts. */
abstract class Pages extends Stage {
    /** The home screen once the intro has gone and the catalogue is shown. */
    protected Activity ready() throws Exception {
        home();
        wait("catalogue", () -> host.front().getWindow().getDecorView().findViewWithTag("startup-intro") == null
            && host.screen().contains("[Le Phare des Brumes]"));
        return host.front();
    }

    /** The line of the focused view of the top window, without its mark. */
    protected String focused() {
        String found = "";
        for (String line : host.screen().split("\n")) if (line.startsWith("> ")) found = line.substring(2);
        return found;
    }

    /** Opens the main menu with Back (unless it shows) and picks the item with the remote. */
    protected void menu(String item) {
        if (!host.screen().contains("Réglages\n")) host.key(KeyEvent.KEYCODE_BACK);
        for (int i = 0; i < 9 && !focused().endsWith(item); i++) host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue("no menu item " + item + ":\n" + host.screen(), focused().endsWith(item));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
    }

    /** Starts a page by its intent with the playlist's session, as the app does once connected. */
    protected Activity open(JSONObject playlist, Intent intent) throws Exception {
        saved(playlist);
        Session.client = XtreamClient.fromProfile(playlist);
        Session.scope = PlaylistStore.scope(playlist);
        return host.start(intent);
    }

    protected JSONObject demo() throws Exception { return xtream("Salon", StandIns.USER, StandIns.PASSWORD); }

    /** A playlist whose account the server does not know. */
    protected JSONObject broken() throws Exception { return xtream("Salon", "inconnu", "inconnu"); }

    protected Intent page() { return new Intent(context(), HomeActivity.class); }

    protected void wait(String what, java.util.function.BooleanSupplier condition) {
        assertTrue("no " + what + ":\n" + host.screen(), host.until(condition, 20000));
    }

    protected void shown(String text) { wait(text, () -> host.screen().contains(text)); }
}
