package net.elrelia.xtream;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps each record as JSON text in the private "credentials" preferences: the active profile
 * under "active" and the playlists as {"items":[...]} under "playlists".
 */
final class CredentialStore {
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("credentials", Context.MODE_PRIVATE);
    }

    /**
     * Returns the active profile, or null when none is set. Stored text that does not parse
     * throws.
     */
    static synchronized JSONObject load(Context context) throws JSONException {
        return read(context, "active");
    }

    static synchronized JSONObject read(Context context, String record) throws JSONException {
        String text = preferences(context).getString(record, null);
        return text == null ? null : new JSONObject(text);
    }

    static synchronized void save(Context context, JSONObject profile) throws IOException {
        commit(preferences(context).edit().putString("active", profile.toString()));
    }

    /**
     * Stores the items and, when activate is set, the active profile in one commit. A null active
     * profile then removes the current one.
     */
    static synchronized void write(
            Context context,
            JSONObject active,
            JSONArray items,
            boolean activate
    ) throws JSONException, IOException {
        SharedPreferences.Editor editor = preferences(context).edit()
                .putString("playlists", new JSONObject().put("items", items).toString());
        if (activate) {
            if (active == null) editor.remove("active");
            else editor.putString("active", active.toString());
        }
        commit(editor);
    }

    /** Removes only the active profile; the playlists stay. */
    static synchronized void forgetActive(Context context) throws IOException {
        commit(preferences(context).edit().remove("active"));
    }

    /** Erases every record, the playlists included. */
    static synchronized void clear(Context context) {
        preferences(context).edit().clear().commit();
    }

    private static void commit(SharedPreferences.Editor editor) throws IOException {
        if (!editor.commit()) throw new IOException("Enregistrement des identifiants impossible.");
    }
}
