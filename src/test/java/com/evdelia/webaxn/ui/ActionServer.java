package com.evdelia.webaxn.ui;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;

import unnamed.WbxmlDocument;
import unnamed.WbxmlDocument.Element;

/**
 * A page server for the activity tests: it answers each request with the page of its action,
 * which shows "ACTION page" and its params ("Greet_Req page name=Ann"), a "Next" button
 * (Next_Req) and a "Refresh" menu item (Menu_Req), plus what extra adds.
 */
class ActionServer extends ExternalResource {

    final List<Element> requests = new CopyOnWriteArrayList<>();
    volatile Function<Element, Element> extra = request -> null;
    // while set, answers wait for it
    volatile CountDownLatch gate;
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                WbxmlDocument request = new WbxmlDocument();
                request.load(exchange.getRequestBody().readAllBytes());
                requests.add(request.getRoot());
                if (gate != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
                byte[] reply = WbxmlDocument.encode(new Element("document").add(page(request.getRoot())));
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.setProperty("webaxn.serverurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    protected void after() {
        server.stop(0);
        System.clearProperty("webaxn.serverurl");
    }

    private Element page(Element request) {
        String action = request.attributes.get("action");
        StringBuilder text = new StringBuilder(action + " page");
        for (Element param : request.children) {
            if (param.name.equals("param")) {
                text.append(' ').append(param.attributes.get("name")).append('=').append(param.attributes.get("value"));
            }
        }
        Element page = new Element("page").set("id", action)
                .add(new Element("var").set("name", "user").set("value", "Ann"))
                .add(new Element("menu").set("text", "Refresh").set("action", "Menu_Req"))
                .add(new Element("TextComponent").set("text", text.toString()))
                .add(new Element("ButtonWidget").set("label", "Next").set("action", "Next_Req"));
        Element more = extra.apply(request);
        return more != null ? page.add(more) : page;
    }

    String lastAction() {
        return requests.get(requests.size() - 1).attributes.get("action");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the activity shows a text starting with text. */
    static TextView await(WebAxnActivity activity, String text) {
        return await(() -> find(activity, text));
    }

    static <T> T await(Supplier<T> probe) {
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

    static TextView find(WebAxnActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    static <T extends View> T find(View view, Class<T> type, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().startsWith(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
