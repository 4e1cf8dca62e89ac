/*
 * Builds the content URIs that clients pass to OETContentProvider. A base URI on the authority the
 * provider's matcher registers gets one table URI per contract class, and item URIs append a row
 * id to those. Each contract implements BaseColumns, so its _ID constant matches the "_id" primary
 * key column.
 */
package com.welviro.oetouch.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class ProviderContract {
    public static final Uri contentUri =
        Uri.parse("content://com.welviro.oetouch.provider.contentProvider");

    /**
     * Appends one path segment, so "photos" gives the base URI followed by /photos.
     */
    private static Uri buildUri(String path) {
        return contentUri.buildUpon().appendPath(path).build();
    }

    /**
     * The column interfaces declare nothing, so each contract's only column constants come from
     * BaseColumns.
     */
    interface CartItemsColumns {
    }

    public static class CartItemsContract implements CartItemsColumns, BaseColumns {
        public static final Uri contentUri = ProviderContract.buildUri("cart_items");

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }
    }

    interface OrderAddlColumns {
    }

    public static class OrderAddlContract implements OrderAddlColumns, BaseColumns {
        public static final Uri contentUri = ProviderContract.buildUri("order_addl");

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }
    }

    interface SessionSettingsColumns {
    }

    public static class SessionSettingsContract implements SessionSettingsColumns, BaseColumns {
        public static final Uri contentUri = ProviderContract.buildUri("session_settings");

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }

        /**
         * Reverses buildItemUri by reading the trailing segment, so buildItemUri(42) parses back
         * to 42; a URI without a numeric last segment does not give a valid id.
         */
        public static long getIdFromUri(Uri uri) {
            return ContentUris.parseId(uri);
        }
    }

    interface PhotosColumns {
    }

    public static class PhotosContract implements PhotosColumns, BaseColumns {
        public static final Uri contentUri = ProviderContract.buildUri("photos");

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }

        public static long getIdFromUri(Uri uri) {
            return ContentUris.parseId(uri);
        }
    }
}
