/*
 * Plays the system navigation sound for a D-pad key on the given view, but only when the selection
 * index actually moved, so a press at the edge of a list stays silent.
 */
package net.elrelia.xtream;

import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;

/** Plays the system navigation click for views that move their own selection and consume the keys. */
final class NavigationSounds {
    private NavigationSounds() {}

    static void selectionChanged(View view, int previous, int selected, int keyCode) {
        // Equal indices mean the key did not move the selection; for example, DPAD_UP on row 0
        // that leaves the selection at 0 plays nothing.
        if (previous == selected) return;
        int sound;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: sound = SoundEffectConstants.NAVIGATION_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: sound = SoundEffectConstants.NAVIGATION_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: sound = SoundEffectConstants.NAVIGATION_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: sound = SoundEffectConstants.NAVIGATION_RIGHT; break;
            // Only the four arrow keys have a sound, so DPAD_CENTER, ENTER or any other key
            // returns silently even when the selection changed.
            default: return;
        }
        view.playSoundEffect(sound);
    }
}
