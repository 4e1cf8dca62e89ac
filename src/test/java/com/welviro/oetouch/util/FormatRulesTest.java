package com.welviro.oetouch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormatRulesTest {

    @After
    public void resetPricingDigits() {
        DateFormatter.setPricingDigits(3);
    }

    @Test
    public void pricesFollowThePricingDigitsAndAmountsKeepTwo() {
        DateFormatter.setPricingDigits(3);
        assertEquals("$1.235", DateFormatter.formatUnitPrice(1.2346));
        assertEquals("1.235", DateFormatter.formatQuantityPrice(1.2346));
        DateFormatter.setPricingDigits(2);
        assertEquals("$1.23", DateFormatter.formatUnitPrice(1.2346));
        assertEquals("1234.50", DateFormatter.formatQuantityPrice(1234.5));
        assertEquals("$1,234.50", DateFormatter.formatCurrency(1234.5));
        // GP edits are compared in their shown form: 12.501 and 12.5 are no change.
        assertEquals(DateFormatter.formatPercent(12.5), DateFormatter.formatPercent(12.501));
        assertEquals("1,200", DateFormatter.formatQuantity(1200));
    }

    @Test
    public void datesUseOneShortFormAndNoDateIsEmpty() {
        assertEquals("03/07/2024", DateFormatter.format(new GregorianCalendar(2024, 2, 7).getTime()));
        assertEquals("03/07/2024 2:05 PM",
            DateFormatter.formatDateTime(new GregorianCalendar(2024, 2, 7, 14, 5).getTime()));
        assertEquals("", DateFormatter.format(null));
    }

    @Test
    public void looseQuantitiesFallBackToTheirDefaults() {
        assertEquals(12, CartUtils.toIntOrDefault(" 12", 1));
        assertEquals(3, CartUtils.toIntOrDefault(3, 1));
        assertEquals(1, CartUtils.toIntOrDefault("ea", 1));
        assertEquals(0, CartUtils.toIntOrZero(null));
        assertEquals(-1, CartUtils.valueOrDefault(null, -1));
        assertTrue(CartUtils.isRepriceNeeded(true));
        assertFalse(CartUtils.isRepriceNeeded(null));
        assertNull(CartUtils.resolveDrawable(RuntimeEnvironment.getApplication(), 0));
    }

    @Test
    public void linksWithoutAUsableSchemeAreMadeViewable() {
        assertFalse(LinkUtils.requiresSpecialUri("https://example.com/a.pdf"));
        assertTrue(LinkUtils.requiresSpecialUri("www.example.com/a.pdf"));
        assertEquals("http://www.example.com/a.pdf", LinkUtils.buildUri("www.example.com/a.pdf").toString());
        assertEquals("https://Example.com/A", LinkUtils.buildUri("HTTPS://Example.com/A").toString());
    }

    @Test
    public void distancesShowMilesWithOneDecimalUpToTheLimit() {
        DistanceFormatter formatter = new DistanceFormatter(RuntimeEnvironment.getApplication(), 100.0);
        assertEquals("1.0 mi", formatter.format(1609.344f));
        assertEquals("124 mi", formatter.format(200000f));
    }
}
