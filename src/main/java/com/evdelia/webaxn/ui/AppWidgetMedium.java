package com.evdelia.webaxn.ui;

import android.app.PendingIntent;
import android.content.Context;

/** Home screen widget provider (medium size, widget_type 2). */
public class AppWidgetMedium extends AppWidget {

    /** Broadcast sent to this provider when the widget's refresh button is tapped. */
    public static PendingIntent getRefreshIntent(Context context) {
        // Names this class, so the tap reaches this provider and starts the update with
        // widget_type 2.
        return refreshIntent(context, AppWidgetMedium.class);
    }

    @Override
    protected int widgetType() {
        return 2;
    }
}
