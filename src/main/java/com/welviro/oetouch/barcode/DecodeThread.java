/*
 * Runs barcode decoding on its own Looper thread. The decode handler is created inside run(), and
 * getHandler() blocks on a latch until it exists. FRAME_AVAILABLE messages carry a PreviewFrame,
 * which is cropped to its framing rect and decoded with a ZXing MultiFormatReader limited to the
 * listed formats. Each frame produces exactly one DECODE_SUCCEEDED (carrying the Result) or
 * DECODE_FAILED message to the result handler. HANDLER_QUIT stops the loop.
 */
package com.welviro.oetouch.barcode;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.concurrent.CountDownLatch;

/**
 * This thread does all the heavy lifting of decoding the images.
 */
class DecodeThread extends Thread {

    public static final String TAG = DecodeThread.class.getSimpleName();

    // stops the decode thread
    public static final int HANDLER_QUIT = 4;

    /**
     * These codes identify messages in both directions between threads, so each code must stay
     * distinct from the others.
     */
    public static final int DECODE_SUCCEEDED = 8;
    public static final int DECODE_FAILED = 2;
    public static final int FRAME_AVAILABLE = 1;

    private Handler resultHandler;
    private final CountDownLatch handlerLatch;
    // what we use to communicate across threads.
    private Handler decodeHandler;

    public DecodeThread(Handler resultHandler) {
        this.resultHandler = resultHandler;
        handlerLatch = new CountDownLatch(1);
    }

    /**
     * @return the decode handler for this thread. waits for the handler to be setup if it's not yet created.
     */
    public Handler getHandler() {

        // Blocks until run() has counted down the latch. If the wait is interrupted, the exception
        // is swallowed and the handler may still be null.
        try {
            handlerLatch.await();

        } catch (Exception e) {
            // fallthrough
        }

        return this.decodeHandler;
    }


    @Override
    public void run() {
        // The looper must be prepared before the handler is built, because the Handler binds to
        // the current thread's looper.
        Looper.prepare();

        decodeHandler = new DecodeHandler(resultHandler);
        handlerLatch.countDown();
        // From here on, only the DecodeHandler keeps a reference to the result handler.
        resultHandler = null;
        Looper.loop();
    }

    private static class DecodeHandler extends Handler {

        private Handler resultHandler;
        private MultiFormatReader reader;
        /**
         * Once false, every further message is ignored, including frames still queued after a
         * quit.
         */
        private boolean running;

        public DecodeHandler(Handler resultHandler) {
            this.resultHandler = resultHandler;
            this.running = true;

            EnumMap<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            // Restricting the formats to this set keeps the reader from trying any other barcode
            // type.
            hints.put(DecodeHintType.POSSIBLE_FORMATS, getFormats());

            reader = new MultiFormatReader();
            reader.setHints(hints);
        }

        private Collection<BarcodeFormat> getFormats() {

            return EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14,
                    BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE
            );
        }

        @Override
        public void handleMessage(Message message) {

            if (!running) {
                return;
            }

            switch (message.what) {

                case DecodeThread.FRAME_AVAILABLE: {
                    PreviewFrame frame = (PreviewFrame) message.obj;
                    decodeFrame(frame);
                    break;
                }

                case DecodeThread.HANDLER_QUIT: {
                    running = false;
                    Looper looper = Looper.myLooper();

                    if (looper != null) {
                        // Quitting ends Looper.loop() in run(), which lets the thread finish;
                        // messages still queued are discarded.
                        looper.quit();
                    }
                    break;
                }
            }
        }

        private void decodeFrame(PreviewFrame frame) {

            Result result = null;

            // The crop is taken from the frame's luminance plane at the framing rect in preview
            // coordinates. The final false means the image is not mirrored horizontally.
            PlanarYUVLuminanceSource sourceImage = new PlanarYUVLuminanceSource(frame.data, frame.width, frame.height, frame.framingRect.left, frame.framingRect.top,
                    frame.framingRect.width(), frame.framingRect.height(), false
            );

            BinaryBitmap binaryMap = new BinaryBitmap(new HybridBinarizer(sourceImage));

            try {
                // Any exception, including no barcode being found, leaves result null, and the
                // frame is then reported as failed.
                result = reader.decodeWithState(binaryMap);

            } catch (Exception e) {
                // no barcode decoded from this frame; reported as a failure below

            } finally {
                // The reader is reset after every frame, whether decoding succeeded or threw, so
                // state from one frame does not carry into the next.
                reader.reset();
            }

            Message hookMessage;

            if (result != null) {
                hookMessage = resultHandler.obtainMessage(DecodeThread.DECODE_SUCCEEDED, result);

            } else {
                hookMessage = resultHandler.obtainMessage(DecodeThread.DECODE_FAILED);
            }

            hookMessage.sendToTarget();
        }
    }
}
