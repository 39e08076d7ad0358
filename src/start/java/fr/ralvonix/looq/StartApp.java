/*
 * Resolves the launcher activity through the package manager, builds it through its full
 * Robolectric lifecycle, and drains the main looper before drawing. The qualifiers give a 360x640
 * dp screen at xhdpi, which is 720x1280 pixels.
 */
package fr.ralvonix.looq;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a device would: the Application and the launcher Activity
 * named by the manifest. Once the main looper settles it writes the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage finds the MAIN/LAUNCHER activity declared in the manifest; its
        // class is then loaded by name through reflection.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Twenty rounds of 100 ms real sleep plus 200 ms of looper time give 2 s of wall time for
        // background threads and 4 s of scheduled main-thread work.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative, so the PNG lands in target under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Application: " + context.getClass().getName() + ", screen: " + launcher.getName() + " -> target/screen.png");
    }
}
