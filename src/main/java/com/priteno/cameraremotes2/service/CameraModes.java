/*
 * Builds the JSON capability messages for one camera id and capture mode, and holds process-wide
 * capture options as static fields. CameraSettings passes in the lists a camera reports. Each
 * builder filters or copies its list, marks the first entry as active, and wraps both with the
 * camera id. The focus, resolution and scene builders also commit that first entry to shared
 * preferences, which CameraSettings later reads back instead of probing the camera. Every builder
 * catches its own exceptions, logs them and returns null, so a caller only has to test the result.
 */
package com.priteno.cameraremotes2.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraModes
{
    private static final String TAG = "[PCR]CameraModes";

    /**
     * Key prefixes; the full key appends the mode and then the camera id, as in SETTING_FOCUS_MODE
     * + mode + cameraId, and CameraSettings rebuilds the same keys with "0" and "1".
     */
    public static final String SETTING_FLASH_MODE = "SETTING_FLASH_MODE_";
    public static final String SETTING_FOCUS_MODE = "SETTING_FOCUS_MODE_";
    public static final String SETTING_RESOLUTION = "SETTING_RESOLUTION_";

    /**
     * A comma-joined text of auto, on and off. getFlashModesObj checks each mode with
     * String.contains, which is a substring test on this text.
     */
    public static final String FLASH_MODE_RESTRICTION = CameraWrap.Parameters.FLASH_MODE_AUTO + "," + CameraWrap.Parameters.FLASH_MODE_ON + "," + CameraWrap.Parameters.FLASH_MODE_OFF;
    /**
     * Focus modes that getFocusModesObj may pass on, checked with the same substring test.
     */
    public static final String FOCUS_MODE_RESTRICTION = "off,auto,infinity,macro,continuous-video,continuous-picture,fixed,edof,auto-macro,face-detection";
    /**
     * Set as a side effect of getImageSavePathsObj and cleared by resetDefaults.
     */
    public static String currentImageSavePath;
    /**
     * CameraSettings.sendActiveSettings overwrites doAutoRotate, doShowVideoPreview and
     * videoBitrate from preferences. The preference default for the bitrate, "17000000", matches
     * this initializer.
     */
    public static boolean doAutoRotate = true;
    public static boolean doShowVideoPreview = true;
    public static boolean doShowPhonePreview = false;
    public static int videoBitrate = 17000000;

    /**
     * Restores every static field to its initializer value. Among the shown code, only this method
     * assigns doShowPhonePreview.
     */
    public static void resetDefaults()
    {
        doAutoRotate = true;
        doShowVideoPreview = true;
        doShowPhonePreview = false;
        videoBitrate = 17000000;
        currentImageSavePath = null;
    }

    /**
     * Returns the active save path together with the list of choices. When preferences hold
     * neither, both fall back to folders under the public DCIM directory.
     */
    public static JSONObject getImageSavePathsObj(Context context)
    {
        Log.d(TAG, "### getImageSavepaths ###");
        JSONArray imageSavePathsArr;
        JSONObject imageSavePathsObj = null;
        String activeImageSavePath;
        String imageSavePathsStr;
        String externalStorageDirectory;

        try
        {
            SharedPreferences pref = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_MULTI_PROCESS);
            externalStorageDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();

            imageSavePathsArr = new JSONArray();
            imageSavePathsArr.put(externalStorageDirectory + "/PhoneCameraRemote");
            imageSavePathsArr.put(externalStorageDirectory + "/Camera");

            // A stored list replaces the default two-entry list. It must be JSON array text, or
            // the JSONArray constructor below throws and the method returns null.
            imageSavePathsStr = pref.getString(Constants.SETTING_IMAGE_SAVE_PATHS, imageSavePathsArr.toString());
            activeImageSavePath = pref.getString(Constants.SETTING_IMAGE_SAVE_PATH, externalStorageDirectory + "/PhoneCameraRemote");

            // This is assigned before the list is parsed, so it keeps the preference value even
            // when parsing then fails and null is returned.
            CameraModes.currentImageSavePath = activeImageSavePath;

            imageSavePathsObj = new JSONObject();
            imageSavePathsObj.put(Constants.ACTIVE_IMAGE_SAVE_PATH, activeImageSavePath);
            imageSavePathsObj.put(Constants.IMAGE_SAVE_PATHS, new JSONArray(imageSavePathsStr));
        } catch (Exception ex)
        {
            Log.e(TAG, "## getImageSavepaths - Exception: " + ex.getMessage() + " ##", ex);
            imageSavePathsObj = null;
        }

        return imageSavePathsObj;
    }


    /**
     * Unlike the focus builder, this one writes no preference. A non-null empty list yields an
     * empty array, not an exception.
     */
    public static JSONObject getFlashModesObj(Context context, List<String> flashModes, int cameraId, String mode)
    {
        JSONObject flashModesObj = null;
        JSONArray flashModesArr;

        try
        {
            flashModesObj = new JSONObject();
            flashModesArr = new JSONArray();

            if (flashModes != null)
            {
                for (String flashMode : flashModes)
                {
                    // A mode is kept if it is auto, on or off, but auto is kept only in picture
                    // mode. For example, ["off","auto","on","torch"] gives ["off","auto","on"] for
                    // picture and ["off","on"] for video.
                    if (FLASH_MODE_RESTRICTION.contains(flashMode) && ((Constants.PICTURE.equals(mode) && CameraWrap.Parameters.FLASH_MODE_AUTO.equals(flashMode)) || !CameraWrap.Parameters.FLASH_MODE_AUTO.equals(flashMode)))  //ignore auto flash for video
                        flashModesArr.put(flashMode);
                }
            } else
            {
                flashModesArr.put(CameraWrap.Parameters.FLASH_MODE_OFF);
            }

            flashModesObj.put("cameraId", cameraId);
            flashModesObj.put("mode", mode);
            // The reported active flash mode is off whatever the list contains.
            flashModesObj.put(Constants.ACTIVE_CAMERA_FLASH_MODE, CameraWrap.Parameters.FLASH_MODE_OFF);
            flashModesObj.put(Constants.CAMERA_FLASH_MODES, flashModesArr);

        } catch (Exception ex)
        {
            Log.e(TAG, "## getFlashModesObj - Exception: " + ex.getMessage() + " ##", ex);
            flashModesObj = null;
        }

        return flashModesObj;
    }

    /**
     * For a null list, only "off" is offered. The mode argument decides which continuous focus
     * mode survives.
     */
    public static JSONObject getFocusModesObj(Context context, List<String> focusModes, int cameraId, String mode)
    {
        JSONObject focusModesObj = null;
        JSONArray focusModesArr;

        try
        {
            SharedPreferences.Editor editor = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_MULTI_PROCESS).edit();
            focusModesObj = new JSONObject();
            focusModesArr = new JSONArray();

            if (focusModes != null)
            {
                for (String focusMode : focusModes)
                {
                    // Only the matching continuous mode passes; all other allowed modes pass in
                    // both modes. For example, ["auto","continuous-video","continuous-picture"]
                    // gives ["auto","continuous-picture"] for picture and
                    // ["auto","continuous-video"] for video.
                    if (FOCUS_MODE_RESTRICTION.contains(focusMode))
                    {
                        if (Constants.VIDEO.equals(mode) && CameraWrap.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusMode))
                            focusModesArr.put(focusMode);

                        if (Constants.PICTURE.equals(mode) && CameraWrap.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode))
                            focusModesArr.put(focusMode);

                        if (!CameraWrap.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO.equals(focusMode) && !CameraWrap.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusMode))
                            focusModesArr.put(focusMode);
                    }
                }
            } else
            {
                focusModesArr.put(CameraWrap.Parameters.FOCUS_MODE_OFF);
            }

            // The first kept entry becomes the stored and active focus mode. If no entry passed
            // the filter, getString(0) throws, so the method returns null and nothing is
            // committed.
            editor.putString(SETTING_FOCUS_MODE + mode + cameraId, focusModesArr.getString(0));
            editor.commit();

            focusModesObj.put("cameraId", cameraId);
            focusModesObj.put("mode", mode);
            focusModesObj.put(Constants.ACTIVE_CAMERA_FOCUS_MODE, focusModesArr.getString(0));
            focusModesObj.put(Constants.CAMERA_FOCUS_MODES, focusModesArr);

        } catch (Exception ex)
        {
            Log.e(TAG, "## getFocusModesObj - Exception: " + ex.getMessage() + " ##", ex);
            focusModesObj = null;
        }

        return focusModesObj;
    }

    /**
     * The camera's list is copied without filtering. The key has no mode part because one scene
     * mode applies to both picture and video.
     */
    public static JSONObject getSceneModesObj(Context context, List<String> sceneModes, int cameraId)
    {
        JSONObject sceneModesObj = null;
        JSONArray sceneModesArr = new JSONArray();

        try
        {
            SharedPreferences.Editor editor = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_MULTI_PROCESS).edit();
            sceneModesObj = new JSONObject();

            if (sceneModes != null)
            {
                sceneModesArr = new JSONArray(sceneModes);
            } else
            {
                sceneModesArr.put(CameraWrap.Parameters.SCENE_MODE_AUTO);
            }

            // The first entry is stored and reported as active. An empty list makes getString(0)
            // throw, so the method returns null without committing.
            editor.putString(Constants.PREF_SETTING_SCENE_MODE + cameraId, sceneModesArr.getString(0));
            editor.commit();

            sceneModesObj.put("cameraId", cameraId);
            sceneModesObj.put(Constants.ACTIVE_CAMERA_SCENE_MODE, sceneModesArr.getString(0));
            sceneModesObj.put(Constants.CAMERA_SCENE_MODES, sceneModesArr);
        } catch (Exception ex)
        {
            Log.e(TAG, "## getSceneModesObj - Exception: " + ex.getMessage() + " ##", ex);
            sceneModesObj = null;
        }

        return sceneModesObj;
    }


    /**
     * This builder is the same as the scene builder, except that it writes no preference.
     */
    public static JSONObject getColorEffectsObj(Context context, List<String> colorEffects, int cameraId)
    {
        JSONObject colorEffectsObj = null;
        JSONArray colorEffectsArr = new JSONArray();

        try
        {
            colorEffectsObj = new JSONObject();

            if (colorEffects != null)
            {
                colorEffectsArr = new JSONArray(colorEffects);
            } else
            {
                colorEffectsArr.put(CameraWrap.Parameters.EFFECT_NONE);
            }

            colorEffectsObj.put("cameraId", cameraId);
            colorEffectsObj.put(Constants.ACTIVE_CAMERA_COLOR_EFFECT, colorEffectsArr.getString(0));
            colorEffectsObj.put(Constants.CAMERA_COLOR_EFFECTS, colorEffectsArr);
        } catch (Exception ex)
        {
            Log.e(TAG, "## getColorEffectsObj - Exception: " + ex.getMessage() + " ##", ex);
            colorEffectsObj = null;
        }

        return colorEffectsObj;
    }


    public static JSONObject getResolutionsObj(Context context, List<CameraWrap.Size> sizes, int cameraId, String mode)
    {

        JSONObject resolutionsObj = null;
        JSONArray resolutionsArr;

        try
        {
            SharedPreferences.Editor editor = context.getSharedPreferences(Constants.PREF_NAME, Context.MODE_MULTI_PROCESS).edit();
            resolutionsObj = new JSONObject();
            resolutionsArr = new JSONArray();

            // For a null size list, the returned object is empty instead of null, no preference is
            // written, and callers still send it.
            if (sizes != null)
            {
                for (CameraWrap.Size size : sizes)
                {
                    resolutionsArr.put(size.toString());

                    // The cap applies only to video. For example, eight sizes give the first five
                    // for video and all eight for picture.
                    if (Constants.VIDEO.equals(mode) && resolutionsArr.length() == 5) //only allow 5 resolutions for video
                        break;

                }

                // The first size, as "WxH" text, is stored and reported as the active resolution.
                // An empty list throws here, so the method returns null.
                editor.putString(SETTING_RESOLUTION + mode + cameraId, resolutionsArr.getString(0));
                editor.commit();

                resolutionsObj.put("cameraId", cameraId);
                resolutionsObj.put("mode", mode);
                resolutionsObj.put(Constants.ACTIVE_CAMERA_RESOLUTION, resolutionsArr.get(0));
                resolutionsObj.put(Constants.CAMERA_RESOLUTIONS, resolutionsArr);
            }
        } catch (Exception ex)
        {
            Log.e(TAG, "## getResolutionsObj - Exception: " + ex.getMessage() + " ##", ex);
            resolutionsObj = null;
        }

        return resolutionsObj;
    }
}
