/*
 * Checks the related-products prompt that a BasicModalActivity opens after a catalog product is
 * added to the cart. It covers a single add from the offered list, then the add-all menu after the
 * activity is recreated. The cart helper turns the stored rows into productId, quantity and unit
 * strings, so one assert compares the whole cart. The steps must stay in order, because each add
 * appends to the same cart.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.CartManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** After an add to the cart, the products the product prompts for are offered: one or all. */
public class RelatedProductsTest extends CatalogHarness {

    /**
     * Rows appear in the order loadCartRows returns them, for example "[10007 1 ea, 10008 1 ea]";
     * an empty cart gives "[]".
     */
    private String cart() {
        List<String> lines = new ArrayList<>();
        for (CartManager.CartRow row : CartManager.loadCartRows(app.getContentResolver())) {
            lines.add(row.productId + " " + row.quantity + " " + row.uom);
        }
        return lines.toString();
    }

    @Test
    public void addsOneOrAllOfTheOfferedProducts() throws Exception {
        MainActivity activity = startAsSalesperson();
        ListView list = list(searchProducts("cement"));
        list.getChildAt(0).findViewById(R.id.add_to_cart_button).performClick();
        awaitStart(activity);

        ActivityController<BasicModalActivity> modal = launchNext(activity, BasicModalActivity.class);
        settle();
        RelatedProductsFragment page = (RelatedProductsFragment) modal.get().getNavigator().getCurrentPage();
        ListView offered = page.getView().findViewById(R.id.list_view);
        // The regex drops everything after the first "8 oz" line, so only the header and the first
        // offered product are compared.
        assertEquals("ACC\nPVC Primer, Purple, 8 oz\n", screenText(offered).replaceAll("(?s)(8 oz\\n).*", "$1"));
        // Child 1 is the first product row under the header; its add puts one unit of it into the
        // cart after the product first added.
        offered.getChildAt(1).findViewById(R.id.add_to_cart_button).performClick();
        settle();
        assertEquals("1 item added to the cart", ShadowToast.getTextOfLatestToast());
        assertEquals("[10007 1 ea, 10008 1 ea]", cart());

        // a turn of the device rebuilds the prompt with its state
        modal.recreate();
        settle();
        // After the recreate, the add-all menu still adds 10008 once more and closes the modal,
        // which shows the offered rows survived the rebuild.
        shadowOf(modal.get()).clickMenuItem(R.id.menu_add_to_cart);
        settle();
        assertTrue(modal.get().isFinishing());
        returnToMain(modal);
        assertEquals("[10007 1 ea, 10008 1 ea, 10008 1 ea]", cart());
    }
}
