/*
 * Stand-in for the Android system around the app, under Robolectric: it does what the activity
 * manager and a TV remote would. It starts each activity that the app starts, finishes it when the
 * app finishes it, hands its result back to the one that asked, and sends keys, text and clicks to
 * the window in front. The start (Start) and the tests drive the app through it. As a TV's
 * windows do, it gives each SurfaceView shown in front a display surface (Robolectric's holder has
 * none) and tells the holder's callbacks, the player's, when it is created and destroyed.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

public final class Host {
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry caller;
        final int request;
        Entry(ActivityController<? extends Activity> controller, Entry caller, int request) {
            this.controller = controller; this.caller = caller; this.request = request;
        }
    }

    private final List<Entry> stack = new ArrayList<>();

    /** A SurfaceView's display surface, made from a SurfaceTexture, and the callbacks told of it. */
    private static final class Display extends ShadowSurfaceView.FakeSurfaceHolder {
        final SurfaceView view;
        final Surface surface = new Surface(new SurfaceTexture(0));
        final Set<SurfaceHolder.Callback> told = new HashSet<>();
        Display(SurfaceView view) { this.view = view; }
        @Override public Surface getSurface() { return surface; }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, view.getWidth(), view.getHeight()); }
    }

    private final Map<SurfaceView, Display> displays = new HashMap<>();

    /** Intents that no activity of the app answers (a share sheet, for example). */
    public final List<Intent> outside = new ArrayList<>();

    /**
     * The device's own parts that Robolectric lacks: its MP3 decoder, and a TV's windows, which
     * have no touch screen and so are never in touch mode (focus can be asked for early).
     */
    public Host() { Decoder.install(); InstrumentationRegistry.getInstrumentation().setInTouchMode(false); }

    /** Starts the activity that the intent names, as the launcher or another app would. */
    public Activity start(Intent intent) {
        launch(intent, null, -1);
        settle();
        return front();
    }

    public Activity launcher() { return start(launcherIntent()); }

    /** The intent with which the TV's home screen opens the app: MainActivity. */
    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("net.elrelia.xtream", "net.elrelia.xtream.MainActivity");
    }

    /** The activity in front, or null once the app has left. */
    public Activity front() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get(); }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent, Entry caller, int request) {
        if (intent.getComponent() == null) { outside.add(intent); return; }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
            close();
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        Class<? extends Activity> type;
        try { type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()); }
        catch (ClassNotFoundException error) { outside.add(intent); return; }
        if (below != null) below.controller.windowFocusChanged(false).pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        trackFocus(controller.get());
        controller.windowFocusChanged(true); // the window in front has the focus, as on a device
        stack.add(new Entry(controller, caller, request));
        if (below != null && stack.contains(below)) below.controller.stop();
    }

    /** Robolectric's Activity.getCurrentFocus answers what it was told: it is told each change. */
    private static void trackFocus(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        shadowOf(activity).setCurrentFocus(decor.findFocus());
        decor.getViewTreeObserver().addOnGlobalFocusChangeListener((was, now) -> shadowOf(activity).setCurrentFocus(decor.findFocus()));
    }

    private void close(Entry entry) {
        boolean top = stack.get(stack.size() - 1) == entry;
        stack.remove(entry);
        ShadowActivity finished = shadowOf(entry.controller.get());
        if (top) entry.controller.pause();
        Entry under = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (top && under != null) under.controller.restart();
        if (entry.caller != null && entry.request >= 0 && stack.contains(entry.caller))
            shadowOf(entry.caller.controller.get()).callOnActivityResult(entry.request, finished.getResultCode(), finished.getResultIntent());
        if (top && under != null) under.controller.resume().windowFocusChanged(true);
        if (top) entry.controller.stop();
        entry.controller.destroy();
    }

    /** Ends an activity that the app did not finish itself: the one in front is paused first. */
    private static void end(Entry entry, boolean front) {
        if (front) entry.controller.pause().stop();
        entry.controller.destroy();
    }

    /** Runs the main thread's due work, then starts and finishes activities as the app asked. */
    public void settle() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean changed = false;
            ShadowActivity.IntentForResult next;
            while (!stack.isEmpty() && (next = shadowOf(front()).getNextStartedActivityForResult()) != null) {
                Entry caller = stack.get(stack.size() - 1);
                launch(next.intent, caller, next.requestCode);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (i < stack.size() && stack.get(i).controller.get().isFinishing()) { close(stack.get(i)); changed = true; }
            }
            if (!changed) { displays(); return; }
        }
    }

    /** Gives the SurfaceViews shown in front their surface, and takes it from the others. */
    private void displays() {
        List<SurfaceView> shown = new ArrayList<>();
        for (View root : windows()) surfaceViews(root, shown);
        for (Iterator<Display> it = displays.values().iterator(); it.hasNext(); ) {
            Display display = it.next();
            display.told.retainAll(shadowOf(display.view).getFakeSurfaceHolder().getCallbacks());
            if (shown.contains(display.view)) continue;
            it.remove();
            for (SurfaceHolder.Callback callback : display.told) callback.surfaceDestroyed(display);
            display.surface.release();
        }
        for (SurfaceView view : shown) {
            Display display = displays.computeIfAbsent(view, Display::new);
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks()))
                if (display.told.add(callback)) {
                    callback.surfaceCreated(display);
                    callback.surfaceChanged(display, PixelFormat.RGBX_8888, view.getWidth(), view.getHeight());
                }
        }
    }

    private static void surfaceViews(View view, List<SurfaceView> found) {
        if (!view.isShown()) return;
        if (view instanceof SurfaceView) found.add((SurfaceView) view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) surfaceViews(((ViewGroup) view).getChildAt(i), found);
    }

    /** Lets background work and the app's clock run for the given time. */
    public void pass(long millis) {
        for (long spent = 0; spent < millis; spent += 50) {
            try { Thread.sleep(50); } catch (InterruptedException error) { Thread.currentThread().interrupt(); return; }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
        }
    }

    /** Waits, with the clock running, until the condition holds; false when the time is up. */
    public boolean until(BooleanSupplier condition, long millis) {
        for (long spent = 0; ; spent += 50) {
            settle();
            if (condition.getAsBoolean()) return true;
            if (spent >= millis) return false;
            pass(50);
        }
    }

    public boolean untilShown(String text, long millis) { return until(() -> screen().contains(text), millis); }

    /** The windows of the front activity, its dialogs after it, in the order they stand. */
    public List<View> windows() {
        List<View> shown = new ArrayList<>();
        Activity front = front();
        if (front == null) return shown;
        Object token = front.getWindow().getAttributes().token;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (!root.isAttachedToWindow() || root.getVisibility() != View.VISIBLE) continue;
            if (root == front.getWindow().getDecorView()) shown.add(0, root);
            else if (root.getLayoutParams() instanceof WindowManager.LayoutParams
                && token != null && ((WindowManager.LayoutParams) root.getLayoutParams()).token == token) shown.add(root);
        }
        return shown;
    }

    private View top() { List<View> windows = windows(); return windows.isEmpty() ? null : windows.get(windows.size() - 1); }

    public boolean key(int code) {
        long now = SystemClock.uptimeMillis();
        send(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        send(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        return front() != null;
    }

    /** A held key: the press, the repeat that marks it long, then the release. */
    public void longKey(int code) {
        long now = SystemClock.uptimeMillis();
        send(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50));
        send(KeyEvent.changeFlags(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, 1), KeyEvent.FLAG_LONG_PRESS));
        send(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    }

    /**
     * Hands the key to the top window; a D-pad press that nothing there takes moves the focus, as
     * the system's view root does.
     */
    private void send(KeyEvent event) {
        View root = top();
        if (root == null) return;
        if (!root.dispatchKeyEvent(event) && event.getAction() == KeyEvent.ACTION_DOWN) {
            int direction = direction(event.getKeyCode());
            View focused = root.findFocus();
            if (focused == null) root.restoreDefaultFocus();
            else if (direction != 0) {
                View next = focused.focusSearch(direction);
                if (next != null && next != focused) next.requestFocus(direction);
                else if (root instanceof ViewGroup) root.dispatchUnhandledMove(focused, direction);
            }
        }
        settle();
    }

    private static int direction(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP: return View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN: return View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT: return View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return View.FOCUS_RIGHT;
            default: return 0;
        }
    }

    /** Types into the focused field. */
    public boolean type(String text) {
        View root = top();
        View focused = root == null ? null : root.findFocus();
        if (!(focused instanceof EditText)) return false;
        EditText field = (EditText) focused;
        field.getText().insert(Math.max(0, field.getSelectionEnd()), text);
        settle();
        return true;
    }

    /** Taps the shown view with that text or description, in the top window first. */
    public boolean click(String text) {
        List<View> windows = windows();
        for (boolean exact : new boolean[] {true, false})
            for (int i = windows.size() - 1; i >= 0; i--) {
                View found = find(windows.get(i), text, exact);
                if (found == null) continue;
                View target = found;
                while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
                if (!target.isClickable()) target = found;
                if (target instanceof AdapterView && target != found) {
                    // An item of a list or grid (an AlertDialog's list, a GridView): the list takes the tap.
                    View item = found;
                    while (item.getParent() != target) item = (View) item.getParent();
                    AdapterView<?> list = (AdapterView<?>) target;
                    int position = list.getPositionForView(item);
                    list.performItemClick(item, position, list.getItemIdAtPosition(position));
                } else target.performClick();
                settle();
                return true;
            }
        return false;
    }

    private static View find(View view, String text, boolean exact) {
        if (!view.isShown()) return null;
        String own = label(view);
        if (own != null && (exact ? own.trim().equals(text) : own.contains(text))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text, exact);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String label(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) return ((TextView) view).getText().toString();
        if (view.getContentDescription() != null && (view.isFocusable() || view.isClickable())) return "[" + view.getContentDescription() + "]";
        return null;
    }

    /** The visible texts of the front activity and its dialogs, one a line, the focused one marked. */
    public String screen() {
        StringBuilder out = new StringBuilder();
        for (View root : windows()) lines(root, out);
        return out.toString();
    }

    private static void lines(View view, StringBuilder out) {
        if (!view.isShown()) return;
        String own = label(view);
        if (own != null) out.append(view.isFocused() ? "> " : "  ").append(own.replace('\n', ' ')).append('\n');
        else if (view.isFocused()) out.append("> (").append(view.getClass().getSimpleName()).append(")\n");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) lines(group.getChildAt(i), out);
        }
    }

    /** A PNG of the screen: the front activity's window, then its dialogs where they stand (needs native graphics). */
    public void shot(String file) throws Exception {
        List<View> windows = windows();
        if (windows.isEmpty()) return;
        View screen = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : windows) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root != screen && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0)
                canvas.drawColor(Math.round(params.dimAmount * 255) << 24);
            Rect place = new Rect();
            Gravity.apply(params.gravity == 0 ? Gravity.CENTER : params.gravity, root.getWidth(), root.getHeight(),
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), params.x, params.y, place);
            canvas.save();
            canvas.translate(root == screen ? 0 : place.left, root == screen ? 0 : place.top);
            root.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream output = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, output); }
    }

    /** Finishes every activity, as when the system ends the app. */
    public void close() {
        for (boolean front = true; !stack.isEmpty(); front = false) end(stack.remove(stack.size() - 1), front);
        displays();
    }
}
