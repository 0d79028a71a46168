package net.elrelia.xtream;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Heart shown on a card while its favourite exists. It follows changes made anywhere while the
 * card is on screen. PosterFrame draws it above the focus ring through its tag.
 */
final class FavoriteBadge {
    private FavoriteBadge() {}

    static void add(FrameLayout card, JSONObject row, String kind) { add(card, row, kind, false); }

    /** inline puts a small plain heart at the end of a one-line cell instead of a poster corner badge. */
    static void add(FrameLayout card, JSONObject row, String kind, boolean inline) {
        Context context = card.getContext();
        SharedPreferences prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE);
        // History rows of a series carry the episode; the favourite is stored under the series,
        // as HomeActivity.showFavoriteOptions reads it.
        String id = "series".equals(kind) && row.has("_position") ? row.optString("_series_id", Session.id(row)) : Session.id(row);
        String key = "fav:" + Session.scope + ":" + kind + ":" + id;
        float unit = context.getResources().getDisplayMetrics().widthPixels / 1280f;
        TextView heart = new TextView(context) {
            // Held here because SharedPreferences keeps its listeners only weakly.
            final SharedPreferences.OnSharedPreferenceChangeListener listener = (changed, name) -> { if (name == null || name.equals(key)) refresh(); };
            void refresh() { setVisibility(prefs.contains(key) ? View.VISIBLE : View.GONE); }
            @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); prefs.registerOnSharedPreferenceChangeListener(listener); refresh(); }
            @Override protected void onDetachedFromWindow() { prefs.unregisterOnSharedPreferenceChangeListener(listener); super.onDetachedFromWindow(); }
        };
        heart.setTag("favorite-heart"); heart.setText("♥"); heart.setTextColor(0xFFEF364B); heart.setGravity(Gravity.CENTER);
        heart.setIncludeFontPadding(false); heart.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        heart.setVisibility(prefs.contains(key) ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams position;
        if (inline) {
            heart.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(unit * 14));
            position = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.CENTER_VERTICAL); position.rightMargin = Math.round(unit * 10);
        } else {
            heart.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(unit * 15));
            GradientDrawable background = new GradientDrawable(); background.setShape(GradientDrawable.OVAL); background.setColor(0xCC101914);
            heart.setBackground(background);
            int size = Math.round(unit * 28);
            position = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END); position.setMargins(0, Math.round(unit * 8), Math.round(unit * 8), 0);
        }
        card.addView(heart, position);
    }
}
