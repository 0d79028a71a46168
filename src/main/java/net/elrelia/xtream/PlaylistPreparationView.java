/*
 * Builds a full-screen panel that absorbs clicks and is shown while a playlist's catalog is first
 * fetched. It holds a title, three step tiles for films, series and live TV, a spinner with a
 * status line, and Back and Retry buttons. Every size goes through u(), which scales design pixels
 * against a 1440-pixel-wide reference, so the layout keeps its proportions at any screen width.
 * Callers drive it with update(step, message, received) as loading moves on, and with failed()
 * when it stops. The two Runnables passed in run when their buttons are clicked.
 */
package net.elrelia.xtream;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

final class PlaylistPreparationView extends FrameLayout {
    private static final int BG = 0xFF101914;
    private static final int WHITE = 0xFFF6F6F3;
    private static final int MUTED = 0xFFA3AFA6;

    /**
     * Ratio of screen width to 1440; on a 1920-pixel-wide screen it is about 1.333, so u(800)
     * gives a panel 1067 pixels wide.
     */
    private final float scale;
    private final TextView[] steps = new TextView[3];
    /**
     * Last received count for each step, kept across update calls so an earlier tile can keep
     * showing its total after the stage moves on.
     */
    private final int[] counts = new int[3];
    private final String[] labels = {"Films", "Séries", "TV en direct"};
    private final TextView title;
    private final TextView status;
    private final ProgressBar spinner;
    private final Button retry;
    /**
     * Index of the step in progress: tiles below it are drawn as done, tiles above it as upcoming
     * and muted.
     */
    private int stage;

    PlaylistPreparationView(Context context, Runnable settings, Runnable retryAction) {
        super(context);
        scale = context.getResources().getDisplayMetrics().widthPixels / 1440f;
        setBackgroundColor(BG);
        setTag("playlist-preparation");
        // Being clickable, the overlay consumes touches instead of passing them to the views it
        // covers.
        setClickable(true);

        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        LayoutParams center = new LayoutParams(u(800), LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(panel, center);

        LinearLayout header = new LinearLayout(context);
        NavigationBrand.pageTitle(context, header, "Votre playlist");
        panel.addView(header, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, u(62)));

        title = text("Préparation de votre playlist", 32, WHITE);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, u(30), 0, u(14));
        panel.addView(title);

        panel.addView(text("Nous récupérons vos films, séries et chaînes. La première préparation peut prendre "
                + "quelques minutes selon la taille du catalogue.", 16, MUTED));

        LinearLayout stages = new LinearLayout(context);
        LinearLayout.LayoutParams stageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, u(80));
        stageParams.topMargin = u(30);
        panel.addView(stages, stageParams);
        for (int i = 0; i < steps.length; i++) {
            steps[i] = text("", 16, WHITE);
            steps[i].setGravity(Gravity.CENTER);
            steps[i].setPadding(u(10), u(10), u(10), u(10));
            LinearLayout.LayoutParams stepParams = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            if (i > 0) stepParams.leftMargin = u(12);
            stages.addView(steps[i], stepParams);
        }

        LinearLayout progress = new LinearLayout(context);
        progress.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, u(66));
        progressParams.topMargin = u(16);
        panel.addView(progress, progressParams);
        spinner = new ProgressBar(context);
        spinner.setIndeterminateTintList(
                ColorStateList.valueOf(0xFFD93632));
        progress.addView(spinner, new LinearLayout.LayoutParams(u(28), u(28)));
        status = text("Connexion au catalogue…", 18, WHITE);
        status.setPadding(u(16), 0, 0, 0);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        progress.addView(status, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView tip = text("Laissez cet écran ouvert : vous pourrez parcourir le catalogue dès qu’il sera prêt. "
                + "Les affiches et descriptions seront complétées ensuite.", 14, MUTED);
        tip.setPadding(0, u(6), 0, u(24));
        panel.addView(tip);

        LinearLayout actions = new LinearLayout(context);
        panel.addView(actions);
        Button manage = button("Retour", settings);
        actions.addView(manage, new LinearLayout.LayoutParams(u(170), u(46)));
        retry = button("Réessayer", retryAction);
        LinearLayout.LayoutParams retryParams = new LinearLayout.LayoutParams(u(170), u(46));
        retryParams.leftMargin = u(12);
        actions.addView(retry, retryParams);
        // GONE takes no room in the actions row; only failed() makes Retry visible.
        retry.setVisibility(GONE);

        // Initial render: with stage 0 and no counts, the first tile reads "En cours" and the
        // other two read "À venir".
        update(0, "Connexion au catalogue…", 0);
        // Gives keyboard or remote navigation a focused control from the start.
        manage.requestFocus();
    }

    private int u(float value) { return Math.round(value * scale); }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextColor(color);
        // Sizes in raw pixels from u() follow the width scale and ignore the system font-size
        // setting.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(size));
        return view;
    }

    private GradientDrawable background(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(u(12));
        return drawable;
    }

    private Button button(String label, Runnable callback) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        button.setSingleLine(true);
        button.setGravity(Gravity.CENTER);
        // The theme's default minimum sizes are cleared through both the TextView and the View
        // setters, so the fixed 170 × 46 layout size is not enlarged.
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setPadding(u(16), 0, u(16), 0);
        button.setIncludeFontPadding(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(15));
        button.setTextColor(WHITE);
        button.setBackground(background(0xFF203127));
        button.setOnClickListener(view -> callback.run());
        // This call exists only from API 26; turning the default highlight off leaves the colour
        // swap below as the only focus cue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            button.setDefaultFocusHighlightEnabled(false);
        }
        // A focused button turns white with dark text and returns to green when it loses focus;
        // each change builds a new rounded drawable.
        button.setOnFocusChangeListener((view, focused) -> {
            button.setBackground(background(focused ? WHITE : 0xFF203127));
            button.setTextColor(focused ? BG : WHITE);
        });
        return button;
    }

    /**
     * A negative received keeps the stored count for that step. A received of zero or more is
     * stored at counts[step], so step must then be 0 to 2. For example, update(1, msg, 1250) with
     * no film count gives the tiles "✓  Films / Terminé", "Séries / 1 250 reçus" and a muted "TV
     * en direct / À venir".
     */
    void update(int step, String message, int received) {
        stage = step;
        if (received >= 0) counts[step] = received;
        status.setText(message);
        for (int i = 0; i < steps.length; i++) {
            // A positive count takes priority over the status words, so a finished step with a
            // count shows its count plus the check mark, not "Terminé". Numbers use Canadian
            // French digit grouping.
            String count = counts[i] > 0 ? NumberFormat.getIntegerInstance(Locale.CANADA_FRENCH)
                    .format(counts[i]) + " reçus" : i < stage ? "Terminé" : i == stage ? "En cours" : "À venir";
            steps[i].setText((i < stage ? "✓  " : "") + labels[i] + "\n" + count);
            steps[i].setTextColor(i > stage ? MUTED : WHITE);
            steps[i].setBackground(background(i == stage ? 0xFF293E30 : 0xFF18271E));
        }
    }

    void failed() {
        title.setText("Chargement interrompu");
        status.setText("Impossible de récupérer le catalogue. Vérifiez votre connexion ou la playlist, puis réessayez.");
        // INVISIBLE rather than GONE keeps the spinner's 28-unit slot, so the status text does not
        // shift left.
        spinner.setVisibility(INVISIBLE);
        retry.setVisibility(VISIBLE);
        // Moves focus onto the button that was just shown, so the user can act at once.
        retry.requestFocus();
    }
}
