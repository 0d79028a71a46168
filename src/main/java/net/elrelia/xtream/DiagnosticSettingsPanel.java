/*
 * Builds the diagnostics block into body in this order: a summary line, a fixed privacy note, two
 * buttons, then a status line. The caller's factory makes the buttons and addAction places them.
 * The summary starts as a placeholder and is filled by refresh, which asks the journal for a
 * snapshot; refresh runs once at the end of add and again after each clear. Export asks the
 * journal for a report file and offers it to other apps through a FileProvider content URI and a
 * share chooser. The status line reports how each action ended.
 */
package net.elrelia.xtream;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Playback diagnostics block of the help section: a summary of the local journal, then export and
 * clear actions. PlaybackDiagnostics does its IO on its own worker and calls back on the main
 * thread.
 */
final class DiagnosticSettingsPanel {
    /**
     * Opaque ARGB colours: WHITE is for the summary, MUTED for the note and the status line.
     */
    private static final int WHITE = 0xffF6F6F3, MUTED = 0xffA6B8AC;
    private DiagnosticSettingsPanel() {}

    /**
     * Sizes are drawn on a 1280-wide design and scaled to the real width. For example, a 1920-wide
     * screen gives scale 1.5, so 15 px text becomes 23 px after rounding 22.5.
     */
    static void add(Activity activity, LinearLayout body, BiFunction<String, Runnable, Button> button, Consumer<Button> addAction) {
        float scale = activity.getResources().getDisplayMetrics().widthPixels / 1280f;
        PlaybackDiagnostics diagnostics = PlaybackDiagnostics.get(activity);
        // The placeholder stays until the snapshot callback replaces it.
        TextView summary = text(activity, scale, "Lecture du journal…", 15, WHITE); summary.setPadding(0, Math.round(scale * 18), 0, 0); body.addView(summary);
        TextView note = text(activity, scale, "Le journal de lecture reste sur cet appareil 48 heures. Il ne contient ni identifiants ni adresses de flux.", 13, MUTED);
        note.setPadding(0, Math.round(scale * 8), 0, Math.round(scale * 6)); body.addView(note);
        TextView status = text(activity, scale, "", 13, MUTED);
        // Reads the journal again and rewrites the summary. It is reused both at the first display
        // and after a clear.
        Runnable refresh = () -> diagnostics.snapshot((events, available) -> summary.setText(summary(events, available)));
        addAction.accept(button.apply("Partager le rapport de diagnostic", () -> {
            status.setText("Préparation du rapport…");
            // The callback gets a null file when the report could not be prepared.
            diagnostics.prepareReport((file, report) -> {
                if (file == null) { status.setText("Rapport indisponible. Réessayez."); return; }
                // The report may finish after the activity is gone. Building the URI and starting
                // the chooser then has no live activity to use, so the result is dropped.
                if (activity.isDestroyed()) return;
                // getUriForFile throws unless this authority matches a FileProvider declared for
                // the app and the file lies under one of its configured paths.
                Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".diagnostics", file);
                // The read grant lets the app chosen in the chooser open the content URI without
                // its own file access.
                Intent send = new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra(Intent.EXTRA_SUBJECT, "Diagnostic de lecture Loomi").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The status says "ready" only once the chooser has started; with no receiving
                // app, the catch sets its own message.
                try { activity.startActivity(Intent.createChooser(send, "Partager le rapport")); status.setText("Rapport prêt à partager."); }
                catch (ActivityNotFoundException error) { status.setText("Aucune application ne peut recevoir le rapport."); }
            });
        }));
        // The summary is refreshed whether or not the clear succeeded, so it always shows what the
        // journal now holds.
        addAction.accept(button.apply("Effacer le journal de lecture", () -> diagnostics.clear(cleared -> {
            status.setText(cleared ? "Journal effacé." : "Effacement impossible. Réessayez."); refresh.run();
        })));
        // The status line is added to body only after both buttons have been handed to addAction.
        status.setPadding(0, Math.round(scale * 10), 0, Math.round(scale * 10)); body.addView(status);
        refresh.run();
    }

    /**
     * An unavailable journal and an empty one give distinct messages. Otherwise the events are
     * counted by type, and the last array element is shown as the latest event. For example,
     * PLAYBACK_START, BUFFERING_START, PLAYBACK_START, ERROR gives "2 lectures · 1 erreur · 1
     * attente · 0 gel possible · 0 reconnexion".
     */
    private static String summary(JSONArray events, boolean available) {
        if (!available) return "Journal de lecture indisponible.";
        if (events.length() == 0) return "Aucune lecture enregistrée ces dernières 48 heures.";
        int starts = 0, errors = 0, waits = 0, freezes = 0, reconnects = 0;
        for (int i = 0; i < events.length(); i++) {
            String event = events.optJSONObject(i).optString("event");
            if (event.equals("PLAYBACK_START")) starts++; else if (event.equals("ERROR")) errors++;
            else if (event.equals("BUFFERING_START")) waits++; else if (event.equals("FREEZE_POSSIBLE")) freezes++;
            else if (event.equals("RECONNECT_LIVE") || event.equals("REFRESH_LINK")) reconnects++;
        }
        JSONObject last = events.optJSONObject(events.length() - 1);
        // The stored event name is turned back into the journal's Event constant to show its
        // label.
        String label = PlaybackDiagnosticJournal.Event.valueOf(last.optString("event")).label;
        return "Ces dernières 48 heures : " + count(starts, "lecture", "lectures") + " · " + count(errors, "erreur", "erreurs") + " · "
                + count(waits, "attente", "attentes") + " · " + count(freezes, "gel possible", "gels possibles") + " · " + count(reconnects, "reconnexion", "reconnexions")
                + "\nDernier événement : " + label + ", le " + new SimpleDateFormat("d MMMM 'à' HH:mm", Locale.CANADA_FRENCH).format(new Date(last.optLong("timestamp")));
    }

    /**
     * Values of 0 and 1 take the singular form, so 0 gives "0 erreur" and 2 gives "2 erreurs".
     */
    private static String count(int value, String one, String many) { return value + " " + (value > 1 ? many : one); }

    /**
     * The text size is given in pixels, already scaled from the design size.
     */
    private static TextView text(Activity activity, float scale, String value, int size, int color) {
        TextView v = new TextView(activity); v.setText(value); v.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(scale * size)); v.setTextColor(color); return v;
    }
}
