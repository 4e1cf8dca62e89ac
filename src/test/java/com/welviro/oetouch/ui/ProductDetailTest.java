/*
 * Opens product detail pages from search rows and checks the rows the page lists. These are
 * description, prices, stock, specifications and related products. The checks also cover what
 * tapping each row opens, and how adding or updating a cart line works from the page. The private
 * helpers read the detail list through its adapter: rows flattens each row to one line, row builds
 * a single row view, and field reads a header view's text or a spinner's chosen unit. Adapter
 * positions are fixed by content: 2 is the price, 3 the list price, 4 stock, 5 specifications, and
 * 6 onwards the related product sections.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;
import com.welviro.oetouch.managers.SettingsManager;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.oetouch.model.SalespersonSettings;
import com.welviro.oetouch.ui.navigation.PageId;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The product detail page, reached from a search row. */
public class ProductDetailTest extends CatalogHarness {

    /** The rows of the detail list, as the user scrolls through them. */
    private static String rows(ProductDetailPage page) {
        // Each row is built fresh from the adapter, so rows below the fold are read as well.
        ListView list = list(page);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A row's texts are joined by spaces onto one line; a row with no visible text gives
            // an empty line, which is why the expected text below starts with a newline.
            rows.append(screenText(list.getAdapter().getView(i, null, list)).replace('\n', ' ').trim()).append('\n');
        }
        return rows.toString();
    }

    private static View row(ProductDetailPage page, int position) {
        ListView list = list(page);
        // A null convertView makes the adapter build a new view, which reflects the current data
        // but is not the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String field(ProductDetailPage page, int id) {
        View view = page.getView().findViewById(id);
        // A unit spinner yields the code of its selected UOM; any other view is read as a
        // TextView.
        return view instanceof Spinner ? ((ProductUOMTable.UOM) ((Spinner) view).getSelectedItem()).getUom()
                : ((TextView) view).getText().toString();
    }

    @Test
    public void showsTheProductItsPricesStockSpecsAndRelatedProducts() throws Exception {
        MainActivity activity = startAsSalesperson();
        ProductDetailPage page = openProduct("copper pipe", "10001");
        assertEquals("Part# CPL-050-10", field(page, R.id.title_view));
        assertEquals("\n"
                + "1/2 in Copper Pipe Type L, 10 ft UPC: 070001000018 Part #: 10001 Catalog #: L12-10 Your PN: LM-CU12\n"
                + "Price $18.95/ln\n"
                + "List Price $24.80/ln\n"
                + "240 ln\n"
                + "Specifications and Links\n"
                + "ALT (1 product)\n"
                + "3/4 in Copper Pipe Type L, 10 ft\n"
                + "ACC (2 products)\n"
                + "1/2 in Copper 90 Elbow, C x C\n"
                + "Lead-Free Solder, 1 lb Spool\n", rows(page));
        // The header starts at one of the product's own unit, and the pack quantity shows that
        // unit's size.
        assertEquals("1 ln Pack: 1 ln", field(page, R.id.qty_field) + " " + field(page, R.id.uom_picker) + " "
                + field(page, R.id.pack_qty_label));
        // Only a price with quantity breaks shows the row's icon; the breaks open from it.
        assertEquals(View.VISIBLE, row(page, 2).findViewById(android.R.id.icon1).getVisibility());
        // Row 3, the list price, has no breaks, so its icon keeps its place but is hidden.
        assertEquals(View.INVISIBLE, row(page, 3).findViewById(android.R.id.icon1).getVisibility());
        tap(list(page), 2);
        AlertDialog breaks = (AlertDialog) latestDialog();
        ListView breakRows = breaks.findViewById(R.id.list_view);
        assertEquals("Quantity Breaks", shadowOf(breaks).getTitle().toString());
        // The first break row shows the minimum, the unit price and the extended price: 20 × 17.95
        // = 359.00.
        assertEquals("20+\n$17.95/ln\n$359.00\n", screenText(breakRows.getAdapter().getView(0, null, breakRows)));
        assertEquals(2, breakRows.getAdapter().getCount());
        breaks.dismiss();

        // Specifications and links: a link opens in the app that shows it, if there is one.
        tap(list(page), 5);
        ProductDetailFragment specs = currentPage();
        ListView specRows = specs.getView().findViewById(R.id.list_view);
        assertEquals("Links\nASTM B88 summary\nTech Specs\nNominal size\n1/2 in\nWall\nType L\nLength\n10 ft\n", screenText(specRows));
        tap(specRows, 1);
        // Without any app that resolves the link's VIEW intent, tapping it shows a message instead
        // of starting anything.
        assertEquals("No app can open this link.", message(latestDialog()));
        latestDialog().dismiss();
        // Registering a resolver for exactly this URL makes the same tap start the viewer.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://standards.example/astm-b88")), new ResolveInfo());
        tap(specRows, 1);
        assertEquals("https://standards.example/astm-b88", shadowOf(activity).getNextStartedActivity().getDataString());

        // A related product opens its own detail; a section header folds its products away.
        activity.onBackPressed();
        settle();
        // Row 7 is the product under the ALT header at 6.
        tap(list(page), 7);
        assertEquals("Part# CPL-075-10", field(currentPage(), R.id.title_view));
        activity.onBackPressed();
        settle();
        tap(list(page), 6);
        // Tapping the ALT header hides its one product, so the ACC header follows it directly.
        assertTrue(rows(page).contains("ALT (1 product)\nACC (2 products)\n"));

        // A product's required products are listed too.
        page = openProduct("water heater", "10021");
        assertTrue(rows(page), rows(page).endsWith("\nREQ (2 products)\nWater Heater Flex Connector, 3/4 in x 18 in\n"
                + "T&P Relief Valve, 3/4 in\n"));
    }

    @Test
    public void priceAndStockTextRules() throws Exception {
        startAsSalesperson();
        // In stock: the quantity alone, in the available colour.
        ProductDetailPage page = openProduct("copper pipe", "10001");
        TextView qty = row(page, 4).findViewById(R.id.avail_qty);
        // Row 4 is the stock row; an in-stock product's quantity takes the available colour.
        assertEquals(ContextCompat.getColor(app, R.color.app_avail), qty.getCurrentTextColor());
        // Out of stock: labelled, with when more are expected, in the other colour.
        page = openProduct("coupling", "10006");
        // The expected date is matched only as two digits, two digits and four digits, so the
        // check does not depend on today's date.
        assertTrue(rows(page), rows(page).matches("(?s).*\nAvailable: Out of stock Expected \\d\\d/\\d\\d/\\d{4}\n"));
        qty = row(page, 4).findViewById(R.id.avail_qty);
        assertEquals(ContextCompat.getColor(app, R.color.app_not_avail), qty.getCurrentTextColor());
        // Nonstock: its message.
        page = openProduct("heater", "10024");
        // A nonstock product shows its message in place of a quantity.
        assertTrue(rows(page).endsWith("List Price $1,890.00/ea\nAvailable: Special order: ships from the maker in about 10 days\n"));

        // With pricing hidden no price shows, and the list price row is gone.
        SalespersonSettings settings = SettingsManager.loadSettings(app);
        settings.setHidePricing(true);
        // The setting is saved before the page opens, so the new page reads it when it builds its
        // rows.
        SettingsManager.saveSettings(app, settings);
        page = openProduct("copper pipe", "10001");
        assertTrue(rows(page), rows(page).contains("LM-CU12\nPrice not shown\n240 ln\n"));
        tap(list(page), 2);
        // With pricing hidden, tapping the price row opens no breaks dialog.
        assertFalse(latestDialog() != null && latestDialog().isShowing());
    }

    @Test
    public void addsToTheCartAndUpdatesTheCartLine() throws Exception {
        startAsSalesperson();
        ProductDetailPage page = openProduct("elbow", "10003");
        // The reminder flag shows the product's reminder in a bubble.
        View flag = page.getView().findViewById(R.id.reminder_flag_button);
        assertEquals(View.VISIBLE, flag.getVisibility());
        flag.performClick();
        PopupWindow bubble = shadowOf(app).getLatestPopupWindow();
        assertTrue(bubble.isShowing());
        // The bubble's content view is the reminder text itself.
        assertEquals("Sold in bags of 25", ((TextView) bubble.getContentView()).getText().toString());

        // It starts at the sell pack: a bag of 25.
        assertEquals("1 bg Pack: 25 ea", field(page, R.id.qty_field) + " " + field(page, R.id.uom_picker) + " "
                + field(page, R.id.pack_qty_label));
        ((EditText) page.getView().findViewById(R.id.qty_field)).setText("3");
        page.getView().findViewById(R.id.add_to_cart_button).performClick();
        settle();
        assertEquals("1 item added to the cart", ShadowToast.getTextOfLatestToast());
        List<CartManager.CartRow> cart = CartManager.loadCartRows(app.getContentResolver());
        // The line is stored in the unit the page showed, bags, not in eaches.
        assertEquals("10003 3 bg", cart.get(0).productId + " " + cart.get(0).quantity + " " + cart.get(0).uom);

        // The cart's row opens the page on that line: its quantity and unit, and "Update Cart".
        CartFragment cartPage = openFromDrawer(PageId.Cart);
        RecyclerView lines = cartPage.getView().findViewById(R.id.recycler_view);
        await(() -> lines.getAdapter().getItemCount() > 0);
        // Laying the list out makes the RecyclerView create its view holders; before that, the
        // holder lookup finds none.
        layOut(lines).findViewHolderForAdapterPosition(0).itemView.performClick();
        settle();
        page = currentPage();
        assertEquals("3 bg Update Cart", field(page, R.id.qty_field) + " " + field(page, R.id.uom_picker) + " "
                + field(page, R.id.add_to_cart_button));
        ((EditText) page.getView().findViewById(R.id.qty_field)).setText("40");
        ((Spinner) page.getView().findViewById(R.id.uom_picker)).setSelection(0);
        page.getView().findViewById(R.id.add_to_cart_button).performClick();
        settle();
        assertEquals("Cart item updated", ShadowToast.getTextOfLatestToast());
        cart = CartManager.loadCartRows(app.getContentResolver());
        assertEquals(1, cart.size());
        // Updating replaces the line instead of adding a second one.
        assertEquals("10003 40 ea", cart.get(0).productId + " " + cart.get(0).quantity + " " + cart.get(0).uom);

        // A quantity of zero is refused.
        ((EditText) page.getView().findViewById(R.id.qty_field)).setText("0");
        page.getView().findViewById(R.id.add_to_cart_button).performClick();
        settle();
        // Zero is refused with a message, and no cart call is made.
        assertEquals("Enter a quantity other than zero.", message(latestDialog()));

        // A failed add (the server gone while the water heater's required products are priced)
        // shows its error and leaves both buttons usable for another try.
        page = openProduct("water heater", "10021");
        server.stop();
        page.getView().findViewById(R.id.add_to_cart_button).performClick();
        settle();
        assertEquals("Add to Cart Failed", shadowOf((AlertDialog) latestDialog()).getTitle().toString());
        // After the failure both buttons are enabled again, so the user can retry.
        assertTrue(page.getView().findViewById(R.id.add_to_cart_button).isEnabled());
        assertTrue(page.getView().findViewById(R.id.add_to_group_button).isEnabled());
    }

    @Test
    public void outOfStockLooksAtTheOtherBranches() throws Exception {
        startAsSalesperson();
        ProductDetailPage page = openProduct("coupling", "10006");
        // Tapping the stock row of an out-of-stock product opens the branch list.
        tap(list(page), 4);
        BranchListFragment branches = currentPage();
        String text = screenText(branches.getView());
        // The user's own branch comes first, starred.
        assertTrue(text, text.startsWith("Branch Availability\n*Main Street\n410 Main St, Minneapolis, MN 55401\nExpected "));
    }
}
