package unnamed;

import android.content.Context;
import android.widget.FrameLayout;

/** Root view of WebAxnActivity; relays out its pages when the screen orientation changes. */
public class RootFrameLayout extends FrameLayout {
    private int pageOrientation;

    public RootFrameLayout(Context context) {
        super(context);
        // Starts at the current configuration, so a first call with the same orientation requests
        // no layout.
        pageOrientation = context.getResources().getConfiguration().orientation;
    }

    public void setPageOrientation(int orientation) {
        if (orientation != pageOrientation) {
            pageOrientation = orientation;
            requestLayout();
        }
    }
}
