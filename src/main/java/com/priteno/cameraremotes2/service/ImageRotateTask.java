/*
 * Writes an EXIF orientation tag into an image file off the main thread, then asks the media
 * scanner to rescan that file. params[0] is the file path and params[1] the rotation as text; text
 * equal to one of the Constants rotation strings maps to the EXIF 90, 180 or 270 value, and
 * anything else to ORIENTATION_UNDEFINED.
 */
package com.priteno.cameraremotes2.service;

import android.content.Context;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

public class ImageRotateTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = "[PCR]ImageRotateTask";

    private Context mContext;

    public ImageRotateTask(Context context) {
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        Log.d(TAG, "### galleryImageRotate - path " + params[0] + " degree " + params[1] + "  ###");
        try {
            // A value such as "0" matches none of the three strings and is written as
            // ORIENTATION_UNDEFINED, not ORIENTATION_NORMAL.
            int degree = Constants.ROTATION_90_TEXT.equals(params[1]) ? ExifInterface.ORIENTATION_ROTATE_90 : Constants.ROTATION_180_TEXT.equals(params[1]) ? ExifInterface.ORIENTATION_ROTATE_180 : Constants.ROTATION_270_TEXT.equals(params[1]) ? ExifInterface.ORIENTATION_ROTATE_270 : ExifInterface.ORIENTATION_UNDEFINED;
            ExifInterface exif = new ExifInterface(params[0]);
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, degree + "");
            // Rewrites the file's EXIF block; a failure here is only logged and the scan below is
            // skipped.
            exif.saveAttributes();
            // The rescan makes MediaStore read the file's updated metadata.
            MediaScannerConnection.scanFile(mContext, new String[]{params[0]}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d(TAG, "### broadcastFile - Scanned " + path + ":" + " -> uri=" + uri + " ###");
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "## doInBackground - Exception: " + e.getMessage() + " ##", e);
        }
        return null;
    }
}
