/*
 * Loads bitmaps for ImageViews on a shared three-thread pool and delivers them through the main
 * looper. loadImage records which key each view wants and checks the memory cache; on a miss it
 * shows the loading image and decodes in the background, then show() applies the result only if
 * the view still wants that key and tells the pick listener. Web addresses are downloaded once to
 * a cache file named from the address, and later loads read that file. The executor and memory
 * cache are static, so every instance shares them.
 */
package com.welviro.oetouch.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.v4.content.FileProvider;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.welviro.oetouch.media.images.ImagePickListener;
import com.welviro.oetouch.media.images.ImageSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews off the main thread. An address is a web URL (fetched once into the
 * cache folder), a content or file URI, or a file path. The view shows the loading image until the
 * picture arrives and the error image if it can't be had; a view reused for another image before
 * the first arrives only gets the last one. Decoded pictures are kept in memory by address and
 * size.
 */
public class ImageLoader {
    private static final String FILE_PROVIDER = "com.welviro.oetouch.provider.fileProvider";
    private static final String CACHE_FOLDER = "images";
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    /**
     * Capped at an eighth of the heap, measured in bitmap bytes, so large pictures push out more
     * entries.
     */
    private static final LruCache<String, Bitmap> MEMORY =
        new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Weak keys, so views that are gone don't stay in the map.
     */
    private final Map<ImageView, String> wanted = new WeakHashMap<>();
    private int imageSize;
    @DrawableRes
    private int loadingImage;
    @DrawableRes
    private int errorImage;
    private ImagePickListener pickListener;

    public ImageLoader(Context context) {
        // The application context, so this loader never holds an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The size in pixels that loadImage(url, view) decodes for; 0 keeps the full size. A picture
     * is decoded at the smallest halving that still covers the size on both sides.
     */
    public void setImageSize(int sizePx) {
        this.imageSize = sizePx;
    }

    public void setLoadingImage(@DrawableRes int resId) {
        this.loadingImage = resId;
    }

    public void setErrorImage(@DrawableRes int resId) {
        this.errorImage = resId;
    }

    public void setImagePickListener(ImagePickListener listener) {
        this.pickListener = listener;
    }

    public void loadImage(String url, ImageView view) {
        loadImage(url, view, imageSize);
    }

    public void loadImage(final String url, final ImageView view, final int sizePx) {
        // The size is part of the key, so one address decoded at 200 and at 0 makes two entries,
        // one starting "200:".
        final String key = sizePx + ":" + url;
        // Recorded before any early return, so an older pending load for this view is dropped by
        // show().
        wanted.put(view, key);
        if (url == null || url.isEmpty()) {
            // No address shows the error image and reports a failure with a null source.
            show(view, key, null, null);
            return;
        }
        final ImageSource source = new ImageSource(url, isWebAddress(url) ? cacheFile(url) : null);
        Bitmap cached = MEMORY.get(key);
        if (cached != null) {
            // A cache hit is shown straight away on the calling thread, skipping the loading
            // image.
            show(view, key, source, cached);
            return;
        }
        setImage(view, loadingImage);
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(source, sizePx);
                if (bitmap != null) {
                    // Failures are not cached, so the next request for the same key tries again.
                    MEMORY.put(key, bitmap);
                }
                // Results always go through the main looper, since views may only be changed
                // there.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        show(view, key, source, bitmap);
                    }
                });
            }
        });
    }

    /**
     * A Uri other apps can read the loaded image from; a fetched image is offered through the
     * app's FileProvider.
     */
    public Uri getImageUri(ImageSource source) {
        if (source.getFile() == null) {
            return localUri(source.getUrl());
        }
        // The authority must match the FileProvider declared for the app, with the cache folder
        // among its paths, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, FILE_PROVIDER, source.getFile());
    }

    private void show(ImageView view, String key, ImageSource source, Bitmap bitmap) {
        // Another load was asked for this view since, so this result is dropped; that later load
        // calls show() itself.
        if (!key.equals(wanted.get(view))) {
            return;
        }
        // Removed once delivered, so the map only holds views still waiting.
        wanted.remove(view);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            setImage(view, errorImage);
        }
        if (pickListener != null) {
            // Called for failures too, with false.
            pickListener.onImagePicked(view, source, bitmap != null);
        }
    }

    private static void setImage(ImageView view, @DrawableRes int resId) {
        if (resId != 0) {
            view.setImageResource(resId);
        } else {
            view.setImageDrawable(null);
        }
    }

    private Bitmap decode(ImageSource source, int sizePx) {
        try {
            File file = source.getFile();
            // A cached download is reused; only a missing file is fetched.
            if (file != null && !file.exists()) {
                download(source.getUrl(), file);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (sizePx > 0) {
                options.inJustDecodeBounds = true;
                read(source, options);
                options.inJustDecodeBounds = false;
                int sample = 1;
                // Halves while both sides stay at least sizePx: 1600x1200 with 300 gives sample 4,
                // decoding 400x300.
                while (options.outWidth / (sample * 2) >= sizePx && options.outHeight / (sample * 2) >= sizePx) {
                    sample *= 2;
                }
                options.inSampleSize = sample;
            }
            // With sizePx 0 the options are left untouched and the picture decodes at full size.
            return read(source, options);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private Bitmap read(ImageSource source, BitmapFactory.Options options) throws IOException {
        // A downloaded file is opened directly; anything else goes through the ContentResolver,
        // with plain paths turned into file Uris.
        InputStream in = source.getFile() != null ? new FileInputStream(source.getFile())
            : context.getContentResolver().openInputStream(localUri(source.getUrl()));
        if (in == null) {
            throw new IOException("No image at " + source.getUrl());
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * Written to a part file first, so a broken fetch leaves no cached image behind.
     */
    private static void download(String url, File file) throws IOException {
        // Makes the cache folder on first use.
        file.getParentFile().mkdirs();
        File part = new File(file.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } finally {
            connection.disconnect();
        }
        // A failed rename leaves no file under the final name, so the next load downloads again.
        if (!part.renameTo(file)) {
            throw new IOException("Cannot keep the image from " + url);
        }
    }

    private File cacheFile(String url) {
        // Name-based UUID of the address bytes, so the same address always maps to the same file.
        String name = UUID.nameUUIDFromBytes(url.getBytes()).toString();
        return new File(new File(context.getCacheDir(), CACHE_FOLDER), name);
    }

    private static boolean isWebAddress(String url) {
        return url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8);
    }

    private static Uri localUri(String url) {
        Uri uri = Uri.parse(url);
        // No scheme means a file path.
        return uri.getScheme() == null ? Uri.fromFile(new File(url)) : uri;
    }
}
