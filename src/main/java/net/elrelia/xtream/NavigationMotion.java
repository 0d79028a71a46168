package net.elrelia.xtream;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/** Shared transitions: page changes, panel windows and the in-page side menu. */
final class NavigationMotion {
    private NavigationMotion() {}

    /** Call right after startActivity or finish. */
    static void pages(Activity activity) { activity.overridePendingTransition(R.anim.nav_page_in, R.anim.nav_page_out); }

    static void window(Window window) { window.setWindowAnimations(R.style.NavigationWindowMotion); }

    /** The overlay fades in while the panel slides in from the left by a fifth of its width. */
    static void show(View overlay, View panel) { animate(overlay, panel, true, null); }

    /**
     * Reverses show on the overlay and its first child. end runs exactly once: when the animation
     * ends or is cancelled, when the overlay is detached, or at once if it is not attached.
     */
    static void hide(View overlay, Runnable end) {
        if (overlay instanceof ViewGroup) ((ViewGroup) overlay).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (!overlay.isAttachedToWindow()) { end.run(); return; }
        View panel = overlay instanceof ViewGroup && ((ViewGroup) overlay).getChildCount() > 0 ? ((ViewGroup) overlay).getChildAt(0) : overlay;
        animate(overlay, panel, false, end);
    }

    private static void animate(View overlay, View panel, boolean in, Runnable end) {
        ValueAnimator animator = ValueAnimator.ofFloat(in ? 0 : 1, in ? 1 : 0).setDuration(180);
        animator.addUpdateListener(step -> {
            float value = (float) step.getAnimatedValue();
            overlay.setAlpha(value); panel.setTranslationX((value - 1) * .2f * panel.getWidth());
        });
        if (end != null) {
            boolean[] done = {false};
            View.OnAttachStateChangeListener detach = new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                @Override public void onViewDetachedFromWindow(View view) { animator.cancel(); }
            };
            overlay.addOnAttachStateChangeListener(detach);
            // onAnimationEnd also follows a cancel.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator animation) {
                    if (done[0]) return;
                    done[0] = true; overlay.removeOnAttachStateChangeListener(detach); end.run();
                }
            });
        }
        overlay.setAlpha(in ? 0 : 1);
        animator.start();
    }
}
