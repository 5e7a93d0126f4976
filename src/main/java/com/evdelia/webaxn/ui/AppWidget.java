/*
 * Home screen widget provider that turns each system update and each tap on its refresh button
 * into queued work for HomeWidgetUpdateService2, tagged with the widget type. A subclass changes
 * only widgetType() and passes its own class to refreshIntent, so its refresh broadcasts come back
 * to itself.
 */
package com.evdelia.webaxn.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.evdelia.webaxn.utils.HomeWidgetUpdateService2;

/** Home screen widget provider (regular size, widget_type 1). */
public class AppWidget extends AppWidgetProvider {
    /**
     * onReceive compares incoming actions with this string, so the PendingIntent and that check
     * must use the same value.
     */
    private static final String ACTION_REFRESH = "com.evdelia.webaxn.ui.AppWidget.REFRESH";

    /** Broadcast sent to this provider when the widget's refresh button is tapped. */
    public static PendingIntent getRefreshIntent(Context context) {
        return refreshIntent(context, AppWidget.class);
    }

    static PendingIntent refreshIntent(Context context, Class<? extends AppWidget> provider) {
        // The intent names the provider class, so the broadcast goes to that provider and not to
        // any other widget size.
        Intent intent = new Intent(context, provider).setAction(ACTION_REFRESH);
        // Request code 0 and the same action are shared by both sizes, but the different target
        // class keeps their PendingIntents apart. FLAG_UPDATE_CURRENT reuses an existing one.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The widget_type the update service is started with. */
    protected int widgetType() {
        return 1;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        startUpdate(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super runs first so that standard widget broadcasts still reach onUpdate; the refresh
        // action is not one of them and is handled below.
        super.onReceive(context, intent);
        if (ACTION_REFRESH.equals(intent.getAction())) {
            startUpdate(context);
        }
    }

    private void startUpdate(Context context) {
        // The work intent carries nothing but the widget_type extra, for example 1 here and 2 from
        // AppWidgetMedium.
        Intent work = new Intent().putExtra("widget_type", widgetType());
        HomeWidgetUpdateService2.enqueueWork(context, work);
    }
}
