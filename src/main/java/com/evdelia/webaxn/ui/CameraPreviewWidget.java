package com.evdelia.webaxn.ui;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

import unnamed.Component;

/**
 * Live preview of the device camera on a surface: the camera is opened and started once the
 * surface exists, stopped and released by pause() (and when the surface goes), started again by
 * onStart(), released by destroy().
 */
public class CameraPreviewWidget extends BaseWidget implements SurfaceHolder.Callback {
    private final SurfaceView surfaceView;
    private Component item;
    /**
     * Set by pause(), cleared by onStart(). While set, startPreview opens nothing, even if the
     * surface is recreated.
     */
    private boolean paused;
    private boolean surface;
    private Camera camera;

    public CameraPreviewWidget(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
    }

    public void pause() {
        paused = true;
        destroy();
    }

    @Override
    public void onStart() {
        paused = false;
        startPreview();
    }

    private void startPreview() {
        // Opens only when all three hold, so surfaceCreated and onStart can come in either order
        // and the camera is still opened once.
        if (camera != null || paused || !surface) {
            return;
        }
        try {
            // Camera.open() returns null on a device without a back-facing camera. The next call
            // then throws a RuntimeException and lands in the catch.
            camera = Camera.open();
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            // no camera, or another app holds it
            destroy();
        }
    }

    @Override
    public void destroy() {
        if (camera != null) {
            // The preview is stopped before the camera is released, and camera is nulled so a
            // second destroy() does nothing.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before releasing, so no startPreview runs against a surface that is gone.
        surface = false;
        destroy();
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
