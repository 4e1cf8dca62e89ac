package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.ui.people.PeopleActivity;
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.security.FingerprintHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/** The account area's pages, each reached from the program's start with a seeded session. */
public class AccountPagesTest extends AppHarness {

    /** Opens a drawer page by tapping its drawer row. */
    private <T extends PageFragment> T open(PageId id, Class<? extends PageFragment> page) throws Exception {
        T opened = openFromDrawer(id);
        assertTrue(page.isInstance(opened));
        return opened;
    }

    /** The account menu's profile row. */
    private ListView openProfile() throws Exception {
        tapRow(open(PageId.Account, AccountMenuFragment.class).getView().findViewById(R.id.list_view), "My Profile");
        settle();
        return currentPage().getView().findViewById(R.id.list_view);
    }

    /** Taps the first row of the list that shows the text. */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (screenText(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        fail("no row shows " + text + " in\n" + screenText(list));
    }

    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.append(screenText(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    @Test
    public void accountMenuOpensProfileOrdersArInquiryAndLogsOut() throws Exception {
        startAsSalesperson();
        ListView list = open(PageId.Account, AccountMenuFragment.class).getView().findViewById(R.id.list_view);
        assertEquals("Profile\nMy Profile\nLog Out\nAccount Review\nBids\nOpen Orders\nInvoices\nAR Inquiry\n", rows(list));
        tapRow(list, "My Profile");
        settle();
        assertTrue(currentPage() instanceof ProfileFragment);
        for (String type : new String[] {"Bids", "Open Orders", "Invoices"}) {
            main.get().onBackPressed();
            settle();
            tapRow(list, type);
            settle();
            assertTrue(currentPage() instanceof OrderSearchFragment);
            assertEquals(type, main.get().getSupportActionBar().getTitle());
        }
        main.get().onBackPressed();
        settle();
        tapRow(list, "AR Inquiry");
        settle();
        assertTrue(currentPage() instanceof ArInquiryPage);

        main.get().onBackPressed();
        settle();
        tapRow(list, "Log Out");
        AlertDialog ask = nextMessage(null);
        assertEquals(app.getString(R.string.msg_confirm_logout), message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStart(main.get());
        assertNull(SessionManager.getShipToId());
    }

    @Test
    public void accountMenuRowsFollowTheUsersFlags() throws Exception {
        startAs("mlopez", "inside77", "C2001");
        ListView list = open(PageId.Account, AccountMenuFragment.class).getView().findViewById(R.id.list_view);
        assertEquals("Profile\nMy Profile\nLog Out\nAccount Review\nBids\nOpen Orders\nAR Inquiry\n", rows(list));
        tapRow(list, "AR Inquiry");
        settle();
        assertTrue(currentPage() instanceof ArInquiryPage);
    }

    @Test
    public void settingsAreKeptAndReadBackByTheirUsers() throws Exception {
        startAsSalesperson();
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        View page = open(PageId.Settings, SettingsFragment.class).getView();
        Spinner locations = page.findViewById(R.id.loc_picker);
        Spinner printers = page.findViewById(R.id.printer_picker);
        await(() -> locations.getAdapter().getCount() == 4);
        assertFalse(printers.isEnabled());

        locations.setSelection(1);
        await(() -> printers.getAdapter().getCount() == 3);
        assertTrue(printers.isEnabled());
        printers.setSelection(2);
        settle();
        for (int id : new int[] {R.id.price_switch, R.id.scan_switch, R.id.caps_switch, R.id.fingerprint_switch}) {
            page.findViewById(id).performClick();
        }

        SalespersonSettings kept = SettingsManager.loadSettings(app);
        assertTrue(kept.isHidePricing() && kept.isScanAsDescription() && kept.isAllCapsText());
        assertFalse(kept.isPromptForFollowup() || kept.isDisplayItemComments());
        assertEquals("B1", kept.getPrinterLocationId());
        assertEquals("P13", kept.getPrinterId());
        assertTrue(FingerprintHelper.isFingerprintLoginEnabled(app));
        EditText input = new EditText(app);
        InputUtils.configureInputs(app, input);
        input.setText("abc");
        assertEquals("ABC", input.getText().toString());

        // A location that prints with Eclipse forms locks the printer and drops the kept one.
        locations.setSelection(2);
        await(() -> !"P13".equals(SettingsManager.loadSettings(app).getPrinterId()));
        assertFalse(printers.isEnabled());
        assertTrue(screenText(printers).contains(app.getString(R.string.hint_ecl_forms)));

        main.get().onBackPressed();
        page = open(PageId.Settings, SettingsFragment.class).getView();
        assertTrue(((SwitchCompat) page.findViewById(R.id.price_switch)).isChecked());
        assertFalse(((SwitchCompat) page.findViewById(R.id.followup_switch)).isChecked());
        await(() -> ((Spinner) currentPage().getView().findViewById(R.id.loc_picker)).getSelectedItemPosition() == 2);
    }

    @Test
    public void helpOpensServerPagesFeedbackAndNonstockRequest() throws Exception {
        startAsSalesperson();
        ListView list = open(PageId.Help, HelpFragment.class).getView().findViewById(R.id.list_view);
        await(() -> rows(list).contains("Ordering"));
        assertTrue(rows(list).matches("(?s)Help\nContact Us\nFAQ\nScanners\nVersion \\S+\nFeedback\nSend Feedback\n"
                + "Non-stock Request\nDocuments\nAccount Review\nOrdering\nProduct Groups\n"));

        tapRow(list, "Product Groups");
        settle();
        HelpPageFragment help = currentPage();
        WebView web = (WebView) help.getView();
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders())
                .contains("<h2>Product groups</h2>"));
        main.get().onBackPressed();
        settle();
        tapRow(list, "Contact Us");
        settle();
        web = (WebView) currentPage().getView();
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders())
                .contains("<h2>Contact us</h2>"));
        main.get().onBackPressed();
        settle();

        tapRow(list, "Send Feedback");
        Intent mail = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("app-support@acme-supply.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Customer ID: C1000"));

        tapRow(list, "Non-stock Request");
        settle();
        View request = currentPage().getView();
        ((EditText) request.findViewById(R.id.desc_input)).setText("2 in. brass ball valve, lead free");
        request.findViewById(R.id.add_button).performClick();
        await(() -> currentPage() instanceof HelpFragment);
        assertEquals(1, CartManager.getCartCount());
    }

    /** What the data server answers a GET of the url with the headers. */
    private static String fetch(String url, Map<String, String> headers) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            http.setRequestProperty(header.getKey(), header.getValue());
        }
        try (InputStream in = http.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void videosListTheServersVideosWithTheirDetails() throws Exception {
        startAsSalesperson();
        ListView list = open(PageId.Videos, VideoListFragment.class).getView().findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 3);
        assertTrue(rows(list), rows(list).startsWith("Placing your first order\n3:12\nWorking with product groups\n2:05\n"));
        tapRow(list, "Scanning barcodes");
        Intent video = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("vnd.youtube:oetScan0003", video.getDataString());
    }

    @Test
    public void scannerSetupShowsTheServiceWithNoScannerAndOpensTheResetPage() throws Exception {
        startAsSalesperson();
        ListView help = open(PageId.Help, HelpFragment.class).getView().findViewById(R.id.list_view);
        tapRow(help, "Scanners");
        settle();
        ScannerConfigFragment page = currentPage();
        ListView list = page.getView().findViewById(R.id.list_view);
        assertTrue(list.isShown());
        assertEquals("Scanners\nNo scanner connected\nConfiguration\nReset Scanner\n", rows(list));
        View manage = list.getAdapter().getView(3, null, list);
        manage.findViewById(R.id.reset_scanner_btn).performClick();
        settle();
        assertTrue(currentPage() instanceof ScannerResetPage);
        assertTrue(screenText(currentPage().getView()).contains("hold its power button"));
    }

    @Test
    public void profileShowsTheAccountAndOpensContactsToCallMailAndSave() throws Exception {
        startAsSalesperson();
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);
        ListView list = openProfile();
        await(() -> rows(list).contains("Amy Cho"));
        String shown = rows(list);
        assertTrue(shown, shown.matches("(?s)User\nDana Whitfield\nShip-To\nLakeside Mechanical - Shop\n.*"
                + "612-555-0141\nshop@lakeside-mech.example\nInside salesperson\nMaria Lopez\nOutside salesperson\nJordan Smith\n"
                + "Bill-To\nLakeside Mechanical\n.*612-555-0140\nap@lakeside-mech.example\n.*Contacts\n.*Luis Romero\n.*"));

        tapRow(list, "Luis Romero");
        settle();
        ListView detail = currentPage().getView().findViewById(R.id.list_view);
        assertEquals("Name\nLuis Romero\nProject Manager\nAddress\n1200 Lakeside Pkwy\nMinneapolis, MN  55401\n"
                + "Phones\n612-555-0146\nMobile\nE-mail\nlromero@lakeside-mech.example\nWork\n", rows(detail));
        tapRow(detail, "612-555-0146");
        assertEquals("tel:612-555-0146", shadowOf(main.get()).getNextStartedActivity().getDataString());
        tapRow(detail, "lromero@");
        assertEquals("lromero@lakeside-mech.example",
                shadowOf(main.get()).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menu_add_contact));
        Intent save = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, save.getAction());
        assertEquals("Luis Romero", save.getStringExtra(ContactsContract.Intents.Insert.NAME));

        main.get().onBackPressed();
        settle();
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menu_change_cust));
        Intent pick = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CustomerSearchActivity.class.getName(), pick.getComponent().getClassName());
        assertFalse(pick.hasExtra("cust_search.ship_addrs"));
    }

    @Test
    public void profileOfACustomerChangesTheShipTo() throws Exception {
        startAs("dana", "lakeside1", "C1002");
        ListView list = openProfile();
        settle();
        assertFalse(rows(list).contains("Contacts"));
        tapRow(list, "Harbor View Job");
        Intent pick = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(3, pick.getParcelableArrayListExtra("cust_search.ship_addrs").size());
        assertEquals("C1002", pick.getStringExtra("cust_search.sel_ship_addr"));
    }

    @Test
    public void orderEmailPicksAnAddressFromTheDevicesContacts() throws Exception {
        startAsSalesperson();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions("android.permission.READ_CONTACTS");
        EmailOrderFragment email = new EmailOrderFragment();
        email.setOrderId("S100040");
        main.get().getNavigator().pushPage(email);
        settle();
        email.getView().findViewById(R.id.people_button).performClick();
        ActivityController<PeopleActivity> picker = launchNext(main.get(), PeopleActivity.class);
        PeopleActivity people = picker.get();
        ListView list = people.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 5);
        assertEquals("A\nAnna Berg\nR\nRosa Diaz\nRoss Ng\n", rows(list));

        ((EditText) people.findViewById(R.id.search_text_input)).setText("ros");
        await(() -> list.getAdapter().getCount() == 3);
        tapRow(list, "Rosa Diaz");
        await(() -> people.getSupportFragmentManager().findFragmentByTag("people-det") != null
                && rows(people.findViewById(R.id.list_view)).contains("rosa@"));
        ListView detail = people.findViewById(R.id.list_view);
        assertTrue(rows(detail), rows(detail).endsWith("Phone\n555-0101\nMobile\nE-mail\nrosa@home.example\nHome\n"
                + "rdiaz@work.example\nWork\n"));
        tapRow(detail, "rdiaz@work.example");
        assertEquals(Activity.RESULT_OK, shadowOf(people).getResultCode());
        returnToMain(picker);
        settle();
        assertEquals("rdiaz@work.example", ((EditText) email.getView().findViewById(R.id.email_addr_input)).getText().toString());
    }

    /** The device's contacts: the two tables the picker reads, queried with its own SQL. */
    public static class DeviceContacts extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT,"
                    + " photo_thumb_uri TEXT, sort_key TEXT)");
            db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, lookup TEXT, mimetype TEXT, data1 TEXT,"
                    + " data2 INTEGER, data3 TEXT)");
            for (String[] c : new String[][] {{"k1", "Rosa Diaz"}, {"k2", "Anna Berg"}, {"k3", "Ross Ng"}}) {
                db.execSQL("INSERT INTO contacts (lookup, display_name, sort_key) VALUES (?, ?, ?)",
                        new Object[] {c[0], c[1], c[1]});
            }
            Object[][] data = {
                    {"k1", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-0101", 2},
                    {"k1", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "rosa@home.example", 1},
                    {"k1", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "rdiaz@work.example", 2},
                    {"k3", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "ross@example.org", 1}};
            for (Object[] row : data) {
                db.execSQL("INSERT INTO data (lookup, mimetype, data1, data2) VALUES (?, ?, ?, ?)", row);
            }
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(uri.getLastPathSegment(), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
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
