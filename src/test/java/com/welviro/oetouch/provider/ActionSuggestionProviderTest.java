/*
 * Queries the suggested-actions provider the way the search box does, and reduces each cursor row
 * to its intent action and data. The salesperson test replays the add-as-comment row the way the
 * search framework would and checks the cart gains one comment; the customer test checks that the
 * row is never offered.
 */
package com.welviro.oetouch.provider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;

import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.ui.ProductSearchActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;

/**
 * The search box's suggested actions from the program's start, and the add-as-comment action,
 * which the other actions' tests (product and order search) leave.
 */
public class ActionSuggestionProviderTest extends AppHarness {
    /**
     * The authority under which the provider is set up again and queried.
     */
    private static final String AUTHORITY = "com.welviro.oetouch.provider.suggestedActions";

    /** The device has a camera: the provider, created again as after a restart, offers the scan. */
    private void withCamera() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        Robolectric.setupContentProvider(ActionSuggestionProvider.class, AUTHORITY);
    }

    @Test
    public void salespersonsSuggestionsAddTheTextToTheCartAsAComment() throws Exception {
        startAsSalesperson();
        withCamera();
        // Order suggestions use the com.welviro.oetouch.actions prefix, while product suggestions
        // use com.welviro.actions; typed text for orders also brings the advanced search row.
        assertEquals(List.of("com.welviro.oetouch.actions.scan_barcode", "com.welviro.oetouch.actions.advanced_search"),
                actions(suggest("orders", "123")));
        // With nothing typed, only the scan row is offered.
        assertEquals(List.of("com.welviro.actions.scan_barcode"), actions(suggest("products", null)));
        List<String[]> rows = suggest("products", "Call before delivery");
        // Typed text adds the add-as-comment row, second after the scan, which is why rows.get(1)
        // is used below.
        assertEquals(List.of("com.welviro.actions.scan_barcode", "com.welviro.actions.add_as_cmt"), actions(rows));

        // The search framework starts the searchable activity with the row's action and data.
        Intent picked = new Intent(rows.get(1)[0], Uri.parse(rows.get(1)[1])).setClass(app, ProductSearchActivity.class);
        // Running create alone is enough for the activity to send MainActivity its command, which
        // deliverToMain then hands over.
        Robolectric.buildActivity(ProductSearchActivity.class, picked).create();
        deliverToMain();
        settle();
        List<CartManager.CartRow> cart = CartManager.loadCartRows(app.getContentResolver());
        assertEquals(1, cart.size());
        // The comment is stored as a cart row with product id C.
        assertEquals("C", cart.get(0).productId);
        assertEquals("Call before delivery", cart.get(0).comment);
    }

    @Test
    public void customerIsNotOfferedTheComment() throws Exception {
        startAs("dana", "lakeside1", "C1001");
        withCamera();
        assertEquals(List.of("com.welviro.actions.scan_barcode"), actions(suggest("products", "abc")));
    }

    /** The rows the search box shows for the text typed (null: nothing typed), as action and data. */
    private List<String[]> suggest(String path, String query) {
        // The URI is the authority, the page path, search_suggest_query and, when something is
        // typed, the text as a last segment.
        Uri.Builder uri = new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(path)
                .appendPath("search_suggest_query");
        // Leaving out the last segment stands for an empty search box.
        if (query != null) {
            uri.appendPath(query);
        }
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = app.getContentResolver().query(uri.build(), null, null, null, null)) {
            // suggest_intent_data is optional, so its index may be -1 and the row's data is then
            // null; the action column is required, and getColumnIndexOrThrow throws if it is
            // missing.
            int data = c.getColumnIndex("suggest_intent_data");
            while (c.moveToNext()) {
                rows.add(new String[] {c.getString(c.getColumnIndexOrThrow("suggest_intent_action")),
                        data < 0 ? null : c.getString(data)});
            }
        }
        return rows;
    }

    /**
     * Keeps only each row's action, in cursor order, so tests can compare rows with List.of.
     */
    private static List<String> actions(List<String[]> rows) {
        List<String> actions = new ArrayList<>();
        for (String[] row : rows) {
            actions.add(row[0]);
        }
        return actions;
    }
}
