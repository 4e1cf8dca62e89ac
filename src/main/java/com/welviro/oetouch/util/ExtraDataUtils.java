/*
 * Stores and reads one keyed value in a Bundle, choosing the Parcelable or Serializable form.
 */
package com.welviro.oetouch.util;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Keeps a value in a dialog's extra-data bundle, which is saved with the dialog's state, so the
 * value must be Parcelable or Serializable.
 */
public class ExtraDataUtils {

    public static void putValue(String key, Object value, Bundle extraData) {
        if (value instanceof Parcelable) {
            extraData.putParcelable(key, (Parcelable) value);
        } else {
            // Anything not Parcelable is cast to Serializable, so other types throw
            // ClassCastException here; null goes in as a null Serializable.
            extraData.putSerializable(key, (Serializable) value);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getValue(String key, Bundle extraData) {
        // The cast is unchecked: a missing key gives null, and a wrong T fails only where the
        // caller uses the result.
        return (T) extraData.get(key);
    }
}
