/*
 * Launches MainActivity through the package's launch intent and runs whatever the main looper has
 * queued. It then draws the window into a bitmap, writes it under target as start-PACKAGE.png, and
 * prints every TextView's text and the image's path. It asserts nothing, so only an exception
 * makes it fail; the window is 400 by 800 dp and is drawn with native graphics.
 */
package com.solvadex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: the host's part only. It launches MainActivity as the launcher would,
 * lets the main looper run, saves the window as target/start-PACKAGE.png and prints the texts
 * that it shows. The plain test run leaves it out; the README names its commands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartExample {
    @Test public void start() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // idle() runs only tasks already due, so timers set for later have not fired when the
        // window is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size; NATIVE graphics mode is what lets draw produce real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory is missing.
        File png = new File("target", "start-" + app + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println(app + " shows:");
        for (String text : Engine.texts(screen)) System.out.println("  " + text);
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
