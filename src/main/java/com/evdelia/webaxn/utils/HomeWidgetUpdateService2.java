/*
 * Does the same widget refresh as HomeWidgetUpdateService, but as a JobIntentService: callers
 * queue intents through enqueueWork, and onHandleWork then picks a layout from the "widget_type"
 * extra and hands it, with the type, to WidgetUpdater.requestUpdate.
 */
package com.evdelia.webaxn.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.evdelia.webaxn.R;

import unnamed.WidgetUpdater;

public class HomeWidgetUpdateService2 extends JobIntentService {

    private RemoteViews widgetViews;

    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService expects every enqueue for one service class to use the same job ID,
        // here 1000, so keep it fixed.
        JobIntentService.enqueueWork(context, HomeWidgetUpdateService2.class, 1000, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if(intent.getExtras()!=null){
            int widget_type = intent.getExtras().getInt("widget_type");

            if(widget_type==1) {
                widgetViews = new RemoteViews(this.getPackageName(), R.layout.widget_layout_23sp);
            }else if(widget_type==2) {
                widgetViews = new RemoteViews(this.getPackageName(), R.layout.widget_layout_17sp);
            }
            WidgetUpdater widgetUpdater = new WidgetUpdater(getApplicationContext(), widgetViews,widget_type);
            widgetUpdater.requestUpdate();
        }
    }
}
