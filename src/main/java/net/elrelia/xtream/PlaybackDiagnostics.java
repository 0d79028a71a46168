/*
 * Single process-wide front for the journal that keeps all file work off the calling thread. One
 * background daemon thread runs each journal call, report write and purge in the order submitted.
 * Results reach callers through callbacks posted to the main looper. Sessions from openSession use
 * this object as their sink; events are copied and queued, and once 64 are waiting new ones are
 * dropped. A repeating task trims the journal and old reports. Reports go in the cache directory;
 * the journal stays in the no-backup files directory.
 */
package net.elrelia.xtream;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Low-impact wrapper that never blocks playback or touches IPTV locators. */
final class PlaybackDiagnostics implements PlaybackDiagnosticSession.Sink {
    private static PlaybackDiagnostics instance;
    /**
     * One core thread, so journal operations never overlap and run in submission order.
     */
    private final ScheduledThreadPoolExecutor worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicInteger pending = new AtomicInteger();
    private final PlaybackDiagnosticJournal journal;
    private final File reportDirectory;
    private final String appVersion;

    private PlaybackDiagnostics(Context context) {
        worker = new ScheduledThreadPoolExecutor(1, task -> {
            Thread thread = new Thread(() -> {
                // Priority is lowered from inside the new thread, so it applies to the thread that
                // runs the task.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                task.run();
            }, "loomi-local-diagnostics");
            // Daemon, so this thread does not keep the process's VM alive.
            thread.setDaemon(true);
            return thread;
        });
        reportDirectory = new File(context.getCacheDir(), "diagnostics");
        String version = "Non renseigné";
        // The version stays "Non renseigné" if the lookup fails. A null versionName is turned into
        // the same text by sanitizeMetadata.
        try { version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName; }
        catch (PackageManager.NameNotFoundException ignored) {}
        appVersion = version;
        journal = new PlaybackDiagnosticJournal(
                new File(context.getNoBackupFilesDir(), "playback-diagnostics.jsonl"),
                System::currentTimeMillis);
        // Runs at once, then six hours after each run ends; snapshot is called only for its load,
        // prune and rewrite, and failures wait for the next run.
        worker.scheduleWithFixedDelay(() -> {
            try { journal.snapshot(); purgeReports(false); } catch (IOException ignored) {}
        }, 0, 6, TimeUnit.HOURS);
    }

    static synchronized PlaybackDiagnostics get(Context context) {
        // The application context is kept, so the singleton does not hold an activity.
        if (instance == null) instance = new PlaybackDiagnostics(context.getApplicationContext());
        return instance;
    }

    PlaybackDiagnosticSession openSession() {
        // Session durations use elapsedRealtime, which ignores wall-clock changes, while journal
        // timestamps use wall-clock time.
        return new PlaybackDiagnosticSession(SystemClock::elapsedRealtime, this);
    }

    @Override
    public void record(PlaybackDiagnosticJournal.Event event, PlaybackDiagnosticJournal.Values values) {
        // Increment first and back out when past 64, so the limit holds without a lock and extra
        // events are dropped.
        if (pending.incrementAndGet() > 64) { pending.decrementAndGet(); return; }
        // Values is mutable and the task runs later, so a copy is queued.
        PlaybackDiagnosticJournal.Values snapshot = values.copy();
        worker.execute(() -> {
            try { journal.record(event, snapshot); } catch (IOException ignored) {}
            finally { pending.decrementAndGet(); }
        });
    }

    void snapshot(SnapshotCallback callback) {
        worker.execute(() -> {
            JSONArray events;
            boolean available;
            try { events = journal.snapshot(); available = true; }
            catch (IOException ignored) { events = new JSONArray(); available = false; }
            JSONArray result = events; boolean ok = available;
            main.post(() -> callback.complete(result, ok));
        });
    }

    void clear(ClearCallback callback) {
        worker.execute(() -> {
            boolean success;
            // The journal is cleared before reports; if purging fails, the callback gets false
            // even though the journal may already be empty.
            try { journal.clear(); purgeReports(true); success = true; }
            catch (IOException ignored) { success = false; }
            boolean ok = success;
            main.post(() -> callback.complete(ok));
        });
    }

    void prepareReport(ReportCallback callback) {
        worker.execute(() -> {
            JSONObject report = null; File output = null;
            try {
                report = journal.report(appVersion, Build.MODEL, Build.VERSION.RELEASE);
                // Purging before writing keeps at most two older report files, so at most three
                // exist afterwards.
                purgeReports(false);
                if (!reportDirectory.isDirectory() && !reportDirectory.mkdirs()) {
                    throw new IOException("Diagnostic storage unavailable");
                }
                output = new File(reportDirectory, "loomi-diagnostic-" + UUID.randomUUID() + ".json");
                try (FileOutputStream stream = new FileOutputStream(output)) {
                    stream.write(report.toString(2).getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception ignored) {
                // Any failure, JSON or purge included, removes a partly written file and passes
                // null for both file and report.
                if (output != null && output.exists()) output.delete();
                output = null; report = null;
            }
            File file = output; JSONObject json = report;
            main.post(() -> callback.complete(file, json));
        });
    }

    private void purgeReports(boolean deleteAll) throws IOException {
        File[] reports = reportDirectory.listFiles();
        if (reports == null) return;
        // Newest first, so index 2 and beyond are deleted, keeping the two newest entries.
        Arrays.sort(reports, (left, right) ->
                Long.compare(right.lastModified(), left.lastModified()));
        long oldest = System.currentTimeMillis() - PlaybackDiagnosticJournal.RETENTION_MS;
        for (int index = 0; index < reports.length; index++) {
            File report = reports[index];
            if (!report.isFile()) continue;
            if (deleteAll || report.lastModified() < oldest || index >= 2) {
                if (!report.delete()) throw new IOException("Diagnostic storage unavailable");
            }
        }
    }

    interface SnapshotCallback { void complete(JSONArray events, boolean available); }
    interface ClearCallback { void complete(boolean cleared); }
    interface ReportCallback { void complete(File file, JSONObject report); }
}
