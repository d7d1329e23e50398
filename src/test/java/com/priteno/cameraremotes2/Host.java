/*
 * Host holds static helpers that build the Robolectric surroundings the agent runs in: a media
 * store provider, granted permissions, an installed package named by SA constants, a sticky
 * battery broadcast and two cameras. connect then creates the agent and links it to a watch.
 * overlay and createPreviewSurface reach into the window manager shadow to drive the agent's
 * preview surface. ExitTrap turns System.exit into a counted SecurityException, so the JVM keeps
 * running after the agent tries to end the process.
 */
package com.priteno.cameraremotes2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.priteno.cameraremotes2.service.ProviderService;
import com.priteno.cameraremotes2.service.camera.Camera1;
import com.samsung.android.sdk.accessory.SA;

import java.security.Permission;

import mediastore.MediaStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The host's part: what the phone and the accessory framework do around the app. */
public class Host {
    /**
     * The order matters: ScreensTest reads index 2 as the storage permission the support flow asks
     * for.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone with its permissions granted, its accessory framework, battery and cameras. */
    public static void preparePhone(boolean grantPermissions) {
        // With false, neither the permissions nor overlay drawing are granted here.
        if (grantPermissions) {
            shadowOf(app()).grantPermissions(PERMISSIONS);
            ShadowSettings.setCanDrawOverlays(true);
        }
        // Installs a package whose name and long version code come from SA constants, so
        // package-manager lookups of that package find it at that version.
        PackageInfo framework = new PackageInfo();
        framework.packageName = SA.FRAMEWORK_PACKAGE;
        framework.setLongVersionCode(SA.CURRENT_FRAMEWORK_VERSION);
        shadowOf(app().getPackageManager()).installPackage(framework);
        // A sticky broadcast is kept by the system, so a receiver registered later for
        // ACTION_BATTERY_CHANGED still receives level 80.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80));
        // Because facing is set to the id, camera 0 is CAMERA_FACING_BACK (0) and camera 1 is
        // CAMERA_FACING_FRONT (1).
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** The agent as the accessory framework creates it, with the watch connected. */
    public static ProviderService connect(Watch watch) {
        ProviderService agent = new ProviderService(app());
        // The connection is requested from the watch side once the agent exists; the returned
        // agent is the one callers inspect.
        watch.peer.requestConnection(agent);
        return agent;
    }

    public static MediaStoreProvider registerMediaStore() {
        // From here on, media content URIs resolve to this provider, so it has to be set up before
        // any row is inserted.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** The overlay window the agent added. */
    public static ViewGroup overlay() {
        WindowManager windowManager = (WindowManager) app().getSystemService(android.content.Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(windowManager);
        // Only the first view the window manager received counts; with none, null is returned.
        return shadow.getViews().isEmpty() ? null : (ViewGroup) shadow.getViews().get(0);
    }

    /** The surface of the camera's preview view comes up, as the window system does it. */
    public static Camera createPreviewSurface() {
        // Idles the main looper first so the agent's posted work, such as adding the overlay, has
        // run. overlay() must then hold a SurfaceView as its first child.
        shadowOf(Looper.getMainLooper()).idle();
        View view = overlay().getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
        // Calls surfaceCreated on every registered callback, as the window system does when the
        // surface appears.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return new Camera1(0).getCamera();
    }

    /** Traps System.exit, which the agent calls to end the process. */
    public static class ExitTrap extends SecurityManager {
        /**
         * Volatile, so an exit attempted on another thread is visible to the thread reading the
         * count.
         */
        public volatile int exits = 0;

        public static ExitTrap install() {
            ExitTrap trap = new ExitTrap();
            // The trap stays in force for the whole JVM until remove is called, which is why the
            // caller pairs it with a finally.
            System.setSecurityManager(trap);
            return trap;
        }

        public void remove() {
            System.setSecurityManager(null);
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The count rises before the throw, so the caller of System.exit gets a
            // SecurityException and the process is not ended.
            exits++;
            throw new SecurityException("System.exit(" + status + ")");
        }
    }
}
