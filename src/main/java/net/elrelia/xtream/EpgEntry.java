package net.elrelia.xtream;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** One programme of an epg_listings array. start and end are epoch milliseconds. */
final class EpgEntry {
    final long start, end;
    final String title, description;

    private EpgEntry(long start, long end, String title, String description) {
        this.start = start;
        this.end = end;
        this.title = title;
        this.description = description;
    }

    /**
     * Sorted by start. Entries whose end is not after their start are left out. A null array
     * gives an empty list.
     */
    static List<EpgEntry> parse(JSONArray listings) {
        List<EpgEntry> entries = new ArrayList<>();
        if (listings == null) return entries;
        for (int i = 0; i < listings.length(); i++) {
            JSONObject item = listings.optJSONObject(i);
            if (item == null) continue;
            long start = item.optLong("start_timestamp") * 1000;
            long end = item.optLong("stop_timestamp") * 1000;
            if (end > start) entries.add(new EpgEntry(start, end,
                    text(item.optString("title")), text(item.optString("description"))));
        }
        Collections.sort(entries, (a, b) -> Long.compare(a.start, b.start));
        return entries;
    }

    /** Base64 text as UTF-8, or the value as received when it does not decode. */
    private static String text(String value) {
        // Android's decoder skips characters outside the alphabet, so plain text is kept as it is.
        if (!value.matches("[A-Za-z0-9+/=\\s]*")) return value;
        try {
            return new String(Base64.decode(value, Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return value;
        }
    }

    /**
     * True when the channel archives (tv_archive 1), the programme has begun and it started no
     * more than tv_archive_duration days ago.
     */
    boolean replay(JSONObject channel, long now) {
        return channel.optInt("tv_archive") == 1 && start <= now
                && now - start <= channel.optLong("tv_archive_duration") * 24 * 60 * 60_000L;
    }
}
