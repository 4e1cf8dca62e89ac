/*
 * Checks ImageLoader's asynchronous path. loadImage shows the loading drawable at once and decodes
 * away from the main thread. Back on the main looper it shows the bitmap or the error drawable and
 * tells the ImagePickListener whether the load succeeded. The test writes a real PNG, loads it and
 * a file that does not exist, then polls the main looper until both callbacks have arrived.
 */
package com.welviro.oetouch.util.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.welviro.oetouch.media.images.ImagePickListener;
import com.welviro.oetouch.media.images.ImageSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageLoaderTest {

    @Test
    public void loadsOffTheMainThreadThenShowsThePictureOrTheErrorImage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 64-by-32 PNG gives a real source whose 32-pixel height differs from the 16
            // requested later.
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final List<Boolean> picked = new ArrayList<>();
        ImageLoader loader = new ImageLoader(app);
        loader.setLoadingImage(android.R.drawable.ic_menu_rotate);
        loader.setErrorImage(android.R.drawable.ic_delete);
        loader.setImagePickListener(new ImagePickListener() {
            @Override
            public void onImagePicked(ImageView view, ImageSource source, boolean ok) {
                picked.add(ok);
            }
        });
        ImageView view = new ImageView(app);
        ImageView missing = new ImageView(app);
        // The third argument, 16, matches the shown bitmap's height checked at the end; the
        // missing file is loaded without it.
        loader.loadImage(file.getPath(), view, 16);
        loader.loadImage(new File(app.getFilesDir(), "none.png").getPath(), missing);
        // Right after loadImage, before the looper has run, the view holds the loading drawable.
        assertEquals(android.R.drawable.ic_menu_rotate, shadowOf(view.getDrawable()).getCreatedFromResId());

        // Up to 100 rounds of 20 ms, about 2 seconds: each sleep lets the background work run,
        // idle delivers what it posted, and the loop stops once both callbacks have arrived.
        for (int i = 0; i < 100 && picked.size() < 2; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, picked.size());
        // One load succeeds and one fails; the order in which they arrive is not checked.
        assertTrue(picked.contains(true) && picked.contains(false));
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertNotNull(shown);
        // The 32-pixel-high picture is shown 16 pixels high.
        assertEquals(16, shown.getHeight());
        // The file that does not exist ends with the error drawable in its view.
        assertEquals(android.R.drawable.ic_delete, shadowOf(missing.getDrawable()).getCreatedFromResId());
    }
}
