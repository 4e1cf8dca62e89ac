/*
 * Launches the app by hand against a StandInServer listening where the configured platform base
 * URL points, then follows each activity the app starts for about 3 s. Finally it prints the top
 * screen's text and draws that screen into a PNG, using native graphics so the bitmap holds
 * rendered pixels.
 */
package com.welviro.oetouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.welviro.oetouch.ui.MainActivity;
import com.welviro.sdk.NovoSdk;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The README's start: plays the host's part and no more. It starts the stand-in server on the
 * port the manifest's platform base-URL setting names, has Robolectric create the application and
 * launch MainActivity, runs the main looper (launching each activity the app starts, as the host
 * would), then prints what the screen shows and saves it as target/screen.png.
 * Not a test (its name doesn't match the test pattern): run it with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Reads the base URL the app is configured with, so the server listens where the app will
        // call and no metadata needs changing.
        Uri base = Uri.parse(NovoSdk.getConfiguration().getPlatformBaseURL(RuntimeEnvironment.getApplication()));
        StandInServer server = StandInServer.start(base.getPort());
        try {
            Activity top = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 150 rounds with a 20 ms sleep each, about 3 s: every round drains the main looper
            // and launches any activity the top one started, and the new activity becomes top so
            // its own starts are followed in turn.
            for (int i = 0; i < 150; i++) {
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(top).getNextStartedActivity();
                // Intents with no explicit component are skipped, since no class can be built for
                // them.
                if (next != null && next.getComponent() != null) {
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    top = Robolectric.buildActivity(type, next).setup().get();
                }
                Thread.sleep(20);
            }
            View screen = top.getWindow().getDecorView();
            System.out.println("Screen: " + top.getClass().getName() + " (" + top.getTitle() + ")");
            System.out.print(AppHarness.screenText(screen));
            // The bitmap takes the decor view's laid-out width and height.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved " + png.getAbsolutePath());
        } finally {
            // In a finally block, so the port is released even when launching or drawing throws.
            server.stop();
        }
    }
}
