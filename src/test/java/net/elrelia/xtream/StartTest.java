package net.elrelia.xtream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import stubs.StandIns;

/** Jobs 1 and 2: the launch restores the saved playlist, or opens the first-run form. */
public class StartTest extends Stage {
    @Test public void launchRestoresTheSavedPlaylistAndOpensHomeWithTheIntro() throws Exception {
        home();
        assertTrue(host.front().getIntent().getBooleanExtra("startup_intro", false));
        assertEquals(PlaylistStore.scope(xtream("Salon", StandIns.USER, StandIns.PASSWORD)), Session.scope);
    }
}
