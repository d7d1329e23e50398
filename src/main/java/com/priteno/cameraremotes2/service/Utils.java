package com.priteno.cameraremotes2.service;

import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Small helpers shared by the service, gallery and settings screens.
 */
public class Utils {
    private static final String TAG = "[PCR]Utils";

    /**
     * Largest area first, so the first size of a list is the largest one.
     */
    public static final Comparator<CameraWrap.Size> sizeComparator = new Comparator<CameraWrap.Size>() {
        @Override
        public int compare(CameraWrap.Size size1, CameraWrap.Size size2) {
            return Long.compare((long) size2.width * size2.height, (long) size1.width * size1.height);
        }
    };

    /**
     * {"ERROR_MSG": msg}, or null when it can't be built.
     */
    public static String errorMsg(String msg) {
        return jsonMessage(Constants.ERROR_MSG, msg);
    }

    /**
     * {"ERROR_MSG_TOAST": msg}, or null when it can't be built.
     */
    public static String errorMsgToast(CharSequence msg) {
        return jsonMessage(Constants.ERROR_MSG_TOAST, msg);
    }

    private static String jsonMessage(String key, CharSequence msg) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(key, msg.toString());
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e(TAG, "## jsonMessage - Exception: " + e.getMessage() + " ##", e);
        }
        return null;
    }

    public static int dpToPixels(int dp, Resources resources) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()));
    }

    /**
     * The last n parts of the path, for example ".../DCIM/PhoneCameraRemote" for n = 2. A path of
     * n parts or fewer is returned as it is.
     */
    public static String getFormattedPath(String path, int n) {
        String[] parts = path.split(File.separator);
        if (parts.length - 1 <= n) {
            return path;
        }
        StringBuilder formattedPath = new StringBuilder("...");
        for (int i = parts.length - n; i < parts.length; i++) {
            formattedPath.append(File.separator).append(parts[i]);
        }
        return formattedPath.toString();
    }

    /**
     * "WxH" from width and height; when the row has none, a video's resolution text from the media
     * store; else "".
     */
    public static String parseDimentions(int width, int height, String resolutionFromDevice, boolean isVideo) {
        if (width > 0 && height > 0) {
            return width + "x" + height;
        }
        if (isVideo && resolutionFromDevice != null) {
            return resolutionFromDevice.replace(" ", "");
        }
        return "";
    }

    /**
     * A readable size such as "512 B", "2.4 MB" or "1.0 GB", in steps of 1024.
     */
    public static String getFormattedSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * PhoneCameraRemote/logs on the external storage, made when missing; the FileProvider's paths
     * cover it.
     */
    public static File getLogDir() {
        File logDir = new File(Environment.getExternalStorageDirectory(), "PhoneCameraRemote" + File.separator + Constants.LOG_DIR);
        if (!logDir.exists() && !logDir.mkdirs()) {
            Log.e(TAG, "## getLogDir - can't create " + logDir + " ##");
        }
        return logDir;
    }
}
