/*
 * Checks the reserved-character rule for group names directly on ProductGroupManager. It then
 * walks the add-to-group flow from the QuickPad: search, open the first row's detail, set a
 * quantity of six and press add to group, which starts a modal picker activity. The picker is
 * driven through its own ActivityController, and returnToMain hands its outcome back to the main
 * activity. The group counts on the Groups page are read at the end, so the three picker rounds
 * must run in the order shown.
 */
package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.ui.navigation.PageId;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Adding a product to a group through the picker, and the rule for group names. */
public class ProductGroupPickerTest extends PadsHarness {

    @Test
    public void groupNamesMayNotHoldTheReservedCharacters() throws Exception {
        // Underscore and tilde are the reserved characters. One anywhere in the name is enough,
        // even when it is the whole name.
        for (String bad : new String[]{"_", "Job_1", "~Job", "a~b_c"}) {
            assertTrue(bad, ProductGroupManager.containsReservedChar(bad));
        }
        // The empty name holds no reserved character, and spaces, hyphens, parentheses and plus
        // signs all pass.
        for (String good : new String[]{"", "Job 1", "Shop-restock (2)", "A+B"}) {
            assertFalse(good, ProductGroupManager.containsReservedChar(good));
        }
    }

    /** From a QuickPad row to its detail page, then into the picker; returns the picker. */
    private ActivityController<BasicModalActivity> pickGroupFor(String part) throws Exception {
        typeAndSearch(part);
        tapRow(0);
        // Row 0 of the QuickPad results must open a product detail page, since the quantity and
        // group button live there.
        assertTrue(currentPage() instanceof ProductDetailPage);
        ((EditText) pageView().findViewById(R.id.qty_field)).setText("6");
        pageView().findViewById(R.id.add_to_group_button).performClick();
        // launchNext builds a controller for the activity the main activity started next, which
        // must be the picker started by the click.
        ActivityController<BasicModalActivity> picker = launchNext(main.get(), BasicModalActivity.class);
        settle();
        return picker;
    }

    private String groupsPage() throws Exception {
        open(PageId.Groups, ProductGroupListFragment.class);
        return pageText();
    }

    @Test
    public void addsAProductToAGroupPickedOrNamed() throws Exception {
        startAsSalesperson();
        open(PageId.QuickPad, QuickPadFragment.class);

        // an existing group
        ActivityController<BasicModalActivity> picker = pickGroupFor("CT-075");
        // The picker's first page lists the existing groups by name.
        assertEquals("Select a Group", picker.get().getSupportActionBar().getTitle().toString());
        View pickerPage = picker.get().getNavigator().getCurrentPage().getView();
        assertTrue(screenText(pickerPage), screenText(pickerPage).contains("Water heater install"));
        // Picking a group ends the picker, and returnToMain delivers that result so the product is
        // added in the main activity.
        tapRow(pickerPage.findViewById(R.id.list_view), "Water heater install");
        returnToMain(picker);
        settle();
        assertEquals("Product added to the group", ShadowToast.getTextOfLatestToast());

        // a new name; one with a reserved character is refused and asked again
        open(PageId.QuickPad, QuickPadFragment.class);
        picker = pickGroupFor("PVC primer");
        // The add menu item prompts for a new group name.
        shadowOf(picker.get()).clickMenuItem(R.id.menu_add_group);
        settle();
        // A name with ~ is refused with a dialog naming both reserved characters.
        enterText("Job~box");
        assertTrue(dialogText(dialog()).contains("_ or ~"));
        press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        // After OK the prompt returns holding the refused text, and the picker stays open.
        assertEquals("Job~box", dialogInput().getText().toString());
        assertFalse(picker.get().isFinishing());
        // The corrected name creates the group and adds the product to it in one step.
        enterText("Job box");
        returnToMain(picker);
        settle();
        assertEquals("Product added to the group", ShadowToast.getTextOfLatestToast());

        // Back asks the page, which lets the picker go without a group
        open(PageId.QuickPad, QuickPadFragment.class);
        picker = pickGroupFor("CT-075");
        // Back goes to the picker's page first. No toast is checked, and the group counts below
        // show nothing was added.
        picker.get().onBackPressed();
        returnToMain(picker);
        settle();

        String list = groupsPage();
        // Job box holds exactly one product, so the third round, which ended with back, added
        // nothing to any group.
        assertTrue(list, list.contains("Water heater install\n4 products"));
        assertTrue(list, list.contains("Job box\n1 product"));
    }
}
