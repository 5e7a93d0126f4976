package com.evdelia.webaxn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;

import com.evdelia.webaxn.stubserver.PageServer;
import com.evdelia.webaxn.ui.WebAxnActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The README's start command: starts the page server's stand-in on a free port, then
 * WebAxnActivity under Robolectric, and prints its screen as text once the first page shows, one
 * line per visible view (class, id, text, checked state). Each argument names the text of a view
 * to tap (a disabled one is not tapped) or the title of an options-menu item to select; after each
 * tap the activities the app started and the next screen are printed. When an argument contains
 * '|', all arguments are joined with spaces and split at '|' instead, so that texts with spaces
 * can be given.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    // the taps travel from main into the Robolectric sandbox through this system property
    private static final String TAPS = "webaxn.start.taps";
    /**
     * One limit for the first page and for each screen change; the messages print it in whole
     * seconds (10 s).
     */
    private static final long TIMEOUT_MS = 10000;

    public static void main(String[] args) {
        List<String> taps = Arrays.asList(args);
        // Only a '|' anywhere switches to joining: args [Pay, now|Back] become the taps "Pay now"
        // and "Back". Empty pieces, as from "||" or a trailing '|', are dropped.
        if (taps.stream().anyMatch(a -> a.contains("|"))) {
            taps = new ArrayList<>();
            for (String tap : String.join(" ", args).split("\\|")) {
                if (!tap.trim().isEmpty()) {
                    taps.add(tap.trim());
                }
            }
        }
        // Joined with newlines because tap texts may hold spaces; a text holding a newline would
        // become two taps.
        System.setProperty(TAPS, String.join("\n", taps));
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // Exit code 0 only when the test passed; each failure's trace is printed first.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        PageServer server = new PageServer(0, Paths.get("stubs/server/pages")).start();
        try {
            // Set before the activity is built, so that its first request goes to this server.
            System.setProperty("webaxn.serverurl", server.getUrl());
            WebAxnActivity activity = Robolectric.buildActivity(WebAxnActivity.class).setup().get();
            // the splash is added by a posted runnable and removed when the first page shows
            boolean[] splashSeen = {false};
            // Waiting only for "no splash" would succeed at once, before the posted runnable adds
            // it. So the splash must first be seen, then be gone or hidden.
            boolean shown = waitFor(() -> {
                View splash = activity.findViewById(R.id.splashImageContainer);
                splashSeen[0] |= splash != null;
                return splashSeen[0] && (splash == null || !splash.isShown());
            });
            // On timeout the screen is printed as it is.
            if (!shown) {
                System.out.println("(the first page did not show within " + TIMEOUT_MS / 1000 + " s)");
            }
            print(activity.getWindow().getDecorView(), "");
            printStarted(activity);

            String taps = System.getProperty(TAPS, "");
            // "".split gives one empty string, so an empty property must mean no taps.
            for (String tap : taps.isEmpty() ? new String[0] : taps.split("\n")) {
                System.out.println();
                View view = find(activity.getWindow().getDecorView(), tap);
                // A view's text wins over a menu title when both match.
                MenuItem item = view == null ? menuItem(activity, tap) : null;
                if (view == null && item == null) {
                    System.out.println("(no visible view or menu item shows \"" + tap + "\")");
                    // The first tap that matches nothing ends the run; later taps are not tried.
                    break;
                }
                System.out.println("> tap \"" + tap + "\"");
                // Taken before the tap so that the wait can tell a new screen from the old one.
                String before = screen(activity);
                if (item != null) {
                    activity.onOptionsItemSelected(item);
                } else {
                    // as a finger would: a view that takes no taps passes them to its parent, and
                    // a disabled view takes none
                    View target = view;
                    // With no clickable ancestor, the topmost view is the one tapped.
                    while (!target.isClickable() && target.getParent() instanceof View) {
                        target = (View) target.getParent();
                    }
                    if (!view.isEnabled() || !target.isEnabled()) {
                        System.out.println("(\"" + tap + "\" is disabled: the tap does nothing)");
                        continue;
                    }
                    target.performClick();
                }
                // No change in time is reported, and the screen is printed anyway.
                if (!waitForNewScreen(activity, before)) {
                    System.out.println("(the screen did not change within " + TIMEOUT_MS / 1000 + " s)");
                }
                printStarted(activity);
                print(activity.getWindow().getDecorView(), "");
            }
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Bounded by the wall clock. Each round runs the main looper, so posted work and replies
        // from other threads are handled, then sleeps 20 ms.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Waits until the screen differs from before and then stays the same for half a second, or
     * until the app started an activity.
     */
    private static boolean waitForNewScreen(Activity activity, String before) throws InterruptedException {
        String[] last = {before};
        int[] stable = {0};
        return waitFor(() -> {
            String now = screen(activity);
            // Counts polls in a row that saw the same screen. 25 polls of at least 20 ms each come
            // to about half a second.
            stable[0] = now.equals(last[0]) ? stable[0] + 1 : 0;
            last[0] = now;
            // Peeking leaves the intent for printStarted. A started activity ends the wait at
            // once, since the screen may not change then.
            return shadowOf(activity).peekNextStartedActivity() != null || !now.equals(before) && stable[0] >= 25;
        });
    }

    /** The options menu's item with the title, or null. */
    private static MenuItem menuItem(Activity activity, String title) {
        // Built the way the app prepares its menu; titles must match exactly.
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /** An intent in one line: its action (or screen), data, type, text extras and the intent it carries. */
    private static String describe(Intent intent) {
        // An explicit intent has no action, so its component is shown instead.
        StringBuilder line = new StringBuilder(intent.getAction() != null ? intent.getAction()
                : String.valueOf(intent.getComponent()));
        if (intent.getData() != null) {
            line.append(' ').append(intent.getData());
        }
        if (intent.getType() != null) {
            line.append(' ').append(intent.getType());
        }
        Bundle extras = intent.getExtras();
        // getExtras is null for an intent without extras. Only text and intent extras are shown;
        // an intent extra is described within parentheses.
        for (String key : extras != null ? extras.keySet() : Collections.<String>emptySet()) {
            Object value = extras.get(key);
            if (value instanceof CharSequence) {
                line.append(" \"").append(value).append('"');
            } else if (value instanceof Intent) {
                line.append(" (").append(describe((Intent) value)).append(')');
            }
        }
        return line.toString();
    }

    /** The screen as text, and the views that show it (a page shown again is new views). */
    private static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        append(activity.getWindow().getDecorView(), "", out);
        // Follows first children down from the content view. Their identities change when a page
        // is built again, even with the same text.
        for (View view = activity.findViewById(android.R.id.content); view instanceof ViewGroup
                && ((ViewGroup) view).getChildCount() > 0; ) {
            view = ((ViewGroup) view).getChildAt(0);
            out.append(System.identityHashCode(view)).append(' ');
        }
        return out.toString();
    }

    /** Prints each activity the app started since the last call. */
    private static void printStarted(Activity activity) {
        // getNextStartedActivity consumes each intent, so an intent is printed only once.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("started: " + describe(started));
        }
    }

    /** The visible view whose text equals the given text, or null. */
    private static View find(View view, String text) {
        // A view that is not visible hides its whole subtree. The search is depth first, and the
        // first match in child order wins.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Exact match; buttons are TextViews too.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Prints the visible subtree, two more spaces of indent per level.
     */
    static void print(View view, String indent) {
        StringBuilder out = new StringBuilder();
        append(view, indent, out);
        System.out.print(out);
    }

    private static void append(View view, String indent, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        int id = view.getId();
        if (id != View.NO_ID) {
            String name = String.valueOf(id);
            if (id >>> 24 != 0) { // a resource id (package byte set), not one set in code
                try {
                    name = view.getResources().getResourceEntryName(id);
                } catch (RuntimeException e) {
                    // not a resource: the number
                }
            }
            line.append(" #").append(name);
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof Checkable) {
            // "[x]" or "[ ]" for any Checkable: check boxes, switches, radio buttons.
            line.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
        }
        if (!view.isEnabled()) {
            line.append(" (disabled)");
        }
        out.append(line).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                append(group.getChildAt(i), indent + "  ", out);
            }
        }
    }
}
