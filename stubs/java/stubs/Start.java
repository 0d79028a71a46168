/*
 * The start: runs the app in its host here, Robolectric, against the stand-in servers, and reads
 * remote-control lines from standard input, one a line:
 *   key NAME     a key (a KeyEvent name without KEYCODE_: DPAD_DOWN, DPAD_CENTER, BACK, ...)
 *   long NAME    a held key
 *   type TEXT    types into the focused field
 *   click TEXT   taps the shown view with that text
 *   wait SECONDS lets the app's background work and its clock run
 *   screen       prints the visible texts of the front activity and its dialogs, the focused one marked
 *   shot FILE    writes a PNG of the screen
 *   launch [NAME=VALUE ...]  opens the app again from the launcher, as the TV's home screen does
 *                (its task started anew, its saved data kept), or with those extras as another app
 *                would send them: true and false as booleans, other values as text
 * After each line it prints what changed on screen. At the end of input, not when the app leaves, it stops.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

public final class Start {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(Request.method(App.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.out.flush();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class App {
        @Test public void run() throws Exception {
            try (StandIns servers = StandIns.start()) {
                servers.useTmdb();
                Host host = new Host();
                host.launcher();
                host.pass(2500);
                String before = "";
                System.out.println(describe(host, before));
                before = state(host);
                BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
                for (String line; (line = input.readLine()) != null; ) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    int space = line.indexOf(' ');
                    String verb = space < 0 ? line : line.substring(0, space), rest = space < 0 ? "" : line.substring(space + 1);
                    System.out.println("$ " + line);
                    switch (verb) {
                        case "key": case "long":
                            int code = KeyEvent.keyCodeFromString("KEYCODE_" + rest.toUpperCase());
                            if (code == KeyEvent.KEYCODE_UNKNOWN) { System.out.println("unknown key " + rest); continue; }
                            if (verb.equals("key")) host.key(code); else host.longKey(code);
                            host.pass(300);
                            break;
                        case "type": if (!host.type(rest)) System.out.println("no field has focus"); host.pass(300); break;
                        case "click": if (!host.click(rest)) System.out.println("nothing shows " + rest); host.pass(300); break;
                        case "wait": host.pass(Math.round(Double.parseDouble(rest) * 1000)); break;
                        case "screen": System.out.print(describe(host, "")); continue;
                        case "shot": host.shot(rest); System.out.println("wrote " + rest); continue;
                        case "launch": host.start(launcher(rest)); host.pass(300); break;
                        default: System.out.println("unknown line"); continue;
                    }
                    System.out.print(describe(host, before));
                    before = state(host);
                }
                System.out.println(host.front() == null ? "the app has left" : "end of input");
                host.close();
            }
        }
    }

    /** The launcher's intent for MainActivity in a new task, with the given NAME=VALUE extras. */
    private static Intent launcher(String extras) {
        Intent intent = Host.launcherIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        for (String extra : extras.trim().split("\\s+")) {
            int equals = extra.indexOf('=');
            if (equals <= 0) continue;
            String name = extra.substring(0, equals), value = extra.substring(equals + 1);
            if (value.equals("true") || value.equals("false")) intent.putExtra(name, Boolean.parseBoolean(value));
            else intent.putExtra(name, value);
        }
        return intent;
    }

    private static String state(Host host) {
        Activity front = host.front();
        return front == null ? "" : front.getClass().getSimpleName() + "\n" + host.screen();
    }

    /** The screen, or only its lines that came or went since before. */
    private static String describe(Host host, String before) {
        String now = state(host);
        if (now.isEmpty()) return "(the app has left)\n";
        if (before.isEmpty()) return "[" + now.replaceFirst("\n", "]\n");
        if (now.equals(before)) return "(no change)\n";
        List<String> old = Arrays.asList(before.split("\n")), fresh = Arrays.asList(now.split("\n"));
        StringBuilder out = new StringBuilder();
        if (!old.get(0).equals(fresh.get(0))) out.append("[").append(fresh.get(0)).append("]\n");
        for (String line : fresh.subList(1, fresh.size())) if (!old.contains(line)) out.append("+ ").append(line).append('\n');
        for (String line : old.subList(1, old.size())) if (!fresh.contains(line)) out.append("- ").append(line).append('\n');
        return out.toString();
    }
}
