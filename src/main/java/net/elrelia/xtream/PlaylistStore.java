/*
 * Keeps the saved playlists as an "items" array in CredentialStore under "playlists", each with an
 * "_id". A connection is identified by its scope, a SHA-256 hex digest of either the Stalker
 * portal base and normalized MAC or the server and user. When no list is stored, all() migrates
 * the single current credential set into a one-item list. save() updates an entry found by id or
 * scope, refuses a second entry with the same scope, and writes the whole list. remove() drops one
 * id, and recordAccount() merges account details only into an exact stored match. The
 * read-modify-write methods lock on the class, so their updates do not interleave.
 */
package net.elrelia.xtream;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaylistStore {
    static String scope(JSONObject credentials) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder key = new StringBuilder();
        // Stalker connections are keyed by portal base and MAC, others by "server|user"; the
        // password is left out, so changing it keeps the scope. Missing fields go in as empty
        // strings.
        byte[] hash = digest.digest((
                "stalker".equals(credentials.optString("connection_type"))
                ? "stalker|" + StalkerClient.portalBase(credentials.optString("server"))
                        + "|" + StalkerClient.normalizeMac(credentials.optString("mac"))
                : credentials.optString("server") + "|" +
                        credentials.optString("user")).getBytes(StandardCharsets.UTF_8));
        // Two lowercase hex digits per byte make a 64-character key.
        for (byte value : hash) key.append(String.format("%02x", value));
        return key.toString();
    }

    static synchronized JSONArray all(Context context) throws Exception {
        JSONObject store = CredentialStore.read(context, "playlists");
        if (store != null && store.optJSONArray("items") != null)
            return new JSONArray(store.getJSONArray("items").toString());
        JSONObject current = CredentialStore.load(context);
        JSONArray migrated = new JSONArray();
        if (current != null && current.has("server")) {
            JSONObject item = new JSONObject(current.toString());
            // A migrated entry keeps its own _id or takes its scope hash, which is the same
            // fallback activeId() uses.
            item.put("_id", item.optString("_id", scope(item)));
            if (!item.has("name")) item.put("name", "Ma playlist");
            migrated.put(item);
        }
        return migrated;
    }

    static String activeId(Context context) throws Exception {
        JSONObject current = CredentialStore.load(context);
        // Returns an empty string when no credentials are stored, so it matches no saved id.
        return current == null ? "" : current.optString("_id", scope(current));
    }

    static synchronized JSONObject save(
            Context context,
            JSONObject credentials,
            boolean activate
    ) throws Exception {
        JSONArray existing = all(context);
        JSONObject next = new JSONObject(credentials.toString());
        String id = next.optString("_id");
        JSONObject previous = null;
        // An entry matches on the same id, or on the same scope when the incoming object has no
        // id; it then takes that entry's id, so re-adding a connection updates it. If several
        // match, the last one wins.
        for (int i = 0; i < existing.length(); i++) {
            JSONObject item = existing.getJSONObject(i);
            if (item.optString("_id").equals(id)
                    || id.isEmpty() && scope(item).equals(scope(next))) {
                previous = item;
                if (id.isEmpty()) id = item.optString("_id");
            }
        }
        // Nothing matched, so the entry is new and gets a random UUID.
        if (id.isEmpty()) id = UUID.randomUUID().toString();
        next.put("_id", id);
        // An incoming name wins; otherwise the previous entry's name is kept, or "Ma playlist" is
        // used.
        if (!next.has("name"))
            next.put("name", previous == null ? "Ma playlist"
                    : previous.optString("name", "Ma playlist"));
        JSONArray items = new JSONArray();
        boolean replaced = false;
        for (int i = 0; i < existing.length(); i++) {
            JSONObject item = existing.getJSONObject(i);
            if (item.optString("_id").equals(id)) {
                items.put(next);
                replaced = true;
            } else if (scope(item).equals(scope(next))) {
                throw new IllegalArgumentException(
                        "Cette connexion est déjà enregistrée dans une autre playlist.");
            } else {
                items.put(item);
            }
        }
        if (!replaced) items.put(next);
        CredentialStore.write(context, next, items, activate);
        return next;
    }

    static synchronized void remove(Context context, String id) throws Exception {
        // Read before the write, so removing the active playlist passes true to
        // CredentialStore.write.
        boolean wasActive = activeId(context).equals(id);
        JSONArray existing = all(context);
        JSONArray items = new JSONArray();
        for (int i = 0; i < existing.length(); i++)
            if (!existing.getJSONObject(i).optString("_id").equals(id))
                items.put(existing.getJSONObject(i));
        CredentialStore.write(context, null, items, wasActive);
    }

    static JSONObject recordAccount(
            Context context,
            JSONObject loginCredentials,
            JSONObject enrichedCredentials
    ) throws Exception {
        synchronized (PlaylistStore.class) {
            JSONArray existing = all(context);
            for (int index = 0; index < existing.length(); index++) {
                JSONObject stored = existing.getJSONObject(index);
                // Id, scope and password must all match the login, so a login made with
                // credentials that have since been edited changes nothing.
                if (stored.optString("_id")
                        .equals(loginCredentials.optString("_id"))
                        && scope(stored).equals(scope(loginCredentials))
                        && stored.optString("password")
                        .equals(loginCredentials.optString("password"))) {
                    JSONObject changed = PlaylistExpiry.withAccount(stored,
                            enrichedCredentials);
                    // The entry stays active only if it was active already; null is returned below
                    // when nothing matched.
                    return save(context, changed, activeId(context)
                            .equals(stored.optString("_id")));
                }
            }
            return null;
        }
    }
}
