/*
 * Robolectric tests that drive the agent end to end. A Watch double sends protocol commands to
 * ProviderService through Host.connect and awaits replies by key, while shadows of the camera,
 * notifications, media scanner and main looper show what the agent did. Most tests begin with
 * launch(); the looper is idled wherever the agent posts work to the main thread. ExitTrap counts
 * the agent's exits so a test can assert them without the run ending, and the camera and the
 * Camera2 flag are restored after each test.
 */
package com.priteno.cameraremotes2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.BatteryManager;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.widget.ListView;
import android.widget.TextView;

import com.priteno.cameraremotes2.activity.CameraSettingsActivity;
import com.priteno.cameraremotes2.activity.PreferencesActivity;
import com.priteno.cameraremotes2.service.CameraModes;
import com.priteno.cameraremotes2.service.ProviderService;
import com.priteno.cameraremotes2.service.Utils;
import com.priteno.cameraremotes2.service.camera.Camera1;
import com.samsung.android.sdk.accessory.SA;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {
    /**
     * A fresh Watch for each test instance, so replies from one test never reach another.
     */
    private final Watch watch = new Watch();
    private Host.ExitTrap exitTrap;
    private ProviderService agent;

    @Before
    public void setUp() {
        // Installed before each test and removed in tearDown.
        exitTrap = Host.ExitTrap.install();
    }

    @After
    public void tearDown() {
        exitTrap.remove();
        // Releases camera 0 at the end of every test, whatever the test left running.
        new Camera1(0).release();
    }

    private NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private SharedPreferences preferences() {
        // The preferences file in which the tests check the agent's stored settings.
        return Host.app().getSharedPreferences("com.priteno.cameraremote", Context.MODE_PRIVATE);
    }

    /** Connects, launches camera 0 and brings its preview surface up. */
    private Camera launch() throws Exception {
        // true prepares the phone with its permissions granted; the permission test passes false.
        Host.preparePhone(true);
        agent = Host.connect(watch);
        watch.send("LAUNCH_CAMERA", "cameraId", 0, "isReconnect", false, "loadSettings", true);
        // The preview starts only once the surface exists, so the returned camera is already
        // previewing.
        return Host.createPreviewSurface();
    }

    @Test
    public void agentStartsWithNotificationAndOverlayAndLaunchSendsSettings() throws Exception {
        Camera camera = launch();

        // The first action opens PreferencesActivity and the second is Stop.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(2, notification.actions.length);
        assertEquals("Stop", notification.actions[1].title.toString());
        assertEquals(PreferencesActivity.class.getName(), shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(Host.overlay());

        assertEquals(new JSONArray("[\"switch-camera-btn\",\"\",\"camera-mode-btn\",\"\"]"),
                watch.await("SETTING_BTN_POSITIONS").getJSONArray("SETTING_BTN_POSITIONS"));
        assertEquals(80, watch.await("PHONE_BATTERY_LEVEL").getInt("PHONE_BATTERY_LEVEL"));
        // The reply for the PICTURE mode names 800x600 as the active resolution.
        JSONObject resolutions = watch.await("CAMERA_RESOLUTIONS", "mode", "PICTURE");
        assertEquals("800x600", resolutions.getString("ACTIVE_CAMERA_RESOLUTION"));
        assertNotNull(watch.await("ACTIVE_SHUTTER_SOUND_MODE"));
        assertTrue(watch.await("ACTIVE_IMAGE_SAVE_PATH").getString("ACTIVE_IMAGE_SAVE_PATH").endsWith("DCIM/PhoneCameraRemote"));
        assertTrue(shadowOf(camera).isPreviewing());

        // the watch's camera screen opens anew, twice, on the same connection
        for (int i = 0; i < 2; i++) {
            watch.send("LAUNCH_CAMERA", "cameraId", 0, "isReconnect", false, "loadSettings", true);
            assertTrue(shadowOf(Host.createPreviewSurface()).isPreviewing());
        }
        assertTrue(watch.absent("ERROR_MSG"));
    }

    @Test
    public void withoutPermissionsLaunchAnswersOnlyAnError() throws Exception {
        Host.preparePhone(false);
        agent = Host.connect(watch);
        watch.send("LAUNCH_CAMERA", "cameraId", 0, "isReconnect", false, "loadSettings", true);

        // Without permissions, the launch gets only an error: nothing else arrives within 300 ms,
        // notification 10101 is posted, and no overlay is made.
        assertNotNull(watch.await("ERROR_MSG"));
        assertTrue(watch.collect(300).isEmpty());
        assertNotNull(shadowOf(notifications()).getNotification(10101));
        assertNull(Host.overlay());
    }

    @Test
    public void previewFramesArePacedByAcknowledgementAndBlocked() throws Exception {
        Camera camera = launch();
        // 320 * 240 * 3 / 2 = 115200 bytes, the size of a 320x240 YUV 4:2:0 frame: a 76800-byte
        // luma plane plus half as much chroma.
        byte[] frame = new byte[320 * 240 * 3 / 2];

        shadowOf(camera).invokePreviewCallback(frame);
        // The second frame is dropped while frame 1 awaits its acknowledgement, so only id 1
        // arrives.
        shadowOf(camera).invokePreviewCallback(frame);
        JSONObject preview = watch.await("CAMERA_PREVIEW");
        assertEquals(1, preview.getInt("id"));
        assertTrue(watch.absent("CAMERA_PREVIEW"));

        // The acknowledgement for id 1 is followed by a block for the settings page, so the next
        // frame is still dropped.
        watch.send("CAMERA_PREVIEW_RESCEIVED", "id", 1);
        watch.send("BLOCK_PREVIEW", "value", true, "page", "settings");
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(watch.absent("CAMERA_PREVIEW"));

        // Unblocking resets pacing, and the next frame goes out as id 2.
        watch.send("BLOCK_PREVIEW", "value", false, "page", "camera");
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals(2, watch.await("CAMERA_PREVIEW").getInt("id"));
    }

    /** A camera whose picture is a real JPEG, where Robolectric's gives no bytes. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        @RealObject
        private Camera realCamera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // A 64x48 JPEG written by ImageIO is handed to the jpeg callback; the shutter and raw
            // callbacks are not called.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", out);
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            jpeg.onPictureTaken(out.toByteArray(), realCamera);
        }
    }

    /** The photo's EXIF orientation, read once the agent has scanned it into the media store. */
    private int orientationOnceScanned(File photo) throws Exception {
        // Idles the main looper for up to 5 s until the scanner has recorded the path, since the
        // EXIF write and the scan run after the reply. A photo with no tag reads as 0.
        long deadline = System.currentTimeMillis() + 5000;
        while (!ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return new ExifInterface(photo.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void takePhotoSavesJpegWithOrientationIntoSaveFolderAndAnswers() throws Exception {
        launch();
        watch.send("TAKE_PHOTO");

        File photo = new File(watch.await("PHOTO_TAKEN").getString("PHOTO_TAKEN"));
        assertEquals(CameraModes.currentImageSavePath, photo.getParent());
        assertTrue(photo.getName().matches("IMG_PCR_.*\\.jpg"));
        // With the display at its default rotation, the photo is tagged ROTATE_90.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientationOnceScanned(photo));

        // the camera opens while the display is turned to landscape, its right side up
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        watch.send("LAUNCH_CAMERA", "cameraId", 0, "isReconnect", false, "loadSettings", false);
        Host.createPreviewSurface();
        watch.send("TAKE_PHOTO");
        photo = new File(watch.await("PHOTO_TAKEN").getString("PHOTO_TAKEN"));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_180, orientationOnceScanned(photo));
    }

    @Test
    public void videoIsRecordedWithStoredBitratePausedAndStopped() throws Exception {
        launch();
        // The bitrate is stored before recording, because takeVideoStart reads it only when
        // recording starts.
        watch.send("CAMERA_SETTINGS", "SETTING_KEY", "SETTING_BITRATE", "SETTING_VALUE", "5000000");
        watch.send("TAKE_VIDEO");
        // Reflection reads the agent's private recorder and pause flag.
        Object recorder = Reflection.field(Reflection.field(agent, "cameraControl"), "mMediaRecorder");
        assertEquals(5000000, shadowOf((android.media.MediaRecorder) recorder).getVideoEncodingBitRate());
        watch.send("TAKE_VIDEO_PAUSE");
        // Each TAKE_VIDEO_PAUSE flips the flag: paused, then resumed.
        assertEquals(true, Reflection.field(Reflection.field(agent, "cameraControl"), "isRecordingPaused"));
        watch.send("TAKE_VIDEO_PAUSE");
        assertEquals(false, Reflection.field(Reflection.field(agent, "cameraControl"), "isRecordingPaused"));
        watch.send("TAKE_VIDEO_STOP");

        String video = watch.await("VIDEO_TAKEN").getString("VIDEO_TAKEN");
        assertTrue(video.matches(".*/VID_PCR_.*\\.mp4"));
        // The recorded file is scanned, and its path is the recorder's output path.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video));
        assertEquals(video, shadowOf((android.media.MediaRecorder) recorder).getOutputPath());
    }

    @Test
    public void cameraSettingReachesCameraAndPreferences() throws Exception {
        Camera camera = launch();
        watch.send("CAMERA_SETTINGS", "SETTING_KEY", "SETTING_FLASH_MODE", "SETTING_VALUE", "on", "CAMERA_MODE", "PICTURE");
        watch.send("CAMERA_SETTINGS", "SETTING_KEY", "SETTING_SCENE_MODE", "SETTING_VALUE", "night");
        // Flash on for PICTURE and the scene mode reach the open camera; torch for VIDEO is only
        // stored while PICTURE is current.
        watch.send("CAMERA_SETTINGS", "SETTING_KEY", "SETTING_FLASH_MODE", "SETTING_VALUE", "torch", "CAMERA_MODE", "VIDEO");

        assertEquals("on", camera.getParameters().getFlashMode());
        assertEquals("night", camera.getParameters().getSceneMode());
        assertEquals("on", preferences().getString("SETTING_FLASH_MODE_PICTURE0", null));
        assertEquals("torch", preferences().getString("SETTING_FLASH_MODE_VIDEO0", null));
        assertEquals("night", preferences().getString("SETTING_SCENE_MODE0", null));

        // Switching to VIDEO applies the stored torch flash.
        watch.send("CAMERA_SETTINGS", "SETTING_KEY", "SETTING_CAMERA_MODE", "SETTING_VALUE", "VIDEO");
        assertEquals("torch", camera.getParameters().getFlashMode());

        watch.send("CAMERA_SETTINGS", "SETTING_KEY", "SETTING_PHONE_PREVIEW_MODE", "SETTING_VALUE", "on");
        // The resize is posted, so the looper must run before the overlay height equals 240 dp.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Utils.dpToPixels(240, Host.app().getResources()), Host.overlay().getLayoutParams().height);

        // CameraSettingsActivity reads the stored PICTURE flash back into list row 1.
        ListView list = Robolectric.buildActivity(CameraSettingsActivity.class).setup().get().findViewById(R.id.list);
        TextView pictureFlash = list.getAdapter().getView(1, null, list).findViewById(R.id.secondLine);
        assertEquals("on", pictureFlash.getText().toString());
    }

    @Test
    public void zoomAnswersLevelOrNotSupported() throws Exception {
        Camera camera = launch();
        watch.send("CAMERA_ZOOM_IN");
        // The default parameters have no zoom, so the first zoom-in is answered as not supported.
        assertTrue(watch.await("ZOOM_NOT_SUPPORTED").getBoolean("ZOOM_NOT_SUPPORTED"));

        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "1");
        parameters.set("zoom", "0");
        camera.setParameters(parameters);
        // With a maximum of 1, two zoom-ins answer 1 and then 1 again, clamped; the first answer
        // is awaited and discarded. Zooming out then answers 0.
        watch.send("CAMERA_ZOOM_IN");
        watch.send("CAMERA_ZOOM_IN");
        watch.await("CAMERA_ZOOM_LEVEL");
        assertEquals(1, watch.await("CAMERA_ZOOM_LEVEL").getInt("CAMERA_ZOOM_LEVEL"));
        watch.send("CAMERA_ZOOM_OUT");
        assertEquals(0, watch.await("CAMERA_ZOOM_LEVEL").getInt("CAMERA_ZOOM_LEVEL"));
    }

    @Test
    public void storedButtonPositionsAndParamsAreUsedByNextLaunch() throws Exception {
        launch();
        watch.send("SETTING_BTN_POSITIONS", "list", "[\"zoom-btn\"]");
        watch.send("PARAMS_STORED");
        watch.settle();

        // Relaunching with loadSettings false sends the stored button list, replays the scene mode
        // for camera 1, and sends no resolutions.
        watch.send("LAUNCH_CAMERA", "cameraId", 0, "isReconnect", false, "loadSettings", false);
        assertEquals("zoom-btn", watch.await("SETTING_BTN_POSITIONS").getJSONArray("SETTING_BTN_POSITIONS").getString(0));
        JSONObject replayed = watch.await("ACTIVE_CAMERA_SCENE_MODE", "cameraId", 1);
        assertEquals("auto", replayed.getString("ACTIVE_CAMERA_SCENE_MODE"));
        assertTrue(watch.absent("CAMERA_RESOLUTIONS"));
    }

    @Test
    public void changedBatteryLevelIsSent() throws Exception {
        launch();
        watch.settle();
        // A battery broadcast with level 55 reaches the watch once the main looper runs.
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 55));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(55, watch.await("PHONE_BATTERY_LEVEL").getInt("PHONE_BATTERY_LEVEL"));
    }

    @Test
    public void stopCameraEndsEverything() throws Exception {
        Camera camera = launch();
        // Stopping sends APP_EXIT, releases the camera, removes the overlay, clears the
        // notifications and exits exactly once.
        watch.send("STOP_CAMERA");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(watch.await("APP_EXIT").getBoolean("APP_EXIT"));
        assertTrue(shadowOf(camera).isReleased());
        assertNull(Host.overlay());
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(1, exitTrap.exits);
    }

    @Test
    public void notificationStopActionStops() throws Exception {
        launch();
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification's Stop action takes the same path as STOP_CAMERA.
        notification.actions[1].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(watch.await("APP_EXIT"));
        assertEquals(1, exitTrap.exits);
    }

    @Test
    public void connectionLostStopsAfterThreeSecondsUnlessReconnected() throws Exception {
        Camera camera = launch();
        // reconnected within 3 s: the camera keeps running for the new connection
        watch.peer.loseConnection(513);
        // Reconnecting 800 ms after the loss and relaunching with isReconnect keeps the agent
        // running for 3 more seconds, and preview frames still flow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        watch.peer.requestConnection(agent);
        watch.send("LAUNCH_CAMERA", "cameraId", 0, "isReconnect", true, "loadSettings", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(0, exitTrap.exits);
        watch.settle();
        shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertNotNull(watch.await("CAMERA_PREVIEW"));

        // lost again, with no reconnect
        watch.peer.loseConnection(513);
        // After a loss with no reconnect, there is no exit at 2900 ms and one exit by 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(0, exitTrap.exits);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, exitTrap.exits);
    }

    @Test
    public void camera2PreviewSessionStartsAndIsTurnedAboutItsCentre() throws Exception {
        // Cameras 0 and 1 share these characteristics, which offer 640x480 and 320x240 outputs.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* HAL_PIXEL_FORMAT_BLOB: JPEG */, new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        for (String id : new String[] {"0", "1"}) {
            shadowOf((CameraManager) Host.app().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
        }
        // A static flag, reset in the finally block so that the other tests keep using Camera1.
        ProviderService.useCamera2Api = true;
        try {
            Host.preparePhone(true);
            agent = Host.connect(watch);
            watch.send("LAUNCH_CAMERA", "cameraId", 0, "isReconnect", false, "loadSettings", false);
            shadowOf(Looper.getMainLooper()).idle();
            // startCamera adds its view at index 0 of the overlay, so that child is the
            // TextureView.
            TextureView view = (TextureView) Host.overlay().getChildAt(0);
            view.layout(0, 0, 320, 240);
            // Reporting the surface as available is what opens the capture session checked below.
            view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 240);
            assertNotNull(Reflection.field(Reflection.field(Reflection.field(agent, "cameraControl"), "mCamera"), "mCameraCaptureSession"));

            // The view's transform must map the centre onto itself within half a pixel, so any
            // turn it applies is about the centre.
            float[] centre = {160, 120};
            view.getTransform(null).mapPoints(centre);
            assertArrayEquals(new float[] {160, 120}, centre, 0.5f);
        } finally {
            ProviderService.useCamera2Api = false;
        }
    }

    @Test
    public void missingAccessoryFrameworkLeavesAgentWithoutNotificationAndAnOlderOneStarts() {
        // Permissions and a battery level are present, but the accessory framework is not, so the
        // agent posts no notification and does not exit.
        shadowOf(Host.app()).grantPermissions(Host.PERMISSIONS);
        Host.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        agent = new ProviderService(Host.app());

        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(0, exitTrap.exits);

        // an older framework only recommends an update: the agent starts in full
        Host.preparePhone(true);
        PackageInfo older = new PackageInfo();
        older.packageName = SA.FRAMEWORK_PACKAGE;
        // A framework one version below the current one still lets the agent start in full, with
        // one notification and the overlay.
        older.setLongVersionCode(SA.CURRENT_FRAMEWORK_VERSION - 1);
        shadowOf(Host.app().getPackageManager()).installPackage(older);
        agent = new ProviderService(Host.app());
        assertEquals(1, shadowOf(notifications()).getAllNotifications().size());
        assertNotNull(Host.overlay());
    }
}
