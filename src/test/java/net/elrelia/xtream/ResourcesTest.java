/*
 * Builds a plain activity under Robolectric's native graphics, lays the startup logo view out at
 * 1920 by 1080 and lets the main looper run. It then draws the view into a bitmap and checks two
 * things: that the logo drawable's resource id is the expected one, and that the logo's colour
 * reaches the canvas.
 */
package net.elrelia.xtream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The app's own code finds its packaged resources under the real manifest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest {
    @Test public void startupLogoDrawsThePackagedLogo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StartupLogoView view = new StartupLogoView(activity);
        view.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1920, 1080);
        activity.setContentView(view);
        // Advances the main looper 2.5 s so the view's timed work has run before the frame is
        // drawn.
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        Bitmap bitmap = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        assertEquals(0x7f060057, R.drawable.loomi_logo);
        // The logo's green shows at the centre, where only black and the glow would be without it.
        int centre = bitmap.getPixel(960 - 150, 540);
        assertTrue(Integer.toHexString(centre), Color.green(centre) - Color.red(centre) > 40);
    }
}
