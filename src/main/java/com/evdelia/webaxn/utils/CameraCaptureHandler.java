package com.evdelia.webaxn.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;

import unnamed.ActionDispatcher;
import unnamed.Component;
import unnamed.ComponentRegistry;
import unnamed.ParentNode;

/**
 * Holds the state of one camera capture: the parsed action parameters, the component and page the
 * image belongs to, and the bitmap handed to and back from CropActivity.
 */
public class CameraCaptureHandler {

    private static CameraCaptureHandler instance;

    private Context context;
    private HashMap<String, String> params;
    private Component component;
    private ParentNode group;
    private ActionDispatcher page;
    private ComponentRegistry pageContext;
    // 0: the captured image is at ShareIntents.captureUri; otherwise it comes as the result data
    private int source;
    private boolean deleteTempFile;
    private Bitmap bitmap;

    private CameraCaptureHandler(Context context) {
        this.context = context;
    }

    public static CameraCaptureHandler getInstance(Context context) {
        if (instance == null) {
            instance = new CameraCaptureHandler(context);
        }
        return instance;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public Component getComponent() {
        return component;
    }

    public ParentNode getGroup() {
        return group;
    }

    public ActionDispatcher getPage() {
        return page;
    }

    public ComponentRegistry getPageContext() {
        return pageContext;
    }

    public int getSource() {
        return source;
    }

    public boolean isDeleteTempFile() {
        return deleteTempFile;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void release() {
        instance = null;
        context = null;
        params = null;
        component = null;
        group = null;
        page = null;
        pageContext = null;
        bitmap = null;
    }
}
