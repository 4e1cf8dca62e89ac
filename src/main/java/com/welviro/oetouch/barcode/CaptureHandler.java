package com.welviro.oetouch.barcode;

import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;

import com.google.zxing.Result;

/**
 * This class handles all the messaging which comprises the state machine for capture.
 */
@SuppressWarnings("deprecation")
public class CaptureHandler extends Handler {

    private static final String TAG = CaptureHandler.class.getSimpleName();

    private DecodeThread decodeThread;

    private CameraManager cameraManager;

    private ResultCallback resultCallback;

    /**
     * The Handler binds to the looper of the thread that constructs it. DecodeThread posts its
     * results here.
     */
    public CaptureHandler(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        decodeThread = null;
    }

    private void requestDecode() {
        cameraManager.requestPreviewFrame(decodeThread.getHandler());
    }

    /**
     * Starts the camera preview and the decode thread; stopped again by {@link #stop()}.
     */
    public void start(CameraManager cameraManager, SurfaceHolder holder) {

        stop(); // clean-up prior state

        // Started before requestDecode, because getHandler blocks until this thread has created
        // its handler.
        decodeThread = new DecodeThread(this);
        decodeThread.start();

        this.cameraManager = cameraManager;
        this.cameraManager.startPreview(holder);

        // kick-off the decoder
        requestDecode();
    }

    @Override
    public void handleMessage(Message message) {

        switch (message.what) {

            case DecodeThread.DECODE_FAILED: {
                // retry decode with next frame requested
                requestDecode();
                break;
            }

            case DecodeThread.DECODE_SUCCEEDED: {
                Result result = (Result) message.obj;

                if (resultCallback != null) {

                    String text = result.getText();

                    // Leading and trailing whitespace is removed. Null text stays null.
                    if (text != null) {
                        text = text.trim();
                    }

                    BarcodeResult code = new BarcodeResult(text);
                    resultCallback.onResult(code);
                }
                break;
            }
        }
    }

    /**
     * Stops the camera preview and the decode thread.
     */
    public void stop() {

        // Does nothing when no decode thread is running.
        if (decodeThread == null) {
            return;
        }

        // Preview stops first so no further frames are sent to the quitting thread.
        cameraManager.stopPreview();

        Message m = decodeThread.getHandler().obtainMessage(DecodeThread.HANDLER_QUIT);
        m.sendToTarget();

        // wait only briefly for the decode thread to finish
        try {
            decodeThread.join(500);

        } catch (Exception e) {
            // ignore
        }

        decodeThread = null;

        // ensure we don't have any results chillin in our handler's message pump
        removeMessages(DecodeThread.DECODE_SUCCEEDED);
        removeMessages(DecodeThread.DECODE_FAILED);
    }

    public interface ResultCallback {
        void onResult(BarcodeResult barcode);
    }
}
