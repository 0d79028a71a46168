/*
 * Builds and shows a NavigationDialog holding one vertical panel. The panel has a kind label, the
 * title on up to two lines, and then buttons: the favourite toggle, the caller's extra entries
 * paired by index, and Fermer, which has no action. Every button dismisses the dialog before
 * running its action. The dismiss listener gives focus back to anchor while it is still attached.
 * A key listener swallows the key release left over from the opening long press. The shown dialog
 * is returned so the caller can close it.
 */
package net.elrelia.xtream;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Options sheet opened by a long press on a card or channel: the favourite toggle, any extra
 * entries, then Fermer. Each entry closes the sheet before acting, and focus returns to anchor.
 */
final class FavoriteOptions {
    /**
     * BG is used as the text colour of a focused entry, against its white fill.
     */
    private static final int BG = 0xFF101914, WHITE = 0xFFF6F6F3, MUTED = 0xFFA6B8AC;
    private FavoriteOptions() {}

    /**
     * Same sheet with no extra entries.
     */
    static Dialog show(Activity activity, String title, String kind, boolean favorite, Runnable toggle, View anchor) {
        return show(activity, title, kind, favorite, toggle, anchor, new String[0], new Runnable[0]);
    }

    /**
     * labels and actions are parallel arrays. Each labels[i] runs actions[i], so actions must be
     * at least as long as labels, or the loop throws.
     */
    static Dialog show(Activity activity, String title, String kind, boolean favorite, Runnable toggle, View anchor, String[] labels, Runnable[] actions) {
        float scale = activity.getResources().getDisplayMetrics().widthPixels / 1280f;
        Dialog dialog = new NavigationDialog(activity);
        LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(px(scale, 25), px(scale, 22), px(scale, 25), px(scale, 22)); panel.setBackground(shape(scale, 0xFF17251C, 0x50738B7A, 20));
        // "live" maps to CHAÎNE and "series" to SÉRIE. Any other kind, null included, shows FILM.
        TextView eyebrow = text(activity, scale, "live".equals(kind) ? "CHAÎNE" : "series".equals(kind) ? "SÉRIE" : "FILM", 11, MUTED);
        eyebrow.setLetterSpacing(.10f); panel.addView(eyebrow);
        TextView name = text(activity, scale, title, 23, WHITE); name.setTypeface(null, Typeface.BOLD); name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(0, px(scale, 8), 0, px(scale, 20)); panel.addView(name);
        // The label follows the favorite flag the caller passed; the sheet does not check the
        // stored state itself.
        Button first = entry(activity, scale, dialog, panel, favorite ? "♥  Retirer des favoris" : "♡  Ajouter aux favoris", toggle);
        for (int i = 0; i < labels.length; i++) entry(activity, scale, dialog, panel, labels[i], actions[i]);
        entry(activity, scale, dialog, panel, "Fermer", null);
        // The release of the long press that opened the sheet must not press the focused entry,
        // unless a fresh press was seen first.
        boolean[] ignoreOpeningRelease = {true};
        dialog.setOnKeyListener((keyDialog, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) return false;
            // While the flag is set, the first release of Center or Enter is consumed, so it never
            // reaches the focused button.
            if (ignoreOpeningRelease[0] && event.getAction() == KeyEvent.ACTION_UP) { ignoreOpeningRelease[0] = false; return true; }
            // Any press clears the flag, so a later release clicks as usual.
            if (event.getAction() == KeyEvent.ACTION_DOWN) ignoreOpeningRelease[0] = false;
            // Other keys and events are not consumed and keep their normal dialog handling.
            return false;
        });
        // The action may have removed the anchor from the screen, so focus is requested only when
        // it is still attached.
        dialog.setOnDismissListener(closed -> { if (anchor != null && anchor.isAttachedToWindow()) anchor.requestFocus(); });
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            // The activity behind the sheet is dimmed to 65 %.
            WindowManager.LayoutParams attributes = window.getAttributes(); attributes.dimAmount = .65f; window.setAttributes(attributes);
        }
        dialog.show();
        // Width is 400 design units, for example 600 px on a 1920-wide screen; the height follows
        // the content.
        if (window != null) window.setLayout(px(scale, 400), ViewGroup.LayoutParams.WRAP_CONTENT);
        // requestFocusFromTouch also leaves touch mode, so the first entry shows as focused at
        // once.
        first.requestFocusFromTouch();
        return dialog;
    }

    /**
     * The eyebrow and the title are the panel's first two children. The first button therefore
     * gets no top margin, and each later one gets 10 units.
     */
    private static Button entry(Activity activity, float scale, Dialog dialog, LinearLayout panel, String label, Runnable action) {
        Button b = new Button(activity); b.setText(label); b.setAllCaps(false); b.setTextColor(WHITE); b.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(scale, 15));
        b.setPadding(px(scale, 17), 0, px(scale, 17), 0); b.setMinimumHeight(0); b.setMinHeight(0); b.setMinimumWidth(0); b.setMinWidth(0);
        b.setBackground(shape(scale, 0xFF203127, 0x50688071, 12));
        // From API 26 the system focus highlight is turned off, because focus is shown by the
        // colour swap below.
        if (Build.VERSION.SDK_INT >= 26) b.setDefaultFocusHighlightEnabled(false);
        // On focus the entry turns white with dark text; on blur it goes back to the dark fill and
        // border.
        b.setOnFocusChangeListener((v, f) -> { b.setTextColor(f ? BG : WHITE); b.setBackground(shape(scale, f ? WHITE : 0xFF203127, f ? WHITE : 0x50688071, 12)); });
        // The sheet is dismissed before the action runs, so anything the action opens is not
        // covered by it. Fermer passes null and only closes.
        b.setOnClickListener(v -> { dialog.dismiss(); if (action != null) action.run(); });
        LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(-1, px(scale, 44));
        if (panel.getChildCount() > 2) position.topMargin = px(scale, 10);
        panel.addView(b, position); return b;
    }

    /**
     * Rounds a design size to whole pixels at the current scale.
     */
    private static int px(float scale, float value) { return Math.round(scale * value); }
    private static GradientDrawable shape(float scale, int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(px(scale, radius)); d.setStroke(px(scale, 1), stroke); return d;
    }
    private static TextView text(Activity activity, float scale, String value, int size, int color) {
        TextView v = new TextView(activity); v.setText(value); v.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(scale, size)); v.setTextColor(color); return v;
    }
}
