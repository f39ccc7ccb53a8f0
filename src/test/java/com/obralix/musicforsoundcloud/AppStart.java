/*
 * A single Robolectric test on a 360x640 dp xhdpi screen with native graphics, so drawing produces
 * real pixels. It launches MainActivity, waits until the chart list has rows and saves the decor
 * view as a PNG.
 */
package com.obralix.musicforsoundcloud;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): the app run as a phone runs it, with the servers' stand-in behind
 * it, until start-up is done (client id, country, TopHit chart); the screen goes to
 * target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = TestSupport.launchMain().get();
        final ListView chart = (ListView) activity.findViewById(R.id.track_list_view_10);
        // Fails when the chart never gets rows, rather than writing an empty screen.
        assertTrue("TopHit chart", TestSupport.idleUntil(() -> chart.getCount() > 0));
        // Extra idle time lets the remaining work settle before drawing.
        TestSupport.idleFor(500);

        View screen = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; at xhdpi this is 720×1280 pixels when the window
        // fills the screen.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // The artwork fades in from its first drawing on: draw once, let the fade run, then draw the picture.
        screen.draw(new Canvas(bitmap));
        TestSupport.idleFor(1000);
        screen.draw(new Canvas(bitmap));
        // A relative path, resolved against the test's working directory. The target directory
        // must already exist, or FileOutputStream throws.
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
