package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelia.webaxn.ui.BaseWidget;
import com.evdelia.webaxn.ui.ChipWidget;
import com.evdelia.webaxn.ui.FieldWidget;
import com.evdelia.webaxn.utils.CameraCaptureHandler;
import com.evdelia.webaxn.utils.CaptionMediaHandler;
import com.evdelia.webaxn.utils.ContactPicker;
import com.evdelia.webaxn.utils.LocationUpdateHandler;
import com.evdelia.webaxn.utils.MediaLoader;
import com.evdelia.webaxn.utils.MiscUtils;
import com.evdelia.webaxn.utils.NetworkRequest;
import com.evdelia.webaxn.utils.ShareHelper;
import com.evdelia.webaxn.utils.SmsRetrieverHelper;
import com.evdelia.webaxn.utils.VideoCaptureHandler;

import java.util.HashMap;

/**
 * The page engine of an activity: holds the root layout, the current page (its actions, see
 * ActionDispatcher) and the PageView on screen, and runs the actions of the page: local ones
 * (see runLocalAction) on the device, the others as requests to the page server whose answer,
 * a page document, is shown next.
 */
public class Navigator {

    /**
     * Receives the listener to call with the result of a permission request.
     */
    public interface PermissionManager {

        void setPermissionListener(MiscUtils.PermissionListener listener);
    }

    /**
     * The popup shown over the page, if any.
     */
    public interface PopupManager {

        /**
         * Returns true when the popup consumed the back key.
         */
        boolean handleBack();
    }

    /**
     * Progress of the running page request, pushed to the page's progress bar by NetworkQueue.
     */
    public static int pageProgress;

    private final Context context;
    private LayoutInflater inflater;
    private ViewGroup root;
    private MiscUtils.PermissionCallbackListener permissionCallbackListener;
    private DisplayMetricsHelper displayMetrics;
    private NetworkQueue networkQueue;
    private ActionDispatcher page;
    private PageView pageView;
    private PopupManager popupManager;
    private String pageName;
    private TextView splashMessage;

    /**
     * A navigator without a screen, for rendering documents off-screen.
     */
    public Navigator(Context context) {
        // Only the context is set here. runRequest returns 0 until a queue is set, and the page
        // listener ignores answers while root is null.
        this.context = context;
    }

    public Navigator(Context context, LayoutInflater inflater, ViewGroup root,
                     MiscUtils.PermissionCallbackListener permissionListener) {
        this.context = context;
        this.inflater = inflater;
        this.root = root;
        this.permissionCallbackListener = permissionListener;
    }

    /**
     * Prepares the first (empty) page. Returns true when the app can start.
     */
    public boolean initialize() {
        // Replaces any current page with an empty dispatcher. The PageView is only created when
        // the first document arrives.
        page = new ActionDispatcher(context);
        return true;
    }

    public void setDisplayMetrics(DisplayMetricsHelper metrics) {
        this.displayMetrics = metrics;
    }

    public void setNetworkQueue(NetworkQueue queue) {
        this.networkQueue = queue;
    }

    /**
     * Requests the page of the given action. Returns what sendRequest returns.
     */
    public int loadPage(String id, boolean a, boolean b) {
        // Passes the shown page's registry, or null before any page has been shown.
        return sendRequest(id, a, b, page, false, false, null,
                pageView != null ? pageView.pageContext : null);
    }

    public ActionDispatcher getPage() {
        return page;
    }

    public PageView getPageView() {
        return pageView;
    }

    public PageView getCurrentPage() {
        return pageView;
    }

    public String getPageName() {
        return pageName;
    }

    /**
     * Returns the view the current page is shown in.
     */
    public View getActiveFragment() {
        // Returns the root layout itself, which is null after destroy().
        return root;
    }

    /**
     * The listener set here gets the result of the permission request that follows, through the
     * activity's onRequestPermissionsResult.
     */
    public PermissionManager getPermissionManager() {
        // Each call returns a new manager. Setting a listener replaces the callback the activity
        // holds, and nothing happens once destroy() has cleared permissionCallbackListener.
        return listener -> {
            if (permissionCallbackListener != null) {
                permissionCallbackListener.setPermissionCallback(listener::onPermissionResult);
            }
        };
    }

    /**
     * Returns null while no popup is shown.
     */
    public PopupManager getPopupManager() {
        return popupManager;
    }

    /**
     * handleLocalAction, handleAction and tryNavigate all pass the same arguments to
     * runLocalAction.
     */
    public boolean handleLocalAction(String action, boolean flag, Component component, ParentNode group,
                                     ActionDispatcher page, ComponentRegistry pageContext) {
        return runLocalAction(action, flag, component, group, page, pageContext);
    }

    public boolean handleAction(String action, boolean flag, Component component, ParentNode group,
                                ActionDispatcher page, ComponentRegistry pageContext) {
        return runLocalAction(action, flag, component, group, page, pageContext);
    }

    public boolean tryNavigate(String action, boolean flag, Component component, ParentNode group,
                               ActionDispatcher page, ComponentRegistry pageContext) {
        return runLocalAction(action, flag, component, group, page, pageContext);
    }

    /**
     * sendRequest, processAction and executeNavigation are the same call to runRequest.
     */
    public int sendRequest(String action, boolean a, boolean b, ActionDispatcher page, boolean c,
                           boolean d, String componentId, ComponentRegistry pageContext) {
        return runRequest(action, a, b, page, c, d, componentId, pageContext);
    }

    public int processAction(String action, boolean a, boolean b, ActionDispatcher page, boolean c,
                             boolean d, String componentId, ComponentRegistry pageContext) {
        return runRequest(action, a, b, page, c, d, componentId, pageContext);
    }

    public int executeNavigation(String action, boolean a, boolean b, ActionDispatcher page, boolean c,
                                 boolean d, String componentId, ComponentRegistry pageContext) {
        return runRequest(action, a, b, page, c, d, componentId, pageContext);
    }

    /**
     * Sends an action that is not handled on the device: kept among the page's actions, then
     * requested, with the progress shown while the request runs.
     */
    public void request(String action, Component from, ActionDispatcher page, ComponentRegistry pageContext) {
        // The action is added to the page's actions before the request is sent, so it is kept even
        // when nothing is submitted.
        if (page != null) {
            page.addAction(MiscUtils.parseAction(action, page.getActions()));
        }
        // The progress bar shows only when the request was actually submitted, that is, when the
        // result is positive.
        if (sendRequest(action, false, false, page, false, false, from != null ? from.id : null,
                pageContext) > 0) {
            showProgress();
        }
    }

    /**
     * Shows the page's progress bar from zero, after a request was sent.
     */
    public void showProgress() {
        // Reset before the bar is shown, so the bar does not start at the previous request's
        // value. The field is static and shared by every navigator.
        pageProgress = 0;
        if (pageView != null) {
            pageView.getProgressBar().setProgress(0);
            pageView.getProgressBar().setVisibility(View.VISIBLE);
        }
    }

    public void notifyNavigated() {
        showProgress();
    }

    public void updateFocus() {
        showProgress();
    }

    /**
     * Receives a contact picked for the page (request code 2001): its number goes into the field
     * that has the focus.
     */
    public void setContact(String number, String name) {
        // Without a root or a focused view the number is dropped.
        View focused = root != null ? root.findFocus() : null;
        // Fields and chips are found through the focused view's tag; any other focused view
        // ignores the contact.
        if (focused != null && focused.getTag() instanceof FieldWidget) {
            ((FieldWidget) focused.getTag()).setValue(number);
        } else if (focused != null && focused.getTag() instanceof ChipWidget) {
            ((ChipWidget) focused.getTag()).setValue(number, false);
        }
    }

    public void pause(ActionDispatcher page, ComponentRegistry pageContext) {
        // the activity itself pauses the page's active widget and device events
    }

    /**
     * Restarts the page's active widget (the camera preview the activity paused).
     */
    public void resume(ActionDispatcher page, ComponentRegistry pageContext, boolean flag) {
        // There is nothing to restart before the first page, or while the page has no active
        // widget.
        if (pageView != null && pageView.getActiveWidget() != null) {
            pageView.getActiveWidget().onStart();
        }
    }

    /**
     * Drops the requests still waiting in the queue.
     */
    public void cancelRequests() {
        // Does nothing before a queue is set or after destroy().
        if (networkQueue != null) {
            networkQueue.clearPending();
        }
    }

    public void destroy() {
        // After this, runRequest returns 0, and answers that arrive later are ignored because the
        // page listener checks root.
        page = null;
        pageView = null;
        popupManager = null;
        permissionCallbackListener = null;
        networkQueue = null;
        root = null;
        inflater = null;
    }

    /**
     * Runs an action that needs no request. Returns true when the action was handled here. The
     * action's name is the part before its ?query; the handlers read their parameters from the
     * whole action string:
     * "share?text=.." or "share?media=..&filename=..&mimetype=.." (ShareHelper),
     * "media?target=..&mimetype=..&action=.." (MediaLoader: pick an image or file for a component;
     * also named "gallery" and "file"), "camera?target=..&crop=true|croptype=1|2&action=.." and
     * "crop?target=..&action=.." (CameraCaptureHandler), "video?target=..&action=.."
     * (VideoCaptureHandler), "caption?target=..&caption=..&action=.." (CaptionMediaHandler),
     * "contact?target=..&name=..&email=..&action=.." (ContactPicker), "scan?target=..&result=..
     * &action=.." (ScanResultManager), "location?target=..&track=true&action=.." (LocationUpdateHandler),
     * "update?url=..&force=true" (UpdatePromptManager): device jobs whose result goes to the target,
     * then the follow-up action runs,
     * "restyle?id=..&resimg=..&focus|filled|error|normal|startIcon|endIcon=..&action=.."
     * (WidgetStyler), "smscode?prefix=..&length=..&field=.." (readSmsCode), "back" (the page shown
     * before, if any), "close" and "exit" (end the activity).
     */
    private boolean runLocalAction(String action, boolean flag, Component component, ParentNode group,
                                   ActionDispatcher page, ComponentRegistry pageContext) {
        // A null action is treated like an unknown name and returns false.
        if (action == null) {
            return false;
        }
        // Only the path picks the handler. Every handler except smscode gets the full action
        // string and reads its own query from it.
        switch (MiscUtils.parseAction(action, null).path) {
            case "share":
                ShareHelper.getInstance(context).init(component, group, this, page, pageContext, action);
                return true;
            case "gallery":
            case "file":
            case "media":
                MediaLoader.getInstance(context).init(action, this, page, pageContext, component, group);
                return true;
            case "camera":
            case "crop":
                CameraCaptureHandler.getInstance(context).init(action, this, page, pageContext, component, group);
                return true;
            case "video":
                VideoCaptureHandler.getInstance(context).init(action, this, page, pageContext, component, group);
                return true;
            case "caption":
                CaptionMediaHandler.getInstance(context).init(action, this, page, pageContext, component, group);
                return true;
            case "contact":
                ContactPicker.getInstance(context).init(action, this, page, pageContext, component, group);
                return true;
            case "scan":
                ScanResultManager.getInstance(context).init(action, this, page, pageContext, component, group);
                return true;
            case "location":
                LocationUpdateHandler.getInstance(context).init(action, this, page, pageContext, component, group);
                return true;
            case "update":
                UpdatePromptManager.getInstance(context).init(action, this, page, pageContext, component, group);
                return true;
            case "restyle":
                WidgetStyler.getInstance(context).bind(component, group, this, page, pageContext, action);
                return true;
            case "smscode":
                readSmsCode(MiscUtils.parseQuery(action), pageContext);
                return true;
            case "back":
                // Before the first page there is nothing to go back to, but the action is still
                // reported as handled.
                if (pageView != null) {
                    pageView.handleBack();
                }
                return true;
            case "close":
            case "exit":
                // With a context that is not an activity nothing is closed, but the action is
                // still reported as handled.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Waits for the next SMS for the app (SmsRetrieverHelper, WebAxnSMSReceiver): the length
     * characters after its prefix (URI-decoded) go into the field or chip "field" of the page, a
     * timeout shows as that field's error. One message, with or without the prefix, ends the wait.
     */
    private void readSmsCode(HashMap<String, String> params, ComponentRegistry pageContext) {
        SmsRetrieverHelper helper = SmsRetrieverHelper.getInstance(context);
        int length;
        try {
            // A missing or non-numeric length becomes 0, because parseInt throws
            // NumberFormatException for null as well.
            length = Integer.parseInt(params.get("length"));
        } catch (NumberFormatException e) {
            length = 0;
        }
        helper.enable(Uri.decode(params.get("prefix")), length, new SmsRetrieverHelper.OtpListener() {
            @Override
            public void onCodeReceived(String code) {
                // Disabled first, so this one message ends the wait even when it brings no code.
                helper.disable();
                BaseWidget widget = fieldOf(pageContext, params.get("field"));
                // A null code, or a field id not found on the page, leaves the page unchanged.
                if (code != null && widget instanceof FieldWidget) {
                    ((FieldWidget) widget).setValue(code);
                } else if (code != null && widget instanceof ChipWidget) {
                    ((ChipWidget) widget).setValue(code, true);
                }
            }

            @Override
            public void onTimeout() {
                // Disabled first, so no message arriving later can still fill the field.
                helper.disable();
                BaseWidget widget = fieldOf(pageContext, params.get("field"));
                String message = "The SMS code did not arrive in time";
                if (widget instanceof FieldWidget) {
                    ((FieldWidget) widget).showError(message);
                } else if (widget instanceof ChipWidget) {
                    ((ChipWidget) widget).showError(message);
                }
            }
        });
    }

    private static BaseWidget fieldOf(ComponentRegistry pageContext, String id) {
        // Searches the registry's current page at the time the callback runs, not the page shown
        // when the wait started.
        Component field = pageContext.getCurrentPage().findComponent(id, null);
        return field != null ? field.widget : null;
    }

    /**
     * Sends the request of an action. Returns a positive value when a request was sent (what
     * NetworkQueue.submit returns), 0 when there was nothing to send.
     */
    private int runRequest(String action, boolean a, boolean b, ActionDispatcher page, boolean c,
                           boolean d, String componentId, ComponentRegistry pageContext) {
        // 0 means nothing was sent: there is no queue (an off-screen or destroyed navigator), or
        // the action is empty.
        if (networkQueue == null || TextUtils.isEmpty(action)) {
            return 0;
        }
        NetworkRequest request = new NetworkRequest();
        request.requestType = 1;
        // The server URL is read for every request, so a changed property applies to the next one.
        request.serverUrl = AppPreferences.getInstance(context).getProperty("serverurl");
        request.hwAction = action;
        request.actionPath = MiscUtils.parseAction(action, null).path;
        // Every answer goes to pageListener, whichever of the request methods sent it.
        request.listener = pageListener;
        // encrypted while encryption is on (NetworkQueue decrypts the answers of content type 2);
        // the others are linked to an identical request that is queued or running
        request.contentType = AppPreferences.getInstance(context).getEncryptionType() != 0 ? 2 : 1;
        // Two requests for the same action string carry the same key.
        request.requestKey = action;
        request.requestBody = new RequestBuilder(request, pageContext, context)
                .build(SessionManager.getInstance(context).getSession());
        // A request whose body could not be built is not submitted and counts as nothing sent.
        int sent = request.requestBody != null ? networkQueue.submit(request) : 0;
        if (sent > 0) {
            // Marked busy only when a request actually went out; onQueueEmpty clears the mark.
            DeepLinkManager.getInstance(context).setBusy(true);
        }
        return sent;
    }

    /**
     * Shows the first page of an answer; any other outcome leaves the page on screen and shows a
     * message (state 5, an empty answer, shows nothing).
     */
    private final NetworkRequest.Listener pageListener = new NetworkRequest.Listener() {
        @Override
        public void onCompleted(NetworkRequest request) {
            // Answers that arrive after destroy() are dropped: no progress change, no page and no
            // message.
            if (root == null) {
                return;
            }
            hideProgress();
            switch (request.getState()) {
                case 1:
                    // Only the answer to StartAppln_Req restarts the back history.
                    showDocument(request.getResponse(), "StartAppln_Req".equals(request.actionPath));
                    break;
                case 5:
                    break;
                case 8:
                    showMessage("Secure connection to the server failed");
                    break;
                case 9:
                    showMessage("Session expired (HTTP 401)");
                    break;
                default:
                    // Codes above 2 are shown as server errors with the code, for example 503
                    // gives "Server error (HTTP 503)". A code of 2 or below reads as the server
                    // not being reached.
                    showMessage(request.getResponseCode() > 2
                            ? "Server error (HTTP " + request.getResponseCode() + ")"
                            : "The server could not be reached");
            }
        }

        @Override
        public void onCancelled(NetworkRequest request) {
            hideProgress();
        }

        @Override
        public void onQueueEmpty(Object callbackData) {
            // The busy mark stays on until the whole queue is empty, not just until each request
            // finishes.
            if (root != null) {
                DeepLinkManager.getInstance(context).setBusy(false);
            }
        }
    };

    /**
     * The page of a restart (StartAppln_Req) starts a new back history.
     */
    private void showDocument(byte[] data, boolean restart) {
        // The document is rendered into a new dispatcher, so a document that fails or has no page
        // leaves the current page in place.
        ActionDispatcher document = new ActionDispatcher(context);
        try {
            WbxmlDocument wbxml = new WbxmlDocument();
            // Null data is loaded as zero bytes instead of being passed on as null.
            wbxml.load(data != null ? data : new byte[0]);
            new DocumentRenderer(this, context, true).render(wbxml, document);
        } catch (IllegalArgumentException e) {
            showMessage("The server sent a page that cannot be read (" + e.getMessage() + ")");
            return;
        }
        if (document.getPage(0) == null) {
            showMessage("The server sent no page");
            return;
        }
        // The page is replaced only after the document has rendered and has a first page.
        page = document;
        if (pageView == null) {
            // One PageView is created for the first page and reused for every later one.
            pageView = new PageView(this, context, root);
        }
        pageView.show(document.getPage(0), restart);
        pageName = document.getPage(0).getContainer().name;
    }

    private void hideProgress() {
        if (pageView != null) {
            pageView.getProgressBar().setVisibility(View.GONE);
        }
    }

    /**
     * A toast, and the same text kept on screen: above the page, or over the splash before the
     * first page.
     */
    private void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        // Once a page exists the message goes to it; the splash label is only for failures before
        // the first page.
        if (pageView != null) {
            pageView.showMessage(message);
            return;
        }
        // The label is added to root once and reused for later messages.
        if (splashMessage == null) {
            splashMessage = new TextView(context);
            splashMessage.setTextColor(Color.RED);
            splashMessage.setBackgroundColor(Color.WHITE);
            root.addView(splashMessage, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
        }
        splashMessage.setText(message);
    }
}
