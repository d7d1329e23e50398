/*
 * Gathers the shared string and int constants of the service package: message and command names,
 * camera-setting keys, preference names, log-file naming and rotation values. Every member is a
 * public static final field with no behavior, so changing a value changes it wherever that field
 * is read. Most string values repeat their own field name, so a value seen in a log or a message
 * maps straight back to its field; the exceptions are noted below.
 */
package com.priteno.cameraremotes2.service;

/**
 * Class to store constants
 */
public class Constants {

    /**
     * These three values end in an underscore, unlike the key values that follow, so any text
     * appended to them stays set apart from the prefix.
     */
    public static final String TAG_PCR = "PCR_";
    public static final String TAG_IMG = "IMG_";
    public static final String TAG_VID = "VID_";
    public static final String IMAGE_DELETE = "IMAGE_DELETE";
    public static final String IMAGE_SHARE = "IMAGE_SHARE";
    public static final String IMAGE_SHARE_APPS = "IMAGE_SHARE_APPS";
    public static final String SWITCH_CAMERA = "SWITCH_CAMERA";
    public static final String LAUNCH_CAMERA = "LAUNCH_CAMERA";
    public static final String CAMERA_PREVIEW = "CAMERA_PREVIEW";
    /**
     * Here the value is spelled differently from the field name, so a text search for the string
     * has to use the value as written rather than the name.
     */
    public static final String CAMERA_PREVIEW_RECEIVED = "CAMERA_PREVIEW_RESCEIVED";
    public static final String SHUTTER_READY = "SHUTTER_READY";
    public static final String SHUTTER_SOUND_MODES = "SHUTTER_SOUND_MODES";
    public static final String VIDEO_PREVIEW_MODES = "VIDEO_PREVIEW_MODES";
    public static final String PHONE_PREVIEW_MODES = "PHONE_PREVIEW_MODES";
    public static final String CAMERA_FLASH_MODES = "CAMERA_FLASH_MODES";
    public static final String VIDEO_TAKEN = "VIDEO_TAKEN";
    public static final String PICTURE = "PICTURE";
    public static final String VIDEO = "VIDEO";
    public static final String CAMERA_ZOOM_LEVEL = "CAMERA_ZOOM_LEVEL";
    public static final String CAMERA_ZOOM_IN = "CAMERA_ZOOM_IN";
    public static final String CAMERA_ZOOM_OUT = "CAMERA_ZOOM_OUT";
    public static final String ZOOM_NOT_SUPPORTED = "ZOOM_NOT_SUPPORTED";
    public static final String TAKE_PHOTO = "TAKE_PHOTO";
    public static final String TAKE_VIDEO = "TAKE_VIDEO";
    public static final String TAKE_VIDEO_STOP = "TAKE_VIDEO_STOP";
    public static final String TAKE_VIDEO_PAUSE = "TAKE_VIDEO_PAUSE";
    public static final String PHOTO_TAKEN = "PHOTO_TAKEN";
    public static final String STOP_CAMERA = "STOP_CAMERA";
    public static final String BLOCK_PREVIEW = "BLOCK_PREVIEW";
    public static final String APP_EXIT = "APP_EXIT";
    public static final String PREF_RELOAD_SETTINGS = "PREF_RELOAD_SETTINGS";

    /**
     * The plural keys in this block line up by suffix with the ACTIVE_ keys below and the SETTING_
     * keys further down, for example CAMERA_FOCUS_MODES, ACTIVE_CAMERA_FOCUS_MODE and
     * SETTING_FOCUS_MODE.
     */
    public static final String CAMERA_FOCUS_MODES = "CAMERA_FOCUS_MODES";
    public static final String CAMERA_RESOLUTIONS = "CAMERA_RESOLUTIONS";
    public static final String CAMERA_COLOR_EFFECTS = "CAMERA_COLOR_EFFECTS";
    public static final String CAMERA_SCENE_MODES = "CAMERA_SCENE_MODES";
    public static final String ACTIVE_CAMERA_FOCUS_MODE = "ACTIVE_CAMERA_FOCUS_MODE";
    public static final String ACTIVE_CAMERA_SCENE_MODE = "ACTIVE_CAMERA_SCENE_MODE";
    public static final String ACTIVE_CAMERA_COLOR_EFFECT = "ACTIVE_CAMERA_COLOR_EFFECT";
    public static final String ACTIVE_CAMERA_RESOLUTION = "ACTIVE_CAMERA_RESOLUTION";
    public static final String ACTIVE_CAMERA_FLASH_MODE = "ACTIVE_CAMERA_FLASH_MODE";
    public static final String ACTIVE_AUTO_ROTATE_MODE = "ACTIVE_AUTO_ROTATE_MODE";
    public static final String ACTIVE_GUIDELINES_MODE = "ACTIVE_GUIDELINES_MODE";
    public static final String ACTIVE_PHONE_PREVIEW_MODE = "ACTIVE_PHONE_PREVIEW_MODE";
    public static final String ACTIVE_VIDEO_PREVIEW_MODE = "ACTIVE_VIDEO_PREVIEW_MODE";
    public static final String ACTIVE_VIDEO_BITRATE = "ACTIVE_VIDEO_BITRATE";
    public static final String ACTIVE_SHUTTER_SOUND_MODE = "ACTIVE_SHUTTER_SOUND_MODE";
    public static final String ACTIVE_IMAGE_SAVE_PATH = "ACTIVE_IMAGE_SAVE_PATH";
    public static final String CAMERA_SETTINGS = "CAMERA_SETTINGS";
    public static final String AUTO_ROTATE_MODES = "AUTO_ROTATE_MODES";
    public static final String GUIDELINES_MODES = "GUIDELINES_MODES";
    public static final String PHONE_BATTERY_LEVEL = "PHONE_BATTERY_LEVEL";
    public static final String CAMERA_MODE = "CAMERA_MODE";
    public static final String ERROR_MSG = "ERROR_MSG";
    public static final String ERROR_MSG_TOAST = "ERROR_MSG_TOAST";
    public static final String GALLERY_IMAGE_ZOOM = "GALLERY_IMAGE_ZOOM";
    public static final String GALLERY_IMAGE_ROTATE = "GALLERY_IMAGE_ROTATE";
    public static final String GALLERY_HD_IMAGE = "GALLERY_HD_IMAGE";
    public static final String GALLERY_CLOSE = "GALLERY_CLOSE";
    public static final String GALLERY_IMAGE_DATA = "GALLERY_IMAGE_DATA";
    public static final String GALLERY_IMAGE_THUMB = "GALLERY_IMAGE_THUMB";
    /**
     * These two values are lower case and differ from their field names, unlike the keys around
     * them.
     */
    public static final String PAGE = "page";
    public static final String PAGE_GALLERY = "gallery";

    public static final String IMAGE_OPEN_ON_PHONE = "IMAGE_OPEN_ON_PHONE";

    /**
     * The value follows the dotted android.intent.action naming used for Intent actions instead of
     * repeating the field name.
     */
    public static final String ACTION_SERVICE_STOP_SELF = "android.intent.action.SERVICE_STOP_SELF";
    /**
     * The value begins with the same text as TAG_PCR but is written out in full, so changing
     * TAG_PCR does not change it.
     */
    public static final String NOTIFICATION_CHANNEL_MAIN = "PCR_NOTIFICATION_CHANNEL_MAIN";

    /**
     * Quarter turns in degrees; each _TEXT field below holds the same number as a string, so
     * ROTATION_90 and ROTATION_90_TEXT have to change together. There is no constant for 0, which
     * the orientation listener writes as a literal.
     */
    public static final int ROTATION_90 = 90;
    public static final int ROTATION_180 = 180;
    public static final int ROTATION_270 = 270;
    public static final String ROTATION_90_TEXT = "90";
    public static final String ROTATION_180_TEXT = "180";
    public static final String ROTATION_270_TEXT = "270";

    public static final String PARAMS_STORED = "PARAMS_STORED";
    /**
     * Template with four %s slots filled in order by String.format; the arguments a, b, c and d
     * give PCRR_va_b_OSc_d.log, and fewer than four arguments make String.format throw
     * MissingFormatArgumentException.
     */
    public static final String LOG_NAME_TEMPLATE = "PCRR_v%s_%s_OS%s_%s.log";
    public static final String LOG_DIR = "logs";

    public static final String SETTING_KEY = "SETTING_KEY";
    public static final String SETTING_VALUE = "SETTING_VALUE";
    public static final String SETTING_FOCUS_MODE = "SETTING_FOCUS_MODE";
    public static final String SETTING_SCENE_MODE = "SETTING_SCENE_MODE";
    public static final String SETTING_COLOR_EFFECT = "SETTING_COLOR_EFFECT";
    public static final String SETTING_RESOLUTION = "SETTING_RESOLUTION";
    public static final String SETTING_FLASH_MODE = "SETTING_FLASH_MODE";
    public static final String SETTINGS_SENT_TO_GEAR = "SETTINGS_SENT_TO_GEAR";
    public static final String SETTING_CAMERA = "SETTING_CAMERA";
    public static final String SETTING_ROTATE_PREVIEW = "SETTING_ROTATE_PREVIEW";
    public static final String SETTING_AUTO_ROTATE_PREVIEW = "SETTING_AUTO_ROTATE_PREVIEW";
    public static final String SETTING_BTN_POSITIONS = "SETTING_BTN_POSITIONS";
    public static final String SETTING_TORCH_MODE = "SETTING_TORCH_MODE";
    public static final String SETTING_GUIDELINES_MODE = "SETTING_GUIDELINES_MODE";
    public static final String SETTING_PHONE_PREVIEW_MODE = "SETTING_PHONE_PREVIEW_MODE";
    public static final String SETTING_VIDEO_PREVIEW_MODE = "SETTING_VIDEO_PREVIEW_MODE";
    public static final String SETTING_BITRATE = "SETTING_BITRATE";
    public static final String SETTING_SHUTTER_SOUND_MODE = "SETTING_SHUTTER_SOUND_MODE";
    public static final String SETTING_IMAGE_SAVE_PATH = "SETTING_IMAGE_SAVE_PATH";
    /**
     * These two values differ only by the final S, so a slip between them still compiles and
     * silently yields the other key.
     */
    public static final String SETTING_IMAGE_SAVE_PATHS = "SETTING_IMAGE_SAVE_PATHS";
    public static final String SETTING_CAMERA_MODE = "SETTING_CAMERA_MODE";

    public static final String IMAGE_SAVE_PATHS = "IMAGE_SAVE_PATHS";

    public static final String PREF_NAME = "com.priteno.cameraremote";
    /**
     * Three of these preference keys end in an underscore and so differ from the matching SETTING_
     * values, such as SETTING_RESOLUTION_ against SETTING_RESOLUTION. PREF_SETTING_COLOR_EFFECT
     * and PREF_SETTING_SCENE_MODE hold exactly the same strings as SETTING_COLOR_EFFECT and
     * SETTING_SCENE_MODE.
     */
    public static final String PREF_SETTING_RESOLUTION = "SETTING_RESOLUTION_";
    public static final String PREF_SETTING_FLASH_MODE = "SETTING_FLASH_MODE_";
    public static final String PREF_SETTING_COLOR_EFFECT = "SETTING_COLOR_EFFECT";
    public static final String PREF_SETTING_SCENE_MODE = "SETTING_SCENE_MODE";
    public static final String PREF_SETTING_FOCUS_MODE = "SETTING_FOCUS_MODE_";
    public static final String REQUEST_TYPE = "REQUEST_TYPE";
}
