/*
 * Moves a subclass through a Parcel as JSON: writeToParcel serialises the object with the shared
 * mapper into one string, and the creator from creatorFor reads that string back into the given
 * class. Both sides use the same mapper, which sees fields of any visibility and ignores getters
 * and setters, so the fields alone define the parcel form.
 */
package com.welviro.sdk.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;
import java.lang.reflect.Array;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A Parcelable whose fields travel through the parcel as one JSON string. Subclasses declare
 * {@code CREATOR = JsonParcelable.creatorFor(TheClass.class)} and need a no-argument constructor.
 */
public abstract class JsonParcelable implements Parcelable {

    /**
     * Unknown properties are ignored on reading, so JSON holding a field the class lacks still
     * reads.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(JsonMethod.ALL, JsonAutoDetect.Visibility.NONE)
            .setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY)
            .configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(mapper.writeValueAsString(this));
        } catch (IOException e) {
            // Write failures become unchecked exceptions because writeToParcel can't throw
            // IOException.
            throw new IllegalStateException("Can't write " + getClass().getName() + " as JSON", e);
        }
    }

    public static <T extends JsonParcelable> Parcelable.Creator<T> creatorFor(final Class<T> type) {
        return new Parcelable.Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                try {
                    return mapper.readValue(source.readString(), type);
                } catch (IOException e) {
                    throw new IllegalStateException("Can't read " + type.getName() + " from JSON", e);
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // Array.newInstance builds an array of the concrete class, so the result really is
                // a T[] and not an Object[].
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
