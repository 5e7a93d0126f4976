package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.TextUtils;

import com.evdelia.webaxn.ui.WebAxnActivity;
import com.evdelia.webaxn.utils.MiscUtils;
import com.evdelia.webaxn.utils.PageJob;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * "scan?target=..", "scan?result=..&action=.." or "scan": scans a code with ZXing's scanner
 * (WebAxnActivity.scanLauncher). The contents go into the target when it is a field;
 * otherwise, with a follow-up action, they are saved under the name given by "result" (default
 * "result", for $result$ in the action) and the action runs; with no action they are run as the
 * action themselves.
 */
public class ScanResultManager extends PageJob {

    private static ScanResultManager instance;

    private ScanResultManager(Context context) {
        super(context);
    }

    public static synchronized ScanResultManager getInstance(Context context) {
        if (instance == null) {
            // The first context is kept for the singleton's life and later calls do not replace
            // it. start() casts it to WebAxnActivity.
            instance = new ScanResultManager(context);
        }
        return instance;
    }

    @Override
    protected void start(String name) {
        // With no scanner activity to start, nothing happens and no result comes back.
        try {
            ((WebAxnActivity) context).scanLauncher.launch(new ScanOptions());
        } catch (ActivityNotFoundException e) {
            // no scanner activity to start
        }
    }

    public boolean isNumberField() {
        return isField(target());
    }

    public boolean isActionTarget() {
        // True when no action is given; then the scanned contents are run as the action.
        return TextUtils.isEmpty(params.get("action"));
    }

    public void setNumber(String number) {
        putValue(target(), number);
    }

    public void runAction(String value) {
        runAction(value, component);
    }

    public void setResult(String value) {
        String key = params.get("result");
        // A missing or empty "result" parameter saves under "result", which the action reads as
        // $result$.
        MiscUtils.saveValue(context, navigator.getPageName(), TextUtils.isEmpty(key) ? "result" : key,
                value, navigator, false, false);
        runAction(params.get("action"), component);
    }

    /** Drops the singleton, so the next getInstance() builds a fresh one. */
    public void release() {
        // Clears only the static reference; callers still holding this instance keep using it.
        instance = null;
    }
}
