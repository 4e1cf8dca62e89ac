package com.welviro.oetouch.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.welviro.oetouch.model.Address;
import com.welviro.oetouch.model.OrderSubmittal;
import com.welviro.sdk.tasks.NovoTaskResult;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The checkout draft: a draft saved without a required date leaves the default date in place. */
@RunWith(RobolectricTestRunner.class)
public class OrderDraftTest {

    @Test
    public void draftWithoutRequiredDateKeepsTheDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OrderSubmittal draft = new OrderSubmittal();
        draft.setShippingAddress(new Address());
        draft.setCustomerPo("PO-7");
        final NovoTaskResult[] saved = new NovoTaskResult[1];
        OrderManager.saveOrder(draft).execute(app, (task, result) -> saved[0] = result);
        for (int i = 0; i < 250 && saved[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNull(saved[0].getError());

        OrderSubmittal loaded = new OrderSubmittal();
        loaded.setShippingAddress(new Address());
        Date byDefault = new Date();
        loaded.setRequiredDate(byDefault);
        OrderManager.loadSubmittalFromDb(app, loaded);
        assertEquals("PO-7", loaded.getCustomerPo());
        assertEquals(byDefault, loaded.getRequiredDate());
    }
}
