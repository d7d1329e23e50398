/*
 * GalleryTest drives the agent's gallery features through watch messages, backed by a Robolectric
 * media store. setUp registers the provider and writes two JPEGs and a 3000-byte MP4 into
 * DCIM/PhoneCameraRemote. It inserts one row per file with DATE_ADDED 1000, 2000 and 3000, then
 * prepares the phone and connects the agent, so every test starts from the same three rows. Each
 * test sends a request frame through watch and checks one of: the reply frame, a started intent, a
 * toast, the file's EXIF tags, or what remains on disk and in the store. The row ids are kept in
 * fields because the provider assigns them at insert.
 */
package com.priteno.cameraremotes2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.priteno.cameraremotes2.service.GalleryHelper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes Android bitmap work, such as decoding the written JPEGs, run through
 * real native graphics code on the files' actual pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * One watch per test instance; setUp hands it to Host.connect, and the tests send and await
     * frames on it.
     */
    private final Watch watch = new Watch();
    private File folder;
    /**
     * These are row ids returned by index. The expected listing order is newPhoto, video,
     * oldPhoto, because their DATE_ADDED values are 3000, 2000 and 1000.
     */
    private long oldPhoto, newPhoto, video;
    /**
     * Held as Object because it is only read through Reflection, to reach the agent's private
     * gallery state.
     */
    private Object agent;

    @Before
    public void setUp() throws Exception {
        // Registered first so that the rows index inserts land in MediaStoreProvider.
        Host.registerMediaStore();
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "PhoneCameraRemote");
        folder.mkdirs();
        // The old photo's row carries its true 640x480 size, while the new photo's row gets 0x0.
        oldPhoto = index(jpeg("IMG_PCR_1.jpg", 640, 480), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 1000, 640, 480);
        newPhoto = index(jpeg("IMG_PCR_3.jpg", 320, 240), MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 3000, 0, 0);
        File mp4 = new File(folder, "VID_PCR_2.mp4");
        try (FileOutputStream out = new FileOutputStream(mp4)) {
            // 3000 zero bytes give the row a SIZE that the listing later reports as 2.9 KB.
            out.write(new byte[3000]);
        }
        video = index(mp4, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, 2000, 0, 0);
        // preparePhone(true) grants the camera, audio and storage permissions before the agent is
        // created and connected.
        Host.preparePhone(true);
        agent = Host.connect(watch);
    }

    /**
     * Writes an all-black JPEG of the given size with ImageIO, so readers of the file see real
     * image data with those dimensions.
     */
    private File jpeg(String name, int width, int height) throws Exception {
        File file = new File(folder, name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    /** The host's media scanner: one row for a file the run made. */
    private long index(File file, int mediaType, long dateAdded, int width, int height) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        // Any row that is not an image is typed video/mp4; only the two media types used here are
        // passed in.
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? "image/jpeg" : "video/mp4");
        values.put(MediaStore.Files.FileColumns.DATE_ADDED, dateAdded);
        values.put(MediaStore.Files.FileColumns.SIZE, file.length());
        // Width, height, duration and resolution go into every row, image or video alike; the
        // listing checks read duration and resolution only on the video row.
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);
        values.put(MediaStore.Video.VideoColumns.DURATION, 65432);
        values.put(MediaStore.Video.VideoColumns.RESOLUTION, "1920x1080");
        Uri uri = Host.app().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        // The URI returned by insert ends in the new row's id, which is the value the agent
        // reports as "id".
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * This is the shape the "images" value takes in IMAGE_SHARE and IMAGE_DELETE requests: a JSON
     * array with one photo entry, sent in its string form.
     */
    private static JSONArray images(long id) throws Exception {
        return new JSONArray().put(new JSONObject().put("id", id).put("isVideo", false));
    }

    @Test
    public void galleryListArrivesNewestFirstWithThumbnails() throws Exception {
        // Switching the page to gallery is what produces the listing, which arrives as a
        // GALLERY_IMAGE_DATA frame.
        watch.send("BLOCK_PREVIEW", "value", true, "page", "gallery");

        JSONArray files = watch.await("GALLERY_IMAGE_DATA").getJSONArray("GALLERY_IMAGE_DATA");
        // Order follows DATE_ADDED descending: 3000, then 2000, then 1000.
        assertEquals(3, files.length());
        assertEquals(newPhoto, files.getJSONObject(0).getLong("id"));
        assertEquals(video, files.getJSONObject(1).getLong("id"));
        assertEquals(oldPhoto, files.getJSONObject(2).getLong("id"));
        assertFalse(files.getJSONObject(0).getBoolean("broken"));
        // This row says 0x0, so the 320x240 can only come from the JPEG itself.
        assertEquals("320x240", files.getJSONObject(0).getString("resolution"));
        assertEquals("1920x1080", files.getJSONObject(1).getString("resolution"));
        // DURATION 65432 ms becomes "65": whole seconds, with the 432 ms dropped.
        assertEquals("65", files.getJSONObject(1).getString("duration"));
        // 3000 bytes / 1024 = 2.93, shown with one decimal as "2.9 KB".
        assertEquals("2.9 KB", files.getJSONObject(1).getString("size"));
        // DATE_ADDED is in seconds, so 3000 is reported as 3000000 milliseconds.
        assertEquals(3000000, files.getJSONObject(0).getLong("date"));
    }

    @Test
    public void leavingTheGalleryPausesTheListing() throws Exception {
        watch.send("BLOCK_PREVIEW", "value", true, "page", "gallery");
        // Moving the page back to camera sets the pause flag on the agent's GalleryHelper.
        watch.send("BLOCK_PREVIEW", "value", false, "page", "camera");
        // GalleryHelper is reached through two private fields: cameraControl on the agent, then
        // galleryHelper inside it.
        GalleryHelper listing = (GalleryHelper) Reflection.field(Reflection.field(agent, "cameraControl"), "galleryHelper");
        assertTrue(listing.loadingPaused);
        // While loadingPaused is set, getGalleryFiles returns an empty array; clearing the flag by
        // hand lists all three rows again.
        assertEquals(0, listing.getGalleryFiles().length());
        listing.loadingPaused = false;
        assertEquals(3, listing.getGalleryFiles().length());
    }

    @Test
    public void hdZoomAndRotateAnswerWithImageData() throws Exception {
        // This asks for the HD image of the old photo; the answer comes back as a
        // GALLERY_IMAGE_THUMB frame with hd set.
        watch.send("GALLERY_HD_IMAGE", "id", oldPhoto, "orientation", 0, "isVideo", false);
        JSONObject hd = watch.await("GALLERY_IMAGE_THUMB").getJSONObject("GALLERY_IMAGE_THUMB");
        assertTrue(hd.getBoolean("hd"));
        assertFalse(hd.getBoolean("broken"));

        watch.send("GALLERY_IMAGE_ZOOM", "id", oldPhoto);
        // The zoom reply carries the picture as a non-empty "image" string.
        assertFalse(watch.await("GALLERY_IMAGE_ZOOM").getJSONObject("GALLERY_IMAGE_ZOOM").getString("image").isEmpty());

        // a photo that is not the media store's first row
        watch.send("GALLERY_IMAGE_ROTATE", "id", newPhoto, "degree", 90);
        JSONObject rotated = watch.await("GALLERY_IMAGE_THUMB").getJSONObject("GALLERY_IMAGE_THUMB");
        // The reply reports the new orientation; the file itself may be updated later.
        assertEquals(90, rotated.getInt("orientation"));
        String path = new File(folder, "IMG_PCR_3.jpg").getAbsolutePath();
        // The EXIF write may land after the reply, so the loop idles the main looper until the tag
        // reads ROTATE_90 or five seconds pass. The asserts below then report the actual value
        // instead of hanging.
        long deadline = System.currentTimeMillis() + 5000;
        while (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) != ExifInterface.ORIENTATION_ROTATE_90
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        ExifInterface exif = new ExifInterface(path);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        // The width and length tags stay at 320 and 240, so the rotation is recorded in the
        // orientation tag and not by swapping the stored size.
        assertEquals(320, exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
        assertEquals(240, exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
    }

    @Test
    public void unknownIdGetsErrorToastAnswer() throws Exception {
        // No row has id 999, so loading fails and the agent answers with an ERROR_MSG_TOAST frame.
        watch.send("GALLERY_IMAGE_ZOOM", "id", 999);
        assertEquals("Failed to load the image", watch.await("ERROR_MSG_TOAST").getString("ERROR_MSG_TOAST"));
    }

    @Test
    public void shareListsInstalledAppAndStartsItWithTheFile() throws Exception {
        ComponentName sharer = new ComponentName("com.example.share", "com.example.share.ShareActivity");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(sharer, filter);

        watch.send("IMAGE_SHARE_APPS", "shareMultiple", false);
        JSONObject app = watch.await("IMAGE_SHARE_APPS").getJSONArray("IMAGE_SHARE_APPS").getJSONObject(0);
        assertEquals(sharer.getClassName(), app.getString("className"));

        // The share request names the chosen app and carries the photo list as a JSON string.
        watch.send("IMAGE_SHARE", "packageName", app.getString("packageName"), "className", app.getString("className"), "images", images(newPhoto).toString());
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(sharer, started.getComponent());
        // The file is passed as the images content URI built from the row id, not as a file path.
        assertEquals(Uri.parse("content://media/external/images/media/" + newPhoto), started.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openOnPhoneOpensViewerOrToastsWithoutOne() throws Exception {
        // With no activity answering the review action yet, the request shows the
        // err_no_gallery_app toast and starts nothing.
        watch.send("IMAGE_OPEN_ON_PHONE", "id", newPhoto, "isVideo", false);
        assertEquals(Host.app().getString(R.string.err_no_gallery_app), ShadowToast.getTextOfLatestToast());

        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(viewer);
        // The viewer answers "com.android.camera.action.REVIEW" for content URIs, so the second
        // request resolves to it.
        IntentFilter filter = new IntentFilter("com.android.camera.action.REVIEW");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        watch.send("IMAGE_OPEN_ON_PHONE", "id", newPhoto, "isVideo", false);
        Intent started = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(viewer, started.resolveActivity(Host.app().getPackageManager()));
        // The started intent's data is the same images content URI that sharing uses.
        assertEquals(Uri.parse("content://media/external/images/media/" + newPhoto), started.getData());
    }

    @Test
    public void deleteRemovesTheRow() throws Exception {
        watch.send("IMAGE_DELETE", "images", images(oldPhoto).toString());
        // A fresh GalleryHelper on the application queries the store directly; a null cursor means
        // the row is gone.
        assertNull(new GalleryHelper(Host.app()).getImageCursorById((int) oldPhoto));
        // The file on disk goes away along with its row.
        assertFalse(new File(folder, "IMG_PCR_1.jpg").exists());
    }
}
