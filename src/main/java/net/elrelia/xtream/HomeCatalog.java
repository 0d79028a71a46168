/*
 * Helpers that turn raw catalog rows into home-screen content: picking the newest rows, cleaning
 * titles for search, formatting years and runtimes, and linking local rows to external metadata.
 * MatchIndex indexes a local catalog by external id and by a normalized name, and records each
 * row's year. A metadata object is then matched by exact id first, then by title with a year
 * check. enriched copies a matched row and adds underscore-prefixed display fields, and artwork
 * reads those fields first.
 */
package net.elrelia.xtream;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeCatalog {
    /**
     * Sorts a copy of the array's objects by timestamp, newest first, and returns at most limit
     * rows. Entries that are not objects are skipped. limit must not be negative, or subList
     * throws. The result is copied out of subList so it does not depend on the sorted list.
     */
    static List<JSONObject> newest(JSONArray data, int limit) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            JSONObject o = data.optJSONObject(i);
            if (o != null) out.add(o);
        }
        Collections.sort(out, (a, b) -> Long.compare(timestamp(b), timestamp(a)));
        return new ArrayList<>(out.subList(0, Math.min(limit, out.size())));
    }

    static long timestamp(JSONObject o) {
        // Uses "added" and falls back to "last_modified". Rows with neither get 0, so they sort
        // last in newest.
        return o.optLong("added", o.optLong("last_modified", 0));
    }

    static String year(String text) {
        // Returns the first standalone four-digit year from 1900 to 2099, or "" when there is
        // none.
        Matcher m = Pattern.compile("\\b(19\\d{2}|20\\d{2})\\b").matcher(text);
        return m.find() ? m.group() : "";
    }

    static String durationLabel(JSONObject info) {
        long seconds = info.optLong("duration_secs", 0);
        // A missing or non-positive duration_secs falls back to parsing "duration" as H:M:S or
        // M:S. A part that does not parse leaves seconds unchanged, so runtime is tried next.
        if (seconds <= 0) {
            String duration = info.optString("duration", "").trim();
            try {
                String[] parts = duration.split(":");
                if (parts.length == 3) {
                    seconds = Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60
                            + Long.parseLong(parts[2]);
                } else if (parts.length == 2) {
                    seconds = Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1]);
                }
            } catch (NumberFormatException ignored) {
            }
        }

        // Rounds to the nearest minute, with a floor of 1. Otherwise runtime is taken as minutes
        // already. For example "1:05:30" is 3930 s, (3930+30)/60 = 66, which gives "1 h 6 min".
        long minutes = seconds > 0 ? Math.max(1, (seconds + 30) / 60)
                : info.optLong("runtime", 0);
        if (minutes <= 0) return "";
        return minutes >= 60
                ? (minutes / 60) + " h" + (minutes % 60 > 0 ? " " + (minutes % 60) + " min" : "")
                : minutes + " min";
    }

    static String searchTitle(String title) {
        String value = title.trim();
        String tags = "fr|qc|vf|vff|vostfr|en|eng|ar|ara|es|esp|pt|por|de|ger|it|tr|multi";
        String leading = "(?i)^(?:\\[(?:" + tags + ")\\]|\\|(?:" + tags + ")\\||(?:"
                + tags + ")\\s*[|:–-])\\s*";
        // Strips up to three stacked language tags such as "[VF]", "|FR|" or "FR - ". "FR - Dune
        // 4K (2021)" becomes "Dune 4K (2021)", and the next step gives "Dune".
        for (int i = 0; i < 3; i++) value = value.replaceFirst(leading, "").trim();
        return value.replaceAll("(?i)\\b(?:4k|uhd|fhd|1080p|720p|2160p|vostfr|vff|multi)\\b", " ")
                .replaceFirst("\\s*[\\[(](?:19|20)\\d{2}[\\])]\\s*$", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    static String normalized(String name) {
        // Removes accents, a leading tag, years and quality words, then every non-alphanumeric
        // character. "Amélie (2001) FHD" becomes "amelie".
        return Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("^\\|?(fr|qc|vf|vostfr|en|multi)\\s*[|:-]\\s*", "")
                .replaceAll("\\b(19\\d{2}|20\\d{2}|4k|uhd|fhd|hd|1080p|720p|2160p|vf|vostfr|multi)\\b", "")
                .replaceAll("[^a-z0-9]", "");
    }

    static JSONObject match(JSONObject meta, List<JSONObject> catalog, boolean series) {
        // Each call indexes the whole catalog again. A MatchIndex can be kept and reused for
        // repeated lookups.
        return new MatchIndex(catalog).match(meta, series);
    }

    static final class MatchIndex {
        private final Map<String, JSONObject> byId = new HashMap<>();
        private final Map<String, List<JSONObject>> byName = new HashMap<>();
        private final IdentityHashMap<JSONObject, String> years = new IdentityHashMap<>();

        MatchIndex(List<JSONObject> catalog) {
            for (JSONObject local : catalog) {
                String id = local.optString("tmdb", local.optString("tmdb_id", ""));
                // Rows with an empty id are never indexed. If several rows share an id, the first
                // one wins.
                if (!id.isEmpty() && !byId.containsKey(id)) byId.put(id, local);
                String name = Session.name(local);
                String normalized = normalized(name);
                if (!normalized.isEmpty())
                    byName.computeIfAbsent(normalized, value -> new ArrayList<>()).add(local);
                String y = year(name);
                if (y.isEmpty()) y = year(local.optString("year", local.optString("releaseDate", "")));
                // Keyed by object identity, so two rows with equal JSON still keep their own year.
                years.put(local, y);
            }
        }

        JSONObject match(JSONObject meta, boolean series) {
            // A metadata object without an id looks up "", which is never a key, so matching falls
            // through to names.
            JSONObject exact = byId.get(meta.optString("id"));
            if (exact != null) return exact;
            String title = normalized(meta.optString(series ? "name" : "title"));
            String original = normalized(meta.optString(series ? "original_name" : "original_title"));
            String expected = year(meta.optString(series ? "first_air_date" : "release_date"));
            List<JSONObject> candidates = new ArrayList<>();
            if (byName.containsKey(title)) candidates.addAll(byName.get(title));
            if (!original.equals(title) && byName.containsKey(original))
                candidates.addAll(byName.get(original));
            JSONObject candidate = null;
            for (JSONObject local : candidates) {
                String y = years.get(local);
                // A year that is unknown on either side does not exclude a candidate.
                if (!y.isEmpty() && !expected.isEmpty() && !y.equals(expected)) continue;
                // A second acceptable candidate makes the match ambiguous, so the method returns
                // null rather than guessing.
                if (candidate != null) return null;
                candidate = local;
            }
            return candidate;
        }
    }

    static String artwork(JSONObject row) {
        String backdrop = row.optString("_backdrop", "");
        // _backdrop is set by enriched, so the metadata image takes priority over the row's own
        // backdrop_path and the generic image.
        if (!backdrop.isEmpty()) return backdrop;
        JSONArray arr = row.optJSONArray("backdrop_path");
        if (arr != null && arr.length() > 0) return arr.optString(0);
        return Session.image(row);
    }

    static JSONObject enriched(JSONObject local, JSONObject meta, boolean series)
            throws JSONException {
        // The row is deep-copied through its JSON text, so the caller's local object is not
        // modified.
        JSONObject o = new JSONObject(local.toString());
        o.put("_title", meta.optString(series ? "name" : "title", Session.name(local)));
        o.put("_plot", meta.optString("overview"));
        o.put("_year", year(meta.optString(series ? "first_air_date" : "release_date")));
        o.put("_rating", meta.optDouble("vote_average", 0));
        String backdropPath = meta.optString("backdrop_path", "");
        // Also rejects the literal text "null", which optString can return for a JSON null value.
        if (!backdropPath.isEmpty() && !backdropPath.equals("null"))
            o.put("_backdrop", "https://image.tmdb.org/t/p/w1280" + backdropPath);
        o.put("_tmdb", meta.optString("id"));
        return o;
    }
}
