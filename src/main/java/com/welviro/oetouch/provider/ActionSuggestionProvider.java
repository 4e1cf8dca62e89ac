/*
 * Supplies SearchView suggestion rows that are built on the spot from fixed actions, not read from
 * storage. The static matcher sorts each query URI into a product request (100) or an order
 * request (200). query then hands it to a builder that fills an in-memory MatrixCursor. Whether a
 * camera-scan row appears depends on scanEnabled, which onCreate sets once. Insert, update and
 * delete change nothing, so the provider only answers queries.
 */
package com.welviro.oetouch.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.welviro.oetouch.R;
import com.welviro.oetouch.barcode.CameraManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.sdk.util.StringUtils;

/**
 * Provides SearchView action suggestions for product and order searches.
 */
public class ActionSuggestionProvider extends ContentProvider {

    /** Matches product and order suggestion queries */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();
    /**
     * Set only in onCreate, so it reflects camera availability at the time the provider started.
     */
    private boolean scanEnabled;

    /**
     * Builds a cursor containing action suggestions for a product search.
     *
     * @param uri the URI to query
     * @return a cursor with the suggested actions
     */
    private Cursor buildProductSuggestions(final Uri uri) {
        // Set up the column order for the suggestions
        final String[] columns = {
                "_id",
                "suggest_text_1",
                "suggest_icon_1",
                "suggest_intent_action",
                "suggest_intent_data"
        };
        // The column names are the search-suggestion columns that SearchView reads, and each row
        // must list values in this order; the product cursor ends up with zero, one or two rows.
        final MatrixCursor matrixCursor = new MatrixCursor(columns);

        // The scan row gets _id 0 and no intent data; only its intent action string tells the two
        // suggestions apart.
        if (scanEnabled) {
            matrixCursor.addRow(new Object[]{0, getStringOrDefault(R.string.suggest_scan_product, "Scan Using Camera"),
                    R.drawable.ic_barcode,
                    "com.welviro.actions.scan_barcode", null});
        }
        // If a search term was entered, also suggest adding it as a comment
        final String query = uri.getLastPathSegment();
        // The last path segment is the typed text; when nothing has been typed the URI ends with
        // the search_suggest_query segment itself, so that literal is excluded. For example,
        // .../products/search_suggest_query/bolt gives query "bolt" and a comment row whose intent
        // data is "bolt". Customers never get this row.
        if (!SessionManager.isCustomer() && !StringUtils.isNullOrEmpty(query) && !"search_suggest_query".equals(query)) {
            matrixCursor.addRow(new Object[]{1, getStringOrDefault(R.string.suggest_add_cmt, "Add as Comment"),
                    R.drawable.ic_edit,
                    "com.welviro.actions.add_as_cmt",
                    query});
        }

        return matrixCursor;
    }

    /**
     * Order suggestions are an optional scan row plus an Advanced Search row that is always added,
     * so the cursor has one or two rows and, unlike the product cursor, no intent data column.
     */
    private Cursor buildOrderSuggestions() {
        final String columns[] = {"_id",
                "suggest_text_1",
                "suggest_icon_1",
                "suggest_intent_action"
        };
        final MatrixCursor result = new MatrixCursor(columns);
        if (scanEnabled) {
            result.addRow(new Object[]{0, getStringOrDefault(R.string.suggest_scan_product, "Scan Using Camera"),
                    R.drawable.ic_barcode,
                    "com.welviro.oetouch.actions.scan_barcode"});
        }
        // _id stays 1 even when the scan row is missing, so each action keeps the same id.
        result.addRow(new Object[]{1, getStringOrDefault(R.string.suggest_adv_order, "Advanced Search"),
                R.drawable.ic_advanced,
                "com.welviro.oetouch.actions.advanced_search"});
        return result;
    }

    @Override
    public String getType(@NonNull final Uri uri) {
        // Every URI gets the same MIME type, whether or not the matcher accepts it.
        return String.format("vnd.android.cursor.item/vnd.%s.provider.suggestedActions.action", "com.welviro.oetouch");
    }

    @Override
    public boolean onCreate() {
        scanEnabled = CameraManager.isCameraAvailable(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull final Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
                        final String sortOrder) {
        final int match = URI_MATCHER.match(uri);
        switch (match) {
            // The codes are the ones registered in buildUriMatcher: 100 for products paths and 200
            // for orders paths.
            case 100:
                return buildProductSuggestions(uri);
            case 200:
                return buildOrderSuggestions();
            default:
                // Unmatched URIs yield a null cursor instead of an exception.
                return null;
        }
    }

    /**
     * Writes are not supported: insert returns null, and update and delete report zero rows.
     */
    @Override
    public Uri insert(@NonNull final Uri uri, final ContentValues contentValues) {
        return null;
    }

    @Override
    public int update(@NonNull final Uri uri, final ContentValues contentValues, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(@NonNull final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    /**
     * @return matcher which accepts queries of form /products/... and /orders/...
     */
    private static UriMatcher buildUriMatcher() {
        // Because of NO_MATCH, any path not registered below matches as -1, which query maps to
        // null.
        final UriMatcher result = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = String.format("%s.provider.suggestedActions", "com.welviro.oetouch");

        // "*" matches exactly one segment, so both the one- and the two-segment forms are
        // registered; products/search_suggest_query and products/search_suggest_query/bolt both
        // map to 100, while deeper paths match nothing.
        result.addURI(authority, "products/*", 100);
        result.addURI(authority, "products/*/*", 100);
        result.addURI(authority, "orders/*", 200);
        result.addURI(authority, "orders/*/*", 200);

        return result;
    }

    /**
     * Resource lookup needs a Context, and getContext() can return null before the provider is
     * attached; the English default is used only in that case.
     */
    private String getStringOrDefault(@StringRes int resourceId, String defaultValue) {
        final Context context = getContext();
        if (context != null) return context.getResources().getString(resourceId);
        return defaultValue;
    }
}
