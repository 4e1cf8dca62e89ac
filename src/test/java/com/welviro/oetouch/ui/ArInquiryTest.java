/*
 * Drives the AR inquiry under Robolectric. openInquiry logs in as the salesperson and walks the
 * account menu to the inquiry page, and the tests then read its ship-to and bill-to lists.
 * invoicesOf links each summary list to its invoice page by checking that the invoice balances add
 * up to the summary's balance row, so every invoice check also checks that total. billToAsOf
 * switches to the second tab and sets the as-of date through the options menu's date picker. Both
 * helpers read views from whatever page is current, so they must run while the inquiry is showing.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.ui.navigation.PageId;
import com.welviro.oetouch.util.DateFormatter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The AR inquiry and its invoices, from the program's start, for the salesperson's ship-to C1001;
 * the tabs run on the framework's TabHost, as in the order tests.
 */
@Config(shadows = {OrderSteps.FrameworkTabHost.class, OrderSteps.FrameworkTabSpec.class})
public class ArInquiryTest extends PadsHarness {

    // Strips dollar signs and commas before parsing, so "$1,234.50" becomes 1234.50. Any other
    // character left behind, such as a parenthesis, makes the BigDecimal constructor throw.
    private static BigDecimal amount(View row, int id) {
        return new BigDecimal(((TextView) row.findViewById(id)).getText().toString().replaceAll("[$,]", ""));
    }

    // Builds each row with a null convertView, so every adapter position is built, including rows
    // the ListView has not laid out. The views are detached and are only good for reading.
    private static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    /** Opens the invoices of the list's balances row; checks they add up to its balance. */
    private List<View> invoicesOf(ListView summary) throws Exception {
        // The balance is read before the tap, while the summary is still the current page. The tap
        // replaces that page.
        BigDecimal balance = amount(rows(summary).get(1), R.id.balance_view);
        tap(summary, 1);
        ArInvoiceFragment invoices = currentPage();
        List<View> rows = rows((ListView) invoices.getView().findViewById(R.id.list_view));
        BigDecimal sum = BigDecimal.ZERO;
        for (View row : rows) {
            sum = sum.add(amount(row, R.id.balance_view));
        }
        // BigDecimal.equals also compares scale. Amounts shown as "10.00" summed together give
        // 10.00 and match, but a summary shown with a different number of decimals would fail even
        // if the value were equal.
        assertEquals(balance, sum);
        return rows;
    }

    private static String texts(List<View> rows) {
        StringBuilder out = new StringBuilder();
        for (View row : rows) {
            out.append(screenText(row));
        }
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private <V extends View> V view(int id) {
        // The id is looked up on the page current at the time of the call. A view fetched before a
        // navigation belongs to the old page.
        return (V) currentPage().getView().findViewById(id);
    }

    /** The account menu's last row. */
    private void openInquiry() throws Exception {
        startAsSalesperson();
        open(PageId.Account, AccountMenuFragment.class);
        // The text check makes sure the last menu row really is the inquiry before tapping it, so
        // a reordered menu fails here rather than opening another page.
        int last = list().getCount() - 1;
        assertEquals("AR Inquiry\n", screenText(row(last)));
        tapRow(last);
        assertTrue(currentPage() instanceof ArInquiryPage);
    }

    @Test
    public void showsBalancesByTabAndDateAndOpensInvoicesAndTheirOrders() throws Exception {
        openInquiry();
        String sections = rowsText(view(R.id.st_list_view));
        assertTrue(sections, sections.startsWith("Balances\n") && sections.contains("Open Orders\n")
                && sections.contains("Credit\nCredit limit\n$50,000.00\nAvailable credit\n"));

        // the ship-to's invoices: release, ship date, customer, PO, total, balance and age
        List<View> invoices = invoicesOf(view(R.id.st_list_view));
        // The first row begins with its age badge, "30", followed by the release id.
        assertEquals(2, invoices.size());
        String first = screenText(invoices.get(0));
        assertTrue(first, first.startsWith("30\nS100072.001\nShip date: "));
        assertTrue(first, first.contains("Lakeside Mechanical - Shop\nPO: LM-7702\nTotal\n$"));
        tapRow(0);
        assertTrue(currentPage() instanceof OrderDetailNav);
        assertTrue(screenText(currentPage().getView()).contains("S100072"));
        // The first back leaves the order detail and the second leaves the invoice list, returning
        // to the inquiry and its tabs.
        back();
        back();

        // the bill-to, which takes in the account's other ship-tos, as of sixty days ago
        billToAsOf(-60);
        // Going by the ages in the later test, S100072 is 44 days old today. Sixty days ago it did
        // not exist yet, so only the other ship-tos' older releases appear.
        String old = texts(invoicesOf(view(R.id.bt_list_view)));
        assertTrue(old, old.contains("S100040.001") && old.contains("S100055.001") && !old.contains("S100072.001"));
        assertTrue(old, old.contains("Lakeside Mechanical - Elm St Remodel"));
    }

    /** The Bill-To tab, with the as-of date picked that many days from today. */
    private void billToAsOf(int days) throws Exception {
        ((TabHost) view(R.id.tab_view)).setCurrentTab(1);
        settle();
        assertEquals(View.GONE, view(R.id.st_list_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.bt_list_view).getVisibility());
        // Calendar.getInstance uses the default time zone. add() rolls the month and year over, so
        // Jan 10 minus 60 days lands in November of the previous year.
        Calendar asOf = Calendar.getInstance();
        asOf.add(Calendar.DAY_OF_MONTH, days);
        clickMenu(R.id.menu_asof_date);
        DatePickerDialog picker = (DatePickerDialog) latestDialog();
        // Calendar.MONTH and DatePickerDialog both count months from zero, so the month passes
        // through unchanged.
        picker.updateDate(asOf.get(Calendar.YEAR), asOf.get(Calendar.MONTH), asOf.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Formatting the same Date with DateFormatter keeps the expected menu title in step with
        // the app's own date format.
        assertEquals(DateFormatter.format(asOf.getTime()),
                shadowOf(main.get()).getOptionsMenu().findItem(R.id.menu_asof_date).getTitle().toString());
    }

    @Test
    public void ageBadgesNameTheAgeAndLightenTheTextOfTheOldest() throws Exception {
        openInquiry();
        billToAsOf(20);
        StringBuilder ages = new StringBuilder();
        for (View row : invoicesOf(view(R.id.bt_list_view))) {
            TextView age = row.findViewById(R.id.age_view);
            String text = age.getText().toString();
            ages.append(text).append(' ');
            // Only the 90 and 120 badges expect white text. Every other badge, "C" included,
            // expects black.
            boolean dark = text.equals("90") || text.equals("120");
            assertEquals(text, dark ? Color.WHITE : Color.BLACK, age.getCurrentTextColor());
            assertTrue(age.isEnabled());
        }
        // 20 days ahead: S100072 is 64 days old, S100083 30, S100095 27, S100040 150, S100055 94
        assertEquals("60 C C 120 90 ", ages.toString());
    }
}
