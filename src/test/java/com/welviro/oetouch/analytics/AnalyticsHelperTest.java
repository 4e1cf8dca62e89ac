package com.welviro.oetouch.analytics;

import static org.junit.Assert.assertEquals;

import com.welviro.oetouch.AppHarness;

import org.junit.Test;

/** Analytics stay behind the subscription check: the stand-in has no subscription, so none is sent. */
public class AnalyticsHelperTest extends AppHarness {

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
}
