package com.evdelia.webaxn.ui;

import android.graphics.Rect;

/**
 * Layout bounds handed to widgets. Both rects describe the area the widget is laid out in;
 * different widgets read different fields.
 */
public class LayoutContext {
    /**
     * Both rects are allocated here and never null, so callers can fill them in place.
     */
    public Rect bounds = new Rect();
    public Rect c = new Rect();
}
