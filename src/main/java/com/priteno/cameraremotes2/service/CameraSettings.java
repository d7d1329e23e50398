/*
 * Publishes camera capabilities and current options to a client as JSON strings, each sent through
 * ServiceConnection.sendMessage together with the name of the sending method. The probe path,
 * sendCameraSettings, opens camera ids 0 and 1 one at a time. It lets the CameraModes builders
 * commit their first choices to shared preferences, and releases each camera when done. The replay
 * path reads those same preference keys back without touching a camera. Both paths end with one
 * shared step: read the general options, copy three of them into the CameraModes statics, then
 * send them along with the save paths.
 */
package com.priteno.cameraremotes2.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.priteno.cameraremotes2.service.camera.Camera1;
import com.priteno.cameraremotes2.service.camera2.Camera2;

import java.util.List;

import org.json.JSONObject;

/**
 * Sends current settings through mConnectionHandler. It either queries each camera or replays
 * values stored in shared preferences.
 */
public class CameraSettings
{
    private static final String TAG = "[PCR]CameraSettings";
    /**
     * May be null. Every send checks it first, but preferences are still read and written, and the
     * CameraModes statics are still updated.
     */
    private ServiceConnection mConnectionHandler;
    private Context mContext;

    CameraSettings(Context context, ServiceConnection connectionHandler)
    {
        this.mContext = context;
        this.mConnectionHandler = connectionHandler;
    }

    /**
     * Passing true forces a probe of both cameras. Otherwise, the stored flags decide between
     * probing and replay.
     */
    public void sendActiveSettings(boolean loadAllSettings)
    {
        Log.d(TAG, "### sendActiveSettings loadSettings: " + loadAllSettings + " ###");
        JSONObject activeSettingsObj;
        JSONObject prefAllObj;
        try
        {
            SharedPreferences pref = mContext.getSharedPreferences(Constants.PREF_NAME, Context.MODE_MULTI_PROCESS);
            activeSettingsObj = new JSONObject();

            boolean doLoadAllSettings = pref.getBoolean(Constants.PREF_RELOAD_SETTINGS, false);
            boolean prefParamsStored = pref.getBoolean(Constants.PARAMS_STORED, false);
            String prefFlashPicture0;
            String prefFlashPicture1;
            String prefFlashVideo0;
            String prefFlashVideo1;
            String prefFocusPicture0;
            String prefFocusPicture1;
            String prefFocusVideo0;
            String prefFocusVideo1;
            String prefResolutionPicture0;
            String prefResolutionPicture1;
            String prefResolutionVideo0;
            String prefResolutionVideo1;
            String prefSceneMode0;
            String prefSceneMode1;
            String prefColorEffect0;
            String prefColorEffect1;

            // A probe runs if any of the three conditions holds. For example, with the argument
            // false, the reload flag false and PARAMS_STORED true, the values are replayed from
            // preferences instead.
            if (loadAllSettings || doLoadAllSettings || !prefParamsStored)
            {
                sendCameraSettings(0);
                sendCameraSettings(1);
            } else if (mConnectionHandler != null) //no parm camera settings has changed after reload
            {
                // This object is used only by the debug log on the next line.
                prefAllObj = new JSONObject(pref.getAll());

                Log.d(TAG, "### sendActiveSettings all setting " + prefAllObj.toString() + " ###");

                // Flash values default to off. Focus and resolution default to null, and
                // org.json's put with a null value leaves the key out of the message.
                prefFlashPicture0 = pref.getString(CameraModes.SETTING_FLASH_MODE + Constants.PICTURE + "0", CameraWrap.Parameters.FLASH_MODE_OFF);
                prefFlashPicture1 = pref.getString(CameraModes.SETTING_FLASH_MODE + Constants.PICTURE + "1", CameraWrap.Parameters.FLASH_MODE_OFF);
                prefFlashVideo0 = pref.getString(CameraModes.SETTING_FLASH_MODE + Constants.VIDEO + "0", CameraWrap.Parameters.FLASH_MODE_OFF);
                prefFlashVideo1 = pref.getString(CameraModes.SETTING_FLASH_MODE + Constants.VIDEO + "1", CameraWrap.Parameters.FLASH_MODE_OFF);
                prefFocusPicture0 = pref.getString(CameraModes.SETTING_FOCUS_MODE + Constants.PICTURE + "0", null);
                prefFocusPicture1 = pref.getString(CameraModes.SETTING_FOCUS_MODE + Constants.PICTURE + "1", null);
                prefFocusVideo0 = pref.getString(CameraModes.SETTING_FOCUS_MODE + Constants.VIDEO + "0", null);
                prefFocusVideo1 = pref.getString(CameraModes.SETTING_FOCUS_MODE + Constants.VIDEO + "1", null);
                prefResolutionPicture0 = pref.getString(CameraModes.SETTING_RESOLUTION + Constants.PICTURE + "0", null);
                prefResolutionPicture1 = pref.getString(CameraModes.SETTING_RESOLUTION + Constants.PICTURE + "1", null);
                prefResolutionVideo0 = pref.getString(CameraModes.SETTING_RESOLUTION + Constants.VIDEO + "0", null);
                prefResolutionVideo1 = pref.getString(CameraModes.SETTING_RESOLUTION + Constants.VIDEO + "1", null);
                // These keys match the ones getSceneModesObj commits, for example
                // PREF_SETTING_SCENE_MODE followed by "0" for camera 0.
                prefSceneMode0 = pref.getString(Constants.PREF_SETTING_SCENE_MODE + 0, CameraWrap.Parameters.SCENE_MODE_AUTO);
                prefSceneMode1 = pref.getString(Constants.PREF_SETTING_SCENE_MODE + 1, CameraWrap.Parameters.SCENE_MODE_AUTO);
                prefColorEffect0 = pref.getString(Constants.PREF_SETTING_COLOR_EFFECT + 0, CameraWrap.Parameters.EFFECT_NONE);
                prefColorEffect1 = pref.getString(Constants.PREF_SETTING_COLOR_EFFECT + 1, CameraWrap.Parameters.EFFECT_NONE);

                //Scene Modes
                activeSettingsObj = new JSONObject();
                // Replay sends six messages: one with scene and color effect for each camera, then
                // one for each camera and mode pair with flash, focus and resolution.
                activeSettingsObj.put("cameraId", 0);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_SCENE_MODE, prefSceneMode0);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_COLOR_EFFECT, prefColorEffect0);
                mConnectionHandler.sendMessage(activeSettingsObj.toString(), "sendActiveSettings");

                activeSettingsObj = new JSONObject();
                activeSettingsObj.put("cameraId", 1);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_SCENE_MODE, prefSceneMode1);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_COLOR_EFFECT, prefColorEffect1);
                mConnectionHandler.sendMessage(activeSettingsObj.toString(), "sendActiveSettings");


                //CAMERA 0
                //Picture
                activeSettingsObj = new JSONObject();
                activeSettingsObj.put("cameraId", 0);
                activeSettingsObj.put("mode", Constants.PICTURE);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_FLASH_MODE, prefFlashPicture0);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_FOCUS_MODE, prefFocusPicture0);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_RESOLUTION, prefResolutionPicture0);
                mConnectionHandler.sendMessage(activeSettingsObj.toString(), "sendActiveSettings");
                //Video
                activeSettingsObj = new JSONObject();
                activeSettingsObj.put("cameraId", 0);
                activeSettingsObj.put("mode", Constants.VIDEO);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_FLASH_MODE, prefFlashVideo0);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_FOCUS_MODE, prefFocusVideo0);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_RESOLUTION, prefResolutionVideo0);
                mConnectionHandler.sendMessage(activeSettingsObj.toString(), "sendActiveSettings");

                //CAMERA 1
                //Picture
                activeSettingsObj = new JSONObject();
                activeSettingsObj.put("cameraId", 1);
                activeSettingsObj.put("mode", Constants.PICTURE);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_FLASH_MODE, prefFlashPicture1);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_FOCUS_MODE, prefFocusPicture1);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_RESOLUTION, prefResolutionPicture1);
                mConnectionHandler.sendMessage(activeSettingsObj.toString(), "sendActiveSettings");

                //Video
                activeSettingsObj = new JSONObject();
                activeSettingsObj.put("cameraId", 1);
                activeSettingsObj.put("mode", Constants.VIDEO);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_FLASH_MODE, prefFlashVideo1);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_FOCUS_MODE, prefFocusVideo1);
                activeSettingsObj.put(Constants.ACTIVE_CAMERA_RESOLUTION, prefResolutionVideo1);
                mConnectionHandler.sendMessage(activeSettingsObj.toString(), "sendActiveSettings");

            }


            //Shutter Sound Mode
            String prefShutterSoundMode = pref.getString(Constants.SETTING_SHUTTER_SOUND_MODE, CameraWrap.Parameters.SHUTTER_SOUND_OFF);
            //Guidelines Mode
            String prefGuidelinesMode = pref.getString(Constants.SETTING_GUIDELINES_MODE, CameraWrap.Parameters.GUIDELINES_OFF);
            //Auto rotate Preview
            String prefAutoRotate = pref.getString(Constants.SETTING_AUTO_ROTATE_PREVIEW, CameraWrap.Parameters.AUTO_ROTATE_PREVIEW_ON);
            //Video Preview
            String prefShowVideoPreview = pref.getString(Constants.SETTING_VIDEO_PREVIEW_MODE, CameraWrap.Parameters.VIDEO_PREVIEW_ON);
            // The bitrate is stored as text. A non-numeric value makes parseInt throw, and the
            // outer catch then skips the general-options message and the save paths, although any
            // replay messages have already gone out.
            String prefVideoBitrate = pref.getString(Constants.SETTING_BITRATE, "17000000");

            // Each flag is true only when the stored text equals the on constant. For example, a
            // stored "off" sets doShowVideoPreview to false.
            CameraModes.doShowVideoPreview = CameraWrap.Parameters.VIDEO_PREVIEW_ON.equals(prefShowVideoPreview);
            CameraModes.videoBitrate = Integer.parseInt(prefVideoBitrate);
            CameraModes.doAutoRotate = CameraWrap.Parameters.AUTO_ROTATE_PREVIEW_ON.equals(prefAutoRotate);


            //shutter sound
            activeSettingsObj = new JSONObject();
            // All five values are sent as stored text, with the bitrate sent as a string, not an
            // int.
            activeSettingsObj.put(Constants.ACTIVE_SHUTTER_SOUND_MODE, prefShutterSoundMode);
            activeSettingsObj.put(Constants.ACTIVE_GUIDELINES_MODE, prefGuidelinesMode);
            activeSettingsObj.put(Constants.ACTIVE_AUTO_ROTATE_MODE, prefAutoRotate);
            activeSettingsObj.put(Constants.ACTIVE_VIDEO_PREVIEW_MODE, prefShowVideoPreview);
            activeSettingsObj.put(Constants.ACTIVE_VIDEO_BITRATE, prefVideoBitrate);

            if (mConnectionHandler != null)
                mConnectionHandler.sendMessage(activeSettingsObj.toString(), "sendActiveSettings");

            //Send image save paths
            JSONObject paramsObj = CameraModes.getImageSavePathsObj(mContext);
            if (paramsObj != null && mConnectionHandler != null)
                mConnectionHandler.sendMessage(paramsObj.toString(), "sendActiveSettings");

        } catch (
                Exception ex)
        {
            Log.e(TAG, "## sendActiveSettings - Exception: " + ex.getMessage() + " ##", ex);
        }
    }

    /**
     * Builds a CameraWrap for the id, using Camera2 or Camera1 according to
     * ProviderService.useCamera2Api, and sends up to eight capability messages. Building them also
     * stores the first focus, resolution and scene entries in preferences, even when
     * mConnectionHandler is null.
     */
    public void sendCameraSettings(int cameraId)    //Send camera paramaters
    {
        Log.d(TAG, "### sendCameraSettings - cameraId " + cameraId + " ###");
        CameraWrap parameters = null;
        try
        {
            // The static flag in ProviderService chooses which CameraWrap implementation is built.
            if (ProviderService.useCamera2Api)
                parameters = new Camera2(mContext, cameraId, true);
            else
                parameters = new Camera1(cameraId);

            List<String> supportedFlashModePicture;
            List<String> supportedFlashModeVideo;
            List<String> supportedFocusModePicture;
            List<String> supportedFocusModeVideo;
            List<CameraWrap.Size> supportedResolutionsPicture;
            List<CameraWrap.Size> supportedResolutionsVideo;
            List<String> supportedSceneModes;
            List<String> supportedColorEffects;
            JSONObject flashModesPictureObj;
            JSONObject flashModesVideoObj;
            JSONObject focusModesPictureObj;
            JSONObject focusModesVideoObj;
            JSONObject resolutionsPictureObj;
            JSONObject resolutionsVideoObj;
            JSONObject sceneModesObj;
            JSONObject colorEffectsObj;

            //CAMERA FLASH MODES Picture AND Video
            supportedFlashModePicture = parameters.getSupportedFlashModes();
            flashModesPictureObj = CameraModes.getFlashModesObj(mContext, supportedFlashModePicture, cameraId, Constants.PICTURE);
            // Video reuses the picture list. The mode argument alone makes getFlashModesObj drop
            // auto for video.
            supportedFlashModeVideo = supportedFlashModePicture;
            flashModesVideoObj = CameraModes.getFlashModesObj(mContext, supportedFlashModeVideo, cameraId, Constants.VIDEO);

            //CAMERA FOCUS MODES Picture AND Video
            supportedFocusModePicture = parameters.getSupportedFocusModes();
            // Each focus call commits its first kept mode under its own key, so picture and video
            // keep separate stored values.
            focusModesPictureObj = CameraModes.getFocusModesObj(mContext, supportedFocusModePicture, cameraId, Constants.PICTURE);    //Picture
            supportedFocusModeVideo = supportedFocusModePicture;
            focusModesVideoObj = CameraModes.getFocusModesObj(mContext, supportedFocusModeVideo, cameraId, Constants.VIDEO);   //Video

            //CAMERA RESOLUTIONS Picture AND Video
            supportedResolutionsPicture = parameters.getSupportedPictureSizes();
            resolutionsPictureObj = CameraModes.getResolutionsObj(mContext, supportedResolutionsPicture, cameraId, Constants.PICTURE);    //Picture
            supportedResolutionsVideo = parameters.getSupportedVideoSizes();

            // An empty video-size list is replaced by the preview sizes. A null list would throw
            // here, and the catch below releases the camera after the focus and picture-resolution
            // values have already been committed.
            if (supportedResolutionsVideo.size() == 0)
            {
                Log.d(TAG, "### sendCameraSettings - getSupportedVideoSizes is null, will use getSupportedPreviewSizes ###");
                supportedResolutionsVideo = parameters.getSupportedPreviewSizes();
            }
            resolutionsVideoObj = CameraModes.getResolutionsObj(mContext, supportedResolutionsVideo, cameraId, Constants.VIDEO);   //Video

            //Scene Modes
            supportedSceneModes = parameters.getSupportedSceneModes();
            sceneModesObj = CameraModes.getSceneModesObj(mContext, supportedSceneModes, cameraId);
            //Color effects
            supportedColorEffects = parameters.getSupportedColorEffects();
            colorEffectsObj = CameraModes.getColorEffectsObj(mContext, supportedColorEffects, cameraId);


            //Send camera params after loading for one camera at a a time
            if (mConnectionHandler != null)
            {
                if (flashModesPictureObj != null)
                    mConnectionHandler.sendMessage(flashModesPictureObj.toString(), "sendCameraSettings");
                if (flashModesVideoObj != null)
                    mConnectionHandler.sendMessage(flashModesVideoObj.toString(), "sendCameraSettings");
                if (focusModesPictureObj != null)
                    mConnectionHandler.sendMessage(focusModesPictureObj.toString(), "sendCameraSettings");
                if (focusModesVideoObj != null)
                    mConnectionHandler.sendMessage(focusModesVideoObj.toString(), "sendCameraSettings");
                if (resolutionsPictureObj != null)
                    mConnectionHandler.sendMessage(resolutionsPictureObj.toString(), "sendCameraSettings");
                if (resolutionsVideoObj != null)
                    mConnectionHandler.sendMessage(resolutionsVideoObj.toString(), "sendCameraSettings");
                if (sceneModesObj != null)
                    mConnectionHandler.sendMessage(sceneModesObj.toString(), "sendCameraSettings");
                if (colorEffectsObj != null)
                    mConnectionHandler.sendMessage(colorEffectsObj.toString(), "sendCameraSettings");
            }
            // The camera is released after sending. The catch releases it too, so the camera is
            // not left held when a step fails.
            parameters.release();

        } catch (Exception ex)
        {
            if (parameters != null)
                parameters.release();
            Log.e(TAG, "## sendCameraSettings - Exception: " + ex.getMessage() + " ##", ex);
        }

    }
}
