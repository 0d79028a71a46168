package net.elrelia.xtream;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Host;
import stubs.StandIns;

/**
 * What the tests share: the stand-in servers (started once, on free ports), a fresh session and
 * the host that runs the app's activities.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Stage {
    static StandIns servers;
    protected Host host;

    @Before public void stage() throws Exception {
        if (servers == null) servers = StandIns.start(0, 0, 0, 0);
        servers.useTmdb();
        // Each test starts as a new process would: no session and no pictures held in memory.
        Session.clear();
        ArtworkCache.clear(context());
        host = new Host();
    }

    @After public void leave() { host.close(); Session.clear(); }

    protected static Context context() { return RuntimeEnvironment.getApplication(); }

    /** A field of the app's object that the app does not expose. */
    protected static Object field(Object owner, String name) {
        try {
            java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException error) { throw new AssertionError(error); }
    }

    /** An Xtream Codes playlist of the stand-in, as the playlist form saves it. */
    protected static JSONObject xtream(String name, String user, String password) throws Exception {
        return new JSONObject().put("name", name).put("server", servers.xtreamUrl()).put("user", user)
            .put("password", password).put("connection_type", "xtream");
    }

    /** A MAC portal playlist of the stand-in, as the playlist form saves it. */
    protected static JSONObject portal(String name, String mac) throws Exception {
        return new JSONObject().put("name", name).put("server", StalkerClient.portalBase(servers.portalUrl()) + "/c/")
            .put("mac", mac).put("connection_type", "stalker");
    }

    /** Saves the playlist as the active one, as the playlist form does after its login. */
    protected static JSONObject saved(JSONObject profile) throws Exception { return PlaylistStore.save(context(), profile, true); }

    /** Starts the app from the launcher with the demo account saved, and waits for the home screen. */
    protected Activity home() throws Exception {
        saved(xtream("Salon", StandIns.USER, StandIns.PASSWORD));
        host.launcher();
        if (!host.until(() -> host.front() instanceof HomeActivity && host.screen().contains("Ajoutées récemment"), 20000))
            throw new AssertionError("no home screen:\n" + host.screen());
        return host.front();
    }
}
