package net.elrelia.xtream;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home and library data per key, one JSON file each in the cache directory. Every call reads or
 * writes the file, so load always returns a fresh copy.
 */
final class HomeCache {
    private static File file(Context context, String key) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(key.getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        for (byte b : digest) name.append(String.format(Locale.ROOT, "%02x", b));
        return new File(new File(context.getCacheDir(), "home-v1"), name + ".json");
    }

    /** Returns null when nothing is saved under the key or the file cannot be read. */
    static synchronized JSONObject load(Context context, String key) {
        try (InputStream input = new FileInputStream(file(context, key));
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Replaces the whole entry with a copy of data stamped with "saved", the time of the save.
     */
    static synchronized void save(Context context, String key, JSONObject data) throws Exception {
        write(file(context, key),
                new JSONObject(data.toString()).put("saved", System.currentTimeMillis()));
    }

    /**
     * Each non-empty list becomes the scope's hero list, marked as ranked. "metadataSaved" is
     * stamped even when both lists are empty.
     */
    static synchronized void saveTrends(
            Context context,
            String scope,
            List<JSONObject> films,
            List<JSONObject> series
    ) throws Exception {
        JSONObject data = load(context, scope);
        if (data == null) data = new JSONObject();
        if (!films.isEmpty()) data.put("filmHero", new JSONArray(films)).put("filmRanked", true);
        if (!series.isEmpty())
            data.put("seriesHero", new JSONArray(series)).put("seriesRanked", true);
        write(file(context, scope), data.put("metadataSaved", System.currentTimeMillis()));
    }

    private static void write(File target, JSONObject data) throws Exception {
        target.getParentFile().mkdirs();
        try (OutputStream output = new FileOutputStream(target)) {
            output.write(data.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
