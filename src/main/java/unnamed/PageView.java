package unnamed;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import com.evdelia.webaxn.ui.BaseWidget;

import java.util.HashMap;
import java.util.Map;

/**
 * The page currently on screen: its context, its progress bar, its configuration entries and the
 * actions waiting for an activity result.
 */
public class PageView {

    /**
     * Device events (sensors, location...) a page listens to; paused and resumed with the
     * activity.
     */
    public interface DeviceEventListener {

        void release();

        void pause();

        void resume();
    }

    /**
     * The page's configuration entries by key (for example "sessiontimeout").
     */
    public interface PageConfig {

        ConfigEntry getEntry(String key);
    }

    public final ComponentRegistry pageContext = new ComponentRegistry();
    private final ProgressBar progressBar;
    private final Map<Integer, Long> actionIds = new HashMap<>();
    private final Map<String, ConfigEntry> config = new HashMap<>();
    private DeviceEventListener deviceEventListener;
    private BaseWidget activeWidget;

    PageView(Context context) {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
    }

    /**
     * Returns the action waiting for the result of that request code, or -1L when there is none.
     */
    public long getActionId(int requestCode) {
        Long actionId = actionIds.get(requestCode);
        return actionId != null ? actionId : -1L;
    }

    public void removeActionId(int requestCode) {
        actionIds.remove(requestCode);
    }

    public DeviceEventListener getDeviceEventListener() {
        return deviceEventListener;
    }

    public void setDeviceEventListener(DeviceEventListener listener) {
        deviceEventListener = listener;
    }

    /**
     * Returns true when the page consumed the back key.
     */
    public boolean handleBack() {
        return false;
    }

    public void onMenuItemSelected(MenuItem item) {
        // the page has no menu items yet
    }

    public void prepareMenu(Menu menu) {
        // the page has no menu items yet
    }

    public BaseWidget getActiveWidget() {
        return activeWidget;
    }

    public PageConfig getConfig() {
        return config::get;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }
}
