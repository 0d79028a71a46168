/*
 * Holds process-wide state shared between screens: the current client, the scope and the live
 * list. It also provides helpers that read an entry's id, name and image, falling back to other
 * fields when one is missing. clear resets all of this, starting with LivePlayerHandoff.
 */
package net.elrelia.xtream;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class Session {
    static XtreamClient client;
    static String scope = "";
    static List<JSONObject> live = new ArrayList<>();

    static String id(JSONObject o) { return o.optString("stream_id", o.optString("series_id", o.optString("id", ""))); }
    static String name(JSONObject o) { return o.optString("name", o.optString("title", "Sans titre")); }
    static String image(JSONObject o) { return o.optString("stream_icon", o.optString("cover", "")); }
    static String key(String type, JSONObject o) { return scope + ":" + type + ":" + id(o); }

    static void clear() {
        LivePlayerHandoff.clear();
        client = null;
        live.clear();
        scope = "";
    }
}
