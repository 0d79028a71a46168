/*
 * Keeps a bounded log of playback events in a file, one JSON object per line. Each public method
 * first calls ensureLoaded, which reads the file once into the in-memory deque. It then changes
 * the deque and copies the change to disk: a plain append when nothing was removed, or a full
 * rewrite through a temporary file when entries were dropped. Entries must fit three bounds at
 * once: age inside the retention window, entry count, and total UTF-8 bytes including newlines.
 * The oldest entries are removed first. Every public method is synchronized, so the deque, the
 * byte total and the loaded flag change under one lock.
 */
package net.elrelia.xtream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Local playback-only journal. It never contains IPTV credentials or locators. */
final class PlaybackDiagnosticJournal {
    static final int MAX_EVENTS = 1000;
    static final int MAX_BYTES = 256 * 1024;
    /**
     * Forty-eight hours in milliseconds; report writes the same window as a literal retentionHours
     * of 48, so changing one leaves the report out of step unless the other changes too.
     */
    static final long RETENTION_MS = 48L * 60L * 60L * 1000L;

    /**
     * The same clock gives both the timestamp stored with each entry and the current time used for
     * the retention cut-off.
     */
    interface Clock { long now(); }

    /**
     * Only the constant name, not the label, is written to the file, and ensureLoaded maps it back
     * with valueOf, so a renamed constant makes older lines throw and be skipped on load.
     */
    enum Event {
        PLAYBACK_START("Ouverture du lecteur"), FIRST_FRAME("Première image"),
        BUFFERING_START("Attente de données"), BUFFERING_END("Fin de l’attente"),
        FREEZE_POSSIBLE("Gel possible"), FREEZE_END("Fin du gel possible"),
        DROPPED_FRAMES("Images perdues"), ERROR("Erreur de lecture"),
        RECONNECT_LIVE("Reprise du direct"), REFRESH_LINK("Renouvellement du lien"),
        RECOVERY_RESUMED("Lecture reprise après reconnexion"),
        RECOVERY_FAILED("Échec de la reconnexion"),
        RECOVERY_CANCELLED("Reconnexion interrompue"), PLAYBACK_STOP("Fermeture du lecteur");
        final String label; Event(String label) { this.label = label; }
    }

    /**
     * Each key is the JSON field name on disk; loading reads back only these keys, and only when
     * their values are numbers.
     */
    enum Metric {
        DURATION_MS("durationMs"), BUFFERED_MS("bufferedMs"), DROPPED_FRAMES("droppedFrames"),
        ERROR_CODE("errorCode"), HTTP_STATUS("httpStatus"), VIDEO_WIDTH("videoWidth"),
        VIDEO_HEIGHT("videoHeight");
        final String key; Metric(String key) { this.key = key; }
    }

    static final class Values {
        private final EnumMap<Metric, Long> numbers = new EnumMap<>(Metric.class);
        /**
         * A negative value leaves the metric absent from the line instead of storing it.
         */
        Values put(Metric metric, long value) {
            if (value >= 0) numbers.put(metric, value);
            return this;
        }
        /**
         * The copy has its own map, so later puts on the original do not change it.
         */
        Values copy() {
            Values copy = new Values();
            copy.numbers.putAll(numbers);
            return copy;
        }
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            try { for (Map.Entry<Metric, Long> entry : numbers.entrySet()) {
                json.put(entry.getKey().key, entry.getValue());
            } } catch (JSONException impossible) { throw new IllegalStateException(impossible); }
            return json;
        }
    }

    /**
     * One stored line with its cost in bytes: the UTF-8 length plus one for the newline written
     * after it, so a 60-byte line costs 61 and the sum over the deque matches what rewrite writes.
     */
    private static final class Entry {
        final long timestamp; final String line; final int bytes;
        Entry(long timestamp, Event event, Values values) {
            this.timestamp = timestamp;
            JSONObject json = values.toJson();
            // Timestamp and event are put after the metric fields, so they would overwrite a
            // metric that used the same key.
            try { json.put("timestamp", timestamp).put("event", event.name()); }
            catch (JSONException impossible) { throw new IllegalStateException(impossible); }
            line = json.toString();
            bytes = line.getBytes(StandardCharsets.UTF_8).length + 1;
        }
    }

    private final File file;
    private final Clock clock;
    private final int maxEvents;
    private final int maxBytes;
    private final ArrayDeque<Entry> entries = new ArrayDeque<>();
    /**
     * Running sum of entry.bytes over the deque; every add and remove adjusts it.
     */
    private int bytes;
    /**
     * Set before the file is read, so a load that throws part-way is not tried again on later
     * calls.
     */
    private boolean loaded;

    PlaybackDiagnosticJournal(File file, Clock clock) {
        this(file, clock, MAX_EVENTS, MAX_BYTES);
    }
    PlaybackDiagnosticJournal(File file, Clock clock, int maxEvents, int maxBytes) {
        this.file = file; this.clock = clock; this.maxEvents = maxEvents; this.maxBytes = maxBytes;
    }

    synchronized void record(Event event) throws IOException {
        record(event, new Values());
    }

    synchronized void record(Event event, Values values) throws IOException {
        long now = clock.now(); ensureLoaded(now);
        Entry entry = new Entry(now, event, values);
        // A line that alone exceeds maxBytes could never fit, so it is dropped without an error.
        if (entry.bytes > maxBytes) return;
        entries.addLast(entry); bytes += entry.bytes;
        // If prune removed anything, an append would leave stale lines on disk, so the whole
        // deque, already holding the new entry, is written again.
        if (prune(now)) rewrite();
        else {
            makeDirectory();
            try (FileOutputStream output = new FileOutputStream(file, true)) {
                output.write((entry.line + "\n").getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Also prunes and saves the result, so calling it regularly trims the file. Each line is
     * parsed into a fresh JSONObject, so callers can edit the array without touching the deque.
     */
    synchronized JSONArray snapshot() throws IOException {
        long now = clock.now(); ensureLoaded(now);
        if (prune(now)) rewrite();
        JSONArray output = new JSONArray();
        for (Entry entry : entries) try { output.put(new JSONObject(entry.line)); }
        catch (JSONException impossible) { throw new IOException(impossible); }
        return output;
    }

    synchronized JSONObject report(String appVersion, String deviceModel, String androidVersion)
            throws IOException {
        JSONObject output = new JSONObject();
        // snapshot reenters this object's lock, so events reflect pruning at the same moment as
        // generatedAt.
        try { output.put("schema", 1).put("generatedAt", clock.now())
                .put("retentionHours", 48)
                .put("appVersion", sanitizeMetadata(appVersion))
                .put("deviceModel", sanitizeMetadata(deviceModel))
                .put("androidVersion", sanitizeMetadata(androidVersion))
                .put("events", snapshot());
        } catch (JSONException impossible) { throw new IOException(impossible); }
        return output;
    }

    synchronized void clear() throws IOException {
        // loaded is forced true so the empty deque counts as the current state and no later load
        // runs.
        entries.clear(); bytes = 0; loaded = true;
        delete(file); delete(temporaryFile());
    }

    private static String sanitizeMetadata(String value) {
        // A value with "://" or "@" is replaced whole. Otherwise every character other than
        // letters, digits, space, dot, underscore, parentheses, plus and hyphen is removed, and
        // the result is cut to 80 characters. For example, "14 (build#7)" becomes "14 (build7)".
        if (value == null || value.contains("://") || value.contains("@")) return "Non renseigné";
        String clean = value.replaceAll("[^\\p{L}\\p{N} ._()+-]", "");
        return clean.substring(0, Math.min(80, clean.length()));
    }

    private void ensureLoaded(long now) throws IOException {
        if (loaded) return;
        loaded = true;
        if (!file.exists()) return;
        // A file larger than four times maxBytes (1 MiB with the defaults) is never read: prune
        // runs on the empty deque, and rewrite then deletes the file.
        if (file.length() > maxBytes * 4L) {
            prune(now); rewrite(); return;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            // A line that is not JSON, lacks a numeric timestamp or names an unknown event throws
            // JSONException or IllegalArgumentException and is skipped alone.
            while ((line = reader.readLine()) != null) try {
                JSONObject json = new JSONObject(line);
                long timestamp = json.getLong("timestamp");
                // Timestamps later than now are dropped as well as those older than the window.
                if (timestamp < now - RETENTION_MS || timestamp > now) continue;
                Event event = Event.valueOf(json.getString("event"));
                Values values = new Values();
                // Each entry is rebuilt from the known metrics only, so unknown fields are dropped
                // and the byte count matches the rewritten line.
                for (Metric metric : Metric.values()) {
                    Object number = json.opt(metric.key);
                    if (number instanceof Number) values.put(metric, ((Number) number).longValue());
                }
                Entry entry = new Entry(timestamp, event, values);
                if (entry.bytes <= maxBytes) {
                    entries.addLast(entry); bytes += entry.bytes;
                    while (entries.size() > maxEvents || bytes > maxBytes) bytes -= entries.removeFirst().bytes;
                }
            } catch (JSONException | IllegalArgumentException ignored) {}
        }
        // Always rewrites after a load, so the file holds exactly the kept lines, in the format
        // record writes.
        prune(now); rewrite();
    }

    /**
     * Returns true if anything was removed, which tells callers the file must be rewritten.
     * Out-of-window entries go first, then the oldest until both limits hold; with maxEvents 1000,
     * 1001 valid entries lose the first one.
     */
    private boolean prune(long now) {
        boolean changed = false;
        Iterator<Entry> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Entry entry = iterator.next();
            if (entry.timestamp < now - RETENTION_MS || entry.timestamp > now) {
                bytes -= entry.bytes; iterator.remove(); changed = true;
            }
        }
        while (entries.size() > maxEvents || bytes > maxBytes) {
            bytes -= entries.removeFirst().bytes; changed = true;
        }
        return changed;
    }

    private File temporaryFile() { return new File(file.getParentFile(), file.getName() + ".tmp"); }
    private void makeDirectory() throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Diagnostic storage unavailable");
    }
    private void rewrite() throws IOException {
        // An empty deque deletes the journal and any leftover temporary file instead of writing an
        // empty file.
        if (entries.isEmpty()) { delete(file); delete(temporaryFile()); return; }
        makeDirectory();
        File temporary = temporaryFile();
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            for (Entry entry : entries) output.write((entry.line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // renameTo puts the new content in place; if it fails, the temporary file is removed and
        // an IOException is thrown.
        if (!temporary.renameTo(file)) { delete(temporary); throw new IOException("Diagnostic storage unavailable"); }
    }
    private static void delete(File file) throws IOException {
        if (file.exists() && !file.delete()) throw new IOException("Diagnostic storage unavailable");
    }
}
