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

import android.util.Pair;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.Order;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductAvailability;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductUOMTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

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
    public void packsStartInWholeSalesUnitsElseInBaseUnits() {
        ProductUOMTable table = new ProductUOMTable();
        table.setUoms(Arrays.asList(uom("EA", 1), uom("BX", 12)));
        table.setDefaultUoms(Collections.singletonMap(ProductUOMTable.DefaultType.Sales, "BX"));
        assertEquals(Pair.create(2, "BX"), ProductTextFormatter.resolveSellPack(24, "EA", table));
        assertEquals(Pair.create(10, "EA"), ProductTextFormatter.resolveSellPack(10, "EA", table));
        assertEquals(Pair.create(1, "BX"), ProductTextFormatter.resolveSellPack(1, "EA", table));
        assertEquals(24.0, ProductTextFormatter.calculateExtPrice(2, 12, 1.0), 0);
    }

    @Test
    public void availabilityAndPriceTexts() {
        Application app = RuntimeEnvironment.getApplication();
        Product product = new Product();
        ProductAvailability avail = new ProductAvailability();
        avail.setQuantity(12);
        avail.setUom("EA");
        avail.setAvailDate(new GregorianCalendar(2024, 2, 7).getTime());
        product.setAvailability(avail);
        assertEquals("12 EA", ProductTextFormatter.availabilityText(product, app));
        assertTrue(ProductTextFormatter.isStocked(product));
        assertNull(ProductTextFormatter.shipText(product));

        avail.setQuantity(0);
        assertEquals("Out of stock", ProductTextFormatter.availabilityText(product, app));
        assertEquals("Expected 03/07/2024", ProductTextFormatter.shipText(product));
        assertTrue(ProductTextFormatter.isUnlabeledAvail(product));
        product.setNonstockMessage("Special order");
        assertEquals("Special order", ProductTextFormatter.availabilityText(product, app));

        ProductPrice price = new ProductPrice();
        price.setPrice(4.25);
        price.setUom("EA");
        price.setPricePerQty(100);
        product.setPrice(price);
        assertEquals("$4.250/100 EA", ProductTextFormatter.priceText(product, app, 0, 0));
        price.setPrice(0.0);
        assertEquals("", ProductTextFormatter.priceText(product, app, 0, 0));
    }

    @Test
    public void ordersSortByTheChosenField() {
        Order a = order("S2", "po-b", 10), b = order("S10", null, 30), c = order("S1", "PO-A", 20);
        List<Order> orders = new ArrayList<>(Arrays.asList(a, b, c));
        Collections.sort(orders, new OrderComparator(OrderComparator.SortField.CustPO));
        assertEquals(Arrays.asList(c, a, b), orders);
        Collections.sort(orders, new OrderComparator(OrderComparator.SortField.Total));
        assertEquals(Arrays.asList(b, c, a), orders);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.ord_search_sortbys).length,
            OrderComparator.SortField.values().length);
    }

    private static Order order(String id, String po, double total) {
        Order order = new Order();
        order.setOrderId(id);
        order.setCustomerPo(po);
        order.setTotal(total);
        return order;
    }

    private static ProductUOMTable.UOM uom(String name, int quantity) {
        ProductUOMTable.UOM uom = new ProductUOMTable.UOM();
        uom.setUom(name);
        uom.setQuantity(quantity);
        return uom;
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
