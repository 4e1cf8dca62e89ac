/*
 * Opens the camera and computes a centered scan box both in screen pixels and in preview-frame
 * pixels. It also picks a focus mode and hands single preview frames to a handler on request. The
 * expected call order is open(), then startPreview(), then repeated requestPreviewFrame() calls,
 * with stopPreview() or release() to end. Each request stores a handler that onPreviewFrame clears
 * after one frame, so each request delivers at most one frame. When the chosen focus mode needs
 * it, the frame is taken only after an autofocus pass.
 */
package com.welviro.oetouch.barcode;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.welviro.sdk.util.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** This class opens, configures and controls the camera for scanning. */
@SuppressWarnings("deprecation")
public class CameraManager implements Camera.PreviewCallback, Camera.AutoFocusCallback {

    private static final String TAG = CameraManager.class.getSimpleName();

    private Camera camera;

    private Context context;

    private boolean previewing;
    private boolean autoFocus;

    private Handler previewHandler;
    private long lastAutoFocusTime;

    private Rect framingRect;
    private Rect previewFramingRect;
    private Camera.Size previewSize;


    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Any exception from the feature or count query is reported as no camera.
     */
    public static boolean isCameraAvailable(Context context) {

        try {
            if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA) || getCameraCount() <= 0) {
                return false;
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private static int getCameraCount() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            return queryCameraCount();
        }

        return getLegacyCameraCount();
    }

    @TargetApi(9)
    private static int queryCameraCount() {
        return Camera.getNumberOfCameras();
    }

    /**
     * Before Gingerbread the number of cameras cannot be queried, so one camera is assumed.
     */
    private static int getLegacyCameraCount() {
        return 1;
    }

    // focus modes in order of preference
    @TargetApi(14)
    private List<String> getFocusModes() {
        List<String> modes = new ArrayList<String>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            modes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        modes.add(Camera.Parameters.FOCUS_MODE_AUTO);
        modes.add(Camera.Parameters.FOCUS_MODE_MACRO);
        modes.add(Camera.Parameters.FOCUS_MODE_EDOF);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            modes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        return modes;
    }

    /**
     * The box is 5/8 of the screen in each axis, clamped to 240–600 px wide and 240–400 px high.
     * Example: a 1080x1920 screen gives a 600x400 box at (240,760)-(840,1160). With a 1920x1080
     * preview this scales to (426,427)-(1493,652) using integer division.
     */
    private void updateFramingRects() {

        if (camera == null) {
            return;
        }

        Camera.Parameters params = camera.getParameters();
        Point screenSize = UIUtils.getScreenSize(context);
        previewSize = params.getPreviewSize();

        // Multiplying before dividing keeps the integer math from truncating to zero for small
        // screens.
        int width = Math.min(Math.max((screenSize.x * 5) / 8, 240), 600);
        int height = Math.min(Math.max((screenSize.y * 5) / 8, 240), 400);

        int x = (screenSize.x - width) / 2;
        int y = (screenSize.y - height) / 2;

        framingRect = new Rect(x, y, x + width, y + height);

        previewFramingRect = new Rect();
        // Each edge is scaled independently from screen size to preview size, so the decoder crops
        // the same relative region of the frame.
        previewFramingRect.left = (framingRect.left * previewSize.width) / screenSize.x;
        previewFramingRect.right = (framingRect.right * previewSize.width) / screenSize.x;
        previewFramingRect.top = (framingRect.top * previewSize.height) / screenSize.y;
        previewFramingRect.bottom = (framingRect.bottom * previewSize.height) / screenSize.y;

        // Focus is configured on every open because the parameters come from the newly opened
        // camera.
        configureFocus(params);
    }

    private Camera openDefaultCamera() {
        return Camera.open();
    }

    public boolean hasCamera() {
        return isCameraAvailable(context);
    }

    public void release() {

        if (camera != null) {
            // Stopping the preview first cancels any pending autofocus and drops the stored frame
            // handler before the camera is freed.
            stopPreview();
            try {
                camera.release();
            } catch (Exception e) {
                // ignore
            }
            camera = null;
        }
    }

    public void stopPreview() {

        if (!previewing) {
            return;
        }

        previewing = false;
        // Clearing the handler makes any frame callback that arrives late return early in
        // onPreviewFrame.
        previewHandler = null;

        if (camera != null) {
            if (autoFocus) {
                try {
                    camera.cancelAutoFocus();
                } catch (Exception e) {
                    // ignore
                }
            }
            camera.stopPreview();
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // A frame is requested whether or not focusing succeeded, so a focus failure never stalls
        // the scan loop.
        this.camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {

        if (previewSize == null || previewHandler == null) {
            return;
        }

        // pass frame off to something else and set handler to null so that we don't
        // accidentally request two frames in a row
        PreviewFrame frame = new PreviewFrame();
        frame.data = data;
        frame.width = previewSize.width;
        frame.height = previewSize.height;
        frame.framingRect = previewFramingRect;

        // instead of passing raw coordinates, we send the rect used to select the part
        // of the preview that was scanned.

        Message message = previewHandler.obtainMessage(DecodeThread.FRAME_AVAILABLE, frame);
        message.sendToTarget();
        // Clearing the handler after sending ensures a further frame reaches the decoder only
        // after another requestPreviewFrame call.
        previewHandler = null;
    }

    @TargetApi(9)
    private Camera openFacing(int facing) {
        int count = Camera.getNumberOfCameras();

        // With no cameras this returns null, and open() then reports failure.
        if (count == 0) {
            return null;
        }

        // A negative facing value, or no camera matching the requested facing, falls back to the
        // default camera.
        if (facing < 0) {
            return Camera.open();
        }

        int selected = -1;

        for (int i = 0; i < count; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (info.facing == facing) {
                selected = i;
                break;
            }
        }

        if (selected >= 0) {
            return Camera.open(selected);
        }

        return Camera.open();
    }

    public boolean open(int cameraFacing) {
        // Any camera already held is released first, so calling open again swaps cameras instead
        // of holding two.
        release();

        if (!hasCamera()) {
            return false;
        }

        boolean ok = true;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                camera = openFacing(cameraFacing);

            } else {
                camera = openDefaultCamera();
            }

            // The framing rectangles and focus mode are computed as soon as the camera opens, so
            // getFramingRect is non-null only after a successful open.
            updateFramingRects();

        } catch (Exception e) {
            ok = false;
            release();
            camera = null;
        }

        return ok && (camera != null);
    }

    public void startPreview(SurfaceHolder holder) {

        if (camera == null) {
            return;
        }

        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // previewing is set only after startPreview returns without throwing; otherwise frame
            // requests are ignored.
            previewing = true;

        } catch (Exception e) {
            // ignore
        }
    }

    public void requestPreviewFrame(Handler handler) {

        if (!previewing) {
            return;
        }

        previewHandler = handler;

        // so here is what we do:
        // 1. request an autofocus (only if not requested in the last two seconds)
        // 2. if did autofocus, when focus complete, request one-shot get preview frame
        // 3. if no autofocus, request one-shot preview frame
        // 4. preview frame then given to handler for whatever.

        long currentTime = System.currentTimeMillis();

        // Autofocus runs only in auto or macro mode and only when more than 2000 ms have passed
        // since the last one. Because configureFocus resets the time to 0, the first request
        // always focuses. Example: after a focus at t, a request at t+1500 takes a frame directly,
        // while one at t+2500 focuses again.
        if (!autoFocus || ((currentTime - lastAutoFocusTime) <= 2000)) {
            camera.setOneShotPreviewCallback(this);
        } else {
            lastAutoFocusTime = currentTime;
            camera.autoFocus(this);
        }
    }

    public Rect getFramingRect() {
        return framingRect;
    }

    private void configureFocus(Camera.Parameters params) {

        // The first preferred mode that the camera supports wins. If none match, the camera's
        // current mode is left unchanged.
        List<String> modes = getFocusModes();
        List<String> supported = params.getSupportedFocusModes();

        if (supported == null) {
            supported = Collections.emptyList();
        }

        String selected = null;

        for (String mode : modes) {

            if (supported.contains(mode)) {
                selected = mode;
                break;
            }
        }

        if (selected != null) {
            params.setFocusMode(selected);
            camera.setParameters(params);
        }

        selected = params.getFocusMode();
        // autoFocus is true only for auto and macro. Continuous and EDOF modes are never driven by
        // autoFocus() calls here.
        autoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(selected) || Camera.Parameters.FOCUS_MODE_MACRO.equals(selected);
        lastAutoFocusTime = 0;
    }
}
