/*
 * Drives the app through the host harness to check the TV guide, its group list, the channel
 * options and live playback in the player, and also runs direct checks of guide entry parsing and
 * portal link preparation. guide() saves a playlist, launches the app, waits for the home screen
 * to settle, then opens the guide with Back, Down and OK. watch() presses OK on the focused
 * channel and waits until the player's ExoPlayer is ready. Expected programme titles come from
 * onNow, which asks the test server's short guide, so assertions follow whatever it reports.
 * player, ready and uri read the activity's private "player" field and are reused by PlayerTest.
 */
package net.elrelia.xtream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.StandIns;

/** Jobs 33 to 39: the TV guide, its groups, preview and options, and live TV in the player. */
public class LiveTest extends Stage {
    /** From the launcher with the playlist saved: home, Back for the menu, then "TV en direct". */
    Activity guide(JSONObject playlist) throws Exception {
        // The playlist is stored before launch so the app starts already connected to it instead
        // of asking for one.
        saved(playlist);
        host.launcher();
        // Wait for the logo intro and the preparation overlay to go, as they take Back.
        assertTrue(host.screen(), host.until(() -> host.front() instanceof HomeActivity && host.screen().contains("Ajoutées récemment")
            && host.front().getWindow().getDecorView().findViewWithTag("startup-intro") == null
            && !host.screen().contains("Préparation de votre playlist"), 20000));
        // Back on home opens the main menu; Down then moves focus one item below the top entry
        // before OK opens it.
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // GuideActivity being in front is not enough: the guide counts as loaded only once channel
        // 101's current programme title is shown.
        assertTrue(host.screen(), host.until(() -> host.front() instanceof GuideActivity && host.screen().contains(onNow("101")), 20000));
        return host.front();
    }

    /** The title of the programme on the channel now, as the stand-in's short guide gives it. */
    static String onNow(String id) {
        // limit=1 asks for a single listing, the programme on now; the account is written out in
        // URL-encoded form rather than built from StandIns.
        try (InputStream in = new URL(servers.xtreamUrl() + "/player_api.php?username=demo&password=soleil%2042%2B&action=get_short_epg&limit=1&stream_id=" + id).openStream()) {
            // Titles arrive Base64-encoded and are decoded on the next line; any failure becomes
            // an AssertionError, so onNow can be called inside until() lambdas without checked
            // exceptions.
            String title = new JSONObject(new String(in.readAllBytes(), UTF_8)).getJSONArray("epg_listings").getJSONObject(0).getString("title");
            return new String(Base64.getDecoder().decode(title), UTF_8);
        } catch (Exception error) { throw new AssertionError(error); }
    }

    /**
     * The default case: the "Salon" Xtream playlist with the known test account.
     */
    Activity guide() throws Exception { return guide(xtream("Salon", StandIns.USER, StandIns.PASSWORD)); }

    /** OK on the focused channel of the guide, until its stream is ready in the player. */
    Activity watch() {
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // until() gives up after 20 s and returns false, so the assertion fails with the screen
        // dump as its message.
        assertTrue(host.screen(), host.until(() -> host.front() instanceof PlayerActivity && ready(host.front()), 20000));
        return host.front();
    }

    /** The activity's ExoPlayer, which the app does not expose. */
    static ExoPlayer player(Activity activity) { return (ExoPlayer) field(activity, "player"); }

    /**
     * The null check turns a player not yet created into "not ready" instead of a
     * NullPointerException while polling.
     */
    static boolean ready(Activity activity) { ExoPlayer player = player(activity); return player != null && player.getPlaybackState() == Player.STATE_READY; }

    /**
     * Reads the URI of the current media item's local configuration, so it assumes the player has
     * a media item set.
     */
    static String uri(Activity activity) { return player(activity).getCurrentMediaItem().localConfiguration.uri.toString(); }

    /** The first hour column of the guide's timeline. */
    String firstHour() {
        // The timeline's first hour label is the line right after the "CHAÎNES" header; null comes
        // back if the header is not on screen.
        String[] lines = host.screen().split("\n");
        for (int i = 0; i < lines.length - 1; i++) if (lines[i].trim().equals("CHAÎNES")) return lines[i + 1].trim();
        return null;
    }

    @Test public void guideShowsTheGroupChannelsAndTheirProgrammesAndMovesInTime() throws Exception {
        guide();
        // Each row's programmes come in on their own.
        String next = onNow("102");
        // The wait's result is not asserted here; the assertion below reports the screen if
        // channel 102's programme never arrived.
        host.until(() -> host.screen().contains(next), 10000);
        String screen = host.screen();
        // "> " marks the focused line, so channel 01 must hold focus; "1–3 / 3" is the row counter
        // for the three channels of the group.
        assertTrue(screen, screen.contains("Infos") && screen.contains("> 01   Loomi Info  ◷") && screen.contains("03   Région Direct"));
        assertTrue(screen, screen.contains(next) && screen.contains("1–3 / 3"));
        String first = firstHour();
        // Right is pressed until the first hour label changes, at most 12 times, so the test finds
        // the first press that scrolls the timeline.
        for (int i = 0; i < 12 && first.equals(firstHour()); i++) host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
        // Adding a day before the modulo handles midnight: from 23:30 to 01:00 gives (3_600_000 −
        // 84_600_000 + 86_400_000) % 86_400_000 = 5_400_000 ms, the 90 minutes expected for one
        // scroll.
        assertEquals(90 * 60_000L, (hour.parse(firstHour()).getTime() - hour.parse(first).getTime() + 86_400_000L) % 86_400_000L);
    }

    @Test public void backOpensTheGroupsWhoseChoiceIsKeptAndBackAgainReturnsToTheMenu() throws Exception {
        guide();
        // From the guide, Back opens the group list instead of leaving the guide.
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.screen(), host.screen().contains("♥ Favoris") && host.screen().contains("Musique"));
        host.click("Sport");
        // Vélo TV has no guide data, so its row shows "Programme indisponible" instead of a title.
        assertTrue(host.screen(), host.until(() -> host.screen().contains("02   Vélo TV") && host.screen().contains("Programme indisponible"), 20000));
        // The first Back opens the groups again, the second returns to the menu with "Accueil"
        // focused.
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_BACK);
        assertTrue(host.screen(), host.front() instanceof HomeActivity && host.screen().contains("> ⌂   Accueil"));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // Reopening the guide lands on Stade Plus, showing the Sport group chosen earlier was
        // kept.
        assertTrue(host.screen(), host.until(() -> host.front() instanceof GuideActivity && host.screen().contains("01   Stade Plus"), 20000));
    }

    @Test public void okPlaysTheChannelFullScreenAndBackHandsItsPlayerToThePreview() throws Exception {
        Activity guide = guide();
        Activity full = watch();
        // Live streams use /live/<user>/<password>/<id>.m3u8 with the password percent-encoded.
        assertTrue(uri(full), uri(full).endsWith("/live/demo/soleil%2042%2B/101.m3u8"));
        assertTrue(host.screen(), host.until(() -> host.screen().contains("● DIRECT") && host.screen().contains(onNow("101")), 10000));
        ExoPlayer playing = player(full);
        // Back is pressed at most twice and stops once the player leaves the front, so the test
        // doesn't depend on how many presses the player consumes.
        for (int i = 0; i < 2 && host.front() == full; i++) host.key(KeyEvent.KEYCODE_BACK);
        assertSame(guide, host.front());
        // The guide holds the very same ExoPlayer instance: playback is handed over, not
        // restarted.
        assertSame(playing, player(guide));
        assertTrue(host.screen(), host.screen().contains("Loomi Info    ◷ Rattrapage disponible"));
        // Tapping the preview opens full screen again with that same instance, still ready.
        host.click("[Aperçu TV : ouvrir en plein écran]");
        assertSame(playing, player(host.front()));
        assertTrue(ready(host.front()));
    }

    @Test public void aMacPortalChannelPlaysFromTheLinkThePortalCreates() throws Exception {
        guide(portal("Box", StandIns.MAC));
        Activity full = watch();
        // For a portal, the stream URL is the link the portal created under /play/live.php, and no
        // player error may be set.
        assertTrue(uri(full), uri(full).startsWith(servers.linkUrl() + "/play/live.php?") && player(full).getPlayerError() == null);
        assertTrue(host.screen(), host.until(() -> host.screen().contains(onNow("101")), 10000));
        // The endless TS keeps playing: the position moves on and the player stays ready.
        long at = player(full).getCurrentPosition();
        // Two seconds pass so the position can move on a stream that never ends.
        host.pass(2000);
        assertTrue(player(full).getCurrentPosition() + " after " + at, ready(full) && player(full).getCurrentPosition() > at);
        // Back hands the channel to the guide's preview, whose tap opens it again full screen.
        ExoPlayer playing = player(full);
        for (int i = 0; i < 2 && host.front() == full; i++) host.key(KeyEvent.KEYCODE_BACK);
        host.click("[Aperçu TV : ouvrir en plein écran]");
        assertTrue(host.screen(), host.front() instanceof PlayerActivity && !host.screen().contains("Impossible"));
        assertSame(playing, player(host.front()));
    }

    @Test public void channelButtonsAndKeysZapAroundTheGroupAndTheGuidePreviewFollows() throws Exception {
        Activity guide = guide();
        Activity full = watch();
        // The controls hide while it plays; OK brings them back on Pause, and → OK is the next channel.
        assertTrue(host.screen(), host.until(() -> !host.screen().contains("Ⅱ Pause"), 10000));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // The first OK only brings back the controls with Pause focused; playback keeps going, as
        // getPlayWhenReady shows.
        assertTrue(host.screen(), host.screen().contains("> Ⅱ Pause") && player(full).getPlayWhenReady());
        host.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // Right moves focus to the next-channel control and OK switches from 101 to 102.
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.screen(), host.screen().contains("Cap Actu 24"));
        // From 102, up gives 103 and up again wraps round to 101; down then returns to 103, so
        // zapping cycles within the three channels of the group.
        host.key(KeyEvent.KEYCODE_CHANNEL_UP);
        host.key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(host.screen(), host.screen().contains("Loomi Info"));
        host.key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertTrue(host.until(() -> ready(full), 20000));
        assertTrue(uri(full), uri(full).endsWith("/103.m3u8") && host.screen().contains("Région Direct"));
        for (int i = 0; i < 2 && host.front() == full; i++) host.key(KeyEvent.KEYCODE_BACK);
        assertSame(guide, host.front());
        // Back in the guide, the focus and the preview follow the channel watched last.
        assertTrue(host.screen(), host.screen().contains("Région Direct") && player(guide) != null);
        // Back twice (groups, menu), then the guide again: its preview tunes the channel last watched.
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_BACK);
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.screen(), host.until(() -> host.front() instanceof GuideActivity && ready(host.front()), 20000));
        assertTrue(uri(host.front()), uri(host.front()).endsWith("/103.m3u8") && host.screen().contains("> 03   Région Direct"));
    }

    @Test public void withoutTheGuideTheChannelKeysLoadTheChannelsOfTheGroup() throws Exception {
        saved(xtream("Salon", StandIns.USER, StandIns.PASSWORD));
        // The player is started directly with no guide behind it; only history_row's category_id
        // "2" lets it find the group for channel zapping.
        Activity full = host.start(new Intent(context(), PlayerActivity.class).putExtra("id", "111").putExtra("type", "live")
            .putExtra("title", "Stade Plus").putExtra("history_row", new JSONObject().put("stream_id", "111").put("name", "Stade Plus").put("category_id", "2").toString()));
        assertTrue(host.until(() -> ready(full), 20000));
        host.key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertTrue(host.screen(), host.until(() -> host.screen().contains("Vélo TV") && ready(full), 20000));
        // Channel up from 111 plays 112, the next channel loaded for category 2.
        assertTrue(uri(full), uri(full).endsWith("/112.m3u8"));
    }

    @Test public void theMiniGuideListsTheGroupWithCurrentProgrammesAndPlaysTheChosenChannel() throws Exception {
        guide();
        Activity full = watch();
        // The mini guide opens over the player on the group of the channel playing.
        host.click("Guide TV");
        // Row 1 of 3 is the playing channel (●); the regex wants some row with a "HH:MM — HH:MM"
        // range followed by channel 103's current title.
        assertTrue(host.screen(), host.until(() -> host.screen().contains("1 / 3") && host.screen().contains("●  Loomi Info")
            && host.screen().matches("(?s).*\\d\\d:\\d\\d — \\d\\d:\\d\\d   " + onNow("103") + "\n.*"), 10000));
        host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.screen(), host.screen().contains("2 / 3"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        // OK on row 2 switches the same player to 102 and moves the ● mark.
        assertTrue(host.screen(), host.screen().contains("●  Cap Actu 24") && uri(full).endsWith("/102.m3u8"));
        // Back closes only the mini guide; the player activity stays in front.
        host.key(KeyEvent.KEYCODE_BACK);
        assertFalse(host.screen(), host.screen().contains("OK  Regarder"));
        assertSame(full, host.front());
    }

    @Test public void aLongPressOpensTheChannelOptionsForFavouritesAndTheRemoteHelp() throws Exception {
        guide();
        // A long OK press on the focused channel opens its options instead of playing it.
        host.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(host.screen(), host.screen().contains("CHAÎNE") && host.screen().contains("ⓘ  Guide d’utilisation"));
        host.click("♡  Ajouter aux favoris");
        // untilShown waits for the confirmation message; the ♥ mark then shows on the channel.
        assertTrue(host.screen(), host.untilShown("Chaîne ajoutée aux favoris", 5000) && host.screen().contains("♥"));
        host.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        host.click("ⓘ  Guide d’utilisation");
        assertTrue(host.screen(), host.screen().contains("Les gestes essentiels pour vous repérer à la manette."));
        // Nine Downs scroll through the help to its "Compris" button.
        for (int i = 0; i < 9; i++) host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(host.screen(), host.screen().contains("> Compris"));
        host.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(host.screen(), host.screen().contains("Guide d’utilisation"));
        // Back opens the groups, where the new favourite forms the "♥ Favoris" group of one
        // channel.
        host.key(KeyEvent.KEYCODE_BACK);
        host.click("♥ Favoris");
        assertTrue(host.screen(), host.until(() -> host.screen().contains("1–1 / 1") && host.screen().contains("01   Loomi Info"), 20000));
        host.longKey(KeyEvent.KEYCODE_DPAD_CENTER);
        // Channel search leaves the guide for HomeActivity, where the typed "cap" finds Cap Actu
        // 24.
        host.click("⌕  Rechercher une chaîne");
        host.type("cap");
        assertTrue(host.screen(), host.front() instanceof HomeActivity && host.untilShown("Cap Actu 24", 10000));
    }

    /**
     * The start time goes in as a string and the stop as a number, so parsing is checked on both
     * forms.
     */
    static JSONObject programme(long start, long stop, String title) throws Exception {
        return new JSONObject().put("start_timestamp", String.valueOf(start)).put("stop_timestamp", stop).put("title", title).put("description", "");
    }

    static String base64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(UTF_8)); }

    @Test public void guideEntriesAreDecodedSortedAndOpenToReplayWithinTheArchive() throws Exception {
        // Four inputs: a Base64 title from 7200 to 9000 s, a plain title from 3600 to 7200 s, a
        // zero-length programme, and a non-object; only two entries survive.
        List<EpgEntry> entries = EpgEntry.parse(new JSONArray().put(programme(7_200, 9_000, base64("Le Journal")))
            .put(programme(3_600, 7_200, "Météo des Régions")).put(programme(9_000, 9_000, base64("Vide"))).put("rien"));
        assertEquals(2, entries.size());
        // Entries come back sorted by start, plain titles stay as they are and Base64 ones are
        // decoded.
        assertEquals("Météo des Régions", entries.get(0).title);
        assertEquals("Le Journal", entries.get(1).title);
        // Timestamps in seconds become milliseconds: 7_200 gives 7_200_000.
        assertEquals(7_200_000, entries.get(1).start);
        assertTrue(EpgEntry.parse(null).isEmpty());
        EpgEntry weather = entries.get(0);
        // tv_archive "1" with tv_archive_duration "2" gives a two-day archive.
        JSONObject archived = new JSONObject().put("tv_archive", "1").put("tv_archive_duration", "2");
        long twoDays = 2 * 86_400_000L;
        // Replay opens at the programme start (3_600_000) and stays open through start plus two
        // days inclusive; 1 ms either side is refused.
        assertFalse(weather.replay(archived, 3_599_999));
        assertTrue(weather.replay(archived, 3_600_000) && weather.replay(archived, 3_600_000 + twoDays));
        assertFalse(weather.replay(archived, 3_600_001 + twoDays));
        // put() changes the same object, so with tv_archive set to "0" replay is refused even at
        // the start.
        assertFalse(weather.replay(archived.put("tv_archive", "0"), 3_600_000));
    }

    @Test public void aPortalLinkToThisMachineIsRefusedAndAGoodLinkServesOnce() throws Exception {
        // A one-element array lets the handler lambda read the link the loop sets.
        String[] link = {null};
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            // Handshake returns a token, get_profile a profile id, and any other action a command
            // "ffmpeg <link>" for the link under test.
            byte[] body = ("{\"js\":" + (query.contains("action=handshake") ? "{\"token\":\"T\"}" : query.contains("action=get_profile")
                ? "{\"id\":\"1\"}" : "{\"cmd\":\"ffmpeg " + link[0] + "\"}") + "}").getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        portal.start();
        try {
            StalkerClient client = new StalkerClient("http://127.0.0.1:" + portal.getAddress().getPort() + "/c/", StandIns.MAC);
            JSONObject channel = new JSONObject().put("stream_id", "101").put("_portal_cmd", "ffrt http://localhost/ch/101_");
            for (String refused : new String[] {"http://127.0.0.1:9/live.ts", "http://localhost:9/live.ts"}) {
                link[0] = refused;
                assertEquals("Lien vidéo du portail incompatible.", assertThrows(IOException.class, () -> client.prepare(channel, "live")).getMessage());
            }
            link[0] = "http://127.0.0.2:9/live.ts?play_token=1";
            client.prepare(channel, "live");
            // stream() hands out the prepared link once; a second call for the same channel throws
            // IllegalStateException.
            assertEquals(link[0], client.stream("live", "101"));
            assertThrows(IllegalStateException.class, () -> client.stream("live", "101"));
        } finally { portal.stop(0); }
    }
}
