/*
 * Drives the account area's pages through MainActivity after a login, as a user would. It taps the
 * rows of the ListViews the pages show, then asserts on the page that follows, the intents
 * started, the settings kept and the server's answers. The AppHarness helpers (open, tapRow,
 * rowsText, await, settle, back) move between pages and wait for asynchronous loads. The rows
 * expected come from the test server's data for each login, so each test signs in first.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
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
import com.welviro.oetouch.util.InputUtils;
import com.welviro.sdk.security.FingerprintHelper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowResolveInfo;

/** The account area's pages, each reached from the program's start with a seeded session. */
public class AccountPagesTest extends AppHarness {

    /** The account menu's profile row. */
    private ListView openProfile() throws Exception {
        // Opens the account menu and taps its profile row. It returns the list of the profile
        // page, which uses the same view id as the menu.
        tapRow(open(PageId.Account, AccountMenuFragment.class).getView().findViewById(R.id.list_view), "My Profile");
        return currentPage().getView().findViewById(R.id.list_view);
    }

    @Test
    public void accountMenuOpensProfileOrdersArInquiryAndLogsOut() throws Exception {
        startAsSalesperson();
        ListView list = open(PageId.Account, AccountMenuFragment.class).getView().findViewById(R.id.list_view);
        // rowsText joins every row's text, section headers included, with newlines, so the whole
        // menu and its order are checked at once.
        assertEquals("Profile\nMy Profile\nLog Out\nAccount Review\nBids\nOpen Orders\nInvoices\nAR Inquiry\n", rowsText(list));
        tapRow(list, "My Profile");
        assertTrue(currentPage() instanceof ProfileFragment);
        // each order type lists the ship-to's orders of that type from the server
        for (String[] type : new String[][] {{"Bids", "S100097"}, {"Open Orders", "S100091"},
                {"Invoices", "S100040 S100072"}}) {
            // Each order type is reached from the menu, so the previous page is popped first.
            back();
            tapRow(list, type[0]);
            assertTrue(currentPage() instanceof OrderSearchFragment);
            assertEquals(type[0], main.get().getSupportActionBar().getTitle());
            ListView orders = currentPage().getView().findViewById(R.id.list_view);
            // Orders arrive from the server asynchronously, so the list is awaited before its ids
            // are compared; the ids in the expected string are separated by spaces.
            await(() -> orders.getCount() > 0);
            assertEquals(type[1], OrderSteps.ids(orders));
        }
        back();
        tapRow(list, "AR Inquiry");
        assertTrue(currentPage() instanceof ArInquiryPage);

        back();
        tapRow(list, "Log Out");
        // The logout tap raises a confirmation dialog, and its message must be the logout prompt.
        AlertDialog ask = nextMessage(null);
        assertEquals(app.getString(R.string.msg_confirm_logout), message(ask));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming returns the activity to its start, and the session's ship-to id is then null.
        awaitStart(main.get());
        assertNull(SessionManager.getShipToId());
    }

    @Test
    public void accountMenuRowsFollowTheUsersFlags() throws Exception {
        // With this login's flags the menu has no Invoices row, while AR Inquiry still opens.
        startAs("mlopez", "inside77", "C2001");
        ListView list = open(PageId.Account, AccountMenuFragment.class).getView().findViewById(R.id.list_view);
        assertEquals("Profile\nMy Profile\nLog Out\nAccount Review\nBids\nOpen Orders\nAR Inquiry\n", rowsText(list));
        tapRow(list, "AR Inquiry");
        assertTrue(currentPage() instanceof ArInquiryPage);
    }

    @Test
    public void settingsAreKeptAndReadBackByTheirUsers() throws Exception {
        startAsSalesperson();
        ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).setIsHardwareDetected(true);
        View page = open(PageId.Settings, SettingsFragment.class).getView();
        Spinner locations = page.findViewById(R.id.loc_picker);
        Spinner printers = page.findViewById(R.id.printer_picker);
        // Locations load from the server; the printer picker stays disabled until a location is
        // chosen.
        await(() -> locations.getAdapter().getCount() == 4);
        assertFalse(printers.isEnabled());

        locations.setSelection(1);
        // Choosing the second location loads its three printers and enables the printer picker.
        await(() -> printers.getAdapter().getCount() == 3);
        assertTrue(printers.isEnabled());
        printers.setSelection(2);
        settle();
        // Each click toggles one switch from its starting state. The settings read back below
        // expect hide pricing, scan as description, all caps and fingerprint login to be on.
        for (int id : new int[] {R.id.price_switch, R.id.scan_switch, R.id.caps_switch, R.id.fingerprint_switch}) {
            page.findViewById(id).performClick();
        }

        // The settings are read from storage rather than from the page, so this checks what was
        // kept.
        SalespersonSettings kept = SettingsManager.loadSettings(app);
        assertTrue(kept.isHidePricing() && kept.isScanAsDescription() && kept.isAllCapsText());
        assertFalse(kept.isPromptForFollowup() || kept.isDisplayItemComments());
        assertEquals("B1", kept.getPrinterLocationId());
        assertEquals("P13", kept.getPrinterId());
        assertTrue(FingerprintHelper.isFingerprintLoginEnabled(app));
        EditText input = new EditText(app);
        // configureInputs applies the kept all-caps setting to a new EditText, so the typed "abc"
        // reads back as "ABC".
        InputUtils.configureInputs(app, input);
        input.setText("abc");
        assertEquals("ABC", input.getText().toString());

        // A location that prints with Eclipse forms locks the printer and drops the kept one.
        locations.setSelection(2);
        // The kept printer is cleared asynchronously, so the test waits until it is no longer P13
        // and does not race the save.
        await(() -> !"P13".equals(SettingsManager.loadSettings(app).getPrinterId()));
        assertFalse(printers.isEnabled());
        assertTrue(screenText(printers).contains(app.getString(R.string.hint_ecl_forms)));

        // The page is left and reopened, so it is rebuilt from the kept settings; its switches and
        // location picker must show them.
        main.get().onBackPressed();
        page = open(PageId.Settings, SettingsFragment.class).getView();
        assertTrue(((SwitchCompat) page.findViewById(R.id.price_switch)).isChecked());
        assertFalse(((SwitchCompat) page.findViewById(R.id.followup_switch)).isChecked());
        // The location selection returns only after the locations reload, so it is awaited.
        await(() -> ((Spinner) currentPage().getView().findViewById(R.id.loc_picker)).getSelectedItemPosition() == 2);
    }

    @Test
    public void helpOpensServerPagesFeedbackAndNonstockRequest() throws Exception {
        startAsSalesperson();
        ListView list = open(PageId.Help, HelpFragment.class).getView().findViewById(R.id.list_view);
        // The rows under Documents come from the server, so the list is awaited until one of them
        // appears.
        await(() -> rowsText(list).contains("Ordering"));
        // (?s) lets . match newlines, and the escaped dot keeps the version row literal.
        assertTrue(rowsText(list).matches("(?s)Help\nContact Us\nFAQ\nScanners\nVersion 1\\.0\nFeedback\nSend Feedback\n"
                + "Non-stock Request\nDocuments\nAccount Review\nOrdering\nProduct Groups\n"));

        tapRow(list, "Product Groups");
        HelpPageFragment help = currentPage();
        WebView web = (WebView) help.getView();
        // The WebView only records the URL and headers it was asked to load, so fetch requests
        // them itself to check the server's page.
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders())
                .contains("<h2>Product groups</h2>"));
        back();
        tapRow(list, "Contact Us");
        web = (WebView) currentPage().getView();
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders())
                .contains("<h2>Contact us</h2>"));
        back();

        tapRow(list, "Send Feedback");
        // Feedback starts an ACTION_SEND intent. Its text must carry the user's name, e-mail and
        // customer id.
        Intent mail = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("app-support@acme-supply.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Name: Jordan Smith\nE-mail: jsmith@acme-supply.example\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Customer ID: C1000"));

        tapRow(list, "Non-stock Request");
        View request = currentPage().getView();
        ((EditText) request.findViewById(R.id.desc_input)).setText("2 in. brass ball valve, lead free");
        // Adding the request puts one item in the cart and returns to the help page, which is
        // awaited before the cart is counted.
        request.findViewById(R.id.add_button).performClick();
        await(() -> currentPage() instanceof HelpFragment);
        assertEquals(1, CartManager.getCartCount());
    }

    /** What the data server answers a GET of the url with the headers. */
    private static String fetch(String url, Map<String, String> headers) throws Exception {
        // Every header the WebView was given is set before connecting. getInputStream sends the
        // GET and throws IOException for an error status, which fails the test.
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            http.setRequestProperty(header.getKey(), header.getValue());
        }
        try (InputStream in = http.getInputStream()) {
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void videosListTheServersVideosWithTheirDetails() throws Exception {
        startAsSalesperson();
        ListView list = open(PageId.Videos, VideoListFragment.class).getView().findViewById(R.id.list_view);
        // Three videos load from the server, and each one shows its title row followed by its
        // duration.
        await(() -> list.getAdapter().getCount() == 3);
        assertTrue(rowsText(list), rowsText(list).startsWith("Placing your first order\n3:12\nWorking with product groups\n2:05\n"));
        // Tapping a video starts an ACTION_VIEW intent for its video id instead of playing it in
        // the app.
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
        ScannerConfigFragment page = currentPage();
        ListView list = page.getView().findViewById(R.id.list_view);
        assertTrue(list.isShown());
        assertEquals("Scanners\nNo scanner connected\nConfiguration\nReset Scanner\n", rowsText(list));
        // Row 3's view is built directly from the adapter to reach the reset button inside it,
        // which tapping the row would not press.
        View manage = list.getAdapter().getView(3, null, list);
        manage.findViewById(R.id.reset_scanner_btn).performClick();
        settle();
        assertTrue(currentPage() instanceof ScannerResetPage);
        assertTrue(screenText(currentPage().getView()).contains("hold its power button"));
    }

    @Test
    public void profileShowsTheAccountAndOpensContactsToCallMailAndSave() throws Exception {
        startAsSalesperson();
        // An activity is registered for ACTION_DIAL so that a dial intent resolves on the test
        // device.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL),
                ShadowResolveInfo.newResolveInfo("Dialer", "dialer", "Dialer"));
        ListView list = openProfile();
        // The contacts load after the account rows, so the list is awaited until a contact
        // appears.
        await(() -> rowsText(list).contains("Amy Cho"));
        String shown = rowsText(list);
        // The pattern fixes the order of the sections, and .* skips the address lines between
        // them.
        assertTrue(shown, shown.matches("(?s)User\nJordan Smith\nShip-To\nLakeside Mechanical - Shop\n.*"
                + "612-555-0141\nshop@lakeside-mech.example\nInside salesperson\nMaria Lopez\nOutside salesperson\nJordan Smith\n"
                + "Bill-To\nLakeside Mechanical\n.*612-555-0140\nap@lakeside-mech.example\n.*Contacts\n.*Luis Romero\n.*"));

        tapRow(list, "Luis Romero");
        ListView detail = currentPage().getView().findViewById(R.id.list_view);
        assertEquals("Name\nLuis Romero\nProject Manager\nAddress\n1200 Lakeside Pkwy\nMinneapolis, MN  55401\n"
                + "Phones\n612-555-0146\nMobile\nE-mail\nlromero@lakeside-mech.example\nWork\n", rowsText(detail));
        // tapRow finds a row by part of its text. The phone row starts a tel: intent, and the
        // e-mail row starts one that carries the address.
        tapRow(detail, "612-555-0146");
        assertEquals("tel:612-555-0146", shadowOf(main.get()).getNextStartedActivity().getDataString());
        tapRow(detail, "lromero@");
        assertEquals("lromero@lakeside-mech.example",
                shadowOf(main.get()).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The add-contact menu item passes the contact to the system's contacts insert activity
        // with its name.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menu_add_contact));
        Intent save = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, save.getAction());
        assertEquals("Luis Romero", save.getStringExtra(ContactsContract.Intents.Insert.NAME));

        back();
        // For this login, the change-customer menu starts the customer search with no list of
        // ship-to addresses.
        assertTrue(shadowOf(main.get()).clickMenuItem(R.id.menu_change_cust));
        Intent pick = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CustomerSearchActivity.class.getName(), pick.getComponent().getClassName());
        assertFalse(pick.hasExtra("cust_search.ship_addrs"));
    }

    @Test
    public void profileOfACustomerChangesTheShipTo() throws Exception {
        // For this customer login the profile has no Contacts section, and its ship-to row starts
        // the customer search.
        startAs("dana", "lakeside1", "C1002");
        ListView list = openProfile();
        settle();
        assertFalse(rowsText(list).contains("Contacts"));
        tapRow(list, "Harbor View Job");
        Intent pick = shadowOf(main.get()).getNextStartedActivity();
        // The search receives the three ship-to addresses, with the current ship-to selected.
        assertEquals(3, pick.getParcelableArrayListExtra("cust_search.ship_addrs").size());
        assertEquals("C1002", pick.getStringExtra("cust_search.sel_ship_addr"));
    }
}
