package com.welviro.oetouch.barcode;

import android.graphics.Rect;

/**
 * struct for passing camera frame data to the decoder thread.
 */
public class PreviewFrame {

    public byte[] data;
    public int width;
    public int height;

    /**
     * The region of the frame to decode, in preview pixel coordinates.
     */
    public Rect framingRect;
}
