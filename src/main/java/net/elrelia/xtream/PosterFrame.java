/*
 * Skips the child tagged "favorite-heart" in the normal child pass and draws it in
 * onDrawForeground after the foreground, so the heart shows above the frame's foreground and every
 * other child.
 */
package net.elrelia.xtream;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;

final class PosterFrame extends FrameLayout {
    PosterFrame(Context context) {
        super(context);
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if ("favorite-heart".equals(child.getTag())) return true;
        return super.drawChild(canvas, child, drawingTime);
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        super.onDrawForeground(canvas);
        View heart = findViewWithTag("favorite-heart");
        if (heart == null || heart.getVisibility() != View.VISIBLE) return;
        int saveCount = canvas.save();
        // draw() paints in the child's own coordinates, so the canvas is first moved to the
        // heart's position.
        canvas.translate(heart.getLeft(), heart.getTop());
        heart.draw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
