package com.evdelia.webaxn.ui;

import static com.evdelia.webaxn.ui.ActionServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.evdelia.webaxn.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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

    @Rule
    public final ActionServer server = new ActionServer();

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
        server.answer = request -> WbxmlDocument.encode(new Element("document").add(home));
        WebAxnActivity activity = start(new Intent()).get();

        await(activity, "Hello Ann");
        assertNotNull(find(activity, "Go"));
        assertNotNull(find(activity, "TextImageView text"));
        assertEquals("StartAppln_Req", server.requests.get(0).attributes.get("action"));
        assertNull(activity.findViewById(R.id.splashImageContainer));
        assertEquals("600000", activity.getPageManager().getPageView().getConfig().getEntry("sessiontimeout").value);
        for (String kind : KINDS) {
            assertEquals(kind, component(activity, kind).widget.getClass().getSimpleName());
        }
    }

    @Test
    public void actionSendsTheFieldValuesAndShowsTheNextPage() {
        server.answer = request -> "Next_Req".equals(request.attributes.get("action"))
                ? document("next", text("Hi " + value(request, "field", "name") + " " + value(request, "param", "k")))
                : document("home", new Element("FieldWidget").set("id", "name"),
                        new Element("ButtonWidget").set("label", "Go").set("action", "Next_Req?k=v"));
        WebAxnActivity activity = start(new Intent()).get();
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
        idle();

        assertNotNull(find(activity, "First"));
        assertEquals(2, server.requests.size());
        assertFalse(activity.getPageManager().handleLocalAction("Other_Req", false, null, null, null, null));
    }

    @Test
    public void malformedPageIsShownAsAMessage() {
        server.answer = request -> new byte[] {3, 1, 106, 5, 'x'};
        WebAxnActivity activity = start(new Intent()).get();

        await(activity, "The server sent a page that cannot be read");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The server sent a page"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void serverFailureIsShownAsAMessageOverThePage() {
        server.answer = request -> "Next_Req".equals(request.attributes.get("action")) ? null
                : document("home", text("First"), new Element("ButtonWidget").set("label", "Go").set("action", "Next_Req"));
        WebAxnActivity activity = start(new Intent()).get();
        await(activity, "Go").performClick();

        await(activity, "Server error (HTTP 500)");
        assertNotNull(find(activity, "First"));
    }

    private static Element text(String text) {
        return new Element("TextComponent").set("text", text);
    }
}
