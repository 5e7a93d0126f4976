package com.evdelia.webaxn.ui;

import static com.evdelia.webaxn.ui.ActionServer.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.evdelia.webaxn.utils.MiscUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.util.concurrent.CountDownLatch;

/**
 * WebAxnActivity started or reached by notification, home-widget, geofence and link intents; the
 * back key and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityIntentsTest {

    /**
     * JUnit builds a new test object for each test, so each test gets its own ActionServer, with
     * its own requests list and answer and gate fields.
     */
    @Rule
    public final ActionServer server = new ActionServer();

    @Test
    public void startedByAnIntentShowsThePageOfItsAction() {
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 7 is posted here so the test can check at the end that the notify intent
        // carrying id 7 removed it.
        notifications.notify(7, new Notification());
        assertNotNull(shadowOf(notifications).getNotification(7));
        // Each intent pairs with the expected page at the same index in pages. The %20 in the link
        // is expected to arrive as a space in "name=Ann B". The easykyc link carries its action
        // inside target_url, after "webaxn?".
        Intent[] intents = {
                new Intent("com.notify.action").putExtra("push_action", "Promo_Req").putExtra("id", 7),
                new Intent("com.homewidget.action").putExtra("hwaction", "Usage_Req"),
                new Intent(Intent.ACTION_VIEW, Uri.parse("webaxn://action=Greet_Req?name=Ann%20B")),
                new Intent(Intent.ACTION_VIEW, Uri.parse("easykyc://kyc?target_url=webaxn?Kyc_Req&ref=1"))};
        String[] pages = {"Promo_Req page", "Usage_Req page", "Greet_Req page name=Ann B", "Kyc_Req page"};
        for (int i = 0; i < intents.length; i++) {
            // Each intent gets its own activity, and that activity is destroyed before the next
            // one starts, so the test expects exactly one request per intent: four in all.
            ActivityController<WebAxnActivity> controller = start(intents[i]);
            await(controller.get(), pages[i]);
            controller.pause().stop().destroy();
        }
        assertEquals(4, server.requests.size());
        // Only the notify intent named id 7, so this checks that opening its action also cancelled
        // that notification.
        assertNull(shadowOf(notifications).getNotification(7));
    }

    @Test
    public void intentsRunTheirActionOnThePageShown() {
        WebAxnActivity activity = startPage(new Intent()).get();
        // An lsk action of "back" is expected to return to the StartAppln_Req page. In the link,
        // $user$ is expected to be filled in as "Ann", and schemeName=shop is expected to end up
        // in MiscUtils.schemeName.
        Intent[] intents = {
                new Intent("com.notify.rskaction").putExtra("push_rskaction", "Rsk_Req"),
                new Intent("com.notify.lskaction").putExtra("push_lskaction", "back"),
                new Intent("com.geofence.action").putExtra("geofence_action", "Fence_Req"),
                new Intent(Intent.ACTION_VIEW, Uri.parse("webaxn://action=Greet_Req?who=$user$&schemeName=shop"))};
        String[] pages = {"Rsk_Req page", "StartAppln_Req page", "Fence_Req page", "Greet_Req page"};
        for (int i = 0; i < intents.length; i++) {
            newIntent(activity, intents[i]);
            await(activity, pages[i]);
        }
        assertTrue(find(activity, "Greet_Req page").getText().toString().contains("who=Ann"));
        assertEquals("shop", MiscUtils.schemeName);
        // Four requests: the start page plus Rsk_Req, Fence_Req and Greet_Req. The "back" intent
        // adds none.
        assertEquals(4, server.requests.size());
    }

    @Test
    public void aLinkArrivingWhileAPageLoadsWaitsForIt() {
        WebAxnActivity activity = startPage(new Intent()).get();
        // The latch is counted down only after the link is delivered, so the link reaches the
        // activity while the Next request is still outstanding.
        server.gate = new CountDownLatch(1);
        await(activity, "Next").performClick();
        // This waits until the second request (the Next click) has reached the server.
        server.request(2);
        newIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("webaxn://action=Greet_Req")));
        server.gate.countDown();
        await(activity, "Next_Req page");

        // The link that arrived during the load is expected to be started again with the same
        // data. The test then delivers that intent itself.
        Intent again = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("webaxn://action=Greet_Req", again.getDataString());
        newIntent(activity, again);
        await(activity, "Greet_Req page");
    }

    @Test
    public void intentsWithoutAnActionStartAtStartAppln() {
        startPage(new Intent("com.notify.action"));
        startPage(new Intent(Intent.ACTION_VIEW, Uri.parse("webaxn://")));
        WebAxnActivity activity = startPage(new Intent("com.homewidget.action").putExtra("id", 3)).get();
        newIntent(activity, new Intent("com.geofence.action"));
        idle();

        assertNotNull(find(activity, "StartAppln_Req page"));
        assertEquals(3, server.requests.size());
    }

    @Test
    public void backFromASecondPageShowsTheFirst() {
        WebAxnActivity activity = startPage(new Intent()).get();
        await(activity, "Next").performClick();
        await(activity, "Next_Req page");

        // onKeyDown returns true when back is handled inside the app. After that, handleBack
        // returning false shows that only the first page is left in the history.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertNotNull(find(activity, "StartAppln_Req page"));
        assertFalse(activity.getPageManager().getPageView().handleBack());
    }

    @Test
    public void menuItemRunsItsAction() {
        WebAxnActivity activity = startPage(new Intent()).get();
        // RoboMenu is a fake menu. onPrepareOptionsMenu fills it, and item 0, "Refresh", is
        // expected to lead to the Menu_Req page.
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Refresh", menu.getItem(0).getTitle().toString());

        activity.onOptionsItemSelected(menu.getItem(0));
        await(activity, "Menu_Req page");
    }

    private static void newIntent(WebAxnActivity activity, Intent intent) {
        activity.onNewIntent(intent);
    }
}
