/*
 * Runs one camera for the watch connection. startCamera opens a Camera1 or Camera2 wrapper, as
 * ProviderService.useCamera2Api selects, applies the preview size and the values stored in shared
 * preferences, and posts the wrapper's view into the overlay layout on the handler's thread. The
 * wrapper then calls onPreviewFrame, which sends each allowed frame as a Base64 JPEG and waits for
 * setPreviewReceived before sending the next; photos and videos are written into
 * CameraModes.currentImageSavePath. handleSettings stores each change under a key built from
 * setting, mode and camera id, and applyStoredSettings reads those keys back on the next start or
 * mode change. The layout and connection handler are expected to be set before startCamera: the
 * view is only added when a layout is set, and failures are reported through the handler.
 */
package com.priteno.cameraremotes2.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.priteno.cameraremotes2.service.camera.Camera1;
import com.priteno.cameraremotes2.service.camera.CameraSurfaceView;
import com.priteno.cameraremotes2.service.camera2.Camera2;
import com.priteno.cameraremotes2.service.camera2.CameraTextureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives the camera for the watch: opens it into the overlay layout, sends the preview frames,
 * takes photos and videos into the active save folder, and applies the settings the watch sends.
 */
public class CameraControl implements CameraWrap.CameraPreviewCallback, CameraWrap.CameraPictureCallback {

    private static final String TAG = "[PCR]CameraControl";
    /**
     * Lower bound on preview width used by choosePreviewSize when it replaces its first candidate.
     */
    private static final int PREVIEW_MIN_WIDTH = 320;
    /**
     * Used for both the first YUV-to-JPEG compression and the recompression after a rotation.
     */
    private static final int PREVIEW_JPEG_QUALITY = 50;
    /**
     * The overlay is 180 x 240 dp while the phone preview is shown and 4 x 4 dp otherwise; see
     * resizePreviewWindow.
     */
    private static final int PHONE_PREVIEW_WIDTH_DP = 180;
    private static final int PHONE_PREVIEW_HEIGHT_DP = 240;
    private static final int HIDDEN_PREVIEW_DP = 4;

    private Context mContext;
    /**
     * View additions, view removals and window resizes are all posted through this handler rather
     * than run on the caller's thread.
     */
    private Handler uThreadHandler;
    private WindowManager windowManager;
    private RelativeLayout mCameraPreviewRootLayout = null;
    /**
     * Carries every reply and error back to the watch.
     */
    private ServiceConnection mConnectionHandler = null;
    /**
     * Its loadingPaused flag is shared between setBlockPreview and the thread that builds the
     * gallery listing.
     */
    private GalleryHelper galleryHelper;

    /**
     * Set together with mCameraSurface in startCamera and cleared in releaseCamera; null means no
     * camera is open.
     */
    private CameraWrap mCamera = null;
    private CameraSurface mCameraSurface = null;
    /**
     * Supplies the orientation for photos, videos and auto-rotated previews; it is null after a
     * release, so getOrientation then gives 0.
     */
    private CustomOrientationEventListener orientationListener = null;
    /**
     * The camera id and the mode are both parts of the preference keys, so each camera keeps
     * separate flash, focus and resolution values for each mode.
     */
    private int mCameraId = 0;
    private String mCameraMode = Constants.PICTURE;
    /**
     * Fixed preview rotation in degrees, used when auto-rotate is off.
     */
    private int rotatePreview = 0;

    /**
     * A frame goes out only when the previous one was acknowledged and the preview is not blocked.
     */
    private volatile boolean blockPreview = false;
    /**
     * Cleared when a frame is sent. It is set again by a matching acknowledgement, by unblocking,
     * or by startCamera.
     */
    private volatile boolean previewReceived = true;
    /**
     * Increases by one for each frame sent. An acknowledgement carrying any other id is ignored,
     * so a late reply for frame 2 cannot release the stream while frame 3 is still unanswered.
     */
    private volatile int previewId = 0;

    /**
     * mMediaRecorder is non-null only between a successful takeVideoStart and
     * releaseMediaRecorder; isRecording guards the pause and stop calls.
     */
    private MediaRecorder mMediaRecorder = null;
    private File mVideoFile = null;
    private boolean isRecording = false;
    private boolean isRecordingPaused = false;

    /**
     * Only stores its collaborators; no camera is opened until startCamera.
     */
    public CameraControl(Context context, Handler uThreadHandler, WindowManager windowManager) {
        Log.d(TAG, "### constructor ###");
        this.mContext = context;
        this.uThreadHandler = uThreadHandler;
        this.windowManager = windowManager;
        this.galleryHelper = new GalleryHelper(context);
    }

    public void setCameraPreviewRootLayout(RelativeLayout cameraPreviewRootLayout) {
        mCameraPreviewRootLayout = cameraPreviewRootLayout;
    }

    public void setConnectionHandler(ServiceConnection connectionHandler) {
        mConnectionHandler = connectionHandler;
    }

    /**
     * Opens the camera with its stored values and puts its preview view into the overlay layout;
     * the preview starts once that view's surface exists.
     */
    public void startCamera(int cameraId) {
        Log.d(TAG, "### startCamera - cameraId " + cameraId + " ###");
        try {
            // Frees any previous device and view first, so that switching cameras or relaunching
            // on the same connection never holds two cameras open.
            releaseCamera();
            mCameraId = cameraId;
            // Resets pacing, so the first frame of the new camera goes out even if the last
            // acknowledgement never arrived.
            previewReceived = true;
            // Stored as a string; a value that is not a number throws here and is reported through
            // the catch below.
            rotatePreview = Integer.parseInt(getPreferences().getString(Constants.SETTING_ROTATE_PREVIEW, "0"));

            if (ProviderService.useCamera2Api) {
                Camera2 camera2 = new Camera2(mContext, cameraId);
                mCamera = camera2;
                mCameraSurface = new CameraTextureView(mContext, camera2, this);
            } else {
                Camera1 camera1 = new Camera1(cameraId);
                mCamera = camera1;
                mCameraSurface = new CameraSurfaceView(mContext, camera1, this);
            }

            // The preview size is fixed before the stored settings are applied.
            CameraWrap.Size previewSize = choosePreviewSize(mCamera.getSupportedPreviewSizes());
            if (previewSize != null) {
                mCamera.setPreviewSize(previewSize.width, previewSize.height);
            }
            applyStoredSettings();

            // Copied to a final local because the Runnable runs later, when mCameraSurface may
            // already have been replaced or cleared.
            final CameraSurface cameraSurface = mCameraSurface;
            uThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraPreviewRootLayout != null) {
                        // Index 0 puts the camera view beneath any other children of the overlay.
                        // Because releaseCamera above posted its removal first, the handler
                        // removes the old view before it adds this one.
                        mCameraPreviewRootLayout.addView(cameraSurface.getView(), 0, new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    } else {
                        Log.e(TAG, "## startCamera - no preview layout ##");
                    }
                }
            });

            // A new listener is made for each start, since releaseCamera disabled and dropped the
            // previous one.
            orientationListener = new CustomOrientationEventListener(mContext);
            orientationListener.enable();
        } catch (Exception e) {
            // Failures are sent to the watch as an error message rather than thrown to the caller.
            mConnectionHandler.sendErrorMsg("Failed to start the camera", e);
        }
    }

    /**
     * Stops any recording and the preview, releases the camera and removes its view.
     */
    public void stopCamera() {
        Log.d(TAG, "### stopCamera ###");
        try {
            // The recording is stopped first, so the recorder finishes its file and relocks the
            // camera before the device is released.
            if (isRecording) {
                takeVideoStop();
            }
            releaseCamera();
        } catch (Exception e) {
            Log.e(TAG, "## stopCamera - Exception: " + e.getMessage() + " ##", e);
        }
    }

    /**
     * Release order: orientation listener, preview callback and preview, device, then the view,
     * whose removal is posted to the handler.
     */
    private void releaseCamera() {
        if (orientationListener != null) {
            orientationListener.disable();
            orientationListener = null;
        }
        if (mCamera != null) {
            try {
                // The callback is cleared before stopPreview, so no frame reaches onPreviewFrame
                // while the preview stops.
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();
            } catch (Exception e) {
                // CameraSettings may have released the shared device already, on a launch after
                // another.
                Log.e(TAG, "## releaseCamera - Exception: " + e.getMessage() + " ##", e);
            }
            // Outside the try, so the device is released even when stopping the preview threw.
            mCamera.release();
            mCamera = null;
        }
        if (mCameraSurface != null) {
            final CameraSurface cameraSurface = mCameraSurface;
            // Cleared at once, so a startCamera that follows can install its own surface while
            // this removal is still pending.
            mCameraSurface = null;
            uThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCameraPreviewRootLayout != null) {
                        mCameraPreviewRootLayout.removeView(cameraSurface.getView());
                    }
                }
            });
        }
    }

    /**
     * The smallest preview size at least PREVIEW_MIN_WIDTH wide, the frames being small JPEGs for
     * the watch.
     */
    private CameraWrap.Size choosePreviewSize(List<CameraWrap.Size> sizes) {
        // The first size is always taken. A later size replaces it only if it is at least 320 wide
        // and smaller in area. For example, with 640x480, 320x240 and 176x144, the choice goes
        // 640x480, then 320x240 (76800 < 307200); 176x144 is skipped for its width.
        CameraWrap.Size chosen = null;
        for (CameraWrap.Size size : sizes) {
            if (chosen == null || (size.width >= PREVIEW_MIN_WIDTH && size.width * size.height < chosen.width * chosen.height)) {
                chosen = size;
            }
        }
        return chosen;
    }

    /**
     * The values stored for the open camera and the current mode.
     */
    private void applyStoredSettings() {
        // Flash, focus and resolution are kept per mode and camera; scene mode and color effect
        // are kept per camera only, so both modes share them.
        SharedPreferences pref = getPreferences();
        String flashMode = pref.getString(CameraModes.SETTING_FLASH_MODE + mCameraMode + mCameraId, null);
        String focusMode = pref.getString(CameraModes.SETTING_FOCUS_MODE + mCameraMode + mCameraId, null);
        String resolution = pref.getString(CameraModes.SETTING_RESOLUTION + mCameraMode + mCameraId, null);
        String sceneMode = pref.getString(Constants.PREF_SETTING_SCENE_MODE + mCameraId, null);
        String colorEffect = pref.getString(Constants.PREF_SETTING_COLOR_EFFECT + mCameraId, null);

        // The recording hint is true only in VIDEO mode.
        mCamera.setRecordingHint(Constants.VIDEO.equals(mCameraMode));
        if (flashMode != null) mCamera.setFlashMode(flashMode);
        if (focusMode != null) mCamera.setFocusMode(focusMode);
        if (sceneMode != null) mCamera.setSceneMode(sceneMode);
        if (colorEffect != null) mCamera.setColorEffect(colorEffect);
        // The stored resolution becomes the picture size only in PICTURE mode; the video
        // resolution is read in takeVideoStart instead.
        if (resolution != null && Constants.PICTURE.equals(mCameraMode)) {
            CameraWrap.Size size = new CameraWrap.Size(resolution);
            mCamera.setPictureSize(size.width, size.height);
        }
    }

    /**
     * Unblocking also resets previewReceived, so the stream restarts without waiting for an
     * acknowledgement that may never come.
     */
    public void setBlockPreview(boolean block) {
        Log.d(TAG, "### setBlockPreview " + block + " ###");
        blockPreview = block;
        if (!block) {
            previewReceived = true;
        }
    }

    /**
     * Entering the gallery page sends the watch the list of files; leaving a page stops a listing
     * still under way.
     */
    public void setBlockPreview(boolean block, String page) {
        setBlockPreview(block);
        if (!block) {
            // Any unblock pauses the gallery helper, so a listing still running drops its result
            // instead of sending it.
            galleryHelper.loadingPaused = true;
        } else if (Constants.PAGE_GALLERY.equals(page)) {
            galleryHelper.loadingPaused = false;
            // The listing is built on its own thread. Its result is sent only if no unblock paused
            // the helper in the meantime.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONArray files = galleryHelper.getGalleryFiles();
                        if (!galleryHelper.loadingPaused) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put(Constants.GALLERY_IMAGE_DATA, files);
                            mConnectionHandler.sendMessage(jsonObject.toString(), "setBlockPreview");
                        }
                    } catch (Exception e) {
                        mConnectionHandler.sendErrorMsgToast("Failed to load the gallery", e);
                    }
                }
            }).start();
        }
    }

    public void setPreviewReceived(int id, boolean received) {
        // Only the acknowledgement of the most recently sent frame counts.
        if (id == previewId) {
            previewReceived = received;
        }
    }

    @Override
    public void onPreviewFrame(byte[] frame, CameraWrap camera) {
        // A frame is dropped while the preview is blocked, while the last frame is unacknowledged,
        // when there is no connection, or while recording with the video preview turned off.
        if (blockPreview || !previewReceived || mConnectionHandler == null
                || (isRecording && !CameraModes.doShowVideoPreview)) {
            return;
        }
        try {
            CameraWrap.Size size = camera.getPreviewSize();
            // The raw frame is wrapped in the camera's preview format and compressed whole to
            // JPEG.
            YuvImage yuvImage = new YuvImage(frame, camera.getPreviewFormat(), size.width, size.height, null);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            yuvImage.compressToJpeg(new Rect(0, 0, size.width, size.height), PREVIEW_JPEG_QUALITY, bos);
            byte[] jpeg = bos.toByteArray();

            // With auto-rotate, the device's current orientation is used; otherwise the fixed
            // rotatePreview is used. For a rotation of 90, a 320x240 JPEG is decoded, turned into
            // 240x320 and compressed again.
            int rotation = CameraModes.doAutoRotate && orientationListener != null ? orientationListener.getCurrentOrientation() : rotatePreview;
            if (rotation != 0) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bos.reset();
                bitmap.compress(Bitmap.CompressFormat.JPEG, PREVIEW_JPEG_QUALITY, bos);
                // Recycled at once, since a new bitmap is made for every rotated frame.
                bitmap.recycle();
                jpeg = bos.toByteArray();
            }

            // The pacing flag and id are updated before sending, so an acknowledgement that
            // arrives quickly already matches; the first frame after a start goes out with id 1.
            previewReceived = false;
            previewId++;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(Constants.CAMERA_PREVIEW, Base64.encodeToString(jpeg, Base64.NO_WRAP));
            jsonObject.put("id", previewId);
            mConnectionHandler.sendMessage(jsonObject.toString(), "onPreviewFrame");
        } catch (Exception e) {
            Log.e(TAG, "## onPreviewFrame - Exception: " + e.getMessage() + " ##", e);
        }
    }

    /**
     * The result arrives through onPictureTaken, since this class is its own picture callback.
     */
    public void takePicture() {
        Log.d(TAG, "### takePicture ###");
        try {
            mCamera.takePicture(this);
        } catch (Exception e) {
            mConnectionHandler.sendErrorMsgToast("Failed to take the photo", e);
        }
    }

    /**
     * Saves the JPEG into the active save folder; ImageRotateTask writes its EXIF orientation and
     * scans it into the media store.
     */
    @Override
    public void onPictureTaken(byte[] photo, CameraWrap camera) {
        Log.d(TAG, "### onPictureTaken ###");
        try {
            // The name begins with the IMG tag and the app tag, followed by a millisecond
            // timestamp.
            File file = newMediaFile(Constants.TAG_IMG, ".jpg");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(photo);
            fos.close();

            // The orientation is passed as a string, and the preview is restarted so that frames
            // keep reaching the watch after the capture.
            new ImageRotateTask(mContext).execute(file.getAbsolutePath(), getOrientation() + "");
            camera.startPreview();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(Constants.PHOTO_TAKEN, file.getAbsolutePath());
            // The watch is told the absolute path of the saved photo.
            mConnectionHandler.sendMessage(jsonObject.toString(), "onPictureTaken");
        } catch (Exception e) {
            mConnectionHandler.sendErrorMsgToast("Failed to save the photo", e);
        }
    }

    public void takeVideoStart() {
        Log.d(TAG, "### takeVideoStart ###");
        // A second start while recording is ignored.
        if (isRecording) {
            return;
        }
        try {
            mVideoFile = newMediaFile(Constants.TAG_VID, ".mp4");
            mMediaRecorder = new MediaRecorder();
            // The camera is unlocked so the recorder can use it. The recorder calls follow
            // MediaRecorder's required order: sources before the output format, then size, bitrate
            // and encoders, and prepare before start.
            mCamera.unlock();
            mCamera.videoRecorderPrePrepare(mMediaRecorder);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // The video resolution is always read from the VIDEO key of the current camera,
            // whatever the current mode is.
            String resolution = getPreferences().getString(CameraModes.SETTING_RESOLUTION + Constants.VIDEO + mCameraId, null);
            if (resolution != null) {
                CameraWrap.Size size = new CameraWrap.Size(resolution);
                mMediaRecorder.setVideoSize(size.width, size.height);
            }
            // Set by SETTING_BITRATE in handleSettings and read here on each start.
            mMediaRecorder.setVideoEncodingBitRate(CameraModes.videoBitrate);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // The hint is taken from the device orientation at the moment recording starts.
            mMediaRecorder.setOrientationHint(getOrientation());
            mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
            mCameraSurface.setVideoRecorder(mMediaRecorder);
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            isRecording = true;
            isRecordingPaused = false;
        } catch (Exception e) {
            // Resets the flags and, if a recorder was made, releases it and relocks the camera.
            releaseMediaRecorder();
            mConnectionHandler.sendErrorMsgToast("Failed to start the video", e);
        }
    }

    /**
     * Pauses the recording, or resumes it when paused.
     */
    public void takeVideoPause() {
        Log.d(TAG, "### takeVideoPause - paused " + isRecordingPaused + " ###");
        if (!isRecording) {
            return;
        }
        try {
            if (isRecordingPaused) {
                mMediaRecorder.resume();
            } else {
                mMediaRecorder.pause();
            }
            // Flipped only after pause or resume succeeded, so the flag matches the recorder's
            // state.
            isRecordingPaused = !isRecordingPaused;
        } catch (Exception e) {
            mConnectionHandler.sendErrorMsgToast("Failed to pause the video", e);
        }
    }

    public void takeVideoStop() {
        Log.d(TAG, "### takeVideoStop ###");
        if (!isRecording) {
            return;
        }
        try {
            mMediaRecorder.stop();
            releaseMediaRecorder();
            // The scan adds the finished file to the media store before its path is sent to the
            // watch.
            MediaScannerConnection.scanFile(mContext, new String[]{mVideoFile.getAbsolutePath()}, null, null);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(Constants.VIDEO_TAKEN, mVideoFile.getAbsolutePath());
            mConnectionHandler.sendMessage(jsonObject.toString(), "takeVideoStop");
        } catch (Exception e) {
            releaseMediaRecorder();
            mConnectionHandler.sendErrorMsgToast("Failed to stop the video", e);
        }
    }

    private void releaseMediaRecorder() {
        // The flags are reset even when no recorder exists. lock() undoes the unlock made in
        // takeVideoStart.
        isRecording = false;
        isRecordingPaused = false;
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
            mCamera.lock();
        }
    }

    /**
     * Applies one setting from the watch to the open camera or to CameraModes, and stores it under
     * the key that CameraSettings and CameraSettingsActivity read back.
     */
    public void handleSettings(String key, String value, String mode) {
        Log.d(TAG, "### handleSettings - key " + key + " value " + value + " mode " + mode + " ###");
        // A null or empty mode means the current mode.
        if (mode == null || mode.isEmpty()) {
            mode = mCameraMode;
        }
        // A per-mode value is applied to the device only when it is for the mode in use and a
        // camera is open; otherwise it is only stored for applyStoredSettings. For example, a
        // VIDEO flash of torch sent in PICTURE mode is stored, and it takes effect when the mode
        // switches to VIDEO.
        boolean currentMode = mode.equals(mCameraMode) && mCamera != null;
        SharedPreferences.Editor editor = getPreferences().edit();
        try {
            if (Constants.SETTING_FLASH_MODE.equals(key)) {
                editor.putString(CameraModes.SETTING_FLASH_MODE + mode + mCameraId, value);
                if (currentMode) mCamera.setFlashMode(value);
            } else if (Constants.SETTING_FOCUS_MODE.equals(key)) {
                editor.putString(CameraModes.SETTING_FOCUS_MODE + mode + mCameraId, value);
                if (currentMode) mCamera.setFocusMode(value);
            } else if (Constants.SETTING_RESOLUTION.equals(key)) {
                editor.putString(CameraModes.SETTING_RESOLUTION + mode + mCameraId, value);
                if (currentMode && Constants.PICTURE.equals(mode)) {
                    CameraWrap.Size size = new CameraWrap.Size(value);
                    mCamera.setPictureSize(size.width, size.height);
                }
            } else if (Constants.SETTING_SCENE_MODE.equals(key)) {
                editor.putString(Constants.PREF_SETTING_SCENE_MODE + mCameraId, value);
                if (mCamera != null) mCamera.setSceneMode(value);
            } else if (Constants.SETTING_COLOR_EFFECT.equals(key)) {
                editor.putString(Constants.PREF_SETTING_COLOR_EFFECT + mCameraId, value);
                if (mCamera != null) mCamera.setColorEffect(value);
            } else if (Constants.SETTING_TORCH_MODE.equals(key)) {
                // Torch is never stored: "on" turns the torch on, and any other value restores the
                // stored flash mode of the current mode, or off when none is stored.
                String flashMode = getPreferences().getString(CameraModes.SETTING_FLASH_MODE + mCameraMode + mCameraId, CameraWrap.Parameters.FLASH_MODE_OFF);
                mCamera.setFlashMode("on".equals(value) ? CameraWrap.Parameters.FLASH_MODE_TORCH : flashMode);
            } else if (Constants.SETTING_CAMERA.equals(key)) {
                // startCamera releases the current camera and sets the new id.
                startCamera(Integer.parseInt(value));
            } else if (Constants.SETTING_CAMERA_MODE.equals(key)) {
                // After the mode changes, the values stored for the new mode are applied to the
                // open camera.
                mCameraMode = value;
                applyStoredSettings();
            } else if (Constants.SETTING_SHUTTER_SOUND_MODE.equals(key) || Constants.SETTING_GUIDELINES_MODE.equals(key)) {
                editor.putString(key, value);
            } else if (Constants.SETTING_AUTO_ROTATE_PREVIEW.equals(key)) {
                CameraModes.doAutoRotate = CameraWrap.Parameters.AUTO_ROTATE_PREVIEW_ON.equals(value);
                editor.putString(key, value);
            } else if (Constants.SETTING_ROTATE_PREVIEW.equals(key)) {
                rotatePreview = Integer.parseInt(value);
                editor.putString(key, value);
            } else if (Constants.SETTING_VIDEO_PREVIEW_MODE.equals(key)) {
                CameraModes.doShowVideoPreview = CameraWrap.Parameters.VIDEO_PREVIEW_ON.equals(value);
                editor.putString(key, value);
            } else if (Constants.SETTING_PHONE_PREVIEW_MODE.equals(key)) {
                CameraModes.doShowPhonePreview = CameraWrap.Parameters.PHONE_PREVIEW_ON.equals(value);
                editor.putString(key, value);
                resizePreviewWindow();
            } else if (Constants.SETTING_BITRATE.equals(key)) {
                // If a value fails to parse, the catch skips commit, so nothing from this call is
                // stored.
                CameraModes.videoBitrate = Integer.parseInt(value);
                editor.putString(key, value);
            } else if (Constants.SETTING_IMAGE_SAVE_PATH.equals(key)) {
                CameraModes.currentImageSavePath = value;
                editor.putString(key, value);
            } else {
                Log.e(TAG, "## handleSettings - unknown setting " + key + " ##");
            }
            // commit writes synchronously, so readers in other components see the change at once.
            editor.commit();
        } catch (Exception e) {
            mConnectionHandler.sendErrorMsgToast("Failed to change " + key, e);
        }
    }

    /**
     * The overlay window grows so that the preview shows on the phone, or shrinks back.
     */
    private void resizePreviewWindow() {
        uThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The root layout belongs to an overlay window, so its parameters are
                    // WindowManager.LayoutParams and are updated through the window manager.
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mCameraPreviewRootLayout.getLayoutParams();
                    params.width = Utils.dpToPixels(CameraModes.doShowPhonePreview ? PHONE_PREVIEW_WIDTH_DP : HIDDEN_PREVIEW_DP, mContext.getResources());
                    params.height = Utils.dpToPixels(CameraModes.doShowPhonePreview ? PHONE_PREVIEW_HEIGHT_DP : HIDDEN_PREVIEW_DP, mContext.getResources());
                    windowManager.updateViewLayout(mCameraPreviewRootLayout, params);
                } catch (Exception e) {
                    Log.e(TAG, "## resizePreviewWindow - Exception: " + e.getMessage() + " ##", e);
                }
            }
        });
    }

    public void handleZoomIn() {
        zoom(1);
    }

    public void handleZoomOut() {
        zoom(-1);
    }

    private void zoom(int step) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (mCamera == null || !mCamera.isZoomSupported()) {
                jsonObject.put(Constants.ZOOM_NOT_SUPPORTED, true);
            } else {
                // The level is clamped to 0..max. With a maximum of 1 and a level of 1, zooming in
                // stays at 1; from 0, zooming out stays at 0. The watch gets an answer either way.
                int level = Math.max(0, Math.min(mCamera.getMaxZoom(), mCamera.getZoom() + step));
                mCamera.setZoom(level);
                jsonObject.put(Constants.CAMERA_ZOOM_LEVEL, level);
            }
            mConnectionHandler.sendMessage(jsonObject.toString(), "zoom");
        } catch (Exception e) {
            mConnectionHandler.sendErrorMsgToast("Failed to zoom", e);
        }
    }

    private int getOrientation() {
        return orientationListener != null ? orientationListener.getCurrentOrientation() : 0;
    }

    /**
     * A new file in the active save folder, made when missing, named so that GalleryHelper's
     * selection matches it.
     */
    private File newMediaFile(String prefix, String extension) {
        File folder = new File(CameraModes.currentImageSavePath);
        // A failed mkdirs is only logged; the write that follows then fails and reports the error.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "## newMediaFile - can't create " + folder + " ##");
        }
        // Locale.US keeps the digits ASCII; two captures within the same millisecond would get the
        // same name.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        return new File(folder, prefix + Constants.TAG_PCR + timestamp + extension);
    }

    private SharedPreferences getPreferences() {
        // Read on each call with MODE_MULTI_PROCESS, so values written by the settings screens are
        // picked up.
        return mContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_MULTI_PROCESS);
    }
}
