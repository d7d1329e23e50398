/*
 * A single Robolectric run renders the launcher activity to a PNG, then starts and stops the
 * camera through a connected agent and prints each batch of frames it gets back. It asserts
 * nothing and reports only through standard output.
 */
package com.priteno.cameraremotes2;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): Robolectric plays the phone. It opens the activity the manifest marks
 * LAUNCHER and writes its screen to target/launcher.png, then creates the agent as the accessory
 * framework does and lets the stand-in watch connect, printing the frames the agent sends.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        // Takes the first activity in the app's package that answers MAIN with LAUNCHER; get(0)
        // throws if there is none.
        ResolveInfo launcher = Host.app().getPackageManager().queryIntentActivities(main, 0).get(0);
        Class<? extends Activity> activityClass = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // is laid out. A zero width or height would make createBitmap throw.
        View screen = Robolectric.buildActivity(activityClass).setup().get().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen of " + activityClass.getSimpleName() + ": " + png.getAbsolutePath());

        // Installed before the agent runs, so a System.exit from it throws instead of ending the
        // JVM; the finally removes the trap even when a step fails.
        Host.ExitTrap exitTrap = Host.ExitTrap.install();
        try {
            Host.preparePhone(true);
            Watch watch = new Watch();
            Host.connect(watch);
            System.out.println("watch connected");
            watch.send("LAUNCH_CAMERA", "cameraId", 0, "isReconnect", false, "loadSettings", true);
            print(watch);
            watch.send("STOP_CAMERA");
            print(watch);
            System.out.println("agent ended the process: " + (exitTrap.exits > 0));
        } finally {
            exitTrap.remove();
        }
    }

    private static void print(Watch watch) throws Exception {
        for (JSONObject frame : watch.collect(1000)) {
            String text = frame.toString();
            // Frames over 200 characters are cut to their first 200 characters plus "...".
            System.out.println("watch <- " + (text.length() > 200 ? text.substring(0, 200) + "..." : text));
        }
        watch.collect(0).clear();
    }
}
