package com.welviro.oetouch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welviro.oetouch.R;
import com.welviro.oetouch.managers.ProductGroupManager;
import com.welviro.oetouch.model.ProductGroup;
import com.welviro.oetouch.ui.intents.CommunicationIntents;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The group picker and the rule for group names. */
public class ProductGroupPickerTest extends PadsHarness {

    @Test
    public void groupNamesMayNotHoldTheReservedCharacters() throws Exception {
        for (String bad : new String[]{"_", "Job_1", "~Job", "a~b_c"}) {
            assertTrue(bad, ProductGroupManager.containsReservedChar(bad));
        }
        for (String good : new String[]{"", "Job 1", "Shop-restock (2)", "A+B"}) {
            assertFalse(good, ProductGroupManager.containsReservedChar(good));
        }

        // the picker asks again, with the refused name, and returns a new name unsaved
        startAsSalesperson();
        ActivityController<BasicModalActivity> modal = Robolectric.buildActivity(BasicModalActivity.class,
                CommunicationIntents.buildBasicModalIntent(app, ProductGroupPickerFragment.class)).setup();
        settle();
        BasicModalActivity picker = modal.get();
        shadowOf(picker).clickMenuItem(R.id.menu_add_group);
        settle();
        enterText("Job~1");
        assertTrue(dialogText(dialog()).contains("_ or ~"));
        press(dialog(), android.content.DialogInterface.BUTTON_POSITIVE);
        assertEquals("Job~1", dialogInput().getText().toString());
        assertFalse(picker.isFinishing());
        enterText("Job 1");
        assertTrue(picker.isFinishing());
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        ProductGroup group = shadow.getResultIntent().getParcelableExtra("selected_group");
        assertEquals("Job 1", group.getName());
        assertNull(group.getId());
    }
}
