/*
 * Opens orders in the main activity as a salesperson, by id through openOrder or through a
 * push-notification intent, and checks the detail page: header and line text, per-line note
 * dialogs, tabs, shipment tracking links, copying lines to the cart or to a product group, and
 * sending by print or e-mail. The e-mail test registers DeviceContacts as the contacts provider,
 * so the people picker runs its own queries against an in-memory SQLite database. Results are read
 * from toasts, dialogs, started intents and recorded server requests.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.OrderManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.intents.MainActivityIntents;
import com.welviro.oetouch.ui.people.PeopleActivity;
import com.welviro.sdk.push.PushPayload;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Order detail: header, lines with comments and serials, tabs, tracking, cart and group, e-mail and print. */
public class OrderDetailTest extends OrderSteps {

    /**
     * Taps the note button of the row at the given position and returns the text of the dialog
     * that opens; that dialog stays open.
     */
    private String lineNotes(OrderDetailNav detail, int position) throws Exception {
        ListView lines = detail.getView().findViewById(R.id.list_view);
        // The row is built by the adapter with no convertView instead of taken from the ListView's
        // children, so the position need not be on screen.
        lines.getAdapter().getView(position, null, lines).findViewById(R.id.note_button).performClick();
        settle();
        return dialogText(latestDialog());
    }

    @Test
    public void detailShowsHeaderLinesCommentsAndTabs() throws Exception {
        startAsSalesperson();
        OrderDetailNav detail = openOrder("lm-7781");
        View view = detail.getView();
        String header = screenText(view);
        // The order number sits on its own line after the label, and the reference, opened in
        // lower case, is shown upper-cased.
        assertTrue(header, header.contains("Order\nS100091\n") && header.contains("LM-7781"));
        assertEquals(4, ((ListView) view.findViewById(R.id.list_view)).getCount());
        ListView lines = view.findViewById(R.id.list_view);
        String first = screenText(lines.getAdapter().getView(0, null, lines));
        assertTrue(first, first.contains("Qty: 20 ln") && first.contains("240"));   // unshipped: all of it ships; stock at B1
        assertTrue(lineNotes(detail, 2).contains("Lead-free only"));
        // The last row's dialog carries the Order Comment heading, so the order-level comment is
        // reached through that row.
        String comment = lineNotes(detail, 3);
        assertTrue(comment, comment.contains("Order Comment") && comment.contains("Call Luis before delivery"));

        TabWidget tabs = view.findViewById(android.R.id.tabs);
        assertEquals(3, tabs.getTabCount());   // details, totals, instructions
        // Each tab is clicked before its view is read: instructions first, then totals.
        tabs.getChildTabViewAt(2).performClick();
        assertEquals("Deliver to dock 3", ((TextView) view.findViewById(R.id.ord_instrs_view)).getText().toString());
        tabs.getChildTabViewAt(1).performClick();
        assertTrue(((TextView) view.findViewById(R.id.ord_total_view)).getText().toString().startsWith("$"));
    }

    private OrderDetailNav openFromPush(String releaseId) throws Exception {
        // An Order push carrying the release id, delivered as a new intent; pause and resume
        // bracket newIntent as they would for an activity already on screen.
        PushPayload push = new PushPayload();
        push.setType(PushPayload.PushType.Order);
        push.setOrderId(releaseId);
        main.pause().newIntent(MainActivityIntents.buildPushNotificationIntent(push, app)).resume();
        return awaitDetail();
    }

    @Test
    public void pushedOrderTracksItsShipmentAndShowsSerials() throws Exception {
        startAsSalesperson();
        OrderDetailNav detail = openFromPush("S100072.001");
        assertEquals(3, ((TabWidget) detail.getView().findViewById(android.R.id.tabs)).getTabCount());   // + signature
        // The first line's dialog lists serial numbers and is dismissed so that later reads of the
        // newest dialog do not find it.
        assertTrue(lineNotes(detail, 0).contains("GWH-40T-558812"));
        latestDialog().dismiss();
        detail.getView().findViewById(R.id.track_button).performClick();
        // With a single shipment the track button opens the carrier link straight away as an
        // ACTION_VIEW intent, with no picker.
        Intent link = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://tracking.example/ups/1Z999AA10123456784", link.getDataString());

        // two shipments: the user picks one
        detail = openFromPush("S100083.001");
        detail.getView().findViewById(R.id.track_button).performClick();
        settle();
        AlertDialog picker = (AlertDialog) latestDialog();
        // Two shipments bring up a list with one row per shipment; clicking position 1 opens the
        // second shipment's link.
        assertEquals(2, picker.getListView().getCount());
        picker.getListView().performItemClick(null, 1, 1);
        assertEquals("https://tracking.example/route/7", shadowOf(main.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void orderLinesGoToTheCartAndToAGroup() throws Exception {
        startAsSalesperson();
        OrderDetailNav detail = openOrder("lm-7781");
        // Menu actions are driven by calling onOptionsItemSelected with a RoboMenuItem of the
        // item's id, without inflating a menu.
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_to_cart));
        await(() -> "The order's items were added to the cart.".equals(ShadowToast.getTextOfLatestToast()));
        // Four list rows give three cart entries, matching the three item numbers checked in the
        // group below.
        assertEquals(3, CartManager.getCartCount());

        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_to_group));
        // Adding to a group starts a picker for a result; the test answers it itself with a group
        // that has only an id and a name.
        Intent picker = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        ProductGroup group = new ProductGroup();
        group.setId("G501");
        group.setName("Shop restock");
        shadowOf(main.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("selected_group", group));
        await(() -> "The order's items were added to the group.".equals(ShadowToast.getTextOfLatestToast()));
        String items = groupItems("G501");
        // Each item shows as number x quantity followed by a space, so the trailing space keeps
        // 10001x20 from matching a longer quantity.
        assertTrue(items, items.contains("10001x20 ") && items.contains("10003x4 ") && items.contains("10032x2 "));
    }

    /**
     * Opens the send chooser, a dialog fragment tagged SEND_ORDER, and taps a row: the callers use
     * 0 for e-mail and 1 for print.
     */
    private void chooseSend(OrderDetailNav detail, int row) throws Exception {
        detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send));
        settle();
        DialogFragment chooser = (DialogFragment) main.get().getSupportFragmentManager().findFragmentByTag("SEND_ORDER");
        tap((ListView) chooser.getDialog().findViewById(R.id.list_view), row);
    }

    @Test
    public void bidIsEmailedAndPrinted() throws Exception {
        startAsSalesperson();
        SalespersonSettings settings = SettingsManager.loadSettings(app);   // as Settings leaves a printer
        // The printer is saved before the order opens, and the recorded print job must name P13.
        settings.setPrinterLocationId("B1");
        settings.setPrinterId("P13");
        SettingsManager.saveSettings(app, settings);
        // The order is opened from the bid list instead of the default order type.
        OrderDetailNav detail = openOrder("lm-q", OrderManager.OrderType.Bids);

        chooseSend(detail, 1);   // print
        await(() -> "The order was sent to the printer.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("P13", recorded("printJobs").get(0).get("printer").asText());

        chooseSend(detail, 0);   // e-mail
        // The e-mail choice makes EmailOrderFragment the current page, and its address field is
        // driven directly.
        EmailOrderFragment email = currentPage();
        EditText address = email.getView().findViewById(R.id.email_addr_input);
        address.setText("luis@lakeside");
        email.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_now));
        // The invalid address is refused only when sending, in a dialog whose text names it; await
        // waits for that dialog to appear.
        await(() -> latestDialog() != null && dialogText(latestDialog()).contains("Not a valid email address: luis@lakeside"));
        latestDialog().dismiss();

        // an address picked from the device's contacts (searched by name, then the contact's
        // detail) is added to the one typed, or replaces it
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        address.setText("luis@lakeside.example");
        email.getView().findViewById(R.id.people_button).performClick();
        // The people button starts PeopleActivity; launchNext turns that started intent into a
        // controller the test can drive.
        ActivityController<PeopleActivity> picker = launchNext(main.get(), PeopleActivity.class);
        PeopleActivity people = picker.get();
        ListView contacts = people.findViewById(R.id.list_view);
        await(() -> contacts.getAdapter().getCount() == 5);
        // Five rows: a letter header before each new initial, then the names in sort_key order, so
        // two headers and three names.
        assertEquals("A\nAnna Berg\nR\nRosa Diaz\nRoss Ng\n", rowsText(contacts));
        ((EditText) people.findViewById(R.id.search_text_input)).setText("ros");
        // A search for "ros" leaves one header and two names, so position 1 is the first name
        // under R.
        await(() -> contacts.getAdapter().getCount() == 3);
        contacts.performItemClick(null, 1, contacts.getAdapter().getItemId(1));   // Rosa Diaz
        // The detail list loads asynchronously, so the test waits for both the fragment tag and an
        // e-mail row before reading it.
        await(() -> people.getSupportFragmentManager().findFragmentByTag("people-det") != null
                && rowsText(people.findViewById(R.id.list_view)).contains("rosa@"));
        ListView detailRows = people.findViewById(R.id.list_view);
        // Each data row shows its value followed by its type label: data2 2 on a phone is Mobile,
        // and 1 and 2 on e-mails are Home and Work.
        assertTrue(rowsText(detailRows), rowsText(detailRows).endsWith("Phone\n555-0101\nMobile\nE-mail\n"
                + "rosa@home.example\nHome\nrdiaz@work.example\nWork\n"));
        // The last row is the work e-mail's label, and clicking it picks that address.
        int work = detailRows.getAdapter().getCount() - 1;
        detailRows.performItemClick(null, work, detailRows.getAdapter().getItemId(work));
        // The picker's result comes back to the main activity, which asks whether to add the
        // picked address or to replace the typed one.
        returnToMain(picker);
        settle();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("luis@lakeside.example, rdiaz@work.example", address.getText().toString());
        email.getView().findViewById(R.id.people_button).performClick();
        Intent second = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // The second pick skips the picker screen, and its result is fed in directly under the
        // people-email extra.
        shadowOf(main.get()).receiveResult(second, Activity.RESULT_OK, new Intent().putExtra("people-email", "pat@lakeside-mech.example"));
        settle();
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals("pat@lakeside-mech.example", address.getText().toString());

        email.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_now));
        await(() -> "The e-mail was sent.".equals(ShadowToast.getTextOfLatestToast()));
        // The recorded e-mail carries only the replacement address.
        assertEquals("pat@lakeside-mech.example", recorded("outbox").get(0).get("emailAddress").asText());
        settle();
        // An identity check: after sending, the same detail fragment opened earlier is current
        // again, not a new one.
        assertTrue(currentPage() == detail);
    }

    /** The device's contacts: the two tables the picker reads, queried with its own SQL. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * One in-memory database per provider instance, created in onCreate; create(null) gives a
         * database with no file behind it.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // The table names are what query() takes from the last segment of the URI.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                    + " photo_thumb_uri TEXT, sort_key TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, mimetype TEXT, data1 TEXT,"
                    + " data2 INTEGER, data3 TEXT)");
            // sort_key copies the display name, so ordering by it sorts the names alphabetically.
            for (String[] c : new String[][] {{"k1", "Rosa Diaz"}, {"k2", "Anna Berg"}, {"k3", "Ross Ng"}}) {
                db.execSQL("INSERT INTO contacts (lookup, display_name, sort_key) VALUES (?, ?, ?)",
                        new Object[] {c[0], c[1], c[1]});
            }
            // Rows link to contacts through lookup: the first contact has a phone and two e-mails,
            // the third one e-mail and the second none.
            Object[][] data = {
                    {"k1", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-0101", 2},
                    {"k1", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "rosa@home.example", 1},
                    {"k1", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "rdiaz@work.example", 2},
                    {"k3", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ross@example.org", 1}};
            for (Object[] row : data) {
                // data3 is never set, so every custom label column stays null.
                db.execSQL("INSERT INTO data (lookup, mimetype, data1, data2) VALUES (?, ?, ?, ?)", row);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI's last path segment names the table, so a URI ending in contacts or data
            // reads that table; projection, selection, arguments and sort order pass through
            // unchanged, with no grouping.
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // Only queries are served: no type is reported, insert returns null, and delete and
            // update report zero rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
