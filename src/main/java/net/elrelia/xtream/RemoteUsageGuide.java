/*
 * Builds and shows a modal help dialog that explains the remote-control gestures: a header, a
 * scrolling list of focusable tip cards built from a fixed table of heading and body pairs, and a
 * footer with a close button. Every dimension and text size goes through scale, so the layout
 * grows with screen width. The dialog handles up and down keys itself, stepping focus through a
 * list that holds the tips in order and then the close button. When the dialog is dismissed, focus
 * goes back to the view passed as origin if that view is still attached.
 */
package net.elrelia.xtream;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

final class RemoteUsageGuide {
    /**
     * Converts a size given for a 1280-pixel-wide screen into pixels for the current width,
     * rounding to the nearest pixel. For example, on a screen 1920 pixels wide, 26 becomes 39.
     * Screen height plays no part.
     */
    private static int scale(Activity activity, float reference) {
        return Math.round(activity.getResources().getDisplayMetrics().widthPixels * reference / 1280f);
    }

    /**
     * Sets the text size in raw pixels after scaling, so text follows the same width-based scaling
     * as the layout rather than the user's font-size setting.
     */
    private static TextView text(Activity activity, String value, int size, int color) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(activity, size));
        return view;
    }

    /**
     * Returns the dialog after it has been shown. origin may be null; it is used only when the
     * dialog is dismissed.
     */
    static Dialog show(Activity activity, View origin) {
        Dialog dialog = new NavigationDialog(activity);
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(
                scale(activity, 26),
                scale(activity, 24),
                scale(activity, 26),
                scale(activity, 20)
        );
        GradientDrawable surface = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF203329, 0xFF101A14}
        );
        surface.setCornerRadius(scale(activity, 18));
        surface.setStroke(scale(activity, 1), 0x405C7865);
        page.setBackground(surface);

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(activity);
        logo.setImageResource(R.drawable.loomi_logo);
        logo.setContentDescription("Loomi");
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, NavigationBrand.layout(activity, false));

        TextView title = text(activity, "Guide d’utilisation", 24, 0xFFF6F6F3);
        title.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 makes the title take all header width left after the logo; -2
        // is wrap-content height.
        LinearLayout.LayoutParams titleParams =
                new LinearLayout.LayoutParams(0, -2, 1);
        titleParams.leftMargin = scale(activity, 22);
        header.addView(title, titleParams);
        page.addView(header);

        TextView subtitle = text(
                activity,
                "Les gestes essentiels pour vous repérer à la manette.",
                14,
                0xFFA6BCAD
        );
        subtitle.setPadding(
                0,
                scale(activity, 14),
                0,
                scale(activity, 18)
        );
        page.addView(subtitle);

        ScrollView scroller = new ScrollView(activity);
        scroller.setVerticalScrollBarEnabled(false);
        scroller.setClipToPadding(false);
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(
                scale(activity, 3),
                scale(activity, 3),
                scale(activity, 3),
                scale(activity, 6)
        );
        scroller.addView(list);
        // Full width, zero height and weight 1 give the scroller only the vertical space left
        // after the header, subtitle and footer. This keeps the footer on screen while long
        // content scrolls.
        page.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));

        // Each row holds a heading at index 0 and a body at index 1. One card is built per row in
        // this order, which is also the order in which up and down move focus.
        String[][] controls = {
                {"↑ ↓  Parcourir les chaînes",
                        "Dans le guide, montez ou descendez pour passer d’une chaîne à l’autre et consulter ses programmes."},
                {"← →  Explorer les horaires",
                        "Déplacez-vous vers la gauche ou la droite pour consulter les émissions à d’autres heures."},
                {"OK  Regarder",
                        "Un appui court sur une chaîne ou un programme ouvre la chaîne en plein écran."},
                {"Appui long OK  Ouvrir les options",
                        "Maintenez OK pour ajouter ou retirer un favori, rechercher une chaîne ou retrouver ce guide d’utilisation."},
                {"Retour  Ouvrir les catégories",
                        "Depuis le guide, Retour affiche les catégories. Dans ce menu, ← ouvre le menu principal et → revient au contenu sélectionné."},
                {"◷  Repérer le rattrapage",
                        "Ce symbole signale les programmes compatibles avec le rattrapage proposé par votre fournisseur."},
                {"Pendant la lecture",
                        "OK ou une flèche affiche les commandes. Le premier Retour les masque; un deuxième Retour revient au guide. Les boutons Chaîne conservent la sélection pour avancer plusieurs fois dans la même direction."}
        };
        View firstTip = null;
        // Holds the views that up and down step through, in screen order: the tips first, then the
        // close button, which is appended after the loop.
        List<View> focusableControls = new ArrayList<>();
        for (String[] entry : controls) {
            LinearLayout tip = new LinearLayout(activity);
            tip.setOrientation(LinearLayout.VERTICAL);
            // Cards are made focusable so that the key handler below can move focus onto them.
            tip.setFocusable(true);
            tip.setTag("remote-tip");
            tip.setPadding(
                    scale(activity, 14),
                    scale(activity, 12),
                    scale(activity, 14),
                    scale(activity, 12)
            );
            GradientDrawable tipSurface = new GradientDrawable();
            tipSurface.setColor(0x66101914);
            tipSurface.setCornerRadius(scale(activity, 10));
            tip.setBackground(tipSurface);
            CardFocus.install(tip, scale(activity, 10), scale(activity, 2));

            TextView heading =
                    text(activity, entry[0], 16, 0xFFF6F6F3);
            heading.setTypeface(null, Typeface.BOLD);
            tip.addView(heading);

            TextView body =
                    text(activity, entry[1], 14, 0xFFBBCBBF);
            body.setPadding(0, scale(activity, 6), 0, 0);
            body.setLineSpacing(scale(activity, 3), 1f);
            tip.addView(body);

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = scale(activity, 8);
            list.addView(tip, params);
            focusableControls.add(tip);
            // Remembers the first card so it can receive initial focus once the dialog is shown.
            if (firstTip == null) firstTip = tip;
        }

        LinearLayout footer = new LinearLayout(activity);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(0, scale(activity, 14), 0, 0);
        TextView help =
                text(activity, "↑↓ Parcourir  ·  Retour : fermer",
                        12, 0xFFA6BCAD);
        footer.addView(help, new LinearLayout.LayoutParams(0, -2, 1));

        Button close = new Button(activity);
        close.setText("Compris");
        close.setAllCaps(false);
        close.setTextSize(TypedValue.COMPLEX_UNIT_PX, scale(activity, 15));
        close.setPadding(0, 0, 0, 0);
        // Rebuilds the background on every focus change: a light fill with dark text when focused,
        // and a dark fill with light text otherwise.
        close.setOnFocusChangeListener((view, focused) -> {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(scale(activity, 8));
            background.setColor(focused ? 0xFFF6F6F3 : 0xFF1C2922);
            close.setBackground(background);
            close.setTextColor(focused ? 0xFF101914 : 0xFFF6F6F3);
        });
        // Sets the initial unfocused look to match the listener's unfocused branch, because the
        // listener runs only when focus changes.
        GradientDrawable closeBackground = new GradientDrawable();
        closeBackground.setColor(0xFF1C2922);
        closeBackground.setCornerRadius(scale(activity, 8));
        close.setBackground(closeBackground);
        close.setTextColor(0xFFF6F6F3);
        // The default focus highlight exists from API 26. Turning it off leaves only the custom
        // focused colours visible.
        if (Build.VERSION.SDK_INT >= 26) {
            close.setDefaultFocusHighlightEnabled(false);
        }
        // Added last so that pressing down on the final tip reaches the button.
        focusableControls.add(close);
        close.setOnClickListener(view -> dialog.dismiss());
        footer.addView(close, new LinearLayout.LayoutParams(
                scale(activity, 116), scale(activity, 44)));
        page.addView(footer);

        dialog.setContentView(page);
        // Takes over up and down so that focus moves strictly along focusableControls instead of
        // following the system's spatial search. Other keys return false and keep their normal
        // handling.
        dialog.setOnKeyListener((keyDialog, keyCode, event) -> {
            if (keyCode != KeyEvent.KEYCODE_DPAD_UP
                    && keyCode != KeyEvent.KEYCODE_DPAD_DOWN)
                return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // When focus is outside the list, indexOf gives -1 and focus goes to the first
                // tip. Otherwise the index moves by one and is clamped. With seven tips plus the
                // button (indexes 0 to 7), down on 7 stays on 7 and up on 0 stays on 0.
                int index = focusableControls.indexOf(dialog.getCurrentFocus());
                if (index < 0) index = 0;
                else {
                    index += keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;
                    index = Math.max(0,
                            Math.min(focusableControls.size() - 1, index));
                }
                focusableControls.get(index).requestFocus();
            }
            // Both the press and the release of up or down are consumed, but only the press moves
            // focus, so one keystroke moves exactly one step.
            return true;
        });
        // Returns focus to the view that opened the guide, skipping this step when that view is
        // null or no longer attached to its window.
        dialog.setOnDismissListener(closing -> {
            if (origin != null && origin.isAttachedToWindow()) {
                origin.requestFocus();
            }
        });
        // A transparent window background lets the page's rounded gradient show on its own, and
        // the area behind the dialog is dimmed at 0.68.
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
            NavigationMotion.window(dialogWindow);
            dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams parameters = dialogWindow.getAttributes();
            parameters.dimAmount = 0.68f;
            dialogWindow.setAttributes(parameters);
        }
        dialog.show();
        // The size is applied after show(). Width is 700/1280 of the screen width. Height is 620
        // scaled, capped at the screen height minus 70 scaled. At 1920 by 1080 this gives a width
        // of 1050 and a height of min(930, 975) = 930.
        if (dialogWindow != null) {
            dialogWindow.setLayout(
                    scale(activity, 700),
                    Math.min(
                            scale(activity, 620),
                            activity.getResources()
                                    .getDisplayMetrics().heightPixels
                                    - scale(activity, 70)
                    )
            );
        }
        // requestFocusFromTouch gives the first tip focus even when the device is in touch mode,
        // so remote navigation starts on a card.
        if (firstTip != null) firstTip.requestFocusFromTouch();
        return dialog;
    }
}
