/*
 * Immutable value pairing a requested image address with the local file it was read from. Both
 * fields are set once by the constructor and never change, so one instance can be handed to
 * several listeners.
 */
package com.welviro.oetouch.media.images;

import java.io.File;

/**
 * Where a loaded image came from: the address it was asked for and, for one fetched from the
 * network, the local copy it was read from.
 */
public class ImageSource {
    private final String url;
    private final File file;

    public ImageSource(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Null for an image that was already on the device.
     */
    public File getFile() {
        return file;
    }
}
