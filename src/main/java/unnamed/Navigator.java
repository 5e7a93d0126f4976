package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdelia.webaxn.utils.MiscUtils;

/**
 * The page engine of an activity: holds the root layout, the current page (its actions, see
 * ActionDispatcher) and the PageView on screen, and runs the actions of the page.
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
     * Runs an action that needs no request (navigation inside the document, local commands).
     * Returns true when the action was handled here.
     */
    private boolean runLocalAction(String action, boolean flag, Component component, ParentNode group,
                                   ActionDispatcher page, ComponentRegistry pageContext) {
        return false;
    }

    /**
     * Sends the request of an action. Returns a positive value when a request was sent.
     */
    private int runRequest(String action, boolean a, boolean b, ActionDispatcher page, boolean c,
                           boolean d, String componentId, ComponentRegistry pageContext) {
        return 0;
    }
}
