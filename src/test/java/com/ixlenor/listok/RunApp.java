/*
 * Drives the app from its launcher screen through every screen it starts in turn, and saves a 480
 * by 800 picture of each. run builds the first activity and then loops. draw renders the current
 * activity's window into a PNG, and Robo.nextStarted supplies the next started intent, which is
 * built into the next activity. The loop ends when no intent arrives within the timeout.
 * Robo.useReplacementServer is called before any activity is built.
 */
package com.ixlenor.listok;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ixlenor.listok.ui.activity_launcher.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric creates App from the manifest and starts
 * LauncherActivity; each screen that the shown one starts is followed, printed and drawn to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Robo.useReplacementServer();
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // n counts from 1 and names both the printed line and the file, so the third screen is
        // saved as target/screens/3-<class name>.png.
        for (int n = 1; screen != null; n++) {
            File png = draw(screen, n);
            System.out.println("Screen " + n + ": " + screen.getClass().getSimpleName() + " (" + png + ")");
            Intent next = Robo.nextStarted(3000);
            // The next intent's component names the class to build, and the intent itself is
            // passed along so the new activity receives its extras.
            screen = next == null ? null : (Activity) Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private static File draw(Activity screen, int n) throws Exception {
        View view = screen.getWindow().getDecorView();
        // Measuring and laying out at exactly 480 by 800 gives the decor view the bitmap's size. A
        // view that was never laid out has zero size and would draw nothing into the bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + n + "-" + screen.getClass().getSimpleName() + ".png");
        // mkdirs creates target/screens on the first call, and its result is ignored.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
