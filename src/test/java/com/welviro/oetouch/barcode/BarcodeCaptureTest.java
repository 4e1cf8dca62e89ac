/*
 * Runs BarcodeCaptureActivity on a shadow camera and checks its decode path end to end. A camera
 * feature, one camera and the camera permission are set up first, the preview surface callbacks
 * are fired by hand, and a made-up frame carrying a Code 128 barcode is fed through the preview
 * callback. The test then turns the main looper until the activity finishes, and reads its result
 * back through BarcodeResult.
 */
package com.welviro.oetouch.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.BarcodeCaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The camera scan: a preview frame showing an encoded barcode comes back as the page's result. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class BarcodeCaptureTest {

    @Test
    public void previewFrameIsDecodedAndReturned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Camera feature, one camera and the permission are all in place before the activity is
        // built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);

        // the user leaves the scan page and comes back before the code is in view
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().pause().resume().get();
        // The fake holder does not call its callbacks on its own, so surfaceCreated is fired by
        // hand on each registered one.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.previewView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // Reads the activity's private cameraManager and its camera reflectively to reach the
        // shadow camera the activity opened.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraManager"), "camera");
        // The frame is sized to the camera's preview size, so its length matches what a preview of
        // that size delivers.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        shadowOf(camera).invokePreviewCallback(frameOf("0420173", size.width, size.height));

        // Decoding and finishing can take several looper turns, so the loop polls up to 200 times
        // at 10 ms, about 2 s.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("0420173", BarcodeResult.fromIntent(shadowOf(activity).getResultIntent()).getBarcode());
    }

    /** A YUV preview frame (luminance plane first) with a Code 128 barcode across its middle. */
    private static byte[] frameOf(String text, int width, int height) throws Exception {
        // Encodes a single row half the frame's width; that row is repeated down every line of the
        // frame.
        BitMatrix code = new MultiFormatWriter().encode(text, BarcodeFormat.CODE_128, width / 2, 1);
        // width × height luminance bytes plus half as many for chroma, the 4:2:0 layout; 640 × 480
        // gives 307200 + 153600 = 460800 bytes, and the chroma stays zero.
        byte[] frame = new byte[width * height * 3 / 2];
        // Centres the code: a 640-wide frame with a 300-wide code gives left = 170.
        int left = (width - code.getWidth()) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean dark = x >= left && x < left + code.getWidth() && code.get(x - left, 0);
                // Dark modules are 0 and light ones 255, and only the luminance plane is written.
                frame[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return frame;
    }
}
