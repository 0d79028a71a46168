/*
 * Exercises the playlists, live-format and optimisation pages of Réglages against the servers from
 * the shared stage. Most tests seed the store through settings(), which saves extra playlists as
 * inactive and one as active, then sets Session.client and Session.scope before starting
 * SettingsActivity. They then act through the host with clicks, typed text and remote keys.
 * Results are read back from the screen text, PlaylistStore and CredentialStore, the home cache,
 * the search index, the activity result and the player. fill() and retype() mimic remote entry,
 * moving down field by field or deleting character by character.
 */
package net.elrelia.xtream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.StandIns;

/** Jobs 3 to 13: the playlists in Réglages, the live format and the optimisation tools. */
public class SettingsTest extends Stage {
    /**
     * Upper bound in milliseconds for every wait here, since logins and refreshes reach the
     * servers over the network.
     */
    private static final long WAIT = 20000;

    /** Réglages as the home menu opens it, with this playlist restored as MainActivity does. */
    private JSONObject settings(JSONObject active, JSONObject... others) throws Exception {
        // Extra playlists are saved first with false, so they are stored without becoming the
        // active one.
        for (JSONObject other : others) PlaylistStore.save(context(), other, false);
        JSONObject saved = saved(active);
        // Without these two, Réglages would open with no session, the case
        // withoutASessionOptimisationOnlyClearsImages tests.
        Session.client = XtreamClient.fromProfile(saved);
        Session.scope = PlaylistStore.scope(saved);
        host.start(new Intent(context(), SettingsActivity.class));
        return saved;
    }

    private JSONObject demo() throws Exception { return xtream("Salon", StandIns.USER, StandIns.PASSWORD); }

    /**
     * Fails with the whole screen text in the message, so a missing label can be seen.
     */
    private void shows(String text) { assertTrue("no « " + text + " »:\n" + host.screen(), host.untilShown(text, WAIT)); }

    /** Types each value into the focused field, then moves down to the next one. */
    private void fill(String... values) {
        // Each value must be accepted by the focused field; Down then moves to the next field, so
        // the values must follow the form's order.
        for (String value : values) { assertTrue(host.type(value)); host.key(KeyEvent.KEYCODE_DPAD_DOWN); }
    }

    /** Empties the focused field with the remote's keys and types the text. */
    private void retype(String text) {
        // Moves the cursor to the end first, so each DEL removes the character before it until the
        // field is empty.
        host.key(KeyEvent.KEYCODE_MOVE_END);
        EditText field = (EditText) host.front().getCurrentFocus();
        while (field.length() > 0) host.key(KeyEvent.KEYCODE_DEL);
        host.type(text);
    }

    private void addXtream(String name, String user, String password) {
        host.click("＋ Ajouter une playlist");
        // The form's order is name, server URL, user name, password.
        fill(name, servers.xtreamUrl(), user, password);
        host.click("Enregistrer");
    }

    private static JSONArray playlists() throws Exception { return PlaylistStore.all(context()); }

    private static JSONObject playlist(String name) throws Exception {
        JSONArray all = playlists();
        // Returns the first playlist with that name, or null when none matches.
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).optString("name").equals(name)) return all.getJSONObject(i);
        return null;
    }

    @Test public void addsAnXtreamPlaylistOnceTheServerAcceptsTheLogin() throws Exception {
        settings(demo());
        host.click("＋ Ajouter une playlist");
        fill("Chambre", servers.xtreamUrl(), StandIns.UNLIMITED_USER, StandIns.UNLIMITED_PASSWORD);
        // The visibility toggle's label flips to Masquer, and the save still works afterwards.
        host.click("[Afficher le mot de passe saisi]");
        shows("[Masquer le mot de passe saisi]");
        host.click("Enregistrer");
        shows("Playlist ajoutée");
        shows("PLAYLIST ENREGISTRÉE");
        shows("Sans expiration");
        JSONObject added = playlist("Chambre");
        assertEquals(StandIns.UNLIMITED_USER, added.getString("user"));
        assertEquals(StandIns.UNLIMITED_PASSWORD, added.getString("password"));
        // Adding a playlist leaves the active one unchanged.
        assertEquals("Salon", CredentialStore.load(context()).getString("name"));
    }

    @Test public void refusesAWrongPasswordAnExpiredAccountAndADuplicate() throws Exception {
        settings(demo());
        // Each refused attempt keeps the form open with its message; Annuler closes it before the
        // next try.
        addXtream("Faux", StandIns.USER, "faux");
        shows("Identifiants refusés par le serveur.");
        host.click("Annuler");
        addXtream("Ancien", StandIns.EXPIRED_USER, StandIns.EXPIRED_PASSWORD);
        shows("Abonnement inactif ou expiré.");
        host.click("Annuler");
        // These are the same server and credentials as the active Salon playlist, so this one is
        // refused as a duplicate.
        addXtream("Double", StandIns.USER, StandIns.PASSWORD);
        shows("Cette connexion est déjà enregistrée dans une autre playlist.");
        // None of the three was stored, so only Salon remains.
        assertEquals(1, playlists().length());
    }

    @Test public void addsAMacPortalPlaylistWhoseMacThePortalAllows() throws Exception {
        settings(demo());
        host.click("＋ Ajouter une playlist");
        host.type("Bureau");
        // After the type switch, Down reaches the name field, still holding Bureau, and a second
        // Down reaches the server field.
        host.click("Portail MAC");
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Bureau", ((EditText) host.front().getCurrentFocus()).getText().toString());
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        fill(servers.portalUrl());
        // Focus is now on the MAC field, prefilled with a generated address: the fixed 00:1A:79
        // prefix, then three upper-case hex bytes.
        String generated = ((EditText) host.front().getCurrentFocus()).getText().toString();
        assertTrue(generated, generated.matches("00:1A:79(:[0-9A-F]{2}){3}"));
        // Générer replaces it with a new address with the same prefix.
        host.click("Générer");
        shows("00:1A:79:");
        assertNotEquals(generated, ((EditText) host.front().getCurrentFocus()).getText().toString());
        host.click("Enregistrer");
        // The portal refuses the generated MAC, so nothing is saved and Annuler closes the form.
        shows("Accès au portail refusé. Vérifiez la MAC et les paramètres de votre compte.");
        host.click("Annuler");
        host.click("＋ Ajouter une playlist");
        host.click("Portail MAC");
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        fill("Bureau", servers.portalUrl());
        // The allowed MAC is typed in lower case and stored upper-case, as a later assertion
        // checks.
        retype(StandIns.MAC.toLowerCase());
        host.click("Enregistrer");
        shows("Playlist ajoutée");
        JSONObject added = playlist("Bureau");
        assertEquals("stalker", added.getString("connection_type"));
        assertEquals(StandIns.MAC, added.getString("mac"));
        assertEquals(servers.portalUrl(), added.getString("server"));
        assertEquals(2, playlists().length());
    }

    @Test public void cardsRecheckTheExpiryAfterSixHoursAndDetailsRevealThePassword() throws Exception {
        // Récente was checked one hour ago and Ancienne seven hours ago, past the six-hour limit;
        // both carry the same cached expiry.
        long hour = 3_600_000L, checked = System.currentTimeMillis() - hour;
        settings(portal("Salon", StandIns.MAC),
            xtream("Ancienne", StandIns.UNLIMITED_USER, StandIns.UNLIMITED_PASSWORD).put("_account_checked", checked - 6 * hour)
                .put("_expiry_known", true).put("_expires_at", "1000036000"),
            xtream("Récente", StandIns.USER, StandIns.PASSWORD).put("_account_checked", checked)
                .put("_expiry_known", true).put("_expires_at", "1000036000"));
        // Ancienne is rechecked and its account reports no expiry, while Récente keeps the cached
        // date and its check time stays unchanged.
        shows("Expiration : Sans expiration");
        host.pass(1000);
        assertTrue(host.screen().contains("Expiration : 9 sept. 2001"));
        assertEquals(checked, playlist("Récente").getLong("_account_checked"));
        host.click("[Playlist : Récente]");
        shows("PLAYLIST ENREGISTRÉE");
        shows(servers.xtreamUrl());
        shows("9 sept. 2001");
        // The details page masks the password until Afficher is clicked.
        shows("••••••••");
        host.click("[Afficher le mot de passe]");
        shows(StandIns.PASSWORD);
        host.click("[Masquer le mot de passe]");
        shows("••••••••");
    }

    @Test public void renamingAPlaylistSavesWithoutALogin() throws Exception {
        // The portal now refuses this MAC: a rename must not need it.
        settings(demo(), portal("Bureau", StandIns.BLOCKED_MAC));
        host.click("[Playlist : Bureau]");
        host.click("[Modifier la playlist]");
        // Appends to the name; only the name changes, so no login is attempted and the blocked MAC
        // is kept.
        host.type(" 2");
        host.click("Enregistrer");
        shows("Playlist enregistrée");
        assertEquals(StandIns.BLOCKED_MAC, playlist("Bureau 2").getString("mac"));
    }

    @Test public void aServerChangedAcrossATypeSwitchIsVerifiedAndCancelledWhole() throws Exception {
        settings(demo(), xtream("Chambre", StandIns.UNLIMITED_USER, StandIns.UNLIMITED_PASSWORD));
        host.click("[Playlist : Chambre]");
        host.click("[Modifier la playlist]");
        // Down moves from the name field to the server field.
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        retype("http://127.0.0.1:9");
        // Switching to the portal type and back keeps the changed server, so the save still treats
        // it as changed and checks it.
        host.click("Portail MAC");
        host.click("Xtream Codes");
        host.click("Enregistrer");
        // Port 9 refuses at once, so the login's refusal, not the passing « Vérification… », shows the check ran.
        shows(XtreamClient.CONNECTION_ERROR);
        assertFalse(host.screen(), host.screen().contains("Playlist enregistrée"));
        // Cancelling drops the whole edit: neither the card nor the store keeps the refused
        // server.
        host.click("Annuler");
        shows("PLAYLIST ENREGISTRÉE");
        assertFalse(host.screen(), host.screen().contains("127.0.0.1:9"));
        assertEquals(servers.xtreamUrl(), playlist("Chambre").getString("server"));
    }

    @Test public void editingTheActivePlaylistFromThePreparationReconnects() throws Exception {
        // The active playlist's server refuses at once, so the launch stops at the preparation
        // step with a retry.
        saved(xtream("Salon", StandIns.USER, StandIns.PASSWORD).put("server", "http://127.0.0.1:9"));
        host.launcher();
        shows("Réessayer");
        // Retour from the failed preparation opens the edit form for that playlist.
        host.click("Retour");
        shows("Modifier la playlist");
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        retype(servers.xtreamUrl());
        host.click("Enregistrer");
        // Saving the corrected server reconnects and opens home; the active profile and
        // Session.scope follow the new server.
        assertTrue(host.until(() -> host.front() instanceof HomeActivity && host.screen().contains("Ajoutées récemment"), WAIT));
        assertEquals(servers.xtreamUrl(), CredentialStore.load(context()).getString("server"));
        assertEquals(PlaylistStore.scope(CredentialStore.load(context())), Session.scope);
    }

    @Test public void activatingAnotherPlaylistRestartsHomeOnIt() throws Exception {
        settings(demo(), xtream("Chambre", StandIns.UNLIMITED_USER, StandIns.UNLIMITED_PASSWORD));
        Activity settings = host.front();
        host.click("[Playlist : Chambre]");
        host.click("[Activer cette playlist]");
        // Activation closes Réglages and restarts home on the chosen playlist, whose scope becomes
        // the session's.
        assertTrue(host.until(() -> host.front() instanceof HomeActivity, WAIT));
        assertTrue(settings.isDestroyed());
        JSONObject active = CredentialStore.load(context());
        assertEquals("Chambre", active.getString("name"));
        assertEquals(PlaylistStore.scope(active), Session.scope);
        assertTrue(host.untilShown("Ajoutées récemment", WAIT));
    }

    @Test public void anExpiredPlaylistIsNotActivated() throws Exception {
        settings(demo(), xtream("Ancien", StandIns.EXPIRED_USER, StandIns.EXPIRED_PASSWORD));
        host.click("[Playlist : Ancien]");
        host.click("[Activer cette playlist]");
        // The expired account is refused, so Réglages stays open and Salon stays active.
        shows("Abonnement inactif ou expiré.");
        assertTrue(host.front() instanceof SettingsActivity);
        assertEquals("Salon", CredentialStore.load(context()).getString("name"));
    }

    @Test public void testingTheConnectionShowsTheAccountOrWhyItFails() throws Exception {
        settings(demo(), xtream("Ancien", StandIns.EXPIRED_USER, StandIns.EXPIRED_PASSWORD));
        host.click("[Playlist : Salon]");
        host.click("[Tester la connexion]");
        shows("Connexion réussie");
        // The account details come from the server's reply; the check time is saved on the active
        // profile and its expiry date is shown.
        shows("Connexions : 0 / 2");
        JSONObject checked = CredentialStore.load(context());
        assertTrue(checked.getLong("_account_checked") > 0);
        shows(PlaylistExpiry.date(checked));
        // Back leaves the detail page so the list's other card can be opened.
        host.key(KeyEvent.KEYCODE_BACK);
        host.click("[Playlist : Ancien]");
        host.click("[Tester la connexion]");
        shows("Abonnement inactif ou expiré.");
    }

    @Test public void disconnectingForgetsTheActivePlaylistAndReturnsToTheStart() throws Exception {
        settings(demo());
        host.click("[Playlist : Salon]");
        host.click("[Autres options de la playlist]");
        host.click("Déconnecter cette playlist");
        shows("Déconnecter cette playlist ?");
        // The confirmation opens with Annuler focused.
        assertTrue(host.screen().contains("> Annuler"));
        host.click("Déconnecter");
        // After disconnecting, Réglages is shown again with Salon still listed but no longer
        // marked active, and the session client is dropped.
        assertTrue(host.until(() -> host.front() instanceof SettingsActivity && host.screen().contains("[Playlist : Salon]"), WAIT));
        assertFalse(host.screen().contains("ACTIVE"));
        assertNull(CredentialStore.load(context()));
        assertNull(Session.client);
        assertEquals(1, playlists().length());
    }

    @Test public void deletingAPlaylistAfterConfirmation() throws Exception {
        settings(demo(), xtream("Chambre", StandIns.UNLIMITED_USER, StandIns.UNLIMITED_PASSWORD));
        // From the Playlists entry, two Downs reach Salon, so one Up puts focus back on Chambre,
        // the card the long press opens.
        host.click("Playlists");
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.screen(), host.front().getCurrentFocus().getContentDescription().toString().endsWith("Salon"));
        host.key(KeyEvent.KEYCODE_DPAD_UP);
        host.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        shows("OPTIONS DE LA PLAYLIST");
        host.click("Supprimer cette playlist");
        host.click("Supprimer");
        // Deleting the inactive Chambre needs only the confirmation.
        assertTrue(host.until(() -> !host.screen().contains("Chambre"), WAIT));
        assertEquals(1, playlists().length());
        host.click("[Playlist : Salon]");
        host.click("[Autres options de la playlist]");
        host.click("Supprimer cette playlist");
        // Deleting the active playlist warns that it will be disconnected, then leads to the
        // first-run welcome with nothing saved.
        shows("La playlist active sera déconnectée.");
        host.click("Supprimer");
        shows("Bienvenue sur Loomi.");
        assertEquals(0, playlists().length());
        assertNull(CredentialStore.load(context()));
    }

    @Test public void refreshingTheActivePlaylistRebuildsItsCatalogues() throws Exception {
        JSONObject active = settings(demo());
        String scope = PlaylistStore.scope(active);
        Activity settings = host.front();
        long start = System.currentTimeMillis();
        host.click("[Playlist : Salon]");
        host.click("[Actualiser]");
        shows("Actualisation terminée");
        // The refresh rewrites the home cache for the active scope, with eight channels, and the
        // movie library under its own key.
        assertEquals(8, HomeCache.load(context(), scope).getJSONArray("channels").length());
        assertTrue(HomeCache.load(context(), scope + ":library:movie") != null);
        // Each kind's index row must be stamped at or after the refresh began, because the table
        // outlives earlier tests.
        for (String kind : new String[] {"movie", "series", "live"}) assertTrue(kind, indexedAt(scope, kind) >= start);
        // Three Backs close Réglages entirely, and the result it set tells the caller the
        // catalogue was updated.
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_BACK);
        assertNull(host.front());
        assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("catalog_updated", false));
    }

    /** When the search index last completed this scope and kind (it outlives a test). */
    private static long indexedAt(String scope, String kind) {
        try (Cursor row = SearchIndex.get(context()).getReadableDatabase()
                .rawQuery("SELECT updated FROM catalog_state WHERE scope=? AND kind=?", new String[] {scope, kind})) {
            // Returns 0 when the scope and kind have no row yet.
            return row.moveToFirst() ? row.getLong(0) : 0;
        }
    }

    @Test public void aRefreshThePortalRefusesIsReported() throws Exception {
        settings(portal("Bureau", StandIns.BLOCKED_MAC));
        host.click("[Playlist : Bureau]");
        host.click("[Actualiser]");
        // A refused refresh reports the failure and sets no activity result.
        shows("Actualisation interrompue · Réessayez");
        assertNull(shadowOf(host.front()).getResultIntent());
    }

    @Test public void theLiveFormatCyclesAndThePlayerUsesIt() throws Exception {
        settings(demo());
        host.click("Lecture");
        // Each click moves the format one step: M3U8, TS, MP4, then back to M3U8, ending here on
        // TS.
        shows("Format du direct : M3U8 · Recommandé");
        host.click("Format du direct : M3U8 · Recommandé");
        shows("Format du direct : TS");
        host.click("Format du direct : TS");
        shows("Format du direct : MP4");
        host.click("Format du direct : MP4");
        shows("Format du direct : M3U8 · Recommandé");
        host.click("Format du direct : M3U8 · Recommandé");
        shows("Format du direct : TS");
        // The intent asks for m3u8, but the URL played ends in .ts, so the saved setting decides
        // the format.
        host.start(new Intent(context(), PlayerActivity.class).putExtra("id", "101").putExtra("type", "live")
            .putExtra("extension", "m3u8").putExtra("title", "Loomi Info"));
        assertTrue(playing(), playing().endsWith("/101.ts"));
    }

    private String playing() {
        View view = host.front().getWindow().getDecorView();
        // Walks down from the decor view, entering the first child that is a ViewGroup at each
        // level, until it meets the PlayerView; the walk only ever follows that first branch.
        while (!(view instanceof PlayerView)) {
            ViewGroup group = (ViewGroup) view; view = null;
            for (int i = 0; i < group.getChildCount() && view == null; i++) if (group.getChildAt(i) instanceof ViewGroup) view = group.getChildAt(i);
        }
        return ((PlayerView) view).getPlayer().getCurrentMediaItem().localConfiguration.uri.toString();
    }

    @Test public void optimisationShowsAndClearsTheImageCacheAndChecksTheConnection() throws Exception {
        home();
        // home() may return while the catalogue is still being prepared, and the page measures the
        // caches once, as it opens: the home's pictures must have come in first.
        assertTrue(host.screen(), host.until(() -> ArtworkCache.memoryBytes() > 0, WAIT));
        host.key(KeyEvent.KEYCODE_BACK);
        host.click("⚙   Réglages");
        host.click("Optimisation");
        // Waits until the sizes are computed and the image cache no longer reads 0 B.
        assertTrue(host.screen(), host.until(() -> !host.screen().contains("Calcul…") && !host.screen().contains("  0 B"), WAIT));
        host.click("Vider le cache d’images");
        shows("Cache d’images nettoyé");
        // After clearing, a size of 0 B is shown.
        assertTrue(host.screen().contains("  0 B"));
        host.click("Vérifier la connexion");
        shows("Connexion réussie");
        // With a session, both the check and the refresh report success.
        host.click("Actualiser les catalogues");
        shows("Actualisation terminée");
    }

    @Test public void withoutASessionOptimisationOnlyClearsImages() throws Exception {
        // The playlist is saved but not put in Session, so Réglages opens with no client.
        saved(demo());
        host.start(new Intent(context(), SettingsActivity.class));
        host.click("Optimisation");
        host.click("Vérifier la connexion");
        host.click("Actualiser les catalogues");
        // The check and refresh find no session, so after a second the page still shows its note,
        // and only clearing images reports a result.
        host.pass(1000);
        assertTrue(host.screen().contains("Vos playlists, favoris et historiques sont conservés."));
        host.click("Vider le cache d’images");
        shows("Cache d’images nettoyé");
    }
}
