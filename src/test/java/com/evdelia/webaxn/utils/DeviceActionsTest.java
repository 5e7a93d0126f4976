/*
 * Drives the Device and Media pages of the app under Robolectric against a local PageServer that
 * serves the XML pages under stubs/server/pages, and checks what each device action starts and how
 * its result comes back. Setup opens the Device page, so every test starts there. Taps go through
 * ActionServer's find and await. Results are fed back with receiveResult, using the start that the
 * started helper picks out by request code. The server URL reaches the app through the
 * webaxn.serverurl system property, which is set before the activity is created and cleared after
 * it is destroyed.
 */
package com.evdelia.webaxn.utils;

import static com.evdelia.webaxn.ui.ActionServer.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.evdelia.webaxn.stubserver.PageServer;
import com.evdelia.webaxn.ui.ActionServer;
import com.evdelia.webaxn.ui.CameraPreviewWidget;
import com.evdelia.webaxn.ui.ChipWidget;
import com.evdelia.webaxn.ui.WebAxnActivity;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.textfield.TextInputLayout;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import unnamed.Component;
import unnamed.ComponentRegistry;
import unnamed.Navigator;

/**
 * The device-side actions of the stand-in's Device page (stubs/server/pages/Device_Req.xml), run
 * as a tap runs them: share, restyle, the SMS code, camera and crop; and the Media page's web file
 * chooser and camera preview.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {

    /**
     * Created afresh for each test in openDevicePage and stopped in stop.
     */
    private PageServer server;
    /**
     * Kept so that stop can destroy the activity and the camera preview test can pause and resume
     * it.
     */
    private ActivityController<WebAxnActivity> controller;
    private WebAxnActivity activity;

    @Before
    public void openDevicePage() throws Exception {
        // Runs first in setup, before the new activity exists.
        forgetFileProviderRoots();
        // Port 0 lets the system pick a free port, and getUrl then reports the one taken.
        server = new PageServer(0, Paths.get("stubs/server/pages")).start();
        // Set before start so that it is already in place when the activity is created.
        System.setProperty("webaxn.serverurl", server.getUrl());
        controller = start(new Intent());
        activity = controller.get();
        // await waits until a view with the text shows; waiting for Share message confirms that
        // the Device page has loaded before any test runs.
        await(activity, "Device").performClick();
        await(activity, "Share message");
    }

    @After
    public void stop() {
        // Teardown runs in the reverse order of setup: the activity first, then the server it
        // talks to, then the property.
        controller.destroy();
        server.stop();
        System.clearProperty("webaxn.serverurl");
    }

    @Test
    public void shareStartsAShareOfTheFieldValueAndOfThePageAsJpeg() throws Exception {
        find("Share message").performClick();
        // The expected text is the value of the Device page's message field.
        Intent chooser = nextChooser();
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Hello from Ann", send.getStringExtra(Intent.EXTRA_TEXT));

        // Unlike the message share, the page share is started for a result under request code
        // 1505, and that result drives the cleanup checked below.
        find("Share page").performClick();
        IntentForResult result = started(1505);
        send = result.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals("Device actions", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream URI under the provider's media root corresponds to the file in
        // files/webaxn_media that is checked next.
        assertEquals(Uri.parse("content://com.evdelia.webaxn.fileprovider/media/device.jpg"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        File jpeg = new File(activity.getFilesDir(), "webaxn_media/device.jpg");
        // 0xFF 0xD8 is the start-of-image marker that opens every JPEG stream, so the page
        // snapshot was written as JPEG.
        byte[] start = Arrays.copyOf(Files.readAllBytes(jpeg.toPath()), 2);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, start);

        // the share's result deletes the shared picture
        shadowOf(activity).receiveResult(result.intent, Activity.RESULT_OK, null);
        assertFalse(jpeg.exists());
    }

    @Test
    public void sharedFileOfTheMediaFolderIsKept() throws Exception {
        // The file already sits in the media folder before the tap; unlike the page snapshot, it
        // must outlive the share's result.
        File report = new File(activity.getFilesDir(), "webaxn_media/report.txt");
        report.getParentFile().mkdirs();
        report.createNewFile();
        find("Share report").performClick();
        shadowOf(activity).receiveResult(started(1505).intent, Activity.RESULT_OK, null);
        assertTrue(report.exists());
    }

    @Test
    public void cameraFileIsKeptOrThePictureComesInTheResult() throws Exception {
        // The permission is granted first so that the tap goes straight to the camera start
        // instead of a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        find("Take picture").performClick();
        IntentForResult camera = started(1500);
        // The camera app writes its picture to the EXTRA_OUTPUT URI; registering a 40x10 PNG at
        // that URI plays that write.
        shadowOf(activity.getContentResolver()).registerInputStream(
                camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new ByteArrayInputStream(png(40, 10)));
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // A width of 40 shows that the picture was read from the EXTRA_OUTPUT file, and that file
        // is still there afterwards.
        assertEquals(40, photo().getWidth());
        assertTrue(ShareIntents.tempFile.exists());

        // This action gets its picture from the data URI of the result intent instead. The 20-wide
        // picture tells it apart from the 40-wide one, and the file it came from is gone after it
        // is read.
        find("Picture from the camera app").performClick();
        File picture = new File(activity.getCacheDir(), "picture.png");
        Files.write(picture.toPath(), png(20, 10));
        shadowOf(activity).receiveResult(started(1500).intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertEquals(20, photo().getWidth());
        assertFalse(picture.exists());
    }

    @Test
    public void cropScreenCropsThePickedPictureToASquare() {
        find("Crop picture").performClick();
        IntentForResult crop = started(CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        // The crop start must resolve to an activity the package declares; otherwise the crop
        // screen could not open on a device.
        assertNotNull(activity.getPackageManager().resolveActivity(crop.intent, 0));
        // The crop screen is built from the same intent and set up, so it starts its own picker
        // just as it would when launched.
        Activity screen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        Uri picked = Uri.parse("content://gallery/1");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png(40, 10)));
        // The 40x10 picture goes back to the crop screen as the picker's answer. The crop screen's
        // result code and intent are then passed to the activity as the crop result.
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(crop.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // A 40x10 picture cropped to a square keeps the shorter side, which gives 10x10.
        assertEquals(10, photo().getHeight());
        assertEquals(10, photo().getWidth());
    }

    @Test
    public void webFileChooserAnswersAReplacedCallbackAndOffersTheCamera() {
        // media navigates away from the Device page to reach the Media page's WebView.
        WebView web = (WebView) media("web").widget.getView();
        List<Uri[]> answers = new ArrayList<>();
        // These are minimal chooser parameters: single-file open mode, no accept types, no
        // capture, and a GET_CONTENT intent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[0]; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        WebChromeClient client = shadowOf(web).getWebChromeClient();
        // Two requests in a row: the second replaces the first, whose callback is answered at once
        // with null, so answers holds one null entry.
        client.onShowFileChooser(web, answers::add, params);
        client.onShowFileChooser(web, answers::add, params);
        assertEquals(Collections.singletonList(null), answers);
        // the page's user takes a picture, then picks a file
        IntentForResult chooser = started(2005);
        // The chooser's first initial intent is the camera capture, and its EXTRA_OUTPUT URI is
        // where a taken picture goes.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // A result with no data counts as a picture taken, so the replacing callback receives the
        // camera's output URI at index 1.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, answers.get(1));
        Uri file = Uri.parse("content://gallery/file");
        // A fresh request; this time the result data carries the picked file's URI, which comes
        // back as the only answer.
        client.onShowFileChooser(web, answers::add, params);
        shadowOf(activity).receiveResult(started(2005).intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, answers.get(2));
    }

    @Test
    public void cameraPreviewRunsWhileTheActivityIsInFront() throws Exception {
        CameraPreviewWidget preview = (CameraPreviewWidget) media("camera").widget;
        SurfaceView surface = (SurfaceView) preview.getView();
        // surfaceCreated is fired by hand on each registered callback, as a real surface would
        // fire it when it comes up, and this opens the camera.
        shadowOf(surface).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(surface.getHolder()));
        Camera first = camera(preview);
        assertTrue(shadowOf(first).isPreviewing());
        assertEquals(surface.getHolder(), shadowOf(first).getPreviewDisplay());

        // Pausing releases the camera and clears the widget's field. Resuming opens a new camera,
        // which previews again.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertNull(camera(preview));
        controller.resume();
        assertTrue(shadowOf(camera(preview)).isPreviewing());
    }

    @Test
    public void shareWithoutQueryOrWithAPathOutsideTheMediaFolderStartsNothing() throws Exception {
        // A share with no query does nothing and shows no toast.
        local("share");
        assertNull(ShadowToast.getLatestToast());
        new File(activity.getFilesDir(), "outside.jpg").createNewFile();
        // The ../ segment leaves webaxn_media, so the share is refused with a toast even though
        // the target file exists.
        local("share?media=../outside.jpg");
        assertEquals("Oops! Some problem in media sharing...", ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        // A name inside the folder that does not exist fails too, which raises the toast count to
        // 2; none of the three shares started a chooser.
        local("share?media=missing.jpg");
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(nextChooser());
    }

    @Test
    public void restyleFillsTheChipThenRunsItsAction() {
        chip().setValue("123456", false);
        EditText code = (EditText) ((TextInputLayout) chip().getView()).getEditText();
        find("Verify code").performClick();
        // Verify code styles the chip's text before its own action runs, and that action then
        // shows the received code.
        assertEquals(0xFF2E7D32, code.getCurrentTextColor());
        await(activity, "Code 123456 received");

        // an unknown component: nothing is styled, the action (here a local one) still runs
        local("restyle?id=$nobody$&filled=true&action=back");
        // idle runs the queued back navigation, after which the Device page's Share message can be
        // found again.
        idle();
        assertNotNull(find("Share message"));
    }

    @Test
    public void smsWithThePrefixPutsTheCodeIntoTheField() {
        // getInstance returns the helper that the Read SMS code tap enables; the checks on
        // isEnabled rely on that.
        SmsRetrieverHelper helper = SmsRetrieverHelper.getInstance(activity);
        find("Read SMS code").performClick();
        assertTrue(helper.isEnabled());
        // The code following the prefix lands in the chip.
        sms(CommonStatusCodes.SUCCESS, "Your WebAxn code: 123456. Do not share it.");
        assertEquals("123456", chip().getValue());

        // one message ends the wait: the disabled helper drops the next one
        assertFalse(helper.isEnabled());
        sms(CommonStatusCodes.SUCCESS, "WebAxn code: 654321");
        assertEquals("123456", chip().getValue());

        find("Read SMS code").performClick();
        // Without the prefix the message yields no code, but the wait still ends and the helper
        // stays disabled.
        sms(CommonStatusCodes.SUCCESS, "Your code is 654321");
        assertEquals("123456", chip().getValue());
        assertFalse(helper.isEnabled());
        // a code cut short is no code
        find("Read SMS code").performClick();
        sms(CommonStatusCodes.SUCCESS, "WebAxn code: 6543");
        assertEquals("123456", chip().getValue());
        assertFalse(helper.isEnabled());

        find("Read SMS code").performClick();
        // A TIMEOUT status comes with no message and shows an error on the chip's input layout.
        sms(CommonStatusCodes.TIMEOUT, null);
        assertEquals("The SMS code did not arrive in time",
                ((TextInputLayout) chip().getView()).getError().toString());
    }

    /** The screen last started for a result with the request code. */
    private IntentForResult started(int requestCode) {
        // Starts with other request codes, such as a permission request, are skipped. If no match
        // is left, getNextStartedActivityForResult returns null and reading requestCode throws
        // NullPointerException.
        IntentForResult result;
        do {
            result = shadowOf(activity).getNextStartedActivityForResult();
        } while (result.requestCode != requestCode);
        return result;
    }

    /** The picture the Device page's image shows. */
    private Bitmap photo() {
        // The Device page's image component is registered under the id photo.
        return ((BitmapDrawable) component(activity, "photo").widget.getImageView().getDrawable()).getBitmap();
    }

    /** The component of the Media page, reached through the start page. */
    private Component media(String id) {
        // Media is reached from the start page, so the test goes Home first; await then polls
        // until a component with the id is registered.
        find("Home").performClick();
        await(activity, "Media").performClick();
        return await(() -> component(activity, id));
    }

    private static Camera camera(CameraPreviewWidget preview) throws ReflectiveOperationException {
        // The private camera field is read by reflection; it holds null while the camera is
        // released.
        Field camera = CameraPreviewWidget.class.getDeclaredField("camera");
        camera.setAccessible(true);
        return (Camera) camera.get(preview);
    }

    /** The next share chooser started (the activity may have asked for a permission before). */
    private Intent nextChooser() {
        Intent intent;
        do {
            // This returns null when the started queue runs out, and the test for rejected shares
            // checks exactly that.
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !Intent.ACTION_CHOOSER.equals(intent.getAction()));
        return intent;
    }

    /** The broadcast Play services send when the SMS retriever ends. */
    private void sms(int status, String message) {
        // The intent is built with the same action and extras that a real SMS retriever broadcast
        // carries.
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(status))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message);
        // The receiver is called directly with the activity as its context, with no broadcast
        // dispatch involved.
        new WebAxnSMSReceiver().onReceive(activity, intent);
    }

    private ChipWidget chip() {
        return (ChipWidget) component(activity, "code").widget;
    }

    private ComponentRegistry context() {
        // The registry is fetched again on each call, so it follows the page shown after any
        // navigation.
        return activity.getPageManager().getPageView().pageContext;
    }

    /** Runs an action of the page shown, as a tap on a component without its own runs it. */
    private void local(String action) {
        // assertTrue makes the test fail if the navigator does not take the action as a local one.
        Navigator navigator = activity.getPageManager();
        assertTrue(navigator.handleLocalAction(action, false, null, context().getCurrentPage(),
                navigator.getPage(), context()));
    }

    private TextView find(String text) {
        return ActionServer.find(activity, text);
    }
}
