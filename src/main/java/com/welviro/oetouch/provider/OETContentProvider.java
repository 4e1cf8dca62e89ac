/*
 * Exposes four SQLite tables through a ContentProvider, each addressed by one path under the
 * contentProvider authority. The static matcher turns a URI into a code from 100 to 400, and every
 * operation switches on that code to pick the table. Query, update and delete wrap the caller's
 * selection in a TableQuery, while insert writes directly through insertOrThrow. After onCreate
 * builds OetDatabaseHelper, every operation opens the database through it. Write operations notify
 * observers of the requested URI, and query registers its cursor on that same URI, so open cursors
 * learn of changes.
 */
package com.welviro.oetouch.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.welviro.oetouch.provider.schema.TableQuery;

public class OETContentProvider extends ContentProvider {

    /**
     * The codes are 100 for cart items, 200 for session settings, 300 for photos and 400 for order
     * additional data; every method below repeats the same mapping.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();
    /**
     * Created in onCreate; every operation dereferences it, so none may run before onCreate.
     */
    private OetDatabaseHelper dbHelper;

    @Override
    public String getType(@NonNull Uri uri) {
        // Only whole-table paths are registered, so every type is a "dir" type; unknown URIs throw
        // here instead of returning null.
        switch (URI_MATCHER.match(uri)) {
            case 100:
                return "vnd.android.cursor.dir/vnd.oetouch.cart_item";
            case 200:
                return "vnd.android.cursor.dir/vnd.oetouch.session_item";
            case 300:
                return "vnd.android.cursor.dir/vnd.oetouch.photo";
            case 400:
                return "vnd.android.cursor.dir/vnd.oetouch.order_addl";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public boolean onCreate() {
        // init DB
        dbHelper = new OetDatabaseHelper(getContext());
        return true;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);
        final TableQuery query = new TableQuery();
        switch (match) {
            case 100:
                query.setTable(Tables.CART_ITEMS);
                break;
            case 200:
                query.setTable(Tables.SESSION_SETTINGS);
                break;
            case 300:
                query.setTable(Tables.PHOTOS);
                break;
            case 400:
                query.setTable(Tables.ORDER_ADDL);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // The caller's selection and arguments go to TableQuery unchanged, since these URIs never
        // carry a row id.
        query.where(selection, selectionArgs);
        int deletedCount = query.delete(db);
        // The notification uses the requested table URI and is sent even when no rows were
        // deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return deletedCount;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);
        final long recordId;
        final Uri returnUri;

        switch (match) {
            case 100:
                // insertOrThrow raises SQLException when the insert fails, so a failed insert
                // sends no notification and returns no URI.
                recordId = db.insertOrThrow(Tables.CART_ITEMS, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                // The returned URI appends the new row id, so id 7 gives the cart_items URI
                // followed by /7.
                returnUri = ProviderContract.CartItemsContract.buildItemUri(recordId);
                break;
            case 200:
                recordId = db.insertOrThrow(Tables.SESSION_SETTINGS, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = ProviderContract.SessionSettingsContract.buildItemUri(recordId);
                break;
            case 300:
                recordId = db.insertOrThrow(Tables.PHOTOS, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = ProviderContract.PhotosContract.buildItemUri(recordId);
                break;
            case 400:
                recordId = db.insertOrThrow(Tables.ORDER_ADDL, null, values);
                getContext().getContentResolver().notifyChange(uri, null);
                returnUri = ProviderContract.OrderAddlContract.buildItemUri(recordId);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        return returnUri;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // A readable database is enough here, because this path only selects.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = URI_MATCHER.match(uri);
        final TableQuery query = new TableQuery();
        switch (match) {
            case 100:
                query.setTable(Tables.CART_ITEMS);
                break;
            case 200:
                query.setTable(Tables.SESSION_SETTINGS);
                break;
            case 300:
                query.setTable(Tables.PHOTOS);
                break;
            case 400:
                query.setTable(Tables.ORDER_ADDL);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        query.where(selection, selectionArgs);
        // The projection and sortOrder are passed straight to TableQuery.select.
        final Cursor cursor = query.select(db, projection, sortOrder);
        // Lets the cursor be notified when data at this URI changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);
        final TableQuery query = new TableQuery();
        switch (match) {
            case 100:
                query.setTable(Tables.CART_ITEMS);
                break;
            case 200:
                query.setTable(Tables.SESSION_SETTINGS);
                break;
            case 300:
                query.setTable(Tables.PHOTOS);
                break;
            case 400:
                query.setTable(Tables.ORDER_ADDL);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        query.where(selection, selectionArgs);
        final int updatedCount = query.update(db, values);
        // Observers are notified after every update call, whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return updatedCount;
    }

    /**
     * Each table name doubles as its URI path, so these strings, the paths in ProviderContract and
     * the tables created by OetDatabaseHelper must stay identical.
     */
    private static UriMatcher buildUriMatcher() {
        final UriMatcher result = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.welviro.oetouch.provider.contentProvider";
        result.addURI(authority, Tables.CART_ITEMS, 100);
        result.addURI(authority, Tables.SESSION_SETTINGS, 200);
        result.addURI(authority, Tables.PHOTOS, 300);
        result.addURI(authority, Tables.ORDER_ADDL, 400);
        return result;
    }

    /**
     * OetDatabaseHelper keeps its own copy of these names, so a rename has to be made in both
     * places.
     */
    private interface Tables {
        String CART_ITEMS = "cart_items";
        String SESSION_SETTINGS = "session_settings";
        String PHOTOS = "photos";
        String ORDER_ADDL = "order_addl";
    }
}
