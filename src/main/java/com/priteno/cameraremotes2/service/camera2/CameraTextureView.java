/*
 * Shows the camera2 preview in a TextureView and drives the camera from the texture's lifecycle.
 * When the texture becomes available, it hands the texture and the preview callback to Camera2,
 * opens the camera, starts the preview and rotates the view. A size change restarts the preview,
 * and destroying the texture does not release the camera.
 */
package com.priteno.cameraremotes2.service.camera2;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.TextureView;
import android.view.View;

import com.priteno.cameraremotes2.service.CameraSurface;
import com.priteno.cameraremotes2.service.CameraWrap;

public class CameraTextureView extends TextureView implements CameraSurface, TextureView.SurfaceTextureListener {
    private static final String TAG = "[PCR]" + CameraTextureView.class.getSimpleName();

    private Camera2 mCamera = null;
    private CameraWrap.CameraPreviewCallback mPreviewCallback = null;

    public boolean isReady = false;

    public CameraTextureView(Context context, Camera2 camera, CameraWrap.CameraPreviewCallback previewCallback) {
        super(context);
        Log.d(TAG, "### CameraTextureView ###");

        mCamera = camera;
        mPreviewCallback = previewCallback;

        // The view listens to its own texture events, so nothing happens to the camera until the
        // texture is available.
        setSurfaceTextureListener(this);
    }

    @Override
    public void setPreviewDisplay(CameraWrap camera) {
    }

    @Override
    public void setVideoRecorder(MediaRecorder mediaRecorder) {
    }

    @Override
    public void setTransform(Matrix transform) {
        super.setTransform(transform);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "### onSurfaceTextureAvailable surface " + surface + " width " + width + ", height " + height + " ###");

        try {
            mCamera.setSurfaceTexture(surface);
            mCamera.setPreviewCallback(mPreviewCallback);
            // openCamera blocks this thread until the camera opens or fails, and startPreview
            // returns at once if it failed. The preview size must already be set on the camera,
            // because the width and height given here are not passed on.
            mCamera.openCamera();

            Log.d(TAG, "### onSurfaceTextureAvailable camera is ready ###");
            mCamera.startPreview();

            configureTransform();
        } catch (Exception e) {
            Log.e(TAG, "## onSurfaceTextureAvailable Exception - Error setting camera preview: " + e.getMessage() + "##", e);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Log.d(TAG, "### onSurfaceTextureSizeChanged width " + width + ", height " + height + " ###");

        // Builds a new capture session on the already opened camera each time the size changes.
        mCamera.startPreview();

        configureTransform();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "### onSurfaceTextureDestroyed ###");
        // Returning true lets the view release the SurfaceTexture itself; the camera is left open.
        return true;

    }

    private void configureTransform() {
        Log.d(TAG, "### configureTransform ###");
        // The pivot is the view's current centre, e.g. (540, 960) for a 1080 by 1920 view.
        Matrix matrix = new Matrix();
        // A fixed 90 degree rotation about the view's centre, applied whatever the display
        // orientation is.
        matrix.postRotate(90, getWidth() / 2f, getHeight() / 2f);
        this.setTransform(matrix);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    public View getView() {
        return this;
    }

}
