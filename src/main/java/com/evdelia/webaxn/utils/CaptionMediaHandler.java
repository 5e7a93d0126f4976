package com.evdelia.webaxn.utils;

import android.content.Context;
import android.content.Intent;

import com.evdelia.webaxn.ui.CaptionActivity;

import unnamed.Component;

/**
 * "caption?target=..&caption=..&action=..": the user picks a picture or video and writes a
 * caption for it (CaptionActivity, request 1503); the media's path goes into the target, the
 * caption into the component named by "caption", and the follow-up action runs.
 */
public class CaptionMediaHandler extends PageJob {

    private static CaptionMediaHandler instance;

    private CaptionMediaHandler(Context context) {
        super(context);
    }

    public static CaptionMediaHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CaptionMediaHandler(context);
        }
        return instance;
    }

    @Override
    protected void start(String name) {
        // Set before the activity starts, so the result handler knows where the media's path goes.
        ShareIntents.mediaComponent = target();
        MiscUtils.externalActivityRunning = true;
        startForResult(new Intent(context, CaptionActivity.class), 1503);
    }

    public void onMediaCaptioned(Component component, String path, String caption) {
        // The path goes to the component given. The caption goes to the component named by the
        // "caption" parameter.
        putValue(component, path);
        putValue(find("caption"), caption);
        // The action runs with the job's own component, not the target that took the path.
        runAction(params.get("action"), this.component);
    }

    public void release() {
        instance = null;
    }
}
