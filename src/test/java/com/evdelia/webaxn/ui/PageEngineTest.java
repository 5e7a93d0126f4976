/*
 * Runs the page engine end to end against ActionServer answers built from WbxmlDocument elements.
 * Each test sets server.answer as a function of the request, and usually picks the page by the
 * request's action attribute. The tests cover: the start request and every widget kind; field and
 * parameter values sent with an action; local back; unreadable and failed answers; and duplicate
 * taps held behind the server gate. One test instead runs against the file-backed PageServer with
 * the home widget's session and encryption settings.
 */
package com.evdelia.webaxn.ui;

import static com.evdelia.webaxn.ui.ActionServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RemoteViews;

import com.evdelia.webaxn.R;
import com.evdelia.webaxn.stubserver.PageServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.stream.IntStream;

import unnamed.AppPreferences;
import unnamed.SessionCookie;
import unnamed.WbxmlDocument;
import unnamed.WbxmlDocument.Element;
import unnamed.WidgetUpdater;

/**
 * The page engine against a throwaway page server: WebAxnActivity starts, asks for
 * StartAppln_Req and shows the answer; actions go back to the server or run on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class PageEngineTest {

    /**
     * Seventeen element names. Each must produce a widget whose class has the same simple name.
     */
    private static final String[] KINDS = {"TextComponent", "FieldWidget", "ButtonWidget", "ImageTextComponent", "TextImageView", "ImageItemView",
            "OptionGroup", "OptionGroupView", "RadioChoiceView", "ChoiceField", "ChipWidget",
            "ImageContainer", "ImageFieldView", "ImageButtonView", "WebViewWidget",
            "CameraPreviewWidget", "VideoPlayerView"};

    @Rule
    public final ActionServer server = new ActionServer();

    @Test
    public void startShowsTheFirstPageWithEveryWidgetKind() {
        // The home page carries a sessiontimeout config of 600000, which the test later reads back
        // through the page view's config.
        Element home = new Element("page").set("id", "home").set("title", "Welcome")
                .add(new Element("config").set("key", "sessiontimeout").set("value", "600000"))
                .add(text("Hello Ann"))
                .add(new Element("ButtonWidget").set("label", "Go").set("action", "Next_Req"));
        for (String kind : KINDS) {
            // Every kind gets an id, text, label and options, choices and items children, so
            // whichever of these a kind reads is present.
            home.add(new Element(kind).set("id", kind).set("text", kind + " text").set("label", kind)
                    .add(new Element("options").set("text", "one").set("value", "1"))
                    .add(new Element("choices").set("text", "two").set("value", "2"))
                    .add(new Element("items").set("label", "three").set("value", "3")));
        }
        // Every request gets the same document, including the first StartAppln_Req.
        server.answer = request -> WbxmlDocument.encode(new Element("document").add(home));
        WebAxnActivity activity = start(new Intent()).get();

        await(activity, "Hello Ann");
        assertNotNull(find(activity, "Go"));
        assertNotNull(find(activity, "TextImageView text"));
        assertEquals("StartAppln_Req", server.requests.get(0).attributes.get("action"));
        // The splash container is expected to be gone once the first page is shown.
        assertNull(activity.findViewById(R.id.splashImageContainer));
        assertEquals("600000", activity.getPageManager().getPageView().getConfig().getEntry("sessiontimeout").value);
        for (String kind : KINDS) {
            assertEquals(kind, component(activity, kind).widget.getClass().getSimpleName());
        }
    }

    @Test
    public void actionSendsTheFieldValuesAndShowsTheNextPage() {
        // Next_Req is answered with text that echoes field "name" and param "k". The button's
        // "Next_Req?k=v" is expected to be sent as action Next_Req with path Next_Req and a param
        // k=v, which gives the page "Hi Ann v".
        server.answer = request -> "Next_Req".equals(request.attributes.get("action"))
                ? document("next", text("Hi " + value(request, "field", "name") + " " + value(request, "param", "k")))
                : document("home", new Element("FieldWidget").set("id", "name"),
                        new Element("ButtonWidget").set("label", "Go").set("action", "Next_Req?k=v"));
        WebAxnActivity activity = start(new Intent()).get();
        // This form of await waits until the supplier returns the page's EditText.
        EditText name = await(() -> find(activity, EditText.class, null));
        name.setText("Ann");
        find(activity, "Go").performClick();

        await(activity, "Hi Ann v");
        assertEquals("Next_Req", server.requests.get(1).attributes.get("path"));
    }

    @Test
    public void backIsLocalAndShowsThePreviousPage() {
        server.answer = request -> "Next_Req".equals(request.attributes.get("action"))
                ? document("next", text("Second"), new Element("ButtonWidget").set("label", "Back").set("action", "back"))
                : document("home", text("First"), new Element("ButtonWidget").set("label", "Go").set("action", "Next_Req"));
        WebAxnActivity activity = start(new Intent()).get();
        await(activity, "Go").performClick();
        await(activity, "Back").performClick();
        // Two requests: the start page and Next_Req. The "back" action is handled on the device.
        // handleLocalAction returns false for a name it does not handle locally.
        idle();

        assertNotNull(find(activity, "First"));
        assertEquals(2, server.requests.size());
        assertFalse(activity.getPageManager().handleLocalAction("Other_Req", false, null, null, null, null));
    }

    @Test
    public void malformedPageIsShownAsAMessage() {
        // These bytes are not a readable page. The engine is expected to show a message and a
        // toast and keep the activity open.
        server.answer = request -> new byte[] {3, 1, 106, 5, 'x'};
        WebAxnActivity activity = start(new Intent()).get();

        await(activity, "The server sent a page that cannot be read");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The server sent a page"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverFailureIsShownAsAMessageOverThePage() {
        // A null answer for Next_Req is expected to show "Server error (HTTP 500)" over the page
        // that is still shown.
        server.answer = request -> "Next_Req".equals(request.attributes.get("action")) ? null
                : document("home", text("First"), new Element("ButtonWidget").set("label", "Go").set("action", "Next_Req"));
        WebAxnActivity activity = start(new Intent()).get();
        await(activity, "Go").performClick();

        await(activity, "Server error (HTTP 500)");
        assertNotNull(find(activity, "First"));
    }

    @Test
    public void pageRequestsGoEncryptedWithTheSessionTheHomeWidgetOpened() throws Exception {
        // This test uses PageServer with the stub pages under stubs/server/pages, instead of the
        // in-memory answers.
        PageServer pages = new PageServer(0, Paths.get("stubs/server/pages")).start();
        // the settings of this test's app (the instance outlives an app)
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        try {
            // The system property points the app at this test's PageServer.
            System.setProperty("webaxn.serverurl", pages.getUrl());
            Context app = RuntimeEnvironment.getApplication();
            // The home widget's update runs before the activity starts and is expected to leave a
            // session token, which later page requests carry.
            new WidgetUpdater(app, new RemoteViews(app.getPackageName(), R.layout.widget_layout_23sp), 1).requestUpdate();
            assertNotNull(SessionCookie.getSessionToken());
            SharedPreferences settings = app.getSharedPreferences("webaxn_prefs", Context.MODE_PRIVATE);
            // The encryption type is set in webaxn_prefs before start, so the very first page
            // request is already encrypted.
            settings.edit().putString("encryptiontype", "1").commit();
            WebAxnActivity activity = start(new Intent()).get();
            await(activity, "Welcome to WebAxn");

            // key type 1 names the session as "1.<token>"
            settings.edit().putString("keytype", "1").commit();
            find(activity, "Greet").performClick();
            await(activity, "Hello Ann");
        } finally {
            // The finally block runs even when an assertion fails, so this test's server, session
            // and preferences instance do not carry over into later tests.
            pages.stop();
            SessionCookie.parse(RuntimeEnvironment.getApplication(), "");
            ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        }
    }

    @Test
    public void identicalTapsWhileFiveRequestsRunSendOneRequest() {
        // Six buttons with actions Next_Req?n=1 through Next_Req?n=6.
        server.answer = request -> page(request, IntStream.rangeClosed(1, 6).mapToObj(n -> new Element("ButtonWidget")
                .set("label", "B" + n).set("action", "Next_Req?n=" + n)).toArray(Element[]::new));
        WebAxnActivity activity = startPage(new Intent()).get();
        server.gate = new CountDownLatch(1);
        for (int n = 1; n <= 5; n++) {
            find(activity, "B" + n).performClick();
        }
        // The gate is still closed here. This waits for the sixth request: the start plus five
        // distinct taps.
        server.request(6);
        find(activity, "B6").performClick();
        // Two identical taps on B6 add only one request, so the test expects seven in total, and
        // the last page shown is n=6.
        find(activity, "B6").performClick();
        server.gate.countDown();

        await(activity, "Next_Req page n=6");
        assertEquals(7, server.requests.size());
    }

    private static Element text(String text) {
        return new Element("TextComponent").set("text", text);
    }
}
