/*
 * Checks that analytics events reach the server only when its subscriptions list holds the
 * com.welviro.engage entry. The first test calls the tracker directly and expects nothing
 * recorded; the second adds the subscription, logs in and searches from the QuickPad.
 */
package com.welviro.oetouch.analytics;

import static org.junit.Assert.assertEquals;

import com.welviro.oetouch.ui.PadsHarness;
import com.welviro.oetouch.ui.QuickPadFragment;
import com.welviro.oetouch.ui.navigation.PageId;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;

/** Analytics stay behind the subscription check: sent only when the account subscribes to them. */
public class AnalyticsHelperTest extends PadsHarness {

    @Test
    public void nothingIsSentWithoutTheAnalyticsSubscription() throws Exception {
        startAsSalesperson();
        AnalyticsHelper.trackLogin(app);
        AnalyticsHelper.trackSearch("copper", null, 4, app);
        AnalyticsHelper.trackSaveToGroup("Shop stock", 3, app);
        AnalyticsHelper.trackDeleteCart(2, 12.5, app);
        settle();

        assertEquals(0, recorded("analytics").size());
    }

    @Test
    public void aProductSearchIsSentWithItsTermAndCountUnderTheSubscription() throws Exception {
        // Added before startAsSalesperson, so the subscription is already there when the session
        // starts.
        recorded("subscriptions").addObject().put("appId", "com.welviro.engage");
        startAsSalesperson();
        open(PageId.QuickPad, QuickPadFragment.class);
        typeAndSearch("copper");

        JsonNode search = null;
        // The loop runs to the end, so if several searchTerms records were sent, the last one is
        // checked.
        for (JsonNode item : recorded("analytics")) {
            if ("searchTerms".equals(item.path("_kind").getTextValue())) {
                search = item;
            }
        }
        assertEquals("copper", search.path("term").getTextValue());
        assertEquals(4, search.path("numResults").getIntValue());
    }
}
