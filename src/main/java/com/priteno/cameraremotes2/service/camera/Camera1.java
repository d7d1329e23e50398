/*
 * Wraps one platform android.hardware.Camera behind the CameraWrap interface, turning its
 * parameter reads and writes into small methods and its callbacks into CameraWrap callbacks. The
 * camera handle is a static field, so every Camera1 instance works on the same opened device until
 * release() clears it; a later constructor then opens a new one. Setters follow a
 * read-modify-write pattern: fetch Parameters, change one value, push the whole set back.
 * Asynchronous calls (takePicture, autoFocus, preview frames) first store the caller's wrapper
 * callback in a field, then an inner platform callback forwards to it with this Camera1 as the
 * source.
 */
package com.priteno.cameraremotes2.service.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.util.Log;

import com.priteno.cameraremotes2.service.CameraWrap;
import com.priteno.cameraremotes2.service.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Camera1 extends CameraWrap implements Camera.ErrorCallback {

    private static final String TAG = "[PCR]Camera1";
    /**
     * Static, so it is shared by all instances; null means no device is currently open.
     */
    private static Camera mCamera;
    private CameraWrap.CameraPreviewCallback mCameraPreviewCallback = null;
    private CameraWrap.CameraAutoFocusCallback mCameraAutoFocusCallback = null;
    private CameraWrap.CameraPictureCallback mCameraPictureCallback = null;
    /**
     * Held so the inner platform callbacks can hand this wrapper, not the raw Camera, to the
     * CameraWrap callbacks.
     */
    private Camera1 thisClass;

    /**
     * Opens the given camera id only when no device is open yet; otherwise the id is ignored and
     * the open device is reused, with the error callback still bound to whichever instance opened
     * it.
     */
    public Camera1(int camera) {
        Log.d(TAG, "### constructor - cameraId " + camera + " ###");
        thisClass = this;
        if (mCamera == null) {
            Log.d(TAG, "### constructor - mCamera is null, will open new ###");
            mCamera = Camera.open(camera);
            mCamera.setErrorCallback(this);
        } else {
            Log.d(TAG, "### constructor - mCamera was not null, will use existing ###");
        }
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void reconnect() throws IOException {
        mCamera.reconnect();
    }

    /**
     * Gives the recorder the same shared device; lock() and unlock() further down hand control of
     * it between this process and the recorder.
     */
    public void videoRecorderPrePrepare(MediaRecorder mediaRecorder) {
        mediaRecorder.setCamera(mCamera);
    }

    public List<String> getSupportedFlashModes() {
        return mCamera.getParameters().getSupportedFlashModes();
    }

    public List<String> getSupportedFocusModes() {
        return mCamera.getParameters().getSupportedFocusModes();
    }

    /**
     * Copies each platform Size into a CameraWrap.Size, e.g. 640x480 and 1920x1080 become two
     * entries, then orders them with Utils.sizeComparator; the empty check just skips sorting.
     */
    public List<CameraWrap.Size> getSupportedPictureSizes() {
        Camera.Parameters parameters = mCamera.getParameters();
        List<CameraWrap.Size> sizes = new ArrayList<>();

        for (Camera.Size s : parameters.getSupportedPictureSizes()) {
            sizes.add(new CameraWrap.Size(s.width, s.height));
        }
        if (sizes.size() > 0) {
            Collections.sort(sizes, Utils.sizeComparator);
        }
        return sizes;
    }

    public List<CameraWrap.Size> getSupportedVideoSizes() {
        Camera.Parameters parameters = mCamera.getParameters();
        List<CameraWrap.Size> sizes = new ArrayList<>();
        // The platform returns null here when the camera has no video sizes separate from its
        // preview sizes, and an empty list is returned in that case.
        List<Camera.Size> supportedSizes = parameters.getSupportedVideoSizes();

        if (supportedSizes != null) {
            for (Camera.Size s : supportedSizes) {
                sizes.add(new CameraWrap.Size(s.width, s.height));
            }
            if (sizes.size() > 0) {
                Collections.sort(sizes, Utils.sizeComparator);
            }
        }
        return sizes;

    }

    public List<CameraWrap.Size> getSupportedPreviewSizes() {
        Camera.Parameters parameters = mCamera.getParameters();
        List<CameraWrap.Size> sizes = new ArrayList<>();

        if (parameters.getSupportedPreviewSizes() != null) {
            for (Camera.Size s : parameters.getSupportedPreviewSizes()) {
                sizes.add(new CameraWrap.Size(s.width, s.height));
            }
            if (sizes.size() > 0) {
                Collections.sort(sizes, Utils.sizeComparator);
            }
        }
        return sizes;
    }

    public List<String> getSupportedSceneModes() {
        return mCamera.getParameters().getSupportedSceneModes();
    }

    public List<String> getSupportedColorEffects() {
        return mCamera.getParameters().getSupportedColorEffects();
    }

    /**
     * Returns null instead of throwing when the parameters cannot be read, so callers must handle
     * a null size.
     */
    public CameraWrap.Size getPreviewSize() {
        CameraWrap.Size resultSize;

        try {
            Camera.Size previewSize = mCamera.getParameters().getPreviewSize();
            resultSize = new CameraWrap.Size(previewSize.width, previewSize.height);
        } catch (Exception e) {
            Log.e(TAG, "## getPreviewSize - Exception: " + e.getMessage() + " ##", e);
            resultSize = null;
        }
        return resultSize;
    }

    /**
     * Zoom values are indices from 0 to getMaxZoom(); getZoomRatios() maps each index to a ratio
     * in hundredths, e.g. 100 for 1x.
     */
    public int getMaxZoom() {
        return mCamera.getParameters().getMaxZoom();
    }

    public int getZoom() {
        return mCamera.getParameters().getZoom();
    }

    public String getFlashMode() {
        return mCamera.getParameters().getFlashMode();
    }

    public String getFocusMode() {
        return mCamera.getParameters().getFocusMode();
    }

    public String getSceneMode() {
        return mCamera.getParameters().getSceneMode();
    }

    public String getColorEffect() {
        return mCamera.getParameters().getColorEffect();
    }

    public int getPreviewFormat() {
        int format = mCamera.getParameters().getPreviewFormat();
        // A device reporting ImageFormat.UNKNOWN is reported as NV21, so callers always get a
        // concrete format.
        if (format == ImageFormat.UNKNOWN) format = ImageFormat.NV21;
        return format;
    }

    /**
     * Same null-on-failure contract as getPreviewSize.
     */
    public CameraWrap.Size getPreferredPreviewSizeForVideo() {
        CameraWrap.Size resultSize;

        try {
            Camera.Size videoSize = mCamera.getParameters().getPreferredPreviewSizeForVideo();
            resultSize = new CameraWrap.Size(videoSize.width, videoSize.height);
        } catch (Exception e) {
            Log.e(TAG, "## getPreferredPreviewSizeForVideo - Exception: " + e.getMessage() + " ##", e);
            resultSize = null;
        }
        return resultSize;
    }

    public List<Integer> getZoomRatios() {
        return mCamera.getParameters().getZoomRatios();
    }

    /**
     * Each array holds a minimum and maximum in frames per second times 1000, e.g. {15000, 30000}
     * for 15 to 30 fps; setPreviewFpsRange takes values on the same scale.
     */
    @Override
    public List<int[]> getSupportedPreviewFpsRange() {
        return mCamera.getParameters().getSupportedPreviewFpsRange();
    }

    /**
     * Forwards the JPEG bytes to the wrapper callback stored by the most recent takePicture call.
     */
    private Camera.PictureCallback mPictureCallbackJPEG = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] bytes, Camera camera) {
            mCameraPictureCallback.onPictureTaken(bytes, thisClass);
        }
    };

    public void takePicture(CameraWrap.CameraPictureCallback cameraPictureCallback) {
        mCameraPictureCallback = cameraPictureCallback;
        // Shutter and raw callbacks are null, so only the compressed JPEG data is delivered.
        mCamera.takePicture(null, null, mPictureCallbackJPEG);
    }

    private Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] bytes, Camera camera) {
            mCameraPreviewCallback.onPreviewFrame(bytes, thisClass);
        }
    };

    /**
     * Passing null detaches the platform callback entirely, so frames stop arriving instead of
     * being forwarded to a null wrapper.
     */
    public void setPreviewCallback(CameraWrap.CameraPreviewCallback cameraPreviewCallback) {
        mCameraPreviewCallback = cameraPreviewCallback;
        if (cameraPreviewCallback != null)
            mCamera.setPreviewCallback(mPreviewCallback);
        else
            mCamera.setPreviewCallback(null);
    }

    private Camera.AutoFocusCallback mAutoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            mCameraAutoFocusCallback.onAutoFocus(success, thisClass);
        }
    };

    /**
     * The wrapper callback is stored before focusing starts so the platform result can be routed
     * back to it.
     */
    public void autoFocus(CameraWrap.CameraAutoFocusCallback cameraAutoFocusCallback) {
        mCameraAutoFocusCallback = cameraAutoFocusCallback;
        mCamera.autoFocus(mAutoFocusCallback);
    }

    public void startPreview() {
        Log.d(TAG, "### startPreview ###");
        mCamera.startPreview();
    }

    public void stopPreview() {
        Log.d(TAG, "### stopPreview ###");
        mCamera.stopPreview();
    }

    public boolean isZoomSupported() {
        return mCamera.getParameters().isZoomSupported();
    }

    /**
     * Like setZoom, this read-modify-write lets any exception from setParameters reach the caller,
     * while the other setters catch and log it.
     */
    public void setRecordingHint(boolean videoMode) {
        Camera.Parameters cameraParameters = mCamera.getParameters();
        cameraParameters.setRecordingHint(videoMode);
        mCamera.setParameters(cameraParameters);
    }

    /**
     * Only the flash mode changes; the rest of the current parameters are written back as read.
     * Failures are logged and swallowed, so the caller cannot tell whether the mode took effect.
     */
    public void setFlashMode(String flashMode) {
        Log.d(TAG, "### setFlashMode " + flashMode + " ###");
        try {
            Camera.Parameters cameraParameters = mCamera.getParameters();
            cameraParameters.setFlashMode(flashMode);
            mCamera.setParameters(cameraParameters);
        } catch (Exception e) {
            Log.e(TAG, "## setFlashMode " + flashMode + " Exception: " + e.getMessage() + " ##", e);
        }
    }


    public void setFocusMode(String focusMode) {
        Log.d(TAG, "### setFocusMode " + focusMode + " ###");
        try {
            Camera.Parameters cameraParameters = mCamera.getParameters();
            cameraParameters.setFocusMode(focusMode);
            mCamera.setParameters(cameraParameters);
        } catch (Exception e) {
            Log.e(TAG, "## setFocusMode " + focusMode + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    public void setSceneMode(String sceneMode) {
        Log.d(TAG, "### setSceneMode " + sceneMode + " ###");
        try {
            Camera.Parameters cameraParameters = mCamera.getParameters();
            cameraParameters.setSceneMode(sceneMode);
            mCamera.setParameters(cameraParameters);
        } catch (Exception e) {
            Log.e(TAG, "## setSceneMode " + sceneMode + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    public void setColorEffect(String colorEffect) {
        Log.d(TAG, "### setColorEffect " + colorEffect + " ###");
        try {
            Camera.Parameters cameraParameters = mCamera.getParameters();
            cameraParameters.setColorEffect(colorEffect);
            mCamera.setParameters(cameraParameters);
        } catch (Exception e) {
            Log.e(TAG, "## setColorEffect " + colorEffect + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    /**
     * Same pattern as setFlashMode; a size the device rejects ends in a logged exception rather
     * than a thrown one.
     */
    public void setPictureSize(int w, int h) {
        Log.d(TAG, "### setPictureSize " + w + "x" + h + " ###");
        try {
            Camera.Parameters cameraParameters = mCamera.getParameters();
            cameraParameters.setPictureSize(w, h);
            mCamera.setParameters(cameraParameters);
        } catch (Exception e) {
            Log.e(TAG, "## setPictureSize " + w + "x" + h + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    public void setPreviewFormat(int pixelFormat) {
        Log.d(TAG, "### setPreviewFormat " + pixelFormat + " ###");
        try {
            Camera.Parameters cameraParameters = mCamera.getParameters();
            cameraParameters.setPreviewFormat(pixelFormat);
            mCamera.setParameters(cameraParameters);
        } catch (Exception e) {
            Log.e(TAG, "## setPreviewFormat " + pixelFormat + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    public void setPreviewSize(int w, int h) {
        Log.d(TAG, "### setPreviewSize " + w + "x" + h + " ###");
        try {
            Camera.Parameters cameraParameters = mCamera.getParameters();
            cameraParameters.setPreviewSize(w, h);
            mCamera.setParameters(cameraParameters);
        } catch (Exception e) {
            Log.e(TAG, "## setPreviewSize " + w + "x" + h + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    public void setPreviewFpsRange(int min, int max) {
        Log.d(TAG, "### setPreviewFpsRange " + min + "-" + max + " ###");
        try {
            Camera.Parameters cameraParameters = mCamera.getParameters();
            cameraParameters.setPreviewFpsRange(min, max);
            mCamera.setParameters(cameraParameters);
        } catch (Exception e) {
            Log.e(TAG, "## setPreviewFpsRange " + min + "-" + max + " Exception: " + e.getMessage() + " ##", e);
        }
    }

    public void setZoom(int zoom) {
        Camera.Parameters cameraParameters = mCamera.getParameters();
        cameraParameters.setZoom(zoom);
        mCamera.setParameters(cameraParameters);
    }

    public void cancelAutoFocus() {
        mCamera.cancelAutoFocus();
    }

    /**
     * lock and unlock pass control of the device between this process and MediaRecorder;
     * reconnect() reclaims it after the recorder is done.
     */
    public void lock() {
        mCamera.lock();
    }

    public void unlock() {
        mCamera.unlock();
    }

    /**
     * Clears the static handle so the next constructor opens a fresh device; the null check makes
     * a second call do nothing.
     */
    public void release() {
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Serializes all current parameters into one semicolon-separated key=value string.
     */
    public String flatten() {
        return mCamera.getParameters().flatten();
    }

    /**
     * Only logs the error code; the device stays open and no wrapper callback is told.
     */
    @Override
    public void onError(int error, Camera camera) {
        Log.e(TAG, "## onError - Camera error: " + error + " ##");
    }
}
