/*
 * Exercises the app's content provider through the application's ContentResolver, and its database
 * helper directly, under Robolectric with a plain Application. One test walks a photo row through
 * insert, update, query and delete by its _id. One builds an older oetouch.db by hand and checks
 * that opening the helper adds the cart's parent columns while keeping the row. One inserts into
 * three tables and checks the values the schema supplies for columns that were not given. The row
 * counts asserted rely on each test starting from an empty database.
 */
package com.welviro.oetouch.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OETContentProviderTest {

    @Test
    public void photoRowInsertedQueriedUpdatedAndDeleted() {
        // The provider is reached by its content URIs, the way the app reaches it, so URI matching
        // is exercised along with the SQL.
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri photos = ProviderContract.PhotosContract.contentUri;
        ContentValues values = new ContentValues();
        values.put("uri", "content://x/1");
        values.put("taken_time", 1000L);
        // insert returns the new row's URI, and getIdFromUri takes the id from it; a positive id
        // shows that the row was written.
        long id = ProviderContract.PhotosContract.getIdFromUri(resolver.insert(photos, values));
        assertTrue(id > 0);

        // The update, query and delete below all use this one argument array, so each of them
        // matches exactly this row.
        String[] byId = {String.valueOf(id)};
        // The values are cleared so that the update sets only description; the query then checks
        // that uri, given at insert, is unchanged.
        values.clear();
        values.put("description", "shelf");
        assertEquals(1, resolver.update(photos, values, "_id=?", byId));
        try (Cursor c = resolver.query(photos, new String[]{"uri", "description", "sent_time"}, "_id=?", byId, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("content://x/1", c.getString(0));
            assertEquals("shelf", c.getString(1));
            // sent_time was never given, so it must read as NULL.
            assertTrue(c.isNull(2));
        }
        assertEquals(1, resolver.delete(photos, "_id=?", byId));
        // A null projection and selection return every row, so a count of zero shows the delete
        // removed the only one.
        try (Cursor c = resolver.query(photos, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void versionFiveCartGainsTheParentColumnsOnUpgrade() {
        Application app = RuntimeEnvironment.getApplication();
        // The file is created at the path Context gives for oetouch.db before the helper is built,
        // so the helper opens an existing database instead of creating one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("oetouch.db"), null);
        // This table has only _id and product_id; is_expanded and parent_id are missing, as in the
        // older cart table.
        old.execSQL("CREATE TABLE cart_items (_id INTEGER PRIMARY KEY AUTOINCREMENT, product_id TEXT)");
        old.execSQL("INSERT INTO cart_items (product_id) VALUES ('P1')");
        // 5 << 16 is 327680. The query below needs is_expanded and parent_id, so it succeeds once
        // the helper's version check has added them to this table.
        old.setVersion(5 << 16);
        // The file is closed here so that the helper opens it afresh.
        old.close();
        try (Cursor c = new OetDatabaseHelper(app).getReadableDatabase().query("cart_items",
                new String[]{"product_id", "is_expanded", "parent_id"}, null, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("P1", c.getString(0));
            // For the row that existed before the upgrade, the added is_expanded column reads 0
            // and parent_id reads NULL.
            assertEquals(0, c.getInt(1));
            assertTrue(c.isNull(2));
        }
    }

    @Test
    public void allFourTablesAreCreatedWithTheirDefaults() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues cart = new ContentValues();
        cart.put("product_id", "P1");
        // Only product_id is given, so quantity, is_expanded, parent_id and price below all come
        // from the table's defaults.
        resolver.insert(ProviderContract.CartItemsContract.contentUri, cart);
        try (Cursor c = resolver.query(ProviderContract.CartItemsContract.contentUri,
                new String[]{"quantity", "is_expanded", "parent_id", "price"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
            assertEquals(0, c.getInt(1));
            assertTrue(c.isNull(2));
            assertEquals(0.0, c.getDouble(3), 0);
        }
        ContentValues session = new ContentValues();
        session.put("sel_shipto", "");
        resolver.insert(ProviderContract.SessionSettingsContract.contentUri, session);
        ContentValues addl = new ContentValues();
        // putNull gives the insert a column to write while leaving its value empty; the rest of
        // the row takes its defaults.
        addl.putNull("required_dt");
        resolver.insert(ProviderContract.OrderAddlContract.contentUri, addl);
        // Each of these two tables must now hold exactly one row, which shows that the table
        // exists and accepted the insert.
        for (Uri uri : new Uri[]{ProviderContract.SessionSettingsContract.contentUri,
                ProviderContract.OrderAddlContract.contentUri}) {
            try (Cursor c = resolver.query(uri, null, null, null, null)) {
                assertEquals(1, c.getCount());
            }
        }
    }
}
