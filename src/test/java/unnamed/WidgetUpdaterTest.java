/*
 * Robolectric tests of the two home widget types against a local PageServer that serves the stub
 * pages. Each test writes settings into the "webaxn_prefs" shared preferences (account uniqueid,
 * gzip, encryption type, server URL, hwaction), then adds a widget or taps its refresh button. The
 * update job this queues is caught by the shadow job scheduler, and runJobs runs it through
 * HomeWidgetUpdateService2.onHandleWork on a worker thread. Finally the views are read from
 * ShadowAppWidgetManager. Settings must be written before the add or refresh that should use them,
 * and they persist until changed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdelia.webaxn.R;
import com.evdelia.webaxn.stubserver.PageServer;
import com.evdelia.webaxn.ui.AppWidget;
import com.evdelia.webaxn.ui.AppWidgetMedium;
import com.evdelia.webaxn.utils.HomeWidgetUpdateService2;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * The home widgets against the page server's stand-in: a widget's update (onUpdate or its refresh
 * button) queues HomeWidgetUpdateService2's job, which WidgetUpdater runs through to the views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetUpdaterTest.QueueingJobScheduler.class)
public class WidgetUpdaterTest {

    private Application context;
    private PageServer server;
    private ShadowAppWidgetManager widgets;

    @Before
    public void start() throws Exception {
        // a new app per test: drop the settings and the session of an earlier one
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        context = RuntimeEnvironment.getApplication();
        SessionCookie.parse(context, "");
        // The queued work list is static, so work left over from an earlier test must be cleared.
        QueueingJobScheduler.work.clear();
        // Port 0 lets the server take a free port. Its actual URL is then published through the
        // webaxn.serverurl system property.
        server = new PageServer(0, Paths.get("stubs/server/pages")).start();
        System.setProperty("webaxn.serverurl", server.getUrl());
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void stop() {
        server.stop();
        // Clearing the property stops a later test from picking up this server's URL.
        System.clearProperty("webaxn.serverurl");
    }

    @Test
    public void eachWidgetShowsTheFiguresOfItsAccount() throws Exception {
        View regular = addWidget(1, "prepaid-pack");
        assertEquals("WebAxn - Ann", text(regular, "title"));
        assertEquals("Balance 12.50 EUR / Data left 1.5 GB", row(regular, 1) + " / " + row(regular, 2));
        assertEquals("1.5 GB of 2.0 GB left (75%)", text(regular, "usage"));
        assertEquals("Data 2 GB, until 31 Jan", text(regular, "pack_label"));
        assertEquals(View.VISIBLE, view(regular, "pack_row").getVisibility());
        assertLastUpdated(regular);

        // a gzip'd plain body
        set("uniqueid", "postpaid");
        set("gzip", "true");
        // The regular widget is refreshed in place, and the new account and gzip settings apply to
        // this request.
        refresh(regular);
        assertEquals("WebAxn - Cleo", text(regular, "title"));
        assertEquals("45.20 Bill so far", text(regular, "value1") + " " + text(regular, "label1"));
        assertEquals("Bill due on 5 Feb", text(regular, "usage"));
        assertEquals("Unlimited 30", text(regular, "pack_label"));
        assertEquals(View.GONE, view(regular, "pack_image").getVisibility());
        // the pack row opens the app with the latest answer's action
        view(regular, "pack_row").performClick();
        // Clicking the pack row starts an activity whose "hwaction" extra is taken from the
        // postpaid answer.
        assertEquals("Bill_Req", shadowOf(context).getNextStartedActivity().getStringExtra("hwaction"));

        // the medium widget, its request encrypted with the session the last answer opened
        set("encryptiontype", "1");
        View medium = addWidget(2, "prepaid-nopack");
        assertEquals("WebAxn - Ben", text(medium, "title"));
        assertEquals("Balance 3.20 EUR", row(medium, 1));
        assertEquals("No data pack - buy one", text(medium, "usage"));
        assertEquals(View.GONE, view(medium, "pack_row").getVisibility());

        set("uniqueid", "prepaid-pack");
        refresh(medium);
        assertEquals("WebAxn - Ann", text(medium, "title"));
        assertEquals("1.5 GB of 2.0 GB left (75%)", text(medium, "usage"));
        // Refreshing the medium widget leaves the regular widget still showing the postpaid
        // account, so each update touches only its own widget.
        assertEquals("WebAxn - Cleo", text(regular, "title"));
    }

    @Test
    public void afterTheServersStatesEachWidgetShowsItsFiguresAgain() throws Exception {
        // The same sequence runs for type 1 (regular) and then type 2 (medium).
        for (int type = 1; type <= 2; type++) {
            View widget = addWidget(type, "nobody");
            assertEquals("Log in to WebAxn to see your figures", text(widget, "message"));
            // For an unknown account, only the message box is visible.
            assertEquals("message_box", shown(widget));

            // a body encrypted with a key that is not the session's
            SessionCookie.parse(context, "key=wrong;token=" + SessionCookie.getSessionToken());
            set("encryptiontype", "1");
            set("uniqueid", "postpaid");
            refresh(widget);
            assertEquals("The request could not be read", text(widget, "message"));
            assertEquals("message_box error_image", shown(widget));
            assertLastUpdated(widget);

            // the failed answer's session
            refresh(widget);
            assertEquals("Bill so far 45.20 EUR / Data used 3.3 GB", row(widget, 1) + " / " + row(widget, 2));
            assertEquals("summary_box pack_row", shown(widget));

            set("uniqueid", "prepaid-nopack");
            refresh(widget);
            assertEquals("Balance 3.20 EUR / Data left 0.0 GB", row(widget, 1) + " / " + row(widget, 2));
            // An account without a data pack shows the pack image instead of the pack row.
            assertEquals("summary_box pack_image", shown(widget));

            set("uniqueid", "prepaid-pack");
            refresh(widget);
            assertEquals("summary_box pack_row", shown(widget));
        }
    }

    @Test
    public void withoutFiguresTheWidgetShowsWhenItWasLastUpdated() throws Exception {
        // a page whose text (type 22) is not JSON, encrypted with the answer's session
        byte[] notJson = new CookieCipher(SessionCookie.parse(context, "key=k;token=t")).encrypt(
                WbxmlDocument.encode(new WbxmlDocument.Element("document").add(new WbxmlDocument.Element("page")
                        .add(new WbxmlDocument.Element("TextComponent").set("type", "22").set("text", "junk")))), true);
        // A second server on loopback with a free port. At /json it returns an encrypted page
        // whose type 22 text is "junk"; at other paths it returns a plain "junk" body. Both carry
        // the X-Cookie header.
        HttpServer garbled = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        garbled.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/json") ? notJson : "junk".getBytes();
            exchange.getResponseHeaders().set("X-Cookie", "key=k;token=t");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        garbled.start();
        try {
            // Settings are never reset between cases, so each case keeps the settings of the cases
            // before it.
            String[][] cases = {
                    {"hwaction", "StartAppln_Req"}, // a page: 200 without X-Cookie
                    {"encryptiontype", "1"}, // 401: the session is unknown
                    {"serverurl", "http://127.0.0.1:" + garbled.getAddress().getPort() + "/"}, // does not decrypt
                    {"serverurl", "http://127.0.0.1:" + garbled.getAddress().getPort() + "/json"}, // not JSON
                    {"serverurl", server.getUrl()}}; // the server stopped
            // A token the page server does not know, set once for all cases.
            SessionCookie.parse(context, "key=k;token=unknown");
            for (String[] setting : cases) {
                set(setting[0], setting[1]);
                // Only the last case points at the main server, which is stopped first so its
                // request cannot connect.
                if (setting[1].equals(server.getUrl())) {
                    server.stop();
                }
                View widget = addWidget(1, "prepaid-pack");
                assertLastUpdated(widget);
                // The setting key is passed as the assertion message, so a failure names the case.
                assertEquals(setting[0], View.VISIBLE, view(widget, "error_image").getVisibility());
                assertEquals(View.GONE, view(widget, "summary_box").getVisibility());
            }
        } finally {
            // Stopped with no delay even when an assertion fails.
            garbled.stop(0);
        }
    }

    /** A new widget of the type (1 regular, 2 medium): its provider's onUpdate queues the update. */
    private View addWidget(int type, String uniqueId) throws Exception {
        set("uniqueid", uniqueId);
        // Type 1 creates AppWidget with the 23sp layout; any other type creates AppWidgetMedium
        // with the 17sp layout.
        int id = type == 1 ? widgets.createWidget(AppWidget.class, R.layout.widget_layout_23sp)
                : widgets.createWidget(AppWidgetMedium.class, R.layout.widget_layout_17sp);
        // The update must run before getViewFor, or the views would not yet hold the figures.
        runJobs();
        return widgets.getViewFor(id);
    }

    /** Taps the refresh button of a widget's views: its provider's refresh broadcast queues the update. */
    private void refresh(View widget) throws Exception {
        widget.findViewById(R.id.widget_refresh).performClick();
        // Idling the main looper delivers the refresh broadcast, so the provider has queued its
        // work before runJobs checks for it.
        shadowOf(Looper.getMainLooper()).idle();
        runJobs();
    }

    /** JobScheduler's and JobIntentService's part: each queued work item, off the main thread. */
    private void runJobs() throws Exception {
        // Fails the test if the add or refresh queued no work at all.
        assertFalse(QueueingJobScheduler.work.isEmpty());
        // onHandleWork is not public, so it is called through reflection.
        Method handle = HomeWidgetUpdateService2.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        HomeWidgetUpdateService2 service = Robolectric.setupService(HomeWidgetUpdateService2.class);
        for (Intent work : QueueingJobScheduler.work) {
            // Each item runs on its own worker thread, not the main looper. get() waits for it and
            // rethrows any failure as an ExecutionException.
            Executors.newSingleThreadExecutor().submit(() -> handle.invoke(service, work)).get();
        }
        // Clearing the list means the next call sees only newly queued work.
        QueueingJobScheduler.work.clear();
    }

    private void set(String key, String value) {
        // commit() writes synchronously, so the job reads the new value.
        context.getSharedPreferences("webaxn_prefs", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The view widget23_NAME or widget17_NAME of a widget's views. */
    private static View view(View widget, String name) {
        // The layouts are told apart by whether widget23_title exists, and the ID is then looked
        // up by name. For example, "usage" on a regular widget resolves to widget23_usage.
        String size = widget.findViewById(R.id.widget23_title) != null ? "widget23_" : "widget17_";
        return widget.findViewById(widget.getResources().getIdentifier(size + name, "id",
                widget.getContext().getPackageName()));
    }

    /** "Last updated" and the date and time (MiscUtils.getCurrentDateTime). */
    private static void assertLastUpdated(View widget) {
        String text = text(widget, "last_updated");
        // The expected form is a two-digit day, one token, a four-digit year, hh:mm, and one more
        // token.
        assertTrue(text, text.matches("Last updated \\d\\d \\S+ \\d{4} \\d\\d:\\d\\d \\S+"));
    }

    /** The label, value and unit of a row of figures. */
    private static String row(View widget, int n) {
        // Row n is values_rowN, and its first three children are joined with spaces, for example
        // "Balance 12.50 EUR".
        ViewGroup row = (ViewGroup) view(widget, "values_row" + n);
        return ((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText() + " "
                + ((TextView) row.getChildAt(2)).getText();
    }

    /** Which of the boxes and pack views are on screen: they and the views holding them visible. */
    private static String shown(View widget) {
        StringBuilder shown = new StringBuilder();
        for (String name : new String[] {"summary_box", "pack_row", "pack_image", "message_box", "error_image"}) {
            View view = view(widget, name);
            // The walk climbs through visible ancestors. Reaching the widget root means the view
            // and all its holders are visible; stopping at a hidden one leaves the name out.
            while (view != widget && view.getVisibility() == View.VISIBLE) {
                view = (View) view.getParent();
            }
            shown.append(view == widget ? " " + name : "");
        }
        // Names keep their fixed order and are joined by single spaces, for example "summary_box
        // pack_row". trim() drops the leading space.
        return shown.toString().trim();
    }

    private static String text(View widget, String name) {
        return ((TextView) view(widget, name)).getText().toString();
    }

    /** Keeps the work items JobIntentService queues (Robolectric's JobScheduler drops them). */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueueingJobScheduler extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static and shared across tests, which is why start() clears it.
         */
        static final List<Intent> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Any job other than the widget update service fails the test.
            assertEquals(HomeWidgetUpdateService2.class.getName(), job.getService().getClassName());
            work.add(item.getIntent());
            // Calling super keeps the shadow's own bookkeeping and return value.
            return super.enqueue(job, item);
        }
    }
}
