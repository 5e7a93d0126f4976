/*
 * Takes WebAxnActivity through lifecycle changes under Robolectric. A pause longer than the page's
 * session timeout restarts at StartAppln_Req. Pause and resume reach the page's video and its
 * device listener. Permission results are stored in AppPreferences and answered to a listener. A
 * configuration change keeps the page but refreshes DisplayMetricsHelper, and destroy replaces
 * each listed singleton. Time away is faked by moving the stored pause time back instead of
 * waiting. Static singletons that outlive one test's application are reset by reflection before
 * they are used.
 */
package com.evdelia.webaxn.ui;

import static com.evdelia.webaxn.ui.ActionServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.widget.VideoView;

import com.evdelia.webaxn.utils.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import unnamed.*;
import unnamed.WbxmlDocument.Element;

/**
 * WebAxnActivity in the background and back (session timeout), permission results, rotation and
 * destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTest {

    /**
     * JUnit builds a new test object per test, so each test gets its own server and request list.
     */
    @Rule
    public final ActionServer server = new ActionServer();

    @Test
    public void sessionTimeoutRestartsAtStartAppln() {
        // Every page carries a sessiontimeout config. The Next_Req page sets 60000 ms, which is
        // one minute. Every other page sets "ten minutes", which is not a number, and the test
        // expects a 20-minute absence from the start page to trigger no restart.
        server.answer = request -> page(request,
                timeout(request.attributes.get("action").equals("Next_Req") ? "60000" : "ten minutes"));
        ActivityController<WebAxnActivity> controller = startPage(new Intent());
        WebAxnActivity activity = controller.get();
        controller.pause();
        backInTime(activity, 20);
        controller.resume();
        // Resuming is expected to clear the stored pause time back to 0.
        assertEquals(0L, AppPreferences.getInstance(activity).getPauseTime());
        await(activity, "Next").performClick();
        await(activity, "Next_Req page");

        // A pause and an immediate resume stay well under the one-minute timeout, so the Next_Req
        // page remains.
        controller.pause().resume();
        assertNotNull(find(activity, "Next_Req page"));
        controller.pause();
        // Two minutes is 120000 ms, which exceeds the 60000 ms set by the Next_Req page.
        backInTime(activity, 2);
        controller.resume();

        await(activity, "StartAppln_Req page");
        // Three requests: the first start, Next_Req, and the restart. The 20-minute pause earlier
        // added none.
        assertEquals(3, server.requests.size());
        // the restart starts a new history: back leaves the app
        assertFalse(activity.getPageManager().getPageView().handleBack());
        // The timeout config's action link is expected to be started as a new activity.
        assertEquals("webaxn://action=Timeout_Req",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pauseAndResumeReachThePage() {
        // Every page holds a VideoPlayerView, so pausing the activity has a VideoView to reach.
        server.answer = request -> page(request, new Element("VideoPlayerView").set("link", "file:///clip.mp4"));
        ActivityController<WebAxnActivity> controller = startPage(new Intent());
        PageView page = controller.get().getPageManager().getPageView();
        List<String> events = new ArrayList<>();
        // The listener records events in order. The expected list maps pause, resume, pause and
        // destroy to pause, resume, pause and release; stop adds nothing.
        page.setDeviceEventListener(new PageView.DeviceEventListener() {
            public void release() {
                events.add("release");
            }

            public void pause() {
                events.add("pause");
            }

            public void resume() {
                events.add("resume");
            }
        });
        VideoView video = find(controller.get(), VideoView.class, null);

        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        controller.resume().pause().stop().destroy();
        assertEquals(List.of("pause", "resume", "pause", "release"), events);
    }

    @Test
    public void permissionResultsAreStoredAndAnswered() {
        WebAxnActivity activity = startPage(new Intent()).get();
        AppPreferences prefs = AppPreferences.getInstance(activity);
        // At start the activity asks for a permission with request code 12. A denied
        // POST_NOTIFICATIONS result stores 12 as that permission's state. After that,
        // requestNotificationPermission shows a dialog instead of asking again.
        assertEquals(12, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(12, prefs.getPermissionRequestState(Manifest.permission.POST_NOTIFICATIONS));
        activity.requestNotificationPermission();
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Notifications are off"));

        List<Boolean> answers = new ArrayList<>();
        activity.getPageManager().getPermissionManager().setPermissionListener(answers::add);
        // Over these two results the listener receives a single true. The empty grant array is
        // expected to store -1 for READ_CONTACTS, and the granted camera result stores request
        // code 2.
        activity.onRequestPermissionsResult(3, new String[]{Manifest.permission.READ_CONTACTS}, new int[0]);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // camera refused, storage granted: refused
        activity.getPageManager().getPermissionManager().setPermissionListener(answers::add);
        // One denial among the results is enough to make the answer false, even with storage
        // granted.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(true, false), answers);
        assertEquals(-1, prefs.getPermissionRequestState(Manifest.permission.READ_CONTACTS));
        assertEquals(2, prefs.getPermissionRequestState(Manifest.permission.CAMERA));
    }

    @Test
    public void rotationKeepsThePageAndRefreshesTheScreenSize() throws ReflectiveOperationException {
        // a fresh helper: the one of an earlier test reads that test's application
        Field helper = DisplayMetricsHelper.class.getDeclaredField("instance");
        // Clearing the static instance makes getInstance build a new helper for this test's
        // activity.
        helper.setAccessible(true);
        helper.set(null, null);
        ActivityController<WebAxnActivity> controller = startPage(new Intent());
        DisplayMetricsHelper.ScreenMetrics screen = DisplayMetricsHelper.getInstance(controller.get()).getMetrics();
        int height = screen.getHeight();
        // "+land" switches the qualifiers to landscape. The new configuration is then passed to
        // the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication()
                .getResources().getConfiguration()));

        // The previous height keeps the portrait height measured before the change, and after the
        // change the width exceeds the height.
        assertEquals(height, screen.getPreviousHeight());
        assertTrue(screen.getWidth() > screen.getHeight());
        assertNotNull(find(controller.get(), "StartAppln_Req page"));
        // Still one request: the rotation kept the page without asking the server again.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void destroyLeavesEverySingletonFreshForTheNextStart() {
        // Trace mode 1 makes destroy log under the UsageTrace tag, which is checked below. The
        // static is set back to 0 right after destroy so the next test is not affected.
        AppConfig.usageTraceMode = 1;
        ActivityController<WebAxnActivity> controller = startPage(new Intent());
        WebAxnActivity a = controller.get();
        // Each getInstance is called with the same activity before and after destroy.
        // assertNotSame on every pair shows destroy dropped each cached instance.
        List<Function<WebAxnActivity, Object>> singletons = List.of(ResourceDatabase::getInstance,
                DeepLinkManager::getInstance, AudioPlayerManager::getInstance, CameraCaptureHandler::getInstance,
                MediaLoader::getInstance, InAppBrowserManager::getInstance, ExternalAppManager::getInstance,
                AudioRecorderManager::getInstance, HapticManager::getInstance, DocumentPrintManager::getInstance,
                DownloadQueueManager::getInstance, LocationUpdateHandler::getInstance, CalendarManager::getInstance,
                ClipboardHandler::getInstance, BroadcastManager::getInstance, NotificationHandler::getInstance,
                GestureManager::getInstance, SensorEventManager::getInstance, VoiceInputManager::getInstance,
                VibrationHandler::getInstance, OtpListenerManager::getInstance, BluetoothScanManager::getInstance,
                KeyboardManager::getInstance, ContactDetailsManager::getInstance, ScanResultManager::getInstance,
                TimerManager::getInstance, MusicPlaybackManager::getInstance, CaptionMediaHandler::getInstance,
                VideoCaptureHandler::getInstance);
        List<Object> before = new ArrayList<>();
        singletons.forEach(s -> before.add(s.apply(a)));
        controller.pause().stop().destroy();
        AppConfig.usageTraceMode = 0;

        for (int i = 0; i < singletons.size(); i++) {
            assertNotSame(before.get(i), singletons.get(i).apply(a));
        }
        assertTrue(ShadowLog.getLogsForTag("UsageTrace").get(0).msg.startsWith("App Usage Transaction"));
        assertNull(ResourceDatabase.getInstance(a).getResource(null, 1, "startup_images"));
        // A new start after destroy asks for StartAppln_Req again, which makes two requests.
        startPage(new Intent());
        assertEquals(2, server.requests.size());
    }

    /** As if the activity had been paused that many minutes earlier. */
    private static void backInTime(WebAxnActivity activity, int minutes) {
        AppPreferences prefs = AppPreferences.getInstance(activity);
        // Minutes become milliseconds: 20 minutes moves the stored pause time back by 1,200,000
        // ms.
        prefs.setPauseTime(prefs.getPauseTime() - Duration.ofMinutes(minutes).toMillis());
    }

    /**
     * Builds a sessiontimeout config entry with the given value, plus the action link to start
     * when the session expires.
     */
    private static Element timeout(String value) {
        return new Element("config").set("key", "sessiontimeout").set("value", value)
                .set("action", "webaxn://action=Timeout_Req");
    }
}
