/*
 * Lists the images and videos in MediaStore whose path carries the app's markers and turns them
 * into JSON with metadata and base64 JPEG thumbnails for a remote client. It can also open, share,
 * delete and rotate those items, building content URIs from their MediaStore ids and starting
 * activities from the supplied Context. openFile, getGalleryImageZoom and galleryImageRotate look
 * files up through getImageCursorById, so they only find files that match the shared selection.
 * bitmapB64 recycles the bitmap it encodes, so callers must not draw or reuse a bitmap after
 * passing it in. getGalleryFiles checks the public loadingPaused flag before each row, so setting
 * it ends a listing early with the rows already built.
 */
package com.priteno.cameraremotes2.service;

import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.priteno.cameraremotes2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryHelper {
    public static final int INITIAL_IMAGE_INDEX = -1;
    /**
     * JPEG quality (0-100) for small thumbnails and zoomed images; MACRO_THUMB_QUALITY is used for
     * HD thumbnails and rotated thumbnails.
     */
    public static final int MICRO_THUMB_QUALITY = 40;
    public static final int MICRO_THUMB_WIDTH = 90;
    public static final int MACRO_THUMB_QUALITY = 80;
    public static final int MACRO_THUMB_WIDTH = 300;

    private static final String TAG = "[PCR]GalleryHelper";

    /**
     * getGalleryFiles reads this before each row and stops the listing while it is true; nothing
     * in this class sets it.
     */
    public boolean loadingPaused = false;
    /**
     * Matches rows that are images or videos and whose DATA path contains _PCR_ or
     * PhoneCameraRemote; in SQL LIKE, _ is a one-character wildcard, so '%_PCR_%' matches PCR with
     * at least one character on each side.
     */
    private String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE + " " +
            "OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")" +
            " AND (" +
            MediaStore.Files.FileColumns.DATA + " like '%_PCR_%'" +
            " OR " + MediaStore.Files.FileColumns.DATA + " like '%PhoneCameraRemote%')";

    private Context mContext;

    public GalleryHelper(Context context) {
        mContext = context;
    }


    /**
     * Opens the item in an app that handles the review action on its image or video content URI,
     * after checking through its DATA path that the file exists; otherwise a not-found toast is
     * shown.
     */
    public void openFile(int fileId, boolean isVideo) {
        try {
            Uri uri = isVideo ?
                    ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fileId) :
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileId);
            // Goes through the shared selection, so an id outside the app's files gets the
            // not-found toast.
            Cursor cursor = getImageCursorById(fileId);
            if (cursor != null) {
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                cursor.close();
                File file = new File(path);
                // File.length() returns 0 for a missing file as well as an empty one, so both fall
                // through to the not-found toast.
                if (file.length() > 0) {
                    // The read-grant flag lets the receiving app open the content URI; NEW_TASK is
                    // needed when starting an activity from a context that is not an Activity.
                    Intent intent = new Intent("com.android.camera.action.REVIEW", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                        mContext.startActivity(intent);
                    } else {
                        Toast.makeText(mContext, mContext.getResources().getText(R.string.err_no_gallery_app), Toast.LENGTH_LONG).show();
                    }
                    // Returning here skips the not-found toast below.
                    return;
                }
            }
            Toast.makeText(mContext, mContext.getResources().getText(R.string.err_file_not_found), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "## openFile - Exception: " + e.getMessage() + " ##", e);
        }
    }


    /**
     * Returns a JSON string {IMAGE_SHARE_APPS: [{packageName, appName, className, iconB64}]} for
     * every activity that takes image/jpeg with ACTION_SEND, or ACTION_SEND_MULTIPLE when
     * isMultiple, sorted by label; returns null if anything throws.
     */
    public String getShareActivities(boolean isMultiple) {
        Log.d(TAG, "### getShareActivities ###");
        List<JSONObject> imageShareApps = new ArrayList<>();
        try {
            String action = isMultiple ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;
            Intent intent = new Intent(action);
            intent.setType("image/jpeg");
            PackageManager packageManager = mContext.getPackageManager();
            List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);
            // Sorting by display label gives the client an alphabetical list.
            Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(mContext.getPackageManager()));

            if (!resolveInfoList.isEmpty()) {
                for (ResolveInfo resolveInfo : resolveInfoList) {
                    // An app whose icon converts to null is left out of the list.
                    Bitmap icon = drawableToBitmap(resolveInfo.loadIcon(mContext.getPackageManager()));
                    if (icon != null) {
                        int desiredSize = 48;
                        // Both sides are forced to 48 px, so a non-square icon is stretched;
                        // filtering is off.
                        Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, desiredSize, desiredSize, false);
                        // A 48x48 icon comes back as the drawable's own bitmap, which is copied so
                        // that the recycling below leaves the drawable intact.
                        icon = scaledIcon == icon ? icon.copy(icon.getConfig(), false) : scaledIcon;

                        String packageName = resolveInfo.activityInfo.packageName;
                        String className = resolveInfo.activityInfo.name;
                        String appName = resolveInfo.loadLabel(mContext.getPackageManager()).toString();

                        JSONObject appObject = new JSONObject();
                        appObject.put("packageName", packageName);
                        appObject.put("appName", appName);
                        appObject.put("className", className);
                        // PNG is lossless, so the quality value 60 has no effect on the output.
                        appObject.put("iconB64", bitmapB64(icon, Bitmap.CompressFormat.PNG, 60));
                        imageShareApps.add(appObject);

                        icon.recycle();
                    }
                }
            }
            // With no matching apps the array is empty, not null.
            JSONObject result = new JSONObject();
            result.put(Constants.IMAGE_SHARE_APPS, new JSONArray(imageShareApps));

            return result.toString();

        } catch (Exception e) {
            Log.e(TAG, "## getShareActivities - Exception: " + e.getMessage() + " ##", e);
        }
        return null;
    }


    /**
     * Starts the activity named by packageName and className with the listed items; each fileArray
     * entry needs isVideo and id, which pick the video or image content URI.
     */
    public void shareFiles(JSONArray fileArray, String packageName, String className) {
        try {
            ArrayList<Uri> uriArray = new ArrayList<>();
            for (int i = 0; i < fileArray.length(); i++) {
                JSONObject fileObject = fileArray.getJSONObject(i);
                Uri uri = fileObject.getBoolean("isVideo") ?
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fileObject.getLong("id")) :
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileObject.getLong("id"));
                uriArray.add(uri);
            }

            // An empty fileArray only logs; no toast is shown.
            if (uriArray.isEmpty()) {
                Log.e(TAG, "## shareFiles - nothing to share ##");
                return;
            }

            Log.d(TAG, "### shareFiles - will open Intent to share ###");
            // One item goes as a single EXTRA_STREAM with ACTION_SEND, two or more as a list with
            // ACTION_SEND_MULTIPLE.
            String action = uriArray.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND;
            Intent intentImageShared = new Intent(action);
            intentImageShared.setType("image/jpeg");
            if (uriArray.size() > 1) {
                intentImageShared.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray);
            } else {
                intentImageShared.putExtra(Intent.EXTRA_STREAM, uriArray.get(0));
            }

            intentImageShared.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Targeting the exact class taken from getShareActivities skips the system chooser.
            intentImageShared.setClassName(packageName, className);
            mContext.startActivity(intentImageShared);

        } catch (Exception e) {
            Log.e(TAG, "## shareFiles - Exception: " + e.getMessage() + " ##", e);
            // A missing key in any entry aborts the whole share and lands here.
            Toast.makeText(mContext, mContext.getResources().getText(R.string.err_share), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Deletes each listed item through the ContentResolver, using isVideo and id to build its URI.
     */
    public void deleteFiles(JSONArray deleteArray) {
        try {
            for (int i = 0; i < deleteArray.length(); i++) {
                JSONObject fileObject = deleteArray.getJSONObject(i);
                Uri uri = fileObject.getBoolean("isVideo") ?
                        ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, fileObject.getLong("id")) :
                        ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, fileObject.getLong("id"));
                mContext.getContentResolver().delete(uri, null, null);
            }
        } catch (Exception e) {
            // The loop stops at the first failure, so earlier entries stay deleted and later ones
            // are not tried.
            Log.e(TAG, "## deleteFiles - Exception: " + e.getMessage() + " ##", e);
            Toast.makeText(mContext, mContext.getResources().getText(R.string.err_delete), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Wraps getEncodedImage's result as {GALLERY_IMAGE_THUMB: {id, thumb, broken, hd}}, where
     * broken is true when no thumbnail came back; returns null only if building the JSON throws.
     */
    public String getGalleryThumbnail(int id, boolean isVideo, boolean isHd, int orientation) {
        String b64Jpg = null;
        try {
            b64Jpg = getEncodedImage(id, isVideo, isHd, orientation);
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("id", id);
            jsonItem.put("thumb", b64Jpg);
            jsonItem.put("broken", b64Jpg == null);
            jsonItem.put("hd", isHd);

            JSONObject response = new JSONObject();
            response.put(Constants.GALLERY_IMAGE_THUMB, jsonItem);
            return response.toString();

        } catch (Exception e) {
            Log.e(TAG, "## getGalleryThumbnail Exception: " + e.getMessage() + " ##", e);
        }
        return null;
    }


    /**
     * Decodes the whole image, fits it within 2064 px on its longer side, rotates it by its stored
     * orientation and returns {GALLERY_IMAGE_ZOOM: {image}}; any failure returns the error string
     * from Utils.errorMsgToast instead.
     */
    public String getGalleryImageZoom(int id) {
        try {
            Log.d(TAG, "### getGalleryImageZoom start ###");

            Cursor cursor = getImageCursorById(id);
            if (cursor == null) {
                return Utils.errorMsgToast(mContext.getResources().getText(R.string.err_zoomed_image));
            }
            final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            File file = new File(path);
            if (file.length() == 0) {
                Log.e(TAG, "## getGalleryImageZoom - file " + path + " not found ##");
                cursor.close();
                return Utils.errorMsgToast(mContext.getResources().getText(R.string.err_file_not_found));
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode reads the size without allocating pixels, so the bitmap
            // returned here is null.
            options.inJustDecodeBounds = true;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            int imageWidth = options.outWidth;
            int imageHeight = options.outHeight;

            int desiredHeight = 2064;
            int desiredWidth;
            // Landscape caps the width and a square or portrait image caps the height, keeping the
            // ratio with integer division: 4000x3000 gives 2064x1548, while 1000x1500 is under the
            // cap and stays 1000x1500.
            if (imageWidth > imageHeight) {
                desiredWidth = imageWidth > desiredHeight ? desiredHeight : imageWidth;
                desiredHeight = desiredWidth * imageHeight / imageWidth;
            } else {
                desiredHeight = imageHeight > desiredHeight ? desiredHeight : imageHeight;
                desiredWidth = desiredHeight * imageWidth / imageHeight;
            }

            // Full-resolution decode; extractThumbnail then scales it, and because the target
            // keeps the source ratio, little or nothing is cropped.
            bitmap = BitmapFactory.decodeFile(path);
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, desiredWidth, desiredHeight);

            if (bitmap != null) {
                // ORIENTATION holds degrees; only a positive value triggers a rotation.
                int currentOrientationImageDegree = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                if (currentOrientationImageDegree > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(currentOrientationImageDegree);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                JSONObject jsonItem = new JSONObject();
                jsonItem.put("image", bitmapB64(bitmap, Bitmap.CompressFormat.JPEG, MICRO_THUMB_QUALITY));

                JSONObject response = new JSONObject();
                response.put(Constants.GALLERY_IMAGE_ZOOM, jsonItem);
                // cleanup. Bitmap object is recycled in bitmapB64() method
                cursor.close();
                Log.d(TAG, "### getGalleryImageZoom - end ###");

                return response.toString();
            }
            // A null bitmap falls through to the zoom error string.
            cursor.close();

        } catch (Exception e) {
            Log.e(TAG, "## getGalleryImageZoom - Exception: " + e.getMessage() + " ##", e);
        }
        return Utils.errorMsgToast(mContext.getResources().getText(R.string.err_zoomed_image));
    }


    /**
     * Rotates the image's MINI_KIND MediaStore thumbnail by currentRotationImageDegree for an
     * immediate HD reply, and starts ImageRotateTask to write the matching EXIF orientation into
     * the file in the background.
     */
    public String galleryImageRotate(int id, int currentRotationImageDegree) {
        try {
            Cursor cursor = getImageCursorById(id);
            if (cursor == null) {
                return Utils.errorMsgToast(mContext.getResources().getText(R.string.err_rotate));
            }
            final String path = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            cursor.close();

            Log.d(TAG, "### galleryImageRotate - id " + id + " path " + path + " currentRotationImageDegree " + currentRotationImageDegree + " ###");

            File file = new File(path);
            if (file.length() == 0) {
                Log.e(TAG, "## galleryImageRotate - file " + path + " not found ##");
                return Utils.errorMsgToast(mContext.getResources().getText(R.string.err_file_not_found));
            }
            Matrix matrix = new Matrix();
            // The same degree value is passed as text to ImageRotateTask, which maps it to an EXIF
            // constant.
            matrix.postRotate(currentRotationImageDegree);

            Bitmap originalThumb = MediaStore.Images.Thumbnails.getThumbnail(mContext.getApplicationContext().getContentResolver(), id,
                    MediaStore.Images.Thumbnails.MINI_KIND, null);

            // If getThumbnail returns null, getWidth throws, and the catch below returns the
            // rotate error string.
            Bitmap rotatedBitmap = Bitmap.createBitmap(originalThumb, 0, 0, originalThumb.getWidth(), originalThumb.getHeight(), matrix, true);

            if (rotatedBitmap != null) {
                ImageRotateTask task = new ImageRotateTask(mContext);
                // AsyncTask.execute must be called on the UI thread; the reply is returned before
                // the EXIF change is saved.
                task.execute(path, currentRotationImageDegree + "");

                JSONObject jsonItem = new JSONObject();
                jsonItem.put("id", id);
                jsonItem.put("orientation", currentRotationImageDegree);
                // The reply has the same shape as getGalleryThumbnail's, plus the new orientation.
                jsonItem.put("hd", true);
                jsonItem.put("thumb", bitmapB64(rotatedBitmap, Bitmap.CompressFormat.JPEG, MACRO_THUMB_QUALITY));

                JSONObject response = new JSONObject();
                response.put(Constants.GALLERY_IMAGE_THUMB, jsonItem);

                return response.toString();
            }
            Log.e(TAG, "## galleryImageRotate - bitmap is null ##");

        } catch (Exception e) {
            Log.e(TAG, "## galleryImageRotate - Exception: " + e.getMessage() + " ##", e);
        }
        return Utils.errorMsgToast(mContext.getResources().getText(R.string.err_rotate));
    }


    /**
     * The files that match the selection, newest first, each as getFileJson builds it. The listing
     * stops early once loadingPaused is set.
     */
    public JSONArray getGalleryFiles() {
        Log.d(TAG, "### getGalleryFiles ###");
        JSONArray files = new JSONArray();
        Uri uri = MediaStore.Files.getContentUri("external");
        // Newest first by date added, with ties broken by the larger id first, so rows added in
        // the same second keep a fixed order.
        String sortOrder = MediaStore.Files.FileColumns.DATE_ADDED + " DESC, " + MediaStore.Files.FileColumns._ID + " DESC";
        // Queried directly: this runs on a thread of its own, and CursorLoader needs a Looper.
        Cursor cursor = mContext.getContentResolver().query(uri, null, selection, null, sortOrder);
        while (cursor.moveToNext() && !loadingPaused) {
            // Passing true makes each row fetch and encode its micro thumbnail; rows that
            // getFileJson rejects with null are skipped.
            JSONObject jsonItem = getFileJson(cursor, true);
            if (jsonItem != null) {
                files.put(jsonItem);
            }
        }
        cursor.close();
        return files;
    }


    /**
     * Returns a cursor moved to the first row, or null when no matching file exists.
     */
    public Cursor getImageCursorById(int id) {
        Uri uri = MediaStore.Files.getContentUri("external");

        // The selection is kept, so an id outside the app's files yields null; the caller owns and
        // must close a returned cursor.
        String where = selection + " AND " + MediaStore.Files.FileColumns._ID + "=" + id;
        // loadInBackground runs the query on the calling thread and returns when it is done.
        Cursor cursor = new CursorLoader(mContext, uri, null, where, null, null).loadInBackground();

        if (cursor.moveToFirst()) {
            return cursor;
        }

        Log.e(TAG, "## getImageCursorById - id " + id + ", cursor is empty ##");
        cursor.close();

        return null;
    }



    /**
     * Fetches the MediaStore thumbnail for the id from the video or image table, MINI_KIND when
     * isHd and MICRO_KIND otherwise, and returns it as base64 JPEG; returns null when none is
     * available or on any error.
     */
    public String getEncodedImage(int id, boolean isVideo, boolean isHd, int orientation) {
        Log.d(TAG, "### getEncodedImage - isVideo: " + isVideo + " big: " + isHd + " ###");
        Bitmap currentImageThumb;

        String b64Jpg = null;
        try {
            if (isVideo) {
                int kind = isHd ? MediaStore.Video.Thumbnails.MINI_KIND : MediaStore.Video.Thumbnails.MICRO_KIND;
                currentImageThumb = MediaStore.Video.Thumbnails.getThumbnail(mContext.getApplicationContext().getContentResolver(), id, kind, null);
            } else {
                int kind = isHd ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
                currentImageThumb = MediaStore.Images.Thumbnails.getThumbnail(mContext.getApplicationContext().getContentResolver(), id, kind, null);
            }

            if (currentImageThumb != null) {
                // Only HD image thumbnails are rotated here; micro and video thumbnails go out as
                // stored, and getFileJson sends their orientation alongside.
                if (isHd && !isVideo && orientation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(orientation);
                    currentImageThumb = Bitmap.createBitmap(currentImageThumb, 0, 0, currentImageThumb.getWidth(), currentImageThumb.getHeight(), matrix, true);
                }
                // HD uses quality 80, micro thumbnails 40.
                int quality = isHd ? MACRO_THUMB_QUALITY : MICRO_THUMB_QUALITY;
                b64Jpg = bitmapB64(currentImageThumb, Bitmap.CompressFormat.JPEG, quality);
                currentImageThumb.recycle();
            } else {
                Log.e(TAG, "## getEncodedImage - bitmap for id " + id + " is null ##");
            }

            if (b64Jpg == null) {
                Log.e(TAG, "## getEncodedImage - id " + id + " could not retrieve thumbnail. Will send null. ##");
            }
        } catch (Exception e) {
            Log.e(TAG, "## getEncodedImage - Exception: " + e.getMessage() + " ##", e);
        }

        return b64Jpg;
    }

    /**
     * A BitmapDrawable hands back its own bitmap rather than a copy, which is why
     * getShareActivities copies an unscaled icon before recycling; any other drawable is drawn
     * onto a new ARGB_8888 bitmap at its intrinsic size.
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap.Config config = Bitmap.Config.ARGB_8888;
        // createBitmap throws for a width or height of zero or less, so a drawable with no
        // intrinsic size (reported as -1) throws here.
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        // render the drawable into the new bitmap
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Compresses into memory, encodes as one base64 line without breaks, and recycles the input
     * bitmap; null input gives null.
     */
    public static String bitmapB64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        if (bitmap == null) {
            return null;
        }
        String b64Jpg = null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(format, quality, bos);
            byte[] imageBytes = bos.toByteArray();
            b64Jpg = Base64.encodeToString(imageBytes, Base64.NO_WRAP);

            bos.close();
            // After this the caller's bitmap can no longer be drawn; if compression throws, null
            // is returned and the bitmap is left unrecycled.
            bitmap.recycle();
        } catch (Exception e) {
            Log.e(TAG, "## bitmapB64 - Exception: " + e.getMessage() + " ##", e);
        }
        return b64Jpg;
    }


    /**
     * Builds one item from the cursor's current row; returns null for media types other than image
     * or video, or when anything in the row throws.
     */
    public JSONObject getFileJson(Cursor cursor, boolean retrieveThumbs) {
        try {
            int mediaType = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
            if (mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE &&
                    mediaType != MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                return null;
            }

            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
            int height = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
            int width = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH));
            String sourcePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

            // For /sdcard/DCIM/a_PCR_1.jpg this gives path /sdcard/DCIM, name a_PCR_1 and ext jpg;
            // a path with no dot makes the name substring throw, so the row returns null.
            String path = sourcePath.substring(0, sourcePath.lastIndexOf("/"));
            String name = sourcePath.substring(sourcePath.lastIndexOf("/") + 1, sourcePath.lastIndexOf("."));
            String extension = sourcePath.substring(sourcePath.lastIndexOf(".") + 1, sourcePath.length());

            long timestamp = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED));
            long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.SIZE));
            String fileSize = Utils.getFormattedSize(size);

            // DURATION is in milliseconds and is cut to whole seconds, 12500 becoming 12; it is
            // only sent for videos.
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DURATION));
            duration = duration / 1000;
            String resolutionFromDevice = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.RESOLUTION));
            int orientation = 0;
            Boolean isVideo = false;

            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
                isVideo = true;
                try {
                    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                    mediaMetadataRetriever.setDataSource(sourcePath);
                    // A video's rotation is read from the file's own metadata; if reading or
                    // parsing fails it is logged and orientation stays 0.
                    String orientationString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                    mediaMetadataRetriever.release();
                    if (orientationString != null) {
                        orientation = Integer.parseInt(orientationString);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "## getGalleryFiles - mediaMetadataRetriever Exception: " + e.getMessage() + " ##", e);
                }
            } else {
                orientation = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
            }

            // When MediaStore stores no dimensions for an image, a bounds-only decode reads them
            // from the file; a failed decode leaves -1 for both.
            if (height == 0 && width == 0 && mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(sourcePath, options);
                width = options.outWidth;
                height = options.outHeight;
            }

            String resolution = Utils.parseDimentions(width, height, resolutionFromDevice, isVideo);
            String b64Jpg = null;
            if (retrieveThumbs) {
                b64Jpg = getEncodedImage(id, isVideo, false, orientation);
            }

            JSONObject jsonItem = new JSONObject();
            jsonItem.put("id", id);
            jsonItem.put("name", name);
            jsonItem.put("ext", extension);
            jsonItem.put("path", path);
            jsonItem.put("hd", false);
            // DATE_ADDED is in seconds; the client gets milliseconds.
            jsonItem.put("date", timestamp * 1000);
            jsonItem.put("duration", isVideo ? duration + "" : null);
            jsonItem.put("resolution", resolution);
            jsonItem.put("orientation", orientation);
            jsonItem.put("size", fileSize);
            jsonItem.put("thumb", b64Jpg);
            // Broken is true only when thumbnails were requested and none came back.
            jsonItem.put("broken", retrieveThumbs && b64Jpg == null);
            jsonItem.put("isVideo", isVideo);

            return jsonItem;

        } catch (Exception e) {
            Log.e(TAG, "## getGalleryFiles - Exception: " + e.getMessage() + " ##", e);
        }
        return null;
    }
}
