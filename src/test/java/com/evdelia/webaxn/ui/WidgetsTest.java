/*
 * Each test builds a page as a tree of Element objects with el, serves it with show, finds views
 * by their text or components by id, and drives them with tap. tap climbs to the nearest clickable
 * ancestor and then calls idle. The ActionServer rule records every request the activity sends.
 * request(2) is the request that follows the start request, and assertSent reads its field values.
 * document, start, await, idle, find, component and value are static helpers imported from
 * ActionServer. The controller field keeps the running activity's lifecycle handle so a test can
 * pause it.
 */
package com.evdelia.webaxn.ui;

import static com.evdelia.webaxn.ui.ActionServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowVideoView;

import unnamed.Component;
import unnamed.WbxmlDocument.Element;

/**
 * Each widget kind on a page the engine renders from a throwaway server: what it shows, and the
 * action and field values that a tap or a selection sends; required inputs without a value show
 * their error state, disabled ones take no input. The server answers StartAppln_Req with the
 * test's page and any other action with a page "Sent <action>".
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    // a 24x24 PNG
    private static final String PNG = "base64:iVBORw0KGgoAAAANSUhEUgAAABgAAAAYCAIAAABvFaqvAAAAH0lEQVR42mNwXuBOFcQwatCoQaMGjRo0atCoQQNvEADiQp6fZ8FFNwAAAABJRU5ErkJggg==";

    /**
     * Made fresh for each test as a JUnit rule. show replaces its answer, and its requests list
     * lets a test count what the activity sent.
     */
    @Rule
    public final ActionServer server = new ActionServer();
    /**
     * Set by show on every test that shows a page; the video test uses it to pause the activity.
     */
    private ActivityController<WebAxnActivity> controller;

    @Test
    public void textComponentShowsStyledSpannedTextOnItsBackgroundAndRunsItsAction() {
        // align "C" and valign "B" are expected to map to CENTER_HORIZONTAL | BOTTOM. The text is
        // HTML, so "<b>Bold</b>" becomes a StyleSpan over its first four characters.
        WebAxnActivity a = show(el("TextComponent", "text", "<b>Bold</b> text", "align", "C", "valign", "B",
                "bgResource", "splash", "action", "Next_Req").add(el("style", "textColor", "#1A237E")));
        TextView text = find(a, "Bold text");

        assertEquals(0xFF1A237E, text.getCurrentTextColor());
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, text.getGravity());
        assertEquals(1, ((Spanned) text.getText()).getSpans(0, 4, StyleSpan.class).length);
        // The bgResource image is drawn on the text's parent, not on the TextView itself.
        assertTrue(((View) text.getParent()).getBackground() instanceof BitmapDrawable);
        tap(text);
        // request(2) is the one the tap sent, so the component's action travels as the request's
        // action attribute.
        assertEquals("Next_Req", server.request(2).attributes.get("action"));
    }

    @Test
    public void imageTextComponentShowsItsImageOrBackgroundAndRunsItsAction() {
        // The first row gets its image from a resource and shows it in an ImageView at child 0.
        // The second row puts its decoded bytes in as a bitmap background instead.
        WebAxnActivity a = show(el("ImageTextComponent", "text", "Beside", "imageResource", "alttext", "action", "Next_Req"),
                el("ImageTextComponent", "text", "Plain", "backgroundData", PNG));

        assertNotNull(((ImageView) ((ViewGroup) find(a, "Beside").getParent()).getChildAt(0)).getDrawable());
        assertTrue(((View) find(a, "Plain").getParent()).getBackground() instanceof BitmapDrawable);
        tap(find(a, "Beside"));
        assertEquals("Next_Req", server.request(2).attributes.get("action"));
    }

    @Test
    public void textImageViewHighlightsItsCellsOnTouchRunsItsActionAndOpensItsLink() {
        WebAxnActivity a = show(el("TextImageView", "text", "Row", "type", "22", "action", "Next_Req",
                "imageData", PNG, "backgroundImageName", "alttext"),
                el("TextImageView", "text", "Site", "link", "https://example.com/"));
        // A link opens in another app: the started intent carries the URL as its data string.
        tap(find(a, "Site"));
        assertEquals("https://example.com/", shadowOf(a).getNextStartedActivity().getDataString());
        ViewGroup row = (ViewGroup) find(a, "Row").getParent();
        // The row's ImageView at child 0 holds the decoded 24-pixel-wide page image, not the
        // placeholder.
        assertEquals(24, ((BitmapDrawable) ((ImageView) row.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        assertTrue(row.getBackground() instanceof BitmapDrawable);

        // obtain takes downTime, eventTime, action, x, y and metaState. On the down event the row
        // swaps its bitmap background for plain white, and the up event ten milliseconds later
        // restores the bitmap and sends the action.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) row.getBackground()).getColor());
        row.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(row.getBackground() instanceof BitmapDrawable);
        assertEquals("Next_Req", server.request(2).attributes.get("action"));
    }

    @Test
    public void imageWidgetsShowThePageImageOrThePlaceholderAndRunTheirActionIdOrAction() {
        WebAxnActivity a = show(el("ImageItemView", "id", "tile", "label", "Tile", "actionId", "Next_Req", "imageData", PNG),
                el("ImageItemView", "id", "none", "label", "None", "action", "close"),
                el("ImageContainer", "id", "box", "imageData", PNG), el("ImageFieldView", "id", "photo", "imageData", PNG));

        // Each of the three widgets carries imageData, so each shows the 24-pixel page image.
        for (String id : new String[] {"tile", "box", "photo"}) {
            assertEquals(24, ((BitmapDrawable) component(a, id).widget.getImageView().getDrawable()).getBitmap().getWidth());
        }
        // "none" has no image data, so its view falls back to the placeholder, which these tests
        // expect to be 48 pixels wide.
        assertEquals(48, ((BitmapDrawable) component(a, "none").widget.getImageView().getDrawable()).getBitmap().getWidth());
        // The "close" action finishes the activity rather than sending a request. Tile's actionId
        // still reaches the server afterwards as the request's action.
        tap(find(a, "None"));
        assertTrue(a.isFinishing());
        tap(find(a, "Tile"));
        assertEquals("Next_Req", server.request(2).attributes.get("action"));
    }

    @Test
    public void undecodableImagesShowThePlaceholderAndTextRowsKeepTheirLines() {
        // With invalid data not allowed, the decoder rejects bytes that are not an image, so the
        // widgets must fall back to the placeholder.
        ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device decodes
        WebAxnActivity a = show(el("ImageTextComponent", "id", "beside", "text", "Beside", "imageData", "base64:AAAA")
                        .add(el("gradient")),
                el("TextImageView", "text", "Row", "imageData", "base64:AAAA"),
                el("TextImageView", "text", "ab\ncd\n", "type", "27"),
                el("TextImageView", "id", "blank").add(el("textStyle", "style", "4")));

        ImageView beside = (ImageView) ((ViewGroup) find(a, "Beside").getParent()).getChildAt(0);
        assertEquals(48, ((BitmapDrawable) beside.getDrawable()).getBitmap().getWidth());
        ImageView row = (ImageView) ((ViewGroup) find(a, "Row").getParent()).getChildAt(0);
        assertEquals(48, ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
        Component text = component(a, "beside");
        // The gradient child is sized to the widget's layout width.
        assertEquals(text.widget.getView().getLayoutParams().width, text.gradient.size);
        // The trailing newline is dropped while the inner one stays, so "ab\ncd\n" shows as two
        // lines.
        assertEquals("ab\ncd", find(a, "ab").getText().toString());
        // A row with no text or image, only a textStyle child, still gets a widget built.
        assertNotNull(component(a, "blank").widget);
    }

    @Test
    public void optionGroupPreselectsItsValueAndSendsTheTappedOption() {
        WebAxnActivity a = show(el("OptionGroup", "id", "extras", "value", "offers")
                        .add(el("options", "label", "Newsletter", "value", "news"))
                        .add(el("options", "label", "Offers", "value", "offers")),
                el("OptionGroup", "id", "alerts", "checkboxStyle", "6", "value", "sms")
                        .add(el("options", "label", "SMS", "value", "sms")),
                el("ButtonWidget", "label", "Send", "action", "Next_Req"));

        // Each group's value attribute checks the option whose value matches. "Newsletter" has a
        // different value, so it starts unchecked.
        assertTrue(checked(a, "Offers") && checked(a, "SMS") && !checked(a, "Newsletter"));
        tap(find(a, "Newsletter"));
        tap(find(a, "Send"));
        // Tapping Newsletter replaces the preselected offers with news. The second group's
        // preselected sms is sent untouched when the button runs its action.
        assertSent("extras", "news", "alerts", "sms");
    }

    @Test
    public void optionGroupViewPreselectsItsValueAndSendsTheTappedRadioOrChip() {
        WebAxnActivity a = show(el("OptionGroupView", "id", "plan", "value", "prepaid")
                        .add(el("options", "text", "Prepaid", "value", "prepaid"))
                        .add(el("options", "text", "Postpaid", "value", "postpaid")),
                el("OptionGroupView", "id", "size", "buttonType", "6")
                        .add(el("options", "text", "Small", "value", "s").add(el("style")))
                        .add(el("options", "text", "Large", "value", "l").add(el("style"))),
                el("ButtonWidget", "label", "Send", "action", "Next_Req"));

        // OptionGroupView options take their label from text rather than label.
        assertTrue(checked(a, "Prepaid"));
        tap(find(a, "Postpaid"));
        tap(find(a, "Large"));
        tap(find(a, "Send"));
        // Both the radio tap and the chip tap are sent together with the button's request.
        assertSent("plan", "postpaid", "size", "l");
    }

    @Test
    public void radioChoiceViewPreselectsItsValueAndRunsItsActionWithTheTappedChoice() {
        WebAxnActivity a = show(el("RadioChoiceView", "id", "colour", "value", "blue", "action", "Next_Req")
                .add(el("choices", "text", "Red", "value", "red"))
                .add(el("choices", "text", "Blue", "value", "blue")));

        assertTrue(checked(a, "Blue"));
        // This widget has its own action, so the tap itself sends the request with the new choice;
        // no button is needed.
        tap(find(a, "Red"));
        assertSent("colour", "red");
    }

    @Test
    public void choiceFieldSendsItsCheckedChipsAndRunsItsOnAction() {
        // type "7" with style children gives checkable chips; "music" starts checked from the
        // value attribute.
        WebAxnActivity a = show(el("ChoiceField", "id", "topics", "type", "7", "value", "music").add(el("style"))
                        .add(el("items", "label", "Music", "value", "music").add(el("style")))
                        .add(el("items", "label", "Sport", "value", "sport").add(el("style"))),
                el("ChoiceField", "id", "alerts", "onAction", "On_Req", "offAction", "Off_Req")
                        .add(el("items", "label", "SMS", "value", "sms", "data", "sms")));

        assertTrue(checked(a, "Music"));
        // topics has no action, so tapping Sport only changes its value. Tapping SMS checks it and
        // runs onAction, and that request carries both fields.
        tap(find(a, "Sport"));
        tap(find(a, "SMS"));
        assertEquals("On_Req", server.request(2).attributes.get("action"));
        // Several checked items are sent as one value joined with ';' in item order, here
        // "music;sport".
        assertSent("topics", "music;sport", "alerts", "sms");
    }

    @Test
    public void switchesPastTheTwentiethReportTheirToggle() {
        Element field = el("ChoiceField", "id", "c", "type", "6"), group = el("OptionGroup", "id", "o", "checkboxStyle", "6");
        // Twenty-one options each, indexed 0 to 20, so the tapped C20 and O20 are the
        // twenty-first.
        for (int i = 0; i < 21; i++) {
            field.add(el("items", "label", "C" + i, "data", "c" + i));
            group.add(el("options", "label", "O" + i, "value", "o" + i));
        }
        WebAxnActivity a = show(field, group);
        tap(find(a, "C20"));
        tap(find(a, "O20"));
        // The component's value must follow a tap on an option at that index for both widget
        // kinds.
        assertEquals("c20", component(a, "c").value);
        assertEquals("o20", component(a, "o").value);
    }

    @Test
    public void choiceWidgetsEnabledAgainReportTheTappedOptionAndPassValidation() {
        // Each widget uses its id as its only option's label and value. So find(a, id) lands on
        // that option, and after the tap the component's value must equal the id.
        Element[] widgets = {el("ChoiceField", "id", "C1").add(el("items", "label", "C1", "data", "C1")),
                el("ChoiceField", "id", "S1", "type", "6").add(el("items", "label", "S1", "data", "S1")),
                el("ChoiceField", "id", "K1", "type", "7").add(el("items", "label", "K1", "data", "K1").add(el("style"))),
                el("OptionGroup", "id", "O1").add(el("options", "label", "O1", "value", "O1")),
                el("OptionGroup", "id", "W1", "checkboxStyle", "6").add(el("options", "label", "W1", "value", "W1")),
                el("OptionGroupView", "id", "G1").add(el("options", "text", "G1", "value", "G1")),
                el("OptionGroupView", "id", "H1", "buttonType", "6").add(el("options", "text", "H1", "value", "H1").add(el("style"))),
                el("RadioChoiceView", "id", "R1").add(el("choices", "text", "R1", "value", "R1"))};
        for (Element widget : widgets) {
            // Every widget starts disabled from its element.
            widget.set("enabled", "false");
        }
        WebAxnActivity a = show(widgets);
        for (Element widget : widgets) {
            String id = widget.attributes.get("id");
            // After invalidateView each widget must take the tap and report itself enabled again.
            component(a, id).widget.invalidateView();
            tap(find(a, id));
            assertEquals(id, component(a, id).value);
            assertTrue(id, component(a, id).widget.isEnabled());
        }
    }

    @Test
    public void chipsWithoutStyleKeepTheirPlaceAndChipChecksAreReported() {
        WebAxnActivity a = show(el("OptionGroupView", "id", "size", "buttonType", "6")
                        .add(el("options", "text", "Small", "value", "s"))
                        .add(el("options", "text", "Large", "value", "l").add(el("style"))),
                el("ChoiceField", "id", "topics", "type", "7", "value", "sport")
                        .add(el("items", "label", "Music", "value", "music"))
                        .add(el("items", "label", "Sport", "value", "sport").add(el("style"))),
                el("ButtonWidget", "label", "Send", "action", "Next_Req"));
        ChoiceField topics = (ChoiceField) component(a, "topics").widget;
        assertTrue(checked(a, "Sport"));
        // Cleared so the next assertion sees only what the Music tap changed. checkedValue must
        // then be true because Music became checked.
        topics.hasChanged = false;
        tap(find(a, "Music"));
        assertTrue(topics.hasChanged && topics.checkedValue);
        // Small and Music have no style child, yet they keep their place: Large is still sent as l
        // and Music joins sport in item order.
        tap(find(a, "Large"));
        tap(find(a, "Send"));
        assertSent("size", "l", "topics", "music;sport");
    }

    @Test
    public void choiceWidgetsSelectByValuePastOptionsWithoutOne() {
        WebAxnActivity a = show(el("ChoiceField", "id", "c").add(el("items", "label", "C1")).add(el("items", "label", "C2", "value", "2")),
                el("ChoiceField", "id", "k", "type", "7").add(el("items", "label", "K1").add(el("style")))
                        .add(el("items", "label", "K2", "value", "2").add(el("style"))),
                el("OptionGroup", "id", "o").add(el("options", "label", "O1")).add(el("options", "label", "O2", "id", "2")),
                el("OptionGroupView", "id", "g").add(el("options", "text", "G1")).add(el("options", "text", "G2", "code", "x")),
                el("RadioChoiceView", "id", "r").add(el("choices", "text", "R1")).add(el("choices", "text", "R2", "id", "x")));
        // Each widget's first option has no key. The match must skip it and select the second
        // option, which carries its key in value, id or code, depending on the widget.
        assertTrue(((ChoiceField) component(a, "c").widget).selectByValue("2", "1"));
        ((ChoiceField) component(a, "k").widget).checkByName("K2");
        assertTrue(((OptionGroup) component(a, "o").widget).selectItem("2", "1"));
        assertTrue(((OptionGroupView) component(a, "g").widget).selectOptionByValue("x"));
        assertTrue(((RadioChoiceView) component(a, "r").widget).selectByValue("x"));
        for (String text : new String[] {"C2", "K2", "O2", "G2", "R2"}) {
            assertTrue(text, checked(a, text));
        }
    }

    @Test
    public void chipGroupsWithAWidthModeGrowARowForEachWrap() {
        // With widthMode set, chip groups wrap onto more rows as their width shrinks, and their
        // height follows.
        WebAxnActivity a = show(el("OptionGroupView", "id", "g", "buttonType", "6", "widthMode", "fixed")
                        .add(el("options", "text", "Small").add(el("style"))),
                el("ChoiceField", "id", "c", "type", "7", "widthMode", "fixed").add(el("items", "label", "Music").add(el("style"))));
        OptionGroupView group = (OptionGroupView) component(a, "g").widget;
        ChoiceField field = (ChoiceField) component(a, "c").widget;
        // LayoutParams takes width, height, x and y. A 10000-pixel width fits the single chip on
        // one row, and a 1-pixel width forces a wrap, so the measured height must grow.
        int row = group.measureHeight(new AbsoluteLayout.LayoutParams(10000, 0, 0, 0));
        assertTrue(group.measureHeight(new AbsoluteLayout.LayoutParams(1, 0, 0, 0)) > row);
        // updateLayoutParams must apply the wrapped height to the view itself, not just report it.
        group.updateLayoutParams(new AbsoluteLayout.LayoutParams(1, 0, 0, 0));
        assertTrue(group.getHeight() > row);
        row = field.measureHeight(new AbsoluteLayout.LayoutParams(10000, 0, 0, 0));
        assertTrue(field.measureHeight(new AbsoluteLayout.LayoutParams(1, 0, 0, 0)) > row);
        field.updateLayoutParams(new AbsoluteLayout.LayoutParams(1, 0, 0, 0));
        assertTrue(field.getHeight() > row);
    }

    @Test
    public void fieldsSendTheirTextWithTheActionOfTheTappedImageButton() {
        // The field's label becomes the EditText hint, and its text is the starting value.
        WebAxnActivity a = show(el("FieldWidget", "id", "name", "text", "Ann", "label", "Name"),
                el("ChipWidget", "id", "nick", "text", "Annie"),
                el("ImageButtonView", "id", "go", "action", "Next_Req", "imageData", PNG));
        EditText name = (EditText) find(a, "Ann");
        assertEquals("Name", name.getHint().toString());
        // The edited text is what gets sent, while the untouched chip widget sends its starting
        // text.
        name.setText("Bob");
        // The image button's own view is tapped, since it has no text to find it by.
        tap(component(a, "go").widget.getView());

        assertSent("name", "Bob", "nick", "Annie");
    }

    @Test
    public void requiredInputsWithoutValueShowTheirErrorAndStopTheRequest() {
        // Every input is required and empty, so the button's request must not go out.
        WebAxnActivity a = show(el("FieldWidget", "id", "name", "required", "true"),
                el("ChipWidget", "id", "nick", "required", "true"),
                el("OptionGroup", "id", "o", "required", "true").add(el("options", "label", "O1", "value", "1")),
                el("OptionGroupView", "id", "g", "required", "true").add(el("options", "text", "G1", "value", "1")),
                el("RadioChoiceView", "id", "r", "required", "true").add(el("choices", "text", "R1", "value", "1")),
                el("ChoiceField", "id", "c", "required", "true").add(el("items", "label", "C1", "value", "1")),
                el("ButtonWidget", "label", "Send", "action", "Next_Req"));
        tap(find(a, "Send"));
        idle();

        // Only the start request has reached the server.
        assertEquals(1, server.requests.size());
        EditText name = find(a, EditText.class, null);
        assertEquals("Please fill in the marked field.", name.getError().toString());
        assertNotNull(find(a, TextInputLayout.class, null).getError());
        for (String option : new String[] {"O1", "G1", "R1", "C1"}) {
            // getCompoundDrawables returns left, top, right and bottom, so index 2 is the marker
            // drawn at the right of each option left unchosen.
            assertNotNull(option, find(a, option).getCompoundDrawables()[2]);
            tap(find(a, option));
        }
        // Once every option is tapped and both texts are filled, the same button's request gets
        // through as request(2).
        name.setText("Ann");
        ((TextInputLayout) component(a, "nick").widget.getView()).getEditText().setText("Annie");
        tap(find(a, "Send"));
        assertEquals("Next_Req", server.request(2).attributes.get("action"));
    }

    @Test
    public void disabledWidgetsTakeNoInput() {
        WebAxnActivity a = show(el("FieldWidget", "text", "F1", "enabled", "false"),
                el("OptionGroup", "enabled", "false").add(el("options", "label", "O1")),
                el("OptionGroupView", "enabled", "false").add(el("options", "text", "G1")),
                el("RadioChoiceView", "enabled", "false").add(el("choices", "text", "R1")),
                el("ChoiceField", "type", "7", "enabled", "false").add(el("items", "label", "C1").add(el("style"))),
                el("TextComponent", "text", "T1", "action", "Next_Req", "enabled", "false"),
                el("ButtonWidget", "label", "B1", "action", "Next_Req", "enabled", "false"));

        // T1 is left out because a TextComponent is a text view, not an input.
        for (String text : new String[] {"F1", "O1", "G1", "R1", "C1", "B1"}) {
            assertFalse(text, find(a, text).isEnabled());
        }
        // Neither tap may send anything, so the server still holds only the start request.
        tap(find(a, "T1"));
        tap(find(a, "B1"));
        idle();
        assertEquals(1, server.requests.size());
    }

    @Test
    public void webViewWidgetHandsThePickedFileToItsFileChooser() {
        WebAxnActivity a = show(el("WebViewWidget", "id", "web", "link", "about:blank"));
        WebView web = find(a, WebView.class, null);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        // A one-slot holder, since the lambda can only capture an effectively final variable.
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> picked[0] = uris;

        // The file chooser is opened through the WebView's chrome client. The anonymous params
        // supply an ACTION_GET_CONTENT intent for it to start.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        });
        // The chooser must be started for a result with request code 2005.
        ShadowActivity.IntentForResult chooser = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(2005, chooser.requestCode);
        // Delivering the result must pass the picked URI to the callback.
        shadowOf(a).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
        assertEquals("content://files/1", picked[0][0].toString());
        // The widget clears its stored callback once the file has been handed over.
        assertNull(((WebViewWidget) component(a, "web").widget).filePathCallback);
    }

    @Test
    public void videoPlayerViewPlaysItsLinkAndPausesWithTheActivity() {
        // The link becomes the VideoView's URI.
        WebAxnActivity a = show(el("VideoPlayerView", "link", "file:///sdcard/clip.mp4"));
        VideoView video = find(a, VideoView.class, null);
        assertEquals("file:///sdcard/clip.mp4", shadowOf(video).getVideoURIString());
        video.start();
        // Pausing the activity through the controller must pause the playing video.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
    }

    /** An element with the given attributes (name, value, ...); a "base64:" value is OPAQUE data. */
    private static Element el(String name, String... attributes) {
        // add returns the element, so child elements can be chained onto it as the tests do.
        Element element = new Element(name);
        // Attributes come in name-value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // when attributes[i + 1] runs past the end.
        for (int i = 0; i < attributes.length; i += 2) {
            if (attributes[i + 1].startsWith("base64:")) {
                // substring(7) drops the seven-character "base64:" prefix. For "base64:AAAA" only
                // "AAAA" is decoded, and the bytes go into data instead of the string attributes.
                element.data.put(attributes[i], Base64.decode(attributes[i + 1].substring(7), Base64.DEFAULT));
            } else {
                element.set(attributes[i], attributes[i + 1]);
            }
        }
        return element;
    }

    /** Starts the app with the components as its first page and returns it once the page shows. */
    private WebAxnActivity show(Element... components) {
        // The answer is set before the activity starts, so the very first request already gets
        // this page. The lambda captures the components array, so every StartAppln_Req is answered
        // with the same elements.
        server.answer = request -> {
            String action = request.attributes.get("action");
            // Any other action gets a one-text page. A tap that sends Next_Req gets back a page
            // reading "Sent Next_Req".
            return action.equals("StartAppln_Req") ? document("test", components)
                    : document("sent", el("TextComponent", "text", "Sent " + action));
        };
        // Kept in the field so a test can later drive the activity's lifecycle.
        controller = start(new Intent());
        WebAxnActivity activity = controller.get();
        await(() -> activity.getPageManager().getPageView());
        return activity;
    }

    /** The request after the first page's has the fields (id, value, ...). */
    private void assertSent(String... fields) {
        // Pairs again: assertSent("topics", "music;sport") checks that the field named topics in
        // request(2) has the value music;sport.
        for (int i = 0; i < fields.length; i += 2) {
            assertEquals(fields[i + 1], value(server.request(2), "field", fields[i]));
        }
    }

    private static boolean checked(WebAxnActivity activity, String text) {
        // Throws ClassCastException if the view with that text is not a CompoundButton, such as a
        // plain TextView.
        return ((CompoundButton) find(activity, text)).isChecked();
    }

    /** A tap as a finger makes it: a view that takes no taps passes them to its parent. */
    private static void tap(View view) {
        // Stops at the first clickable view or at the top of the view tree. If the top is reached,
        // that view is clicked even though it takes no taps.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // idle runs after the click so the work it started can finish before the caller asserts.
        idle();
    }
}
