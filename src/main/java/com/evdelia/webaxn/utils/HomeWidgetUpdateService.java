/*
 * Runs on IntentService's worker thread to refresh a home-screen widget: it reads the int extra
 * "widget_type", picks a RemoteViews layout for that type, and passes the views and the type to
 * WidgetUpdater, whose requestUpdate call carries out the update.
 */
package com.evdelia.webaxn.utils;

import android.app.IntentService;
import android.content.Intent;
import android.widget.RemoteViews;

import com.evdelia.webaxn.R;

import unnamed.WidgetUpdater;

public class HomeWidgetUpdateService extends IntentService {

    private RemoteViews widgetViews;
    /**
     * IntentService needs a name for its worker thread, and the class name is used here.
     */
    public HomeWidgetUpdateService() {
        //call constructor of IntentService with any name
        super(HomeWidgetUpdateService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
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
