/*
 * Holds the control values that are applied to camera2 capture requests, and tables that turn
 * camera2 mode integers into the string names used by the camera wrapper. setupBuilder applies the
 * scene mode, colour effect, focus mode and auto exposure to a builder, and adds JPEG orientation
 * and quality only for capture requests. The scene and effect setters write a key only when the
 * builder's current value differs from the wanted one.
 */
package com.priteno.cameraremotes2.service.camera2;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.util.Log;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Settings {
    private static final String TAG = "[PCR]" + Camera2Settings.class.getSimpleName();

    /**
     * Applied as JPEG_ORIENTATION only for capture requests.
     */
    private int rotation = 0;
    /**
     * A byte because the JPEG_QUALITY key takes a Byte; 90 on the 1 to 100 scale.
     */
    private byte jpegQuality = 90;
    private int sceneMode = CaptureRequest.CONTROL_SCENE_MODE_DISABLED;
    private int colorEffect = CaptureRequest.CONTROL_EFFECT_MODE_OFF;
    /**
     * While this is false, setFocusMode leaves the builder's AF mode as the template set it, so
     * afMode is not applied.
     */
    private boolean hasAfMode = false;
    private int afMode = CaptureRequest.CONTROL_AF_MODE_AUTO;

    /**
     * Each array's index equals the camera2 constant it names, e.g. AE modes 0 and 1 both read
     * off, 2 auto, 3 on and 4 red-eye. Reordering an entry changes which reported value maps to
     * which name.
     */
    public String[] flashModes = {"off", "off", "auto", "on", "red-eye"};
    public String[] autofocusModes = {"off", "auto", "macro", "continuous-video", "continuous-picture", "edof"};
    /**
     * Index 0 is CONTROL_SCENE_MODE_DISABLED, named auto here; index 1 is face priority.
     */
    public String[] sceneModes = {"auto", "face-priority", "action", "portrait", "landscape", "night",
            "night-portrait","theatre", "beach", "snow", "sunset", "steadyphoto", "fireworks", "sports",  "party",
            "candlelight", "barcode", "highspeedvideo",  "hdr"};
    public String[] colorEffects = {"none", "mono", "negative", "solarize", "sepia", "posterize", "whiteboard",
            "blackboard", "aqua" };

    /**
     * Applies scene, effect and focus in turn, then always turns auto exposure on; isCapture adds
     * the JPEG keys.
     */
    public void setupBuilder(CaptureRequest.Builder previewBuilder, CameraCharacteristics characteristics, boolean isCapture) {
        Log.d(TAG, "### setupBuilder ###");
        setSceneMode(previewBuilder);
        setColorEffect(previewBuilder);
        setFocusMode(previewBuilder);

        previewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

        if (isCapture) {
            previewBuilder.set(CaptureRequest.JPEG_ORIENTATION, rotation);
            previewBuilder.set(CaptureRequest.JPEG_QUALITY, jpegQuality);
        }
    }

    //
    // Setter methods
    //
    private boolean setSceneMode(CaptureRequest.Builder previewBuilder) {
        // Returns false without writing when the builder has no scene key and the wanted mode is
        // disabled, or when it already holds the wanted mode. For a builder at 0, sceneMode 0
        // writes nothing, while sceneMode 3 writes CONTROL_MODE_USE_SCENE_MODE and scene mode 3.
        Log.d(TAG, "### setSceneMode builder: " + previewBuilder + " ###");
        if (previewBuilder.get(CaptureRequest.CONTROL_SCENE_MODE) == null && sceneMode == CaptureRequest.CONTROL_SCENE_MODE_DISABLED) {
            return false;
        } else if (previewBuilder.get(CaptureRequest.CONTROL_SCENE_MODE) != null
                && previewBuilder.get(CaptureRequest.CONTROL_SCENE_MODE) == sceneMode)
            return false;

        Log.d(TAG, "### setSceneMode setting scene mode: " + sceneMode + " ###");
        // A scene mode only takes effect under CONTROL_MODE_USE_SCENE_MODE, so a disabled scene
        // sets plain auto control instead.
        if (sceneMode == CaptureRequest.CONTROL_SCENE_MODE_DISABLED)
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
        else
            previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_USE_SCENE_MODE);

        previewBuilder.set(CaptureRequest.CONTROL_SCENE_MODE, sceneMode);

        return true;
    }

    /**
     * Same rule as setSceneMode: no write when the key is absent and the effect is off, or when
     * the key already equals colorEffect.
     */
    private boolean setColorEffect(CaptureRequest.Builder previewBuilder) {
        if (previewBuilder.get(CaptureRequest.CONTROL_EFFECT_MODE) == null && colorEffect == CaptureRequest.CONTROL_EFFECT_MODE_OFF) {
            return false;
        } else if (previewBuilder.get(CaptureRequest.CONTROL_EFFECT_MODE) != null
                && previewBuilder.get(CaptureRequest.CONTROL_EFFECT_MODE) == colorEffect)
            return false;

        Log.d(TAG, "### setColorEffect setting color effect: " + colorEffect + " ###");
        previewBuilder.set(CaptureRequest.CONTROL_EFFECT_MODE, colorEffect);
        return true;
    }

    private void setFocusMode(CaptureRequest.Builder previewBuilder) {
        if (!hasAfMode)
            return;

        previewBuilder.set(CaptureRequest.CONTROL_AF_MODE, afMode);
    }

}
