/*
 * Collects catalog rows in one pass into per-category previews of up to 12 rows, per-category
 * counts, and a uniform random sample of 40 rows used as heroes. snapshot then emits the groups in
 * the server's category order, followed by any categories the server did not list.
 */
package net.elrelia.xtream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LibraryCatalog {
    final Random random;
    private int total;
    final Map<String, List<JSONObject>> previews = new LinkedHashMap<>();
    final Map<String, Integer> counts = new HashMap<>();
    final List<JSONObject> randomTitles = new ArrayList<>();

    LibraryCatalog(Random random) {
        this.random = random;
    }

    /**
     * Rows with no category_id go into the "" category.
     */
    void add(JSONObject row) {
        String category = row.optString("category_id", "");
        List<JSONObject> sample = previews.get(category);
        if (sample == null) {
            sample = new ArrayList<>();
            previews.put(category, sample);
        }
        if (sample.size() < 12) sample.add(row);
        counts.put(category, counts.containsKey(category) ? counts.get(category) + 1 : 1);

        total++;
        // Reservoir sampling: the first 40 rows fill the sample, and row n then replaces a random
        // slot with probability 40/n. For example, the 100th row is kept if nextInt(100) < 40.
        if (randomTitles.size() < 40) {
            randomTitles.add(row);
            return;
        }
        int replacement = random.nextInt(total);
        if (replacement < 40) randomTitles.set(replacement, row);
    }

    JSONObject snapshot(JSONArray categories) throws Exception {
        JSONArray groups = new JSONArray();
        Set<String> known = new HashSet<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.optJSONObject(i);
            if (category == null) continue;
            String id = category.optString("category_id");
            known.add(id);
            // Listed categories that received no rows are left out.
            if (previews.containsKey(id))
                groups.put(group(id, category.optString("category_name", "Catégorie")));
        }
        // previews is insertion-ordered, so unlisted categories appear in the order their first
        // row arrived.
        for (String id : previews.keySet()) {
            if (!known.contains(id)) groups.put(group(id, "Autres titres"));
        }
        // Shuffles the sample in place, so the hero order changes on each snapshot.
        Collections.shuffle(randomTitles, random);
        return new JSONObject()
                .put("groups", groups)
                .put("heroes", new JSONArray(randomTitles));
    }

    private JSONObject group(String id, String name) throws Exception {
        return new JSONObject()
                .put("category_id", id)
                .put("category_name", name)
                .put("count", counts.get(id))
                .put("items", new JSONArray(previews.get(id)));
    }
}
