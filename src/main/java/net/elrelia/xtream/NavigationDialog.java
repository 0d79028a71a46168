package net.elrelia.xtream;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * Bare dialog for panels and option sheets: no title and a transparent window, so the content
 * view's own rounded background is all that shows. Callers set size, gravity and keys.
 */
final class NavigationDialog extends Dialog {
    NavigationDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if (window != null) window.setBackgroundDrawableResource(android.R.color.transparent);
    }
}
