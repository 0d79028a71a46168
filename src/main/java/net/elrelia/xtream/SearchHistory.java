/*
 * Keeps short lists of recent search queries in SharedPreferences as JSON arrays, one list per
 * scope, type and category, newest first and at most six entries. record checks the query and
 * writes through save. save reloads the list with load, drops entries that are equal after
 * SearchIndex.normalize, and puts the new query first. clear removes either one list or every list
 * of a scope.
 */
package net.elrelia.xtream;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

final class SearchHistory {
    /**
     * A null type or category becomes "all", so a call with both null addresses the scope-wide
     * list, such as search-history:S:all:all.
     */
    private static String key(String scope, String type, String category) {
        return "search-history:" + scope + ":" +
                (type == null ? "all" : type) + ":" +
                (category == null ? "all" : category);
    }

    static List<String> load(
            SharedPreferences preferences,
            String scope,
            String type,
            String category
    ) {
        List<String> result = new ArrayList<>();
        try {
            JSONArray stored = new JSONArray(preferences.getString(
                    key(scope, type, category),
                    "[]"
            ));
            // Reads at most the first six stored entries and drops entries that are blank after
            // trimming. Stored text that cannot be parsed yields an empty list.
            for (int i = 0; i < Math.min(6, stored.length()); i++) {
                String value = stored.optString(i).trim();
                if (!value.isEmpty()) result.add(value);
            }
        } catch (Exception ignored) {}
        return result;
    }

    static void record(
            SharedPreferences preferences,
            String scope,
            String type,
            String category,
            String query
    ) {
        String clean = query.trim();
        // Queries shorter than 2 or longer than 160 characters after trimming are not stored.
        if (clean.length() < 2 || clean.length() > 160) return;
        save(preferences, scope, type, category, clean);
        // A typed search is also copied into the scope-wide list. When type is null, only one list
        // is written.
        if (type != null) {
            save(preferences, scope, null, null, clean);
        }
    }

    private static void save(
            SharedPreferences preferences,
            String scope,
            String type,
            String category,
            String clean
    ) {
        List<String> values = load(preferences, scope, type, category);
        String normalized = SearchIndex.normalize(clean);
        Iterator<String> iterator = values.iterator();
        while (iterator.hasNext()) {
            // Removes earlier entries that differ only in case, accents or punctuation. For
            // example, recording "Élan" removes "elan" and puts "Élan" at the top.
            if (SearchIndex.normalize(iterator.next()).equals(normalized)) {
                iterator.remove();
            }
        }
        values.add(0, clean);
        if (values.size() > 6) values = new ArrayList<>(values.subList(0, 6));
        preferences.edit()
                .putString(key(scope, type, category), new JSONArray(values).toString())
                .apply();
    }

    static void clear(
            SharedPreferences preferences,
            String scope,
            String type,
            String category
    ) {
        SharedPreferences.Editor editor = preferences.edit();
        // A null type removes every list of the scope, typed and untyped, and ignores category.
        // Otherwise only the one exact list is removed.
        if (type == null) {
            String prefix = "search-history:" + scope + ":";
            for (String preferenceKey : preferences.getAll().keySet()) {
                if (preferenceKey.startsWith(prefix)) editor.remove(preferenceKey);
            }
        } else {
            editor.remove(key(scope, type, category));
        }
        editor.apply();
    }
}
