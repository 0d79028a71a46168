/*
 * Gives a card a light ring foreground that shows while it is focused, selected or hovered and
 * stays transparent otherwise.
 */
package net.elrelia.xtream;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;

final class CardFocus {
    private CardFocus() {
    }

    static void install(View card, int radius, int width) {
        StateListDrawable drawable = new StateListDrawable();
        int[] states = new int[]{android.R.attr.state_focused, android.R.attr.state_selected, android.R.attr.state_hovered};
        for (int state : states) {
            int[] stateSet = new int[]{state};
            GradientDrawable ring = new GradientDrawable();
            ring.setColor(Color.TRANSPARENT);
            ring.setCornerRadius(radius);
            ring.setStroke(Math.max(1, width), 0xFFF6F6F3);
            drawable.addState(stateSet, ring);
        }
        // The empty state set matches anything, so it must follow the ring states, which
        // StateListDrawable checks in order.
        drawable.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        card.setForeground(drawable);
        // Available from API 26; this keeps the system highlight from drawing over the ring.
        if (Build.VERSION.SDK_INT >= 26) {
            card.setDefaultFocusHighlightEnabled(false);
        }
    }
}
