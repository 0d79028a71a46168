package net.elrelia.xtream;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Logo, page titles and side-panel labels shared by every screen. Sizes use a 1280-wide design. */
final class NavigationBrand {
    private static final int WHITE = 0xFFF6F6F3, MUTED = 0xFFA3AFA6;
    private NavigationBrand() {}

    private static int u(Context context, float value) { return Math.round(value * context.getResources().getDisplayMetrics().widthPixels / 1280f); }
    private static TextView text(Context context, String value, int size, int color) {
        TextView view = new TextView(context); view.setText(value); view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, u(context, size)); return view;
    }

    /** Logo then title, centred vertically in the header row. */
    static void pageTitle(Context context, LinearLayout header, String title) {
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(context); logo.setImageResource(R.drawable.loomi_logo);
        logo.setContentDescription("Loomi"); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, layout(context, false));
        TextView name = text(context, title, 22, WHITE); name.setTypeface(null, Typeface.BOLD); name.setSingleLine(true);
        alignPageText(context, name);
        LinearLayout.LayoutParams position = new LinearLayout.LayoutParams(-2, -2); position.leftMargin = u(context, 18);
        header.addView(name, position);
    }

    /** Lines up extra header text with the page title. */
    static void alignPageText(Context context, TextView view) {
        view.setIncludeFontPadding(false); view.setGravity(Gravity.CENTER_VERTICAL);
    }

    /** Logo size: large in a side panel, small in a page or dialog header. The logo is 282 × 99. */
    static LinearLayout.LayoutParams layout(Context context, boolean panel) {
        return panel ? new LinearLayout.LayoutParams(u(context, 140), u(context, 49)) : new LinearLayout.LayoutParams(u(context, 100), u(context, 35));
    }

    static void sectionHeading(Context context, LinearLayout parent, String title) {
        TextView heading = text(context, title, 11, MUTED); heading.setTypeface(null, Typeface.BOLD); heading.setLetterSpacing(.13f);
        heading.setPadding(u(context, 14), 0, u(context, 14), u(context, 12)); parent.addView(heading);
    }

    /** Footer of a category panel: Left opens the main menu, Right returns to the content. */
    static void categoryHints(Context context, LinearLayout parent) {
        TextView hints = text(context, "←  Menu principal\n→  Revenir au contenu", 12, MUTED);
        hints.setLineSpacing(u(context, 4), 1f); hints.setPadding(u(context, 14), u(context, 14), u(context, 14), 0);
        parent.addView(hints);
    }
}
