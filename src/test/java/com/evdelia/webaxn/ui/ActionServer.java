package com.evdelia.webaxn.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import unnamed.Component;
import unnamed.PageView;
import unnamed.WbxmlDocument;
import unnamed.WbxmlDocument.Element;

/**
 * The page server of the activity tests, and their helpers. By default it answers each request with
 * the page of its action, which shows "ACTION page" and its params ("Greet_Req page name=Ann"), a
 * "Next" button (Next_Req) and a "Refresh" menu item (Menu_Req).
 */
public class ActionServer extends ExternalResource {

    /**
     * Handler threads add while the test thread reads, so this is a concurrent list; requests are
     * kept in arrival order.
     */
    final List<Element> requests = new CopyOnWriteArrayList<>();
    // the body to answer a request with, or null for HTTP 500
    volatile Function<Element, byte[]> answer = ActionServer::page;
    // while set, answers wait for it
    volatile CountDownLatch gate;
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Loopback on port 0, so the system picks a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                WbxmlDocument request = new WbxmlDocument();
                request.load(exchange.getRequestBody().readAllBytes());
                // Recorded before the gate, so request(n) sees a request whose answer is still
                // held.
                requests.add(request.getRoot());
                if (gate != null) {
                    // After 10 s the answer goes out anyway; the await result is ignored.
                    gate.await(10, TimeUnit.SECONDS);
                }
                byte[] reply = answer.apply(request.getRoot());
                // A length of -1 sends no body.
                exchange.sendResponseHeaders(reply != null ? 200 : 500, reply != null ? reply.length : -1);
                if (reply != null) {
                    exchange.getResponseBody().write(reply);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        // one thread per request, so that answers held by the gate do not hold the others
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.setProperty("webaxn.serverurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    protected void after() {
        server.stop(0);
        // Cleared so that nothing later reaches the stopped server.
        System.clearProperty("webaxn.serverurl");
    }

    /** The page of the request's action, with the components more. */
    static byte[] page(Element request, Element... more) {
        String action = request.attributes.get("action");
        StringBuilder text = new StringBuilder(action + " page");
        for (Element param : request.children) {
            if (param.name.equals("param")) {
                text.append(' ').append(param.attributes.get("name")).append('=').append(param.attributes.get("value"));
            }
        }
        // The var user=Ann is what "$user$" in a link becomes, and Refresh is menu item 0. The
        // more components follow the defaults.
        return document(action, Stream.concat(Stream.of(new Element("var").set("name", "user").set("value", "Ann"),
                new Element("menu").set("text", "Refresh").set("action", "Menu_Req"),
                new Element("TextComponent").set("text", text.toString()),
                new Element("ButtonWidget").set("label", "Next").set("action", "Next_Req")), Stream.of(more))
                .toArray(Element[]::new));
    }

    /** The page id with the components, as the server sends it. */
    static byte[] document(String id, Element... components) {
        Element page = new Element("page").set("id", id);
        for (Element component : components) {
            page.add(component);
        }
        return WbxmlDocument.encode(new Element("document").add(page));
    }

    /** Waits for the count-th request. */
    Element request(int count) {
        // count is 1-based; await fails the test after 10 s.
        return await(() -> requests.size() >= count ? requests.get(count - 1) : null);
    }

    /** The value of the request's param (by name) or field (by id). */
    static String value(Element request, String kind, String name) {
        // "param" matches on the name attribute, any other kind on id; the first match or null.
        return request.children.stream().filter(e -> e.name.equals(kind)
                && name.equals(e.attributes.get(kind.equals("param") ? "name" : "id")))
                .map(e -> e.attributes.get("value")).findFirst().orElse(null);
    }

    public static ActivityController<WebAxnActivity> start(Intent intent) {
        // setClass makes any intent, implicit ones too, build WebAxnActivity.
        intent.setClass(RuntimeEnvironment.getApplication(), WebAxnActivity.class);
        return Robolectric.buildActivity(WebAxnActivity.class, intent).setup();
    }

    /** Starts the activity and waits for the default StartAppln_Req page. */
    static ActivityController<WebAxnActivity> startPage(Intent intent) {
        ActivityController<WebAxnActivity> controller = start(intent);
        await(controller.get(), "StartAppln_Req page");
        return controller;
    }

    /** The component of the page shown, or null before a page shows. */
    public static Component component(WebAxnActivity activity, String id) {
        PageView page = activity.getPageManager().getPageView();
        return page == null ? null : page.pageContext.getCurrentPage().findComponent(id, null);
    }

    /** FileProvider keeps the roots it read, with one test's data directory, for the whole run. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Depends on FileProvider's private field name; if it is renamed, getDeclaredField throws.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** A PNG picture of the size, as a camera app or a gallery hands it over. */
    public static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality is ignored for PNG, which is lossless.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static void idle() {
        // Moves the looper clock 50 ms per call, so delayed posts fall due across polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the activity shows a text starting with text. */
    public static TextView await(Activity activity, String text) {
        return await(() -> find(activity, text));
    }

    /** Runs the main looper until the probe finds something (requests run on real threads). */
    public static <T> T await(Supplier<T> probe) {
        // Wall-clock limit of 10 s. fail throws, so the null return is never reached.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            T found = probe.get();
            if (found != null) {
                return found;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
        return null;
    }

    public static TextView find(Activity activity, String text) {
        return find(activity, TextView.class, text);
    }

    /** The first visible view of the type (with a text starting with text, unless null). */
    public static <T extends View> T find(Activity activity, Class<T> type, String text) {
        return find(activity.getWindow().getDecorView(), type, text);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // With a text, type must be TextView or a subclass, or the cast throws. Prefix match:
        // "Next" also matches "Next_Req page", whichever comes first.
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().startsWith(text))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
