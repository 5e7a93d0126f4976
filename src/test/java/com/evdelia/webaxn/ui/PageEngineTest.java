package com.evdelia.webaxn.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evdelia.webaxn.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;

import unnamed.Component;
import unnamed.WbxmlDocument;
import unnamed.WbxmlDocument.Element;

/**
 * The page engine against a throwaway page server: WebAxnActivity starts, asks for
 * StartAppln_Req and shows the answer; actions go back to the server or run on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PageEngineTest {

    private static final String[] KINDS = {"TextComponent", "FieldWidget", "ButtonWidget", "ImageTextComponent", "TextImageView", "ImageItemView",
            "OptionGroup", "OptionGroupView", "RadioChoiceView", "ChoiceField", "ChipWidget",
            "ImageContainer", "ImageFieldView", "ImageButtonView", "WebViewWidget",
            "CameraPreviewWidget", "VideoPlayerView"};

    private HttpServer server;
    private final List<Element> requests = new CopyOnWriteArrayList<>();
    // the body to answer a request with, or null for HTTP 500
    private volatile Function<Element, byte[]> answer;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                byte[] body = exchange.getRequestBody().readAllBytes();
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
                }
                WbxmlDocument request = new WbxmlDocument();
                request.load(body);
                requests.add(request.getRoot());
                byte[] reply = answer.apply(request.getRoot());
                exchange.sendResponseHeaders(reply != null ? 200 : 500, reply != null ? reply.length : -1);
                if (reply != null) {
                    exchange.getResponseBody().write(reply);
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.setProperty("webaxn.serverurl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty("webaxn.serverurl");
    }

    @Test
    public void startShowsTheFirstPageWithEveryWidgetKind() {
        Element home = new Element("page").set("id", "home").set("title", "Welcome")
                .add(new Element("config").set("key", "sessiontimeout").set("value", "600000"))
                .add(text("Hello Ann"))
                .add(new Element("ButtonWidget").set("label", "Go").set("action", "Next_Req"));
        for (String kind : KINDS) {
            home.add(new Element(kind).set("id", kind).set("text", kind + " text").set("label", kind)
                    .add(new Element("options").set("text", "one").set("value", "1"))
                    .add(new Element("choices").set("text", "two").set("value", "2"))
                    .add(new Element("items").set("label", "three").set("value", "3")));
        }
        answer = request -> WbxmlDocument.encode(new Element("document").add(home));
        WebAxnActivity activity = start();

        assertNotNull(await(() -> find(activity, "Hello Ann")));
        assertNotNull(find(activity, "Go"));
        assertNotNull(find(activity, "TextImageView text"));
        assertEquals("StartAppln_Req", requests.get(0).attributes.get("action"));
        assertNull(activity.findViewById(R.id.splashImageContainer));
        assertEquals("600000", activity.getPageManager().getPageView().getConfig().getEntry("sessiontimeout").value);
        for (String kind : KINDS) {
            Component component = activity.getPageManager().getPageView().pageContext.getCurrentPage()
                    .findComponent(kind, null);
            assertEquals(kind, component.widget.getClass().getSimpleName());
        }
    }

    @Test
    public void actionSendsTheFieldValuesAndShowsTheNextPage() {
        answer = request -> "Next_Req".equals(request.attributes.get("action"))
                ? document("next", text("Hi " + field(request, "name") + " " + param(request, "k")))
                : document("home", new Element("FieldWidget").set("id", "name"),
                        new Element("ButtonWidget").set("label", "Go").set("action", "Next_Req?k=v"));
        WebAxnActivity activity = start();
        EditText name = await(() -> find(activity, EditText.class));
        name.setText("Ann");
        find(activity, "Go").performClick();

        assertNotNull(await(() -> find(activity, "Hi Ann v")));
        assertEquals("Next_Req", requests.get(1).attributes.get("path"));
    }

    @Test
    public void backIsLocalAndShowsThePreviousPage() {
        answer = request -> "Next_Req".equals(request.attributes.get("action"))
                ? document("next", text("Second"), new Element("ButtonWidget").set("label", "Back").set("action", "back"))
                : document("home", text("First"), new Element("ButtonWidget").set("label", "Go").set("action", "Next_Req"));
        WebAxnActivity activity = start();
        await(() -> find(activity, "Go")).performClick();
        await(() -> find(activity, "Back")).performClick();
        idle();

        assertNotNull(find(activity, "First"));
        assertEquals(2, requests.size());
        assertFalse(activity.getPageManager().handleLocalAction("Other_Req", false, null, null, null, null));
    }

    @Test
    public void malformedPageIsShownAsAMessage() {
        answer = request -> new byte[] {3, 1, 106, 5, 'x'};
        WebAxnActivity activity = start();

        assertNotNull(await(() -> find(activity, "The server sent a page that cannot be read")));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The server sent a page"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverFailureIsShownAsAMessageOverThePage() {
        answer = request -> "Next_Req".equals(request.attributes.get("action")) ? null
                : document("home", text("First"), new Element("ButtonWidget").set("label", "Go").set("action", "Next_Req"));
        WebAxnActivity activity = start();
        await(() -> find(activity, "Go")).performClick();

        assertNotNull(await(() -> find(activity, "Server error (HTTP 500)")));
        assertNotNull(find(activity, "First"));
    }

    private static Element text(String text) {
        return new Element("TextComponent").set("text", text);
    }

    private static byte[] document(String id, Element... components) {
        Element page = new Element("page").set("id", id);
        for (Element component : components) {
            page.add(component);
        }
        return WbxmlDocument.encode(new Element("document").add(page));
    }

    private static String field(Element request, String id) {
        return request.children.stream().filter(e -> e.name.equals("field") && id.equals(e.attributes.get("id")))
                .map(e -> e.attributes.get("value")).findFirst().orElse(null);
    }

    private static String param(Element request, String name) {
        return request.children.stream().filter(e -> e.name.equals("param") && name.equals(e.attributes.get("name")))
                .map(e -> e.attributes.get("value")).findFirst().orElse(null);
    }

    private static WebAxnActivity start() {
        return Robolectric.buildActivity(WebAxnActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper until the probe finds something (requests run on real threads). */
    private static <T> T await(java.util.function.Supplier<T> probe) {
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

    private static TextView find(WebAxnActivity activity, String text) {
        return find(activity.getWindow().getDecorView(), TextView.class, text);
    }

    private static <T extends View> T find(WebAxnActivity activity, Class<T> type) {
        return find(activity.getWindow().getDecorView(), type, null);
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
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
