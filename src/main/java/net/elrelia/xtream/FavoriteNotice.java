/*
 * Can be called from any thread, because the work is posted to the UI thread. It builds a rounded
 * TextView tagged "favorite-notice", adds it at the bottom centre of the activity's content frame,
 * and removes it after 2000 ms. The tag is what lets a later call find and drop an earlier notice.
 */
package net.elrelia.xtream;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Short confirmation shown at the bottom of the activity's content for two seconds. */
final class FavoriteNotice {
    private FavoriteNotice() {}

    static void show(Activity activity, String message) {
        activity.runOnUiThread(() -> {
            ViewGroup content = activity.findViewById(android.R.id.content);
            // A newer notice replaces the one still on screen.
            View previous = content.findViewWithTag("favorite-notice");
            if (previous != null) content.removeView(previous);
            float unit = activity.getResources().getDisplayMetrics().widthPixels / 1280f;
            TextView notice = new TextView(activity); notice.setTag("favorite-notice"); notice.setText(message);
            notice.setTextColor(0xFFF6F6F3); notice.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(unit * 16));
            notice.setGravity(Gravity.CENTER); notice.setPadding(Math.round(unit * 22), Math.round(unit * 11), Math.round(unit * 22), Math.round(unit * 11));
            GradientDrawable background = new GradientDrawable(); background.setColor(0xF017251C);
            // The stroke is at least 1 px, so the border still shows on screens narrow enough for
            // the unit to round to 0.
            background.setCornerRadius(unit * 22); background.setStroke(Math.max(1, Math.round(unit)), 0x50738B7A);
            notice.setBackground(background); notice.setElevation(unit * 8);
            FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // The notice sits 56 design units above the bottom edge, for example 84 px on a
            // 1920-wide screen.
            position.bottomMargin = Math.round(unit * 56);
            content.addView(notice, position);
            // The removal is scheduled on this notice. If a newer notice has already removed it,
            // removeView finds no such child and changes nothing.
            notice.postDelayed(() -> content.removeView(notice), 2000);
        });
    }
}
