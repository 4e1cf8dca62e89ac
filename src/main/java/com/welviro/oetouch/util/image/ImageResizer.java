/*
 * Downscales an image readable through the ContentResolver and writes it as JPEG, reading the
 * source twice: once for its bounds and once to decode.
 */
package com.welviro.oetouch.util.image;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shrinks a captured photo for keeping and sending.
 */
public class ImageResizer {

    /**
     * Writes src to dst as a JPEG whose longer side is at most maxPx; a smaller photo keeps its
     * size. Returns false, leaving src alone, when either can't be read or written.
     */
    public static boolean resize(Uri src, Uri dst, int maxPx, Context context) {
        ContentResolver resolver = context.getContentResolver();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass: no pixels are loaded, only outWidth and outHeight, which
            // BitmapFactory sets to -1 when the source can't be decoded.
            decode(resolver, src, options);
            int longSide = Math.max(options.outWidth, options.outHeight);
            if (longSide <= 0) {
                return false;
            }
            options.inJustDecodeBounds = false;
            int sample = 1;
            // Largest power-of-two sample that keeps the long side at least maxPx: 4000 with maxPx
            // 1000 gives 4 and decodes about 1000; 3000 gives 2 and decodes 1500.
            while (longSide / (sample * 2) >= maxPx) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            Bitmap bitmap = decode(resolver, src, options);
            if (bitmap == null) {
                return false;
            }
            // The exact scale after sampling: 1500 gives 1000/1500, about 0.667, while a picture
            // already within maxPx keeps scale 1.
            float scale = Math.min(1f, (float) maxPx / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
            try (OutputStream out = resolver.openOutputStream(dst)) {
                // Quality 90; a null stream or a failed compress returns false.
                return out != null && scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        } catch (IOException | SecurityException e) {
            return false;
        }
    }

    private static Bitmap decode(ContentResolver resolver, Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, options);
        }
    }
}
