package com.evdelia.webaxn.ui;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

import unnamed.Component;

/**
 * Surface for a live camera preview. The camera itself is not driven yet; pause() and onStart()
 * only record whether the preview should run.
 */
public class CameraPreviewWidget extends BaseWidget {
    private final SurfaceView surfaceView;
    private Component item;
    private boolean paused;

    public CameraPreviewWidget(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
    }

    public void pause() {
        paused = true;
    }

    @Override
    public void onStart() {
        paused = false;
    }

    @Override
    public Component getTagData() {
        return item;
    }

    @Override
    public void bindData(Component p) {
        item = p;
    }

    @Override
    public View getView() {
        return surfaceView;
    }
}
