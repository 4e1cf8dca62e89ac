/*
 * Runs the app from MainActivity through the AppHarness helpers to check when the login session
 * holds and when it ends. The two licence tests differ only in startAs's last argument, 23 against
 * 25, and a pause and resume of main triggers the check. A null customer leaves the session to be
 * completed in CustomerSearchActivity, which is launched from main and returns to it. loginScreen
 * waits for LoginActivity and returns its message dialog, and search types keywords and fires the
 * keyboard search.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.welviro.oetouch.AppHarness;
import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.SessionManager;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.provider.ProviderContract;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.ViewIds;
import com.welviro.sdk.ui.LoginActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The session from the program's start, behind the licence check: its 24-hour freshness, the
 * customer and ship-to choice that completes it, logout and the inactivity timeout.
 */
public class SessionTest extends AppHarness {

    @Test
    public void licenceCheckedWithinADayHolds() throws Exception {
        // At 23 the session counts as fresh, so resuming starts no other activity and the user
        // stays logged in.
        startAs("jsmith", "counter42", "C1001", 23);
        main.pause().resume();
        settle();
        assertNull(shadowOf(main.get()).getNextStartedActivity());
        assertTrue(NovoUser.isLoggedIn());
    }

    @Test
    public void licenceOlderThanADayIsCheckedAgainAndRefused() throws Exception {
        // At 25 resuming checks again; the refusal logs the user out and leaves no cached NovoUser
        // behind.
        startAs("jsmith", "counter42", "C1001", 25);
        main.pause().resume();
        String refusal = message(loginScreen());
        assertTrue(refusal, refusal.startsWith("No licence seat is available"));
        assertFalse(NovoUser.isLoggedIn());
        assertNull(NovoSdk.getSessionManager().readCachedObject(NovoUser.class));
    }

    @Test
    public void salespersonPicksACustomer() throws Exception {
        // With no customer the session is incomplete, so main goes on to start
        // CustomerSearchActivity.
        startAs("jsmith", "counter42", null);
        deliverToMain();
        ActivityController<CustomerSearchActivity> picker = launchNext(main.get(), CustomerSearchActivity.class);
        CustomerSearchActivity screen = picker.get();
        // Before any search, the list area shows the no-customers message.
        assertTrue(screenText(screen.findViewById(R.id.content_host)).contains(app.getString(R.string.no_customers_found)));

        search(screen, "no such customer");
        assertTrue(screenText(screen.findViewById(R.id.content_host)).contains(app.getString(R.string.no_customers_found)));
        // A camera scan of the customer's number is searched like typed keywords.
        screen.findViewById(R.id.scan_button).performClick();
        scan(screen, "C3001");
        ListView list = screen.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(screenText(list).contains("Ortega Plumbing & Heating - Fridley"));

        shadowOf(list).performItemClick(0);
        returnToMain(picker);
        // The ship-to is set after returning to main, so await polls until both its id and its
        // object are present.
        await(() -> "C3001".equals(SessionManager.getShipToId()) && SessionManager.getShipTo() != null);
        assertEquals("C3001", SessionManager.getShipTo().getCustomerId());
        assertTrue(currentPage() instanceof HomePage);
    }

    @Test
    public void customerWithSeveralShipTosPicksOne() throws Exception {
        startAs("dana", "lakeside1", null);
        deliverToMain();
        ActivityController<CustomerSearchActivity> picker = launchNext(main.get(), CustomerSearchActivity.class);
        ListView list = picker.get().findViewById(R.id.list_view);
        // For this user the list already holds three ship-tos without a search.
        assertEquals(3, list.getAdapter().getCount());

        assertTrue(screenText(list).contains("Lakeside Mechanical - Harbor View Job"));

        // The item is read before the click so that the stored ship-to id can be compared with the
        // one chosen.
        Customer chosen = (Customer) list.getItemAtPosition(1);
        shadowOf(list).performItemClick(1);
        returnToMain(picker);
        await(() -> SessionManager.getShipTo() != null);
        assertEquals(chosen.getCustomerId(), SessionManager.getShipToId());
    }

    @Test
    public void logoutAsksThenClosesTheSession() throws Exception {
        startAsSalesperson();
        openFromDrawer(PageId.Logout);
        deliverToMain();
        AlertDialog ask = nextMessage(null);
        assertEquals(app.getString(R.string.msg_confirm_logout), message(ask));
        // Confirming ends the session: the login and ship-to are cleared and LoginActivity is
        // started.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitStart(main.get());
        LoginActivity login = launchNext(main.get(), LoginActivity.class).get();
        settle();
        assertFalse(NovoUser.isLoggedIn());
        assertNull(SessionManager.getShipToId());
        // the login screen remembers who signed in
        assertEquals("jsmith", ((EditText) login.findViewById(ViewIds.username_input)).getText().toString());
    }

    @Test
    public void inactivityBeyondTheTimeoutLogsOut() throws Exception {
        // jsmith's session times out after 8 hours; the app was last used 9 hours ago.
        seedLogin("jsmith", "counter42", "C1001", 1);
        // The last interaction is written nine hours back before MainActivity is built, so the
        // app's first check already sees the old time.
        ContentValues idle = new ContentValues();
        idle.put("last_interaction", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(9));
        app.getContentResolver().update(ProviderContract.SessionSettingsContract.contentUri, idle, null, null);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        awaitStart(main.get());
        deliverToMain();
        assertEquals(app.getString(R.string.msg_session_timeout), message(loginScreen()));
        assertFalse(NovoUser.isLoggedIn());
    }

    /** The login screen the app went back to, and the message it shows. */
    private AlertDialog loginScreen() throws Exception {
        // Waits for main to start its next activity, launches it as LoginActivity, and returns the
        // dialog found by nextMessage.
        awaitStart(main.get());
        launchNext(main.get(), LoginActivity.class);
        return nextMessage(null);
    }

    private static void search(CustomerSearchActivity screen, String keywords) throws Exception {
        EditText input = screen.findViewById(R.id.search_text_input);
        input.setText(keywords);
        // Fires the keyboard's search action as pressing Search would; settle lets the results
        // reach the list before the caller reads it.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }
}
