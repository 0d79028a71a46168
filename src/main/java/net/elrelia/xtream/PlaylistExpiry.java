/*
 * Records account expiry on a copy of a playlist profile and renders it as a French label that
 * tells apart never checked, not reported, no expiry and a real date.
 */
package net.elrelia.xtream;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/** Expiry tracking and French date rendering for playlist profiles. */
final class PlaylistExpiry {
    static JSONObject withAccount(JSONObject profile, JSONObject account) throws JSONException {
        // The copy is made through a string round-trip, so the caller's profile is left unchanged.
        JSONObject updated = new JSONObject(profile.toString());
        JSONObject info = account.optJSONObject("user_info");
        // The fields change only when user_info is present; a JSON null exp_date is stored as an
        // empty string.
        if (info != null) updated.put("_expiry_known", info.has("exp_date"))
                .put("_expires_at", info.isNull("exp_date") ? "" : info.optString("exp_date", ""))
                .put("_account_checked", System.currentTimeMillis());
        return updated;
    }

    static String date(JSONObject profile) {
        if (profile.optLong("_account_checked") == 0L) return "À vérifier";
        if (!profile.optBoolean("_expiry_known")) return "Non communiquée";
        String raw = profile.optString("_expires_at", "");
        if (raw.isEmpty() || raw.equals("null") || raw.equals("0")) return "Sans expiration";
        try {
            long seconds = Long.parseLong(raw);
            // The upper bound is Long.MAX_VALUE divided by 1000, so multiplying by 1000 cannot
            // overflow; text that does not parse gets the same label.
            if (seconds <= 0 || seconds > 9_223_372_036_854_775L) return "Non communiquée";
            return new SimpleDateFormat("d MMM yyyy", Locale.CANADA_FRENCH).format(new Date(seconds * 1_000L));
        } catch (Exception ignored) { return "Non communiquée"; }
    }
}
