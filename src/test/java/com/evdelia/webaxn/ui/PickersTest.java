/*
 * Tests the device jobs a page button can start: camera, gallery, file picker, video, caption,
 * contacts, barcode scan, location and forced update. Each test opens the home page built in
 * setUp, taps a button whose action names the job, its target and any follow-up action, and checks
 * the started intent and its request code. It then feeds a result back with receiveResult and
 * checks the target widget or the follow-up request. The Device provider stands in for the
 * gallery, files and contacts, reading the shared CONTACT rows and image file. Only the first
 * request gets the home page, so follow-up actions are checked only through server.requests.
 */
package com.evdelia.webaxn.ui;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.evdelia.webaxn.ui.ActionServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;

import com.evdelia.webaxn.utils.ShareIntents;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ImageFieldView;
import unnamed.LocationRequestRegistry;
import unnamed.WbxmlDocument.Element;

/**
 * The device jobs of a page: a button runs the job's action, the test answers the started screen
 * as the device's app would, and the result shows on the page and goes with the follow-up action.
 */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * Button label and action. Query parameters name the target widget or data key and the action
     * to run afterwards, and $name$ placeholders are expected to be filled from the job's result.
     */
    private static final String[][] BUTTONS = {
            {"Camera", "camera?target=photo&crop=true&action=Next_Req"},
            {"Gallery", "gallery?target=photo&crop=true&action=Next_Req"},
            {"File", "file?target=doc&mimetype=text/plain&filename=docname&action=Upload_Req?name=$docname$"},
            {"Blob", "file?target=blob&mimetype=text/plain&base64=true&action=Upload_Req?b=$blob$"},
            {"Doc64", "file?target=doc&mimetype=text/plain&base64=true&action=Upload_Req?b=$blob$"},
            {"Video", "video?target=clip&action=Next_Req"},
            {"Caption", "caption?target=clip&caption=note&action=Next_Req"},
            {"Contact", "contact?target=phone"},
            {"Contact+", "contact?target=phone&action=Next_Req"},
            {"Details", "contact?target=phone&name=note&action=Next_Req"},
            {"Scan", "scan?target=code"},
            {"ScanSave", "scan?result=scanned&action=Check_Req?c=$scanned$"},
            {"ScanRun", "scan"},
            {"Locate", "location?target=pos&action=Next_Req"},
            {"Track", "location?target=pos&track=true&action=Next_Req"},
            {"Update", "update?force=true"}};
    // contacts-app rows: the number type, the number and the name
    static final List<Object[]> CONTACT = new ArrayList<>();
    /**
     * Written by setUp as a 40×30 PNG. Device returns its path for every non-contacts query.
     */
    static File image;

    @Rule
    public final ActionServer server = new ActionServer();
    /**
     * Set by open() and destroyed in tearDown, so every test here must call open() first.
     */
    private ActivityController<WebAxnActivity> controller;

    /** Stands for the gallery (content://pickertest/image), file picker (/file) and contacts app. */
    public static class Device extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // For the contacts authority, each CONTACT entry becomes one row. Phone.TYPE reads
            // row[0], Phone.NUMBER reads row[1], MIMETYPE is always the phone item type, and any
            // other column gets row[2], the name.
            if (uri.getAuthority().equals(ContactsContract.AUTHORITY)) {
                MatrixCursor cursor = new MatrixCursor(projection);
                for (Object[] row : CONTACT) {
                    cursor.addRow(Arrays.stream(projection).map(c -> c.equals(Phone.TYPE) ? row[0] : c.equals(Phone.NUMBER)
                            ? row[1] : c.equals(Data.MIMETYPE) ? Phone.CONTENT_ITEM_TYPE : row[2]).toArray());
                }
                return cursor;
            }
            // Any other URI gets one row with the image's path and the display name "notes.txt".
            // This is why the picked file is sent as notes.txt.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, "_display_name"});
            cursor.addRow(new Object[] {image.getPath(), "notes.txt"});
            return cursor;
        }

        /**
         * Only query returns data. The other operations return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws IOException, ReflectiveOperationException {
        forgetFileProviderRoots();
        Context app = RuntimeEnvironment.getApplication();
        image = new File(app.getFilesDir(), "picked.png");
        // The 40×30 picture is what the gallery and camera paths crop; the crop is expected to
        // come out 30 pixels wide.
        Files.write(image.toPath(), png(40, 30));
        // CONTACT is static, so it is emptied before each test to drop the rows an earlier test
        // added.
        CONTACT.clear();
        // The same provider class serves both the pickertest authority and the contacts authority.
        Robolectric.setupContentProvider(Device.class, "pickertest");
        Robolectric.setupContentProvider(Device.class, ContactsContract.AUTHORITY);
        // The permissions are granted up front so the jobs go straight to their screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // The home page has the photo image, a doc text, four fields (clip, note, phone and pos),
        // a chip for codes, an empty blob data entry, and one button per BUTTONS row.
        List<Element> page = new ArrayList<>(List.of(new Element("ImageFieldView").set("id", "photo"),
                new Element("TextComponent").set("id", "doc").set("text", "Document")));
        for (String id : new String[] {"clip", "note", "phone", "pos"}) {
            page.add(new Element("FieldWidget").set("id", id));
        }
        page.add(new Element("ChipWidget").set("id", "code"));
        page.add(new Element("data").set("name", "blob").set("value", ""));
        for (String[] button : BUTTONS) {
            page.add(new Element("ButtonWidget").set("label", button[0]).set("action", button[1]));
        }
        byte[] home = document("home", page.toArray(new Element[0]));
        // Only the first request, the start, gets the home page. Later requests are answered with
        // null and are checked only through the request list.
        server.answer = request -> server.requests.size() == 1 ? home : null;
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        controller.destroy();
        forgetFileProviderRoots();
    }

    @Test
    public void cameraPictureIsCroppedIntoTheImageAndSentWithTheAction() throws IOException {
        WebAxnActivity a = open();
        // Request code 1500 for the camera. Cancelling leaves the image without a drawable.
        IntentForResult camera = click(a, "Camera", 1500);
        shadowOf(a).receiveResult(camera.intent, RESULT_CANCELED, null);
        assertNull(((ImageFieldView) component(a, "photo").widget).getImageView().getDrawable());

        camera = click(a, "Camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // what the camera app wrote there, read back through the app's FileProvider
        File temp = ShareIntents.tempFile;
        // Writes the picture into ShareIntents.tempFile as the camera app would. After the OK
        // result the file must be gone.
        Files.write(temp.toPath(), png(40, 30));
        shadowOf(a).receiveResult(camera.intent, RESULT_OK, null);
        assertFalse(temp.exists());
        crop(a, 100);

        assertShownAndSent(a, 30);
    }

    @Test
    public void galleryPictureIsCroppedIntoTheImage() {
        WebAxnActivity a = open();
        // The gallery result's URI is a pickertest one, so Device resolves it to the image file's
        // path.
        IntentForResult pick = click(a, "Gallery", 1501);
        shadowOf(a).receiveResult(pick.intent, RESULT_OK, new Intent().setData(Uri.parse("content://pickertest/image")));
        crop(a, 101);

        assertShownAndSent(a, 30);
    }

    @Test
    public void pickedFileNameIsSentWithTheAction() {
        WebAxnActivity a = open();
        IntentForResult pick = click(a, "File", 1504);
        assertEquals("text/plain", pick.intent.getType());
        // An OK result without data sends nothing, so the first Upload_Req is expected only after
        // the result that names a file.
        shadowOf(a).receiveResult(pick.intent, RESULT_OK, null);
        Uri file = Uri.parse("content://pickertest/file");
        shadowOf(a.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("hello".getBytes()));
        shadowOf(a).receiveResult(pick.intent, RESULT_OK, new Intent().setData(file));

        // $docname$ is filled with the display name Device reports for the file.
        assertEquals("notes.txt", value(sent("Upload_Req"), "param", "name"));

        // a target that is a key of the page's data gets the file's bytes as base64
        pick = click(a, "Blob", 1504);
        shadowOf(a.getContentResolver()).registerInputStream(file, new ByteArrayInputStream("hello".getBytes()));
        shadowOf(a).receiveResult(pick.intent, RESULT_OK, new Intent().setData(file));
        // The third request carries the base64 of the five registered bytes "hello".
        assertEquals("aGVsbG8=", value(sent("Upload_Req", 3), "param", "b").trim());

        // a component target leaves the page data alone; a file the resolver knows nothing of is still taken
        pick = click(a, "Doc64", 1504);
        Uri unknown = Uri.parse("content://nobody/file");
        shadowOf(a.getContentResolver()).registerInputStream(unknown, new ByteArrayInputStream("bye".getBytes()));
        shadowOf(a).receiveResult(pick.intent, RESULT_OK, new Intent().setData(unknown));
        // The fourth request still carries the blob set by the previous pick, because a component
        // target does not change the page data.
        assertEquals("aGVsbG8=", value(sent("Upload_Req", 4), "param", "b").trim());
    }

    @Test
    public void recordedVideoAndCaptionedMediaGoIntoTheirFields() {
        WebAxnActivity a = open();
        IntentForResult video = click(a, "Video");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.intent.getAction());
        // A cancelled capture leaves clip empty. The OK result puts the URI's path, /video/7, into
        // clip and sends Next_Req.
        shadowOf(a).receiveResult(video.intent, RESULT_CANCELED, null);
        assertEquals("", field(a, "clip").getText().toString());
        shadowOf(a).receiveResult(video.intent, RESULT_OK, new Intent().setData(Uri.parse("content://media/video/7")));
        assertEquals("/video/7", value(sent("Next_Req"), "field", "clip"));

        // The caption job uses request code 1503. A result without a "caption" extra leaves clip
        // unchanged. With "Beach", clip takes /images/8, and the third request sends the caption
        // in note.
        IntentForResult caption = click(a, "Caption", 1503);
        Intent captioned = new Intent().setData(Uri.parse("content://media/images/8"));
        shadowOf(a).receiveResult(caption.intent, RESULT_OK, captioned);
        assertEquals("/video/7", field(a, "clip").getText().toString());
        shadowOf(a).receiveResult(caption.intent, RESULT_OK, captioned.putExtra("caption", "Beach"));

        assertEquals("/images/8", field(a, "clip").getText().toString());
        assertEquals("Beach", value(sent("Next_Req", 3), "field", "note"));
    }

    @Test
    public void contactNumberGoesIntoTheField() {
        WebAxnActivity a = open();
        IntentForResult pick = click(a, "Contact");
        // The contact pick uses the phone field's view id as its request code.
        assertEquals(field(a, "phone").getId(), pick.requestCode);
        Intent contact = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));
        // A row with a null number is expected to set the error "Please enter the number" on the
        // field.
        CONTACT.add(new Object[] {Phone.TYPE_MOBILE, null, "Ann"});
        shadowOf(a).receiveResult(pick.intent, RESULT_OK, contact);
        assertEquals("Please enter the number", field(a, "phone").getError().toString());

        CONTACT.set(0, new Object[] {Phone.TYPE_MOBILE, "+1 (555) 010-0", "Ann"});
        shadowOf(a).receiveResult(pick.intent, RESULT_CANCELED, contact);
        assertEquals("", field(a, "phone").getText().toString());
        shadowOf(a).receiveResult(pick.intent, RESULT_OK, contact);
        // Spaces, parentheses and hyphens are removed: "+1 (555) 010-0" becomes "+15550100".
        assertEquals("+15550100", field(a, "phone").getText().toString());
    }

    @Test
    public void contactWithSeveralNumbersIsChosenInADialogAndSent() {
        WebAxnActivity a = open();
        // Three numbers are offered, but the assistant's is left out, so the dialog lists two.
        // Item 1 is the work number, and it is sent as "5550199".
        IntentForResult pick = click(a, "Contact+", 2002);
        CONTACT.add(new Object[] {Phone.TYPE_MOBILE, "555 0100", "Ann"});
        CONTACT.add(new Object[] {Phone.TYPE_ASSISTANT, "555 0150", "Ann"});
        CONTACT.add(new Object[] {Phone.TYPE_WORK, "555 0199", "Ann"});
        shadowOf(a).receiveResult(pick.intent, RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        // the assistant's number is not offered
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        assertEquals("5550199", value(sent("Next_Req"), "field", "phone"));

        // With name=note and the same three rows, the third request sends "555 0100" exactly as
        // stored, plus the contact's name in note.
        pick = click(a, "Details", 2004);
        shadowOf(a).receiveResult(pick.intent, RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        Element sent = sent("Next_Req", 3);
        assertEquals("555 0100", value(sent, "field", "phone"));
        assertEquals("Ann", value(sent, "field", "note"));
    }

    @Test
    public void scannedCodeGoesIntoTheFieldIsSavedOrRuns() {
        WebAxnActivity a = open();
        IntentForResult scan = click(a, "Scan");
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
        // A cancelled scan is expected to change nothing. Then " 4711 " is expected to be trimmed
        // to "4711" in the chip.
        shadowOf(a).receiveResult(scan.intent, RESULT_CANCELED, null);
        shadowOf(a).receiveResult(scan.intent, RESULT_OK, new Intent().putExtra("SCAN_RESULT", " 4711 "));
        assertEquals("4711", ((ChipWidget) component(a, "code").widget).getValue());

        scan = click(a, "ScanSave");
        // result=scanned stores the code under "scanned", and $scanned$ then fills param c of
        // Check_Req.
        shadowOf(a).receiveResult(scan.intent, RESULT_OK, new Intent().putExtra("SCAN_RESULT", "XY-1"));
        assertEquals("XY-1", value(sent("Check_Req"), "param", "c"));

        scan = click(a, "ScanRun");
        // A scan with no parameters runs the scanned text as an action, so Next_Req becomes the
        // third request.
        shadowOf(a).receiveResult(scan.intent, RESULT_OK, new Intent().putExtra("SCAN_RESULT", "Next_Req"));
        sent("Next_Req", 3);
    }

    @Test
    public void locationGoesIntoTheFieldAfterTheSettings() {
        WebAxnActivity a = open();
        LocationManager manager = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        // With location off, the Locate tap opens the location settings with code 3001. After a
        // cancelled settings result, a simulated fix must not reach pos.
        shadowOf(manager).setLocationEnabled(false);
        IntentForResult settings = click(a, "Locate", 3001);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(a).receiveResult(settings.intent, RESULT_CANCELED, null);
        shadowOf(manager).simulateLocation(location());
        assertEquals("", field(a, "pos").getText().toString());

        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Once location is on and the settings result is OK, the first fix is sent as
        // "latitude,longitude": "1.5,2.5".
        shadowOf(a).receiveResult(settings.intent, RESULT_OK, null);
        shadowOf(manager).simulateLocation(location());

        assertEquals("1.5,2.5", value(sent("Next_Req"), "field", "pos"));
    }

    @Test
    public void trackedLocationGoesIntoTheFieldUntilStopped() {
        WebAxnActivity a = open();
        LocationManager manager = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(false);
        // Here tracking starts once location is on, even though the settings result is cancelled.
        // Each fix sends Next_Req, and moving to latitude 3.5 gives "3.5,2.5" in the third
        // request.
        IntentForResult settings = click(a, "Track", 3003);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(a).receiveResult(settings.intent, RESULT_CANCELED, null);
        shadowOf(manager).simulateLocation(location());
        assertEquals("1.5,2.5", value(sent("Next_Req"), "field", "pos"));
        Location moved = location();
        moved.setLatitude(3.5);
        shadowOf(manager).simulateLocation(moved);
        assertEquals("3.5,2.5", value(sent("Next_Req", 3), "field", "pos"));

        // nothing in the app starts request 1511 yet: its cancelled result stops the tracking
        a.onActivityResult(1511, RESULT_CANCELED, null);
        // After the cancelled result, the registry has no entry for 1511, and a later fix leaves
        // pos as it was.
        assertNull(LocationRequestRegistry.getInstance(a).get(1511));
        shadowOf(manager).simulateLocation(location());
        assertEquals("3.5,2.5", field(a, "pos").getText().toString());
    }

    @Test
    public void refusedForcedUpdateClosesTheApp() {
        WebAxnActivity a = open();
        // A forced update opens the store link for this package with code 404. Refusing it is
        // expected to finish the activity.
        IntentForResult store = click(a, "Update", 404);
        assertEquals("market://details?id=com.evdelia.webaxn", store.intent.getDataString());
        shadowOf(a).receiveResult(store.intent, RESULT_CANCELED, null);

        assertTrue(a.isFinishing());
    }

    private WebAxnActivity open() {
        // Stored for tearDown. This waits until the photo component exists, which means the home
        // page is shown.
        controller = start(new Intent());
        WebAxnActivity a = controller.get();
        await(() -> component(a, "photo"));
        return a;
    }

    private static IntentForResult click(WebAxnActivity a, String label) {
        // Drains every start-for-result already queued, so the intent read after the click is the
        // one the button started.
        while (shadowOf(a).getNextStartedActivityForResult() != null) {
            // the app's own permission requests
        }
        find(a, Button.class, label).performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    /** Taps the button: the screen it starts must have the request code. */
    private static IntentForResult click(WebAxnActivity a, String label, int requestCode) {
        IntentForResult started = click(a, label);
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    /** Runs CropActivity on the crop started (with the request code), confirms, and gives its result back. */
    private static void crop(WebAxnActivity a, int requestCode) {
        // After the picture result, the crop is the next queued start-for-result. The first button
        // found (null label) confirms the crop, and the cropper's result code is passed back with
        // no data.
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(requestCode, crop.requestCode);
        CropActivity cropper = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        find(cropper, Button.class, null).performClick();
        shadowOf(a).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);
    }

    /** The image shows the picture of that width, and its action goes with it. */
    private void assertShownAndSent(WebAxnActivity a, int width) {
        // The drawable's bitmap must have the cropped width, 30 for the 40×30 picture, and
        // Next_Req must have followed as the second request.
        assertEquals(width, ((BitmapDrawable) ((ImageFieldView) component(a, "photo").widget).getImageView()
                .getDrawable()).getBitmap().getWidth());
        sent("Next_Req");
    }

    private static EditText field(WebAxnActivity a, String id) {
        // A FieldWidget's view is its EditText.
        return (EditText) component(a, id).widget.getView();
    }

    private Element sent(String action) {
        // Count 2, because the first request is always the start page.
        return sent(action, 2);
    }

    /** Waits for the count-th request, which must be for the action. */
    private Element sent(String action, int count) {
        Element request = server.request(count);
        // The request list must hold exactly count entries, so no extra request was sent before
        // this one.
        assertEquals(count, server.requests.size());
        assertEquals(action, request.attributes.get("action"));
        return request;
    }

    private static Location location() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // A fixed fix at latitude 1.5 and longitude 2.5, which the field shows as "1.5,2.5".
        location.setLatitude(1.5);
        location.setLongitude(2.5);
        return location;
    }
}
