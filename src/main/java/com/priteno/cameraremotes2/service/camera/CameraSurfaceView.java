/*
 * Shows the camera preview on a SurfaceView and starts it once the platform surface exists. The
 * constructor registers the view as its own SurfaceHolder callback; surfaceCreated then binds the
 * Camera1 device to the holder, attaches the stored preview callback and starts the preview, in
 * that order. The CameraSurface setters for transform, recorder and preview display do nothing in
 * this view.
 */
package com.priteno.cameraremotes2.service.camera;

import android.content.Context;
import android.graphics.Matrix;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.priteno.cameraremotes2.service.CameraSurface;
import com.priteno.cameraremotes2.service.CameraWrap;

import java.io.IOException;

/**
 * A basic Camera preview class
 */
public class CameraSurfaceView extends SurfaceView implements CameraSurface, SurfaceHolder.Callback {

    private static final String TAG = "[PCR]CameraSurfaceView";

    private SurfaceHolder mHolder;

    private Camera1 mCamera;

    private CameraWrap.CameraPreviewCallback mPreviewCallback;

    /**
     * The preview callback is kept until the surface exists, since the device has nowhere to
     * display before a holder is ready.
     */
    public CameraSurfaceView(Context context, Camera1 camera, CameraWrap.CameraPreviewCallback cb) {
        super(context);
        Log.d(TAG, "### CameraSurfaceView ###");
        mCamera = camera;
        mPreviewCallback = cb;
        mHolder = getHolder();
        mHolder.addCallback(this);
    }

    public View getView() {
        return this;
    }

    public void setTransform(Matrix matrix) {
    }

    public void setVideoRecorder(MediaRecorder mediaRecorder) {
    }

    public void setPreviewDisplay(CameraWrap camera) {
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "### surfaceCreated ###");
        try {
            // The display is set before startPreview; if it throws IOException, the callback and
            // preview steps are skipped and the error is only logged.
            mCamera.getCamera().setPreviewDisplay(holder);
            mCamera.setPreviewCallback(mPreviewCallback);
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "## surfaceCreated - Exception - Error setting camera preview: " + e.getMessage() + " ##", e);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "### surfaceDestroyed ###");
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "### surfaceChanged - format " + format + " width " + w + " height " + h + " ###");

        // Returns early when there is no surface; otherwise nothing is adjusted on size or format
        // changes.
        if (mHolder.getSurface() == null) {
            return;
        }


    }
}
