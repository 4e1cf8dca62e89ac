/*
 * Pins the text formats of prices, quantities, percentages, sell packs and links produced by the
 * static helpers of DateFormatter, ProductTextFormatter and LinkUtils. DateFormatter's pricing
 * digits are shared static state, so the @After method puts back 3 after every test. The
 * price-text test relies on that value when it expects three decimals.
 */
package com.welviro.oetouch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.util.Pair;

import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductUOMTable;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormatRulesTest {

    @After
    public void resetPricingDigits() {
        // Restores the shared digit count so that a test which set 2 cannot change the output of
        // later tests.
        DateFormatter.setPricingDigits(3);
    }

    @Test
    public void pricesFollowThePricingDigitsAndAmountsKeepTwo() {
        DateFormatter.setPricingDigits(3);
        // With 3 pricing digits 1.2346 rounds to 1.235, and with 2 digits it rounds to 1.23.
        assertEquals("$1.235", DateFormatter.formatUnitPrice(1.2346));
        assertEquals("1.235", DateFormatter.formatQuantityPrice(1.2346));
        DateFormatter.setPricingDigits(2);
        assertEquals("$1.23", DateFormatter.formatUnitPrice(1.2346));
        // A quantity price has no grouping or symbol, while a currency amount keeps two decimals
        // and adds grouping and the dollar sign.
        assertEquals("1234.50", DateFormatter.formatQuantityPrice(1234.5));
        assertEquals("$1,234.50", DateFormatter.formatCurrency(1234.5));
        // GP edits are compared in their shown form: 12.501 and 12.5 are no change.
        assertEquals(DateFormatter.formatPercent(12.5), DateFormatter.formatPercent(12.501));
        // Quantities are grouped by thousands and shown without decimals.
        assertEquals("1,200", DateFormatter.formatQuantity(1200));
    }

    @Test
    public void packsStartInWholeSalesUnitsElseInBaseUnits() {
        ProductUOMTable table = new ProductUOMTable();
        table.setUoms(Arrays.asList(uom("EA", 1), uom("BX", 12)));
        table.setDefaultUoms(Collections.singletonMap(ProductUOMTable.DefaultType.Sales, "BX"));
        // BX holds 12 EA and is the sales default: 24 EA divides evenly into 2 BX, 10 EA does not
        // and stays in EA, and a quantity of 1 comes back as 1 BX.
        assertEquals(Pair.create(2, "BX"), ProductTextFormatter.resolveSellPack(24, "EA", table));
        assertEquals(Pair.create(10, "EA"), ProductTextFormatter.resolveSellPack(10, "EA", table));
        assertEquals(Pair.create(1, "BX"), ProductTextFormatter.resolveSellPack(1, "EA", table));
        // The result 24.0 equals 2 × 12 × 1.0.
        assertEquals(24.0, ProductTextFormatter.calculateExtPrice(2, 12, 1.0), 0);
    }

    @Test
    public void priceTextIsPerPricingQuantityAndEmptyWithoutAPrice() {
        Application app = RuntimeEnvironment.getApplication();
        Product product = new Product();
        ProductPrice price = new ProductPrice();
        price.setPrice(4.25);
        price.setUom("EA");
        price.setPricePerQty(100);
        product.setPrice(price);
        // 4.25 per 100 EA is shown with three decimals, a slash and the pricing quantity; a zero
        // price gives empty text.
        assertEquals("$4.250/100 EA", ProductTextFormatter.priceText(product, app, 0, 0));
        price.setPrice(0.0);
        assertEquals("", ProductTextFormatter.priceText(product, app, 0, 0));
    }

    private static ProductUOMTable.UOM uom(String name, int quantity) {
        ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
        uom.setUom(name);
        uom.setQuantity(quantity);
        return uom;
    }

    @Test
    public void linksWithoutAUsableSchemeAreMadeViewable() {
        assertFalse(LinkUtils.requiresSpecialUri("https://example.com/a.pdf"));
        assertTrue(LinkUtils.requiresSpecialUri("www.example.com/a.pdf"));
        assertEquals("http://www.example.com/a.pdf", LinkUtils.buildUri("www.example.com/a.pdf").toString());
        assertEquals("https://Example.com/A", LinkUtils.buildUri("HTTPS://Example.com/A").toString());
    }
}
