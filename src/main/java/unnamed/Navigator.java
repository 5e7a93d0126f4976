package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdelia.webaxn.utils.MediaLoader;
import com.evdelia.webaxn.utils.MiscUtils;
import com.evdelia.webaxn.utils.NetworkRequest;
import com.evdelia.webaxn.utils.ShareHelper;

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
    private MiscUtils.PermissionListener permissionListener;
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
        return root;
    }

    public PermissionManager getPermissionManager() {
        return listener -> permissionListener = listener;
    }

    /**
     * Returns null while no popup is shown.
     */
    public PopupManager getPopupManager() {
        return popupManager;
    }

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
     * Shows the page's progress bar from zero, after a request was sent.
     */
    public void showProgress() {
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
     * Receives a contact picked for the page (request code 2001).
     */
    public void setContact(String number, String name) {
        // no page field takes a picked contact yet
    }

    public void pause(ActionDispatcher page, ComponentRegistry pageContext) {
        // the page has nothing to pause yet
    }

    public void resume(ActionDispatcher page, ComponentRegistry pageContext, boolean flag) {
        // the page has nothing to resume yet
    }

    /**
     * Drops the requests still waiting in the queue.
     */
    public void cancelRequests() {
        if (networkQueue != null) {
            networkQueue.clearPending();
        }
    }

    public void destroy() {
        page = null;
        pageView = null;
        popupManager = null;
        permissionListener = null;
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
     * "media?target=..&mimetype=..&action=.." (MediaLoader: pick an image or file for a component),
     * "restyle?id=..&resimg=..&focus|filled|error|normal|startIcon|endIcon=..&action=.."
     * (WidgetStyler), "back" (the page shown before, if any).
     */
    private boolean runLocalAction(String action, boolean flag, Component component, ParentNode group,
                                   ActionDispatcher page, ComponentRegistry pageContext) {
        if (action == null) {
            return false;
        }
        switch (MiscUtils.parseAction(action, null).path) {
            case "share":
                ShareHelper.getInstance(context).init(component, group, this, page, pageContext, action);
                return true;
            case "media":
                MediaLoader.getInstance(context).init(action, this, page, pageContext, component, group);
                return true;
            case "restyle":
                WidgetStyler.getInstance(context).bind(component, group, this, page, pageContext, action);
                return true;
            case "back":
                if (pageView != null) {
                    pageView.handleBack();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Sends the request of an action. Returns a positive value when a request was sent (what
     * NetworkQueue.submit returns), 0 when there was nothing to send.
     */
    private int runRequest(String action, boolean a, boolean b, ActionDispatcher page, boolean c,
                           boolean d, String componentId, ComponentRegistry pageContext) {
        if (networkQueue == null || TextUtils.isEmpty(action)) {
            return 0;
        }
        NetworkRequest request = new NetworkRequest();
        request.requestType = 1;
        request.serverUrl = AppPreferences.getInstance(context).getProperty("serverurl");
        request.hwAction = action;
        request.actionPath = MiscUtils.parseAction(action, null).path;
        request.listener = pageListener;
        request.requestBody = new RequestBuilder(request, pageContext, context)
                .build(SessionManager.getInstance(context).getSession());
        return request.requestBody != null ? networkQueue.submit(request) : 0;
    }

    /**
     * Shows the first page of an answer; any other outcome leaves the page on screen and shows a
     * message (state 5, an empty answer, shows nothing).
     */
    private final NetworkRequest.Listener pageListener = new NetworkRequest.Listener() {
        @Override
        public void onCompleted(NetworkRequest request) {
            if (root == null) {
                return;
            }
            hideProgress();
            switch (request.getState()) {
                case 1:
                    showDocument(request.getResponse());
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
        }
    };

    private void showDocument(byte[] data) {
        ActionDispatcher document = new ActionDispatcher(context);
        try {
            WbxmlDocument wbxml = new WbxmlDocument();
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
        page = document;
        if (pageView == null) {
            pageView = new PageView(this, context, root);
        }
        pageView.show(document.getPage(0));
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
        if (pageView != null) {
            pageView.showMessage(message);
            return;
        }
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
