/*
 * Checks the player activity as reached by the intents the home screen and the guide send: resume
 * and history bookkeeping, portal links, track choices, replay, error screens, plus direct checks
 * of LivePlaybackRecovery, PlaybackWaitFeedback and timeshift URLs. play() builds the intent and
 * start() launches it, then waits until the ExoPlayer is ready, using LiveTest's helpers to reach
 * the private player. Progress lives in the "library" preferences under
 * "progress:<scope>:<type>:<id>", with the scope taken from the saved playlist. Tests seed that
 * key before starting and read it back after leaving.
 */
package net.elrelia.xtream;

import static net.elrelia.xtream.LiveTest.player;
import static net.elrelia.xtream.LiveTest.ready;
import static net.elrelia.xtream.LiveTest.uri;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Tracks;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;

import stubs.StandIns;

/** Jobs 36, 40, 41 and 42: the player reached by the intents that the home screen and the guide send. */
public class PlayerTest extends Stage {
    /** The intent that HomeActivity.play sends for a row (or GuideActivity.launch for a channel). */
    static Intent play(String type, String id, String title) throws Exception {
        // The row is what the player stores in history; container_extension matches the "mp4"
        // extension extra.
        JSONObject row = new JSONObject().put("stream_id", id).put("name", title).put("container_extension", "mp4");
        return new Intent(context(), PlayerActivity.class).putExtra("id", id).putExtra("title", title).putExtra("type", type)
            .putExtra("extension", "mp4").putExtra("history_row", row.toString());
    }

    Activity start(Intent intent) {
        Activity player = host.start(intent);
        // Launching alone is not enough: tests act only once the player reports STATE_READY.
        assertTrue(host.screen(), host.until(() -> ready(player), 20000));
        return player;
    }

    @Test public void aFilmResumesSeeksPausesAndFeedsTheHistory() throws Exception {
        String scope = PlaylistStore.scope(saved(xtream("Salon", StandIns.USER, StandIns.PASSWORD)));
        // 600_000 ms of saved progress is 10:00, which the screen must show as the resumed
        // position.
        context().getSharedPreferences("library", 0).edit().putLong("progress:" + scope + ":movie:201", 600_000).apply();
        Activity film = start(play("movie", "201", "Le Phare des Brumes"));
        assertTrue(host.screen(), host.screen().contains("LECTURE") && host.screen().matches("(?s).*10:0\\d / 1:36:4\\d.*"));
        long resumed = player(film).getCurrentPosition();
        // The resumed position may have advanced a little while buffering, so up to 5 s past 10:00
        // is allowed.
        assertTrue(resumed + "", resumed >= 600_000 && resumed < 605_000);
        host.click("+30 s");
        host.click("−10 s");
        long moved = player(film).getCurrentPosition();
        // +30 s then −10 s nets +20 s, with 5 s of tolerance for playback moving on.
        assertTrue(moved + "", moved >= resumed + 20_000 && moved < resumed + 25_000);
        host.click("Ⅱ Pause");
        assertFalse(player(film).getPlayWhenReady());
        assertTrue(host.screen(), host.screen().contains("▶ Lecture"));
        for (int i = 0; i < 2 && host.front() == film; i++) host.key(KeyEvent.KEYCODE_BACK);
        // With nothing behind the player, leaving it leaves no front activity.
        assertTrue(host.front() == null);
        long saved = context().getSharedPreferences("library", 0).getLong("progress:" + scope + ":movie:201", 0);
        // Progress is saved on leaving, at or a little past the last known position.
        assertTrue(saved + "", saved >= moved && saved < moved + 5_000);
        List<JSONObject> history = WatchHistory.recent(context(), "movie");
        assertEquals("201", Session.id(history.get(0)));
        // The newest movie history row is this film, carrying the saved position as "_position".
        assertEquals(saved, history.get(0).getLong("_position"));
    }

    @Test public void anEpisodeStoppedNearItsEndStartsOverNextTime() throws Exception {
        String scope = PlaylistStore.scope(saved(xtream("Salon", StandIns.USER, StandIns.PASSWORD)));
        // Progress is seeded 15 s short of 45 minutes, so +30 s takes playback past that point.
        context().getSharedPreferences("library", 0).edit().putLong("progress:" + scope + ":series:301101", 45 * 60_000 - 15_000).apply();
        Activity episode = start(play("series", "301101", "Les Gardiens du Port - S01E01"));
        host.click("+30 s");
        for (int i = 0; i < 2 && host.front() == episode; i++) host.key(KeyEvent.KEYCODE_BACK);
        // The key reads 0 rather than the −1 default: progress is reset, not removed, and no
        // series history is kept.
        assertEquals(0, context().getSharedPreferences("library", 0).getLong("progress:" + scope + ":series:301101", -1));
        assertTrue(WatchHistory.recent(context(), "series").isEmpty());
    }

    @Test public void aPortalFilmPlaysFromTheLinkThePortalCreatesForIt() throws Exception {
        // The film is the first row of the portal catalogue's first movie page.
        JSONObject film = XtreamClient.fromProfile(saved(portal("Box", StandIns.MAC))).catalogPage("movie", null, 1, null).rows.get(0);
        Activity player = start(new Intent(context(), PlayerActivity.class).putExtra("id", Session.id(film)).putExtra("title", Session.name(film))
            .putExtra("type", "movie").putExtra("extension", "mp4").putExtra("history_row", film.toString()));
        // The portal link under /play/movie.php names the stream as id plus extension, 201.mp4.
        assertTrue(uri(player), uri(player).startsWith(servers.linkUrl() + "/play/movie.php?") && uri(player).contains("&stream=201.mp4&"));
    }

    @Test public void theAudioAndSubtitleChoicesSetThePlayersTrackSelection() throws Exception {
        saved(xtream("Salon", StandIns.USER, StandIns.PASSWORD));
        Activity film = start(play("movie", "203", "Les Ailes de Papier"));
        host.click("Sous-titres");
        assertTrue(host.screen(), host.screen().contains("Désactiver les sous-titres"));
        host.click("Désactiver les sous-titres");
        // Turning subtitles off disables the text track type in the track selection and closes the
        // menu.
        assertTrue(player(film).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertFalse(host.screen(), host.screen().contains("Désactiver les sous-titres"));
        // The stream's one audio track, unnamed and of no language, is offered as "Piste 1"; choosing
        // it sets an override for its group, which the player then plays.
        host.click("Audio");
        assertTrue(host.screen(), host.screen().contains("Automatique") && host.screen().contains("Piste 1"));
        host.click("Piste 1");
        Tracks.Group audio = player(film).getCurrentTracks().getGroups().stream().filter(group -> group.getType() == C.TRACK_TYPE_AUDIO).findFirst().get();
        assertEquals(MimeTypes.AUDIO_MPEG, audio.getTrackFormat(0).sampleMimeType);
        // The override for the audio group selects track index 0 only.
        assertEquals(List.of(0), player(film).getTrackSelectionParameters().overrides.get(audio.getMediaTrackGroup()).trackIndices);
        assertTrue(host.until(() -> player(film).getCurrentTracks().isTypeSelected(C.TRACK_TYPE_AUDIO) && ready(film), 5000));
        host.click("Audio");
        host.click("Automatique");
        // "Automatique" clears every override and leaves audio enabled.
        assertTrue(player(film).getTrackSelectionParameters().overrides.isEmpty());
        assertFalse(player(film).getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_AUDIO));
    }

    @Test public void aReplayPlaysTheServersTimeshiftOfAPastProgramme() throws Exception {
        saved(xtream("Salon", StandIns.USER, StandIns.PASSWORD));
        // Now is rounded down to a half hour, then one hour earlier: at 14:47 the start is 13:30,
        // a programme fully in the past.
        long start = System.currentTimeMillis() / 1_800_000 * 1_800_000 - 3_600_000;
        Activity replay = start(play("live", "101", "Loomi Info").putExtra("extension", "m3u8")
            .putExtra("replay_start", start).putExtra("replay_minutes", 30).putExtra("replay_zone", "Europe/Paris"));
        SimpleDateFormat paris = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.ROOT);
        paris.setTimeZone(TimeZone.getTimeZone("Europe/Paris"));
        // Timeshift URLs carry the duration in minutes and the start formatted in the server's
        // zone as yyyy-MM-dd:HH-mm, ending in <id>.ts.
        assertEquals(servers.xtreamUrl() + "/timeshift/demo/soleil%2042%2B/30/" + paris.format(start) + "/101.ts", uri(replay));
        String screen = host.screen();
        // A replay is labelled RATTRAPAGE, keeps seeking, and has no next-channel control.
        assertTrue(screen, screen.contains("RATTRAPAGE") && screen.contains("+30 s") && !screen.contains("Chaîne ›"));
        host.click("Guide TV");
        // "Guide TV" in a replay closes the player instead of opening the mini guide.
        assertTrue(host.front() == null);
    }

    @Test public void aChannelThatCannotPlayShowsTheErrorAndRetry() throws Exception {
        saved(xtream("Salon", StandIns.USER, StandIns.PASSWORD));
        // Channel 999 is not known to the server, so playback fails.
        Activity live = host.start(play("live", "999", "Chaîne disparue"));
        assertTrue(host.screen(), host.untilShown("Lecture indisponible pour le moment.", 20000) && host.screen().contains("Réessayer"));
        host.click("Réessayer");
        // Retry runs again and fails again, showing the same notice with the player error set.
        assertTrue(host.screen(), host.until(() -> player(live).getPlayerError() != null && host.screen().contains("Lecture indisponible"), 20000));
    }

    @Test public void aPortalChannelWithoutItsCommandAsksToReopenIt() throws Exception {
        saved(portal("Box", StandIns.MAC));
        // The portal intent's history_row lacks the portal command, so the link cannot be created.
        host.start(play("live", "101", "Loomi Info"));
        assertTrue(host.screen(), host.untilShown("Impossible d’ouvrir cette chaîne.", 20000) && host.screen().contains("Réessayer"));
    }

    @Test public void recoveryRejoinsTheLiveEdgeTwiceThenAgainAfterThirtySecondsOfPlay() {
        LivePlaybackRecovery recovery = new LivePlaybackRecovery();
        int behind = PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW;
        // Recovery happens only with the first flag true, the second false and the
        // behind-live-window code; other combinations or an HTTP status error are refused.
        assertFalse(recovery.shouldRecover(false, false, behind, 0));
        assertFalse(recovery.shouldRecover(true, true, behind, 0));
        assertFalse(recovery.shouldRecover(true, false, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS, 0));
        assertTrue(recovery.shouldRecover(true, false, behind, 0));
        // The first recovery waits 1_000 ms.
        assertEquals(1_000, recovery.retryDelayMs());
        assertFalse(recovery.shouldRefreshManifest(true, false, true, false, 403, 0));
        // A 403 leads to a manifest refresh only when the fourth flag is true; that second attempt
        // waits 3_000 ms.
        assertTrue(recovery.shouldRefreshManifest(true, false, true, true, 403, 0));
        assertEquals(3_000, recovery.retryDelayMs());
        // After two attempts a third is refused until enough play is observed.
        assertFalse(recovery.shouldRecover(true, false, behind, 0));
        recovery.observe(true, 10_000);
        recovery.observe(true, 39_999);
        // By 39_999 only 29_999 ms have passed since the observation at 10_000, short of thirty
        // seconds, so recovery is still refused.
        assertFalse(recovery.shouldRecover(true, false, behind, 39_999));
        recovery.observe(true, 40_000);
        recovery.observe(true, 70_000);
        // After further play observed up to 70_000, recovery is allowed again.
        assertTrue(recovery.shouldRecover(true, false, behind, 70_000));
    }

    @Test public void theWaitNoticeComesAfterFiveSecondsAndTheRetryAfterAMinute() {
        PlaybackWaitFeedback wait = new PlaybackWaitFeedback();
        assertEquals(PlaybackWaitFeedback.HIDDEN, wait.update(true, 1_000));
        // Waiting since the first call, the notice turns DELAYED by 6_000 and PROLONGED by 61_000.
        assertEquals(PlaybackWaitFeedback.DELAYED, wait.update(true, 6_000));
        assertEquals(PlaybackWaitFeedback.PROLONGED, wait.update(true, 61_000));
        assertEquals(PlaybackWaitFeedback.HIDDEN, wait.update(false, 61_500));
        // A false update resets the wait, so waiting again from 62_000 starts hidden.
        assertEquals(PlaybackWaitFeedback.HIDDEN, wait.update(true, 62_000));
    }

    @Test public void timeshiftUrlsUseTheServersZoneAndRefuseImpossibleTimes() {
        XtreamClient client = new XtreamClient("http://tv.example:8080/", "demo", "soleil 42+");
        // 01:30 UTC on the day Paris moves to summer time is 03:30 there.
        assertEquals("http://tv.example:8080/timeshift/demo/soleil%2042%2B/90/2024-03-31:03-30/101.ts",
            client.timeshiftUrl("101", 1_711_848_600_000L, 90, "Europe/Paris"));
        // A duration of 0 minutes is refused, and so is 10_081, one more than the 10_080 minutes
        // of seven days.
        assertThrows(IllegalArgumentException.class, () -> client.timeshiftUrl("101", 1_711_848_600_000L, 0, "Europe/Paris"));
        assertThrows(IllegalArgumentException.class, () -> client.timeshiftUrl("101", 1_711_848_600_000L, 10_081, "Europe/Paris"));
        // An id holding a path such as "../101" is refused instead of being put into the URL.
        assertThrows(IllegalArgumentException.class, () -> client.timeshiftUrl("../101", 1_711_848_600_000L, 30, "Europe/Paris"));
    }
}
