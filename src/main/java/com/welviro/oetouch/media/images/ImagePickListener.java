/*
 * Callback contract through which image loading reports, per view, the source that was used and
 * whether showing it succeeded.
 */
package com.welviro.oetouch.media.images;

import android.widget.ImageView;

/**
 * Told by the ImageLoader when an image it was asked for has been shown (ok) or could not be
 * loaded.
 */
public interface ImagePickListener {
    void onImagePicked(ImageView view, ImageSource source, boolean ok);
}
