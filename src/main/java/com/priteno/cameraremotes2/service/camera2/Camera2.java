/*
 * Implements CameraWrap on the camera2 API for one camera, chosen by its position in
 * CameraManager's id list. The constructor reads the camera's characteristics and stream
 * configuration map, and the getSupported* queries turn them into lists of names and sizes. A
 * caller sets the texture, the preview callback and the preview size. openCamera then opens the
 * device on a background HandlerThread and builds the preview request. startPreview creates a
 * session over the texture, a YUV reader and a JPEG reader, and starts a repeating request.
 * openCamera and the session setup both block the caller until the background thread answers, and
 * release tears all of it down.
 */
package com.priteno.cameraremotes2.service.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import com.priteno.cameraremotes2.service.CameraWrap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2 extends CameraWrap {
    private static final String TAG = "[PCR]" + Camera2.class.getSimpleName();

    /**
     * Holds this instance so the anonymous image listener, where this means the listener, can pass
     * the camera to onPreviewFrame.
     */
    private Camera2 thisClass = null;
    private CameraDevice mCameraDevice = null;
    /**
     * Camera id string taken from getCameraIdList at index mCameraId; openCamera looks it up again
     * before opening.
     */
    private String cameraIdS = null;
    /**
     * Static properties of the camera, read once in the constructor; the flash, focus, scene and
     * effect queries and the preview request setup all read it, so they depend on the constructor
     * having succeeded.
     */
    private CameraCharacteristics characteristics = null;
    /**
     * Preview request template built in onOpened; createCameraPreviewSession adds its targets and
     * setRepeatingRequest builds the request from it.
     */
    private CaptureRequest.Builder previewBuilder = null;
    private ImageReader imageReader = null;
    /**
     * YUV reader created by setPreviewSize; its surface is a session output and a target of the
     * repeating request.
     */
    private ImageReader previewImageReader = null;
    /**
     * JPEG reader created anew with each preview session; it is a session output but not a target
     * of the repeating request.
     */
    private ImageReader captureImageReader = null;
    private SurfaceTexture mSurfaceTexture = null;
    private Surface previewSurface = null;
    private CameraPreviewCallback mCameraPreviewCallback = null;
    /**
     * Set only from onConfigured on the background thread; while it is null, setRepeatingRequest
     * logs an error instead of starting the preview.
     */
    private CameraCaptureSession mCameraCaptureSession = null;
    private HandlerThread mBackgroundThread = null;
    /**
     * Handler on mBackgroundThread; the camera, session and image reader callbacks are delivered
     * here, away from the thread that waits for them.
     */
    Handler mBackgroundHandler = null;
    Context mContext = null;

    private int mCameraId = 0;
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Stream configuration map from the characteristics, giving the output sizes for each format
     * or output class.
     */
    StreamConfigurationMap configs = null;

    Camera2Settings cameraSettings = new Camera2Settings();

    public boolean cameraReady = false;

    /**
     * Opens nothing: stores the context and index for openCamera and reads characteristics and
     * configs; an index outside the id list or a camera error is only logged and leaves both
     * fields null.
     */
    public Camera2(Context context, int cameraId) {
        Log.d(TAG, "### constructor " + cameraId + " ###");
        this.thisClass = this;
        this.mContext = context;
        this.mCameraId = cameraId;

        CameraManager cameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraIdS = cameraManager.getCameraIdList()[cameraId];

            characteristics = cameraManager.getCameraCharacteristics(cameraIdS);
            configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (Exception e) {
            Log.e(TAG, "## constructor Exception: " + e.getMessage() + " ##", e);
        }
    }

    /**
     * Reads only characteristics and configs, leaving mContext null and mCameraId 0, so such an
     * instance serves the getSupported* queries, while openCamera needs the other constructor.
     */
    public Camera2 (Context context, int cameraId, boolean onlyGet) {
        Log.d(TAG, "### constructor - only settings ###");
        this.thisClass = this;

        CameraManager cameraManager = (CameraManager)context.getSystemService(Context.CAMERA_SERVICE);
        try {
            cameraIdS = cameraManager.getCameraIdList()[cameraId];

            characteristics = cameraManager.getCameraCharacteristics(cameraIdS);
            configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        } catch (Exception e) {
            Log.e(TAG, "## constructor - Exception: " + e.getMessage() + " ##", e);
        }
    }

    /**
     * Uses the open device, the preview builder from onOpened and the preview reader from
     * setPreviewSize without checking them, so all three must exist. It wires the reader
     * listeners, sizes the texture, creates a three-output session and waits for it. It then
     * targets the texture and the YUV reader and starts the repeating preview request.
     */
    private void createCameraPreviewSession() {
        Log.d(TAG, "### createCameraPreviewSession ###");

        // preview capture
        final android.util.Size[] outputSizes = configs.getOutputSizes(ImageFormat.JPEG);
        // Each preview frame arrives on the background handler and goes to mCameraPreviewCallback
        // together with this camera.
        previewImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // Only plane 0 of the YUV_420_888 frame, the luma plane, is copied. The image is
                // closed before the callback so the reader, which holds at most two images, can
                // acquire the next frame.
                Image mImage = reader.acquireNextImage();
                ByteBuffer byteBufferY = mImage.getPlanes()[0].getBuffer();
                // remaining() takes the whole plane buffer; for a 640x480 preview with a row
                // stride of 640 this is 307200 bytes.
                byte[] bytesY = new byte[byteBufferY.remaining()];

                byteBufferY.get(bytesY);

                mImage.close();
                mCameraPreviewCallback.onPreviewFrame(bytesY, thisClass);
            }
        }, mBackgroundHandler);

        // capture
        captureImageReader = ImageReader.newInstance(outputSizes[0].getWidth(), outputSizes[0].getHeight(),
                ImageFormat.JPEG, 2);
        // The capture reader uses the first JPEG size in the map's order and holds up to two
        // images; its listener only logs each arrival.
        captureImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.d(TAG, "### captureImageReader - onImageAvailable ###");
            }
        }, mBackgroundHandler);

        // Applies the size stored by setPreviewSize, which covers a setPreviewSize call made
        // before the texture was set.
        if (mSurfaceTexture != null) {
            mSurfaceTexture.setDefaultBufferSize(previewWidth, previewHeight);
        }
        Log.d(TAG, "### createCameraPreviewSession - mSurfaceTexture: " + mSurfaceTexture + " ###");

        try {
            // A new Surface wraps the texture on each call; in this class it is released only by
            // release().
            previewSurface = new Surface(mSurfaceTexture);
            Surface previewReaderSurface = previewImageReader.getSurface();
            Surface captureReaderSurface = captureImageReader.getSurface();

            // Reports the session outcome to the waiting thread; callbackDone is volatile so the
            // spinning loop sees the write made on the background thread.
            class CaptureSessionStateCallback extends CameraCaptureSession.StateCallback {
                volatile boolean callbackDone = false;

                @Override
                public void onConfigured(CameraCaptureSession session) {
                    Log.d(TAG, "### createCameraPreviewSession - CameraCaptureSession.StateCallback onConfigured ###");
                    mCameraCaptureSession = session;
                    callbackDone = true;
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    Log.d(TAG, "### createCameraPreviewSession - CameraCaptureSession.StateCallback onConfigureFailed ###");
                    // On failure mCameraCaptureSession keeps its previous value, which is null for
                    // the first session.
                    callbackDone = true;
                }
            }
            CaptureSessionStateCallback stateCallback = new CaptureSessionStateCallback();

            Log.d(TAG, "### createCameraPreviewSession - previewSurface: " + previewSurface + " ###");
            List<Surface> targetSurfaces = Arrays.asList(previewSurface, previewReaderSurface, captureReaderSurface);
            // All three surfaces are listed here because a request can only target surfaces that
            // the session was created with.
            mCameraDevice.createCaptureSession(targetSurfaces, stateCallback, mBackgroundHandler);

            // The state callback runs on mBackgroundHandler, so this wait can only end when the
            // calling thread is not mBackgroundThread.
            Log.d(TAG, "### createCameraPreviewSession - wait until session created... ###");
            // busy-wait until the background thread reports the session state
            while(stateCallback.callbackDone == false) {

            }
            Log.d(TAG, "### createCameraPreviewSession session created ###");

            // Targets are added only once the session exists; the JPEG reader is left out, so the
            // repeating preview writes only to the texture and the YUV reader.
            previewBuilder.addTarget(previewSurface);
            previewBuilder.addTarget(previewReaderSurface);

            setRepeatingRequest();
        } catch (Exception e) {
            // Exceptions from surface creation, session creation or the repeating request are
            // logged here, and no preview starts.
            Log.e(TAG, "## createCameraPreviewSession - createCaptureSession Exception: " + e.getMessage() + "##", e);
        }
    }

    /**
     * Starts the callback thread, opens the camera at index mCameraId and spins until onOpened,
     * onDisconnected or onError.
     */
    public void openCamera() {
        Log.d(TAG, "### openCamera - cameraId: " + mCameraId + " ###");

        // A new thread is started on each call; release quits and joins it.
        mBackgroundThread = new HandlerThread("CameraBackground");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());

        class Camera2StateCallback extends CameraDevice.StateCallback {
            volatile boolean callbackDone = false;

            @Override
            public void onOpened(CameraDevice camera) {
                Log.d(TAG, "### Camera2StateCallback onOpened ###");
                mCameraDevice = camera;

                // createPreviewRequest runs before callbackDone is set, so previewBuilder is ready
                // when openCamera returns.
                createPreviewRequest();
                callbackDone = true;
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                // The device is not stored here, so mCameraDevice stays null and openCamera
                // reports the failure.
                Log.d(TAG, "### openCamera - Camera2StateCallback onDisconnected ###");
                callbackDone = true;
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                Log.e(TAG, "## Camera2StateCallback onError error: " + error + " ##");
                callbackDone = true;
            }

            /**
             * Does not set callbackDone; in this class the device is closed only by release.
             */
            @Override
            public void onClosed(CameraDevice camera) {
                Log.d(TAG, "### Camera2StateCallback onClosed ###");
                super.onClosed(camera);
            }
        }
        Camera2StateCallback stateCallback = new Camera2StateCallback();

        CameraManager cameraManager = (CameraManager)mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // An index past the id list throws ArrayIndexOutOfBoundsException, and openCamera can
            // throw CameraAccessException or SecurityException; the catch below handles all of
            // them.
            cameraIdS = cameraManager.getCameraIdList()[mCameraId];

            cameraManager.openCamera(cameraIdS, stateCallback, mBackgroundHandler);
        } catch (Exception e) {
            Log.e(TAG, "## Camera2 Exception: " + e.getMessage() + " ##", e);
            // Ends the wait at once, since no state callback follows a call that threw.
            stateCallback.callbackDone = true;
        }

        // busy-wait until the background thread reports the camera state
        while (stateCallback.callbackDone == false) {

        }

        // After onDisconnected, onError or an exception, mCameraDevice is still null. This is
        // logged, and startPreview then starts no session on it.
        if (mCameraDevice == null) {
            Log.e(TAG, "## openCamera - camera failed to open ##");
        }

        Log.d(TAG, "### openCamera - camera now opened: " + mCameraDevice + " ###");
    }

    /**
     * Builds the preview template and lets cameraSettings apply the scene, effect, focus and
     * exposure settings; isCapture false leaves the JPEG orientation and quality unset.
     */
    private void createPreviewRequest() {
        Log.d(TAG, "### createPreviewRequest ###");

        if (mCameraDevice == null) {
            Log.e(TAG, "## createPreviewRequest - Error camera not available! ##");
            return;
        }

        Log.d(TAG, "### createPreviewRequest - camera: " + mCameraDevice + " ###");
        try {
            previewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);

            cameraSettings.setupBuilder(previewBuilder, characteristics, false);
        } catch (CameraAccessException e) {
            Log.e(TAG, "## createPreviewRequest - Exception: " + e.getMessage() + " ##", e);
        }
    }

    /**
     * Needs both the device and the session. Each call builds a fresh request from previewBuilder.
     * The null handler delivers previewCaptureCallback results on the looper of the thread calling
     * this, not on the background thread.
     */
    private void setRepeatingRequest() {
        Log.d(TAG, "### setRepeatingRequest ###");

        if (mCameraDevice != null && mCameraCaptureSession != null) {
            try {
                CaptureRequest repeatingRequest = previewBuilder.build();

                mCameraCaptureSession.setRepeatingRequest(repeatingRequest, previewCaptureCallback, null);
            } catch (CameraAccessException e) {
                Log.e(TAG, "## setRepeatingRequest Exception: " + e.getMessage() + " ##", e);
            }
        } else {
            Log.e(TAG, "## setRepeatingRequest - Error no camera or capture session ##");
        }
    }

    /**
     * Must run before startPreview, because createCameraPreviewSession sizes this texture and
     * wraps it in the preview Surface.
     */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        Log.d(TAG, "### setSurfaceTexture texture: " + surfaceTexture + " ###");
        mSurfaceTexture = surfaceTexture;
    }

    @Override
    public void setPreviewCallback(CameraPreviewCallback cb) {
        Log.d(TAG, "### setPreviewCallback ###");
        mCameraPreviewCallback = cb;
    }

    /**
     * Each AE mode value indexes flashModes: reported modes 0, 1 and 2 give off, off and auto, so
     * the list can hold off twice.
     */
    @Override
    public List<String> getSupportedFlashModes() {
        List<String> flashModesTmp = new ArrayList<String>();
        int modes[] = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);
        if (modes != null) {
            for (int mode : modes) {
                flashModesTmp.add(cameraSettings.flashModes[mode]);
            }
        }

        Log.d(TAG, "### getSupportedFlashModes " + flashModesTmp + " ###");
        return flashModesTmp;
    }

    /**
     * Each AF mode value indexes autofocusModes, e.g. 4 gives continuous-picture; a null array
     * yields an empty list.
     */
    @Override
    public List<String> getSupportedFocusModes() {
        List<String> focusModesTmp = new ArrayList<String>();
        int modes[] = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
        if (modes != null) {
            for (int mode : modes) {
                focusModesTmp.add(cameraSettings.autofocusModes[mode]);
            }
        }

        Log.d(TAG, "### getSupportedFocusModes " + focusModesTmp + " ###");
        return focusModesTmp;
    }

    /**
     * Lists every JPEG output size in the map's order; the first of these also sizes the capture
     * reader.
     */
    @Override
    public List<Size> getSupportedPictureSizes() {
        List<Size> pictureSizesTmp = new ArrayList<Size>();
        android.util.Size[] outputSizes = configs.getOutputSizes(ImageFormat.JPEG);

        for (android.util.Size size : outputSizes) {
            pictureSizesTmp.add(new CameraWrap.Size(size.getWidth(), size.getHeight()));
        }

        return pictureSizesTmp;
    }

    /**
     * Sizes usable with a MediaRecorder surface; the list is empty when the map reports none.
     */
    @Override
    public List<Size> getSupportedVideoSizes() {
        List<Size> videoSizesTmp = new ArrayList<Size>();
        android.util.Size[] videoSizes = configs.getOutputSizes(MediaRecorder.class);
        if (videoSizes != null) {
            for (android.util.Size size : videoSizes ) {
                videoSizesTmp.add(new CameraWrap.Size(size.getWidth(), size.getHeight()));
            }
        }

        return videoSizesTmp;
    }

    /**
     * Sizes usable with a SurfaceTexture output, which are the candidates for setPreviewSize.
     */
    @Override
    public List<Size> getSupportedPreviewSizes() {
        List<CameraWrap.Size> mCameraSizes = new ArrayList<CameraWrap.Size>();
        android.util.Size[] mCameraPreviewSizes = configs.getOutputSizes(SurfaceTexture.class);
        if (mCameraPreviewSizes != null) {
            for (android.util.Size size : mCameraPreviewSizes) {
                mCameraSizes.add(new CameraWrap.Size(size.getWidth(), size.getHeight()));
            }
        }

        return mCameraSizes;
    }

    /**
     * Maps each scene mode value through sceneModes, e.g. 3 gives portrait, and drops any entry
     * equal to CameraWrap.Parameters.SCENE_MODE_FACE_PRIORITY.
     */
    @Override
    public List<String> getSupportedSceneModes() {
        List<String> sceneModesTmp = new ArrayList<String>();
        int modes[] = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);

        if (modes != null) {
             for(int mode : modes) {
                 if (!CameraWrap.Parameters.SCENE_MODE_FACE_PRIORITY.equals(cameraSettings.sceneModes[mode]))
                     sceneModesTmp.add(cameraSettings.sceneModes[mode]);
             }
        }

        return sceneModesTmp;
    }

    /**
     * Effect values index colorEffects, e.g. 2 gives negative.
     */
    @Override
    public List<String> getSupportedColorEffects() {
        List<String> colorEffectsTmp = new ArrayList<String>();
        int modes[] = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_EFFECTS);

        if (modes != null) {
            for(int mode : modes) {
                colorEffectsTmp.add(cameraSettings.colorEffects[mode]);
            }
        }

        return colorEffectsTmp;
    }

    /**
     * Stores the size for getPreviewSize and createCameraPreviewSession, then replaces the YUV
     * preview reader with one of this size holding at most two images, closing the old reader
     * first. It must run before startPreview, which uses that reader.
     */
    @Override
    public void setPreviewSize(int width, int height) {
        Log.d(TAG, "### setPreviewSize width " + width + ", height " + height + " ###");
        this.previewWidth = width;
        this.previewHeight = height;

        if (mSurfaceTexture != null)
            mSurfaceTexture.setDefaultBufferSize(width, height);
        else
            Log.d(TAG, "### setPreviewSize mSurfaceTexture is NULL, DefaultBufferSize is not set ###");

        if (previewImageReader != null) {
            previewImageReader.close();
        }
        previewImageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2);
    }

    @Override
    public CameraWrap.Size getPreviewSize() {
        return new CameraWrap.Size(previewWidth, previewHeight);
    }

    /**
     * Returns at once when openCamera did not produce a device; otherwise each call builds a new
     * session.
     */
    @Override
    public void startPreview() {
        if (mCameraDevice == null) {
            Log.e(TAG, "## startPreview - Error camera not available! ##");
            return;
        }
        createCameraPreviewSession();
    }

    /**
     * Quits and joins the background thread, then closes the session, device, readers and preview
     * surface in turn, nulling each so a repeated call closes nothing twice. The SurfaceTexture is
     * not released here. If join is interrupted, the thread and handler fields keep their values.
     */
    @Override
    public void release() {
        Log.d(TAG, "### release ###");
        if (mBackgroundThread != null) {
            mBackgroundThread.quitSafely();

            try {
                mBackgroundThread.join();
                mBackgroundThread = null;
                mBackgroundHandler = null;
            } catch (InterruptedException e) {
                Log.e(TAG, "## release Exception: " + e.getMessage() + " ##", e);
            }
        }

        if (mCameraCaptureSession != null) {
            mCameraCaptureSession.close();
            mCameraCaptureSession = null;
        }

        previewBuilder = null;

        if (mCameraDevice != null) {
            mCameraDevice.close();
            mCameraDevice = null;
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        if (previewImageReader != null) {
            previewImageReader.close();
            previewImageReader = null;
        }

        if (captureImageReader != null) {
            captureImageReader.close();
            captureImageReader = null;
        }

        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    /**
     * Runs for each completed preview frame and only logs when autofocus locks, whether focused or
     * not; no focus callback is stored to notify.
     */
    private CameraCaptureSession.CaptureCallback previewCaptureCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // A camera without autofocus, or an early frame, reports no state.
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            if (afState == null) {
                return;
            }

            // afState unboxes to int here, and the CaptureRequest constants carry the same values
            // as CaptureResult's.
            if (afState == CaptureRequest.CONTROL_AF_STATE_FOCUSED_LOCKED) {
                Log.d(TAG, "### onCaptureCompleted autofocus success but no callback set ###");
            } else if (afState == CaptureRequest.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                Log.d(TAG, "### onCaptureCompleted autofocus failed but no callback set ###");
            }
        }
    };

    /**
     * The overrides from here to the end give no camera2 behaviour: setters and actions do
     * nothing, and getters return fixed values such as null, 0, false or an empty string.
     */
    @Override
    public void reconnect() throws IOException { }

    @Override
    public void setPreviewFormat(int format) { }

    /**
     * Reports YUY2 whatever format was passed to setPreviewFormat.
     */
    @Override
    public int getPreviewFormat() { return ImageFormat.YUY2; }

    @Override
    public void setRecordingHint(boolean recordingHint) { }

    @Override
    public void setPictureSize(int width, int height) { }

    @Override
    public CameraWrap.Size getPreferredPreviewSizeForVideo() { return null; }

    @Override
    public void videoRecorderPrePrepare(MediaRecorder mMediaRecorder) { }

    @Override
    public List<int[]> getSupportedPreviewFpsRange() { return null; }

    @Override
    public void setPreviewFpsRange(int min, int max) { }

    @Override
    public void unlock() { }

    @Override
    public void lock() { }

    @Override
    public String flatten() { return ""; }

    @Override
    public void setColorEffect(String colorEffect) {  }

    @Override
    public String getColorEffect() { return null; }

    @Override
    public void setSceneMode(String sceneMode) {  }

    @Override
    public String getSceneMode() { return null; }

    @Override
    public void setFlashMode(String flashMode) {  }

    @Override
    public String getFlashMode() { return null;  }

    @Override
    public void cancelAutoFocus() { }

    @Override
    public void autoFocus(final CameraAutoFocusCallback cb) {
    }

    @Override
    public void setZoom(int zoom) {  }

    @Override
    public int getZoom() { return 0; }

    @Override
    public int getMaxZoom() { return 0; }

    @Override
    public boolean isZoomSupported() { return false; }

    @Override
    public List<Integer> getZoomRatios() { return null; }

    @Override
    public void setFocusMode(String focusMode) {

    }

    @Override
    public String getFocusMode() { return null; }

    @Override
    public void stopPreview() {  }

    @Override
    public void takePicture(CameraPictureCallback cb) {
    }
}
