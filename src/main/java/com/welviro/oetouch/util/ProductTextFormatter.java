/*
 * Static rules that turn a product's nonstock message, availability and price into display text.
 * The is* tests decide which case applies; availabilityText and shipText split the expected date
 * off onto its own line, and both price texts go through getUnitPriceText, which uses
 * DateFormatter.formatUnitPrice and so follows the pricing digits. resolveSellPack and
 * calculateExtPrice give a starting quantity and its extended price.
 */
package com.welviro.oetouch.util;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.Pair;

import com.welviro.oetouch.R;
import com.welviro.oetouch.model.Product;
import com.welviro.oetouch.model.ProductAvailability;
import com.welviro.oetouch.model.ProductPrice;
import com.welviro.oetouch.model.ProductUOMTable;
import com.welviro.sdk.util.StringUtils;

import java.util.Date;

/**
 * The price, availability and pack texts shown for a product.
 *
 * Availability: a nonstock product shows its nonstock message; otherwise a custom message wins,
 * then the quantity and unit ("12 EA"), then the date more are expected, else "Out of stock". Only
 * a quantity is shown under the "Available" label; the other texts stand alone. A product is
 * stocked when its branch has some on hand.
 */
public class ProductTextFormatter {

    public static boolean isNonstock(Product product) {
        // Any non-empty nonstock message marks the product nonstock.
        return !StringUtils.isNullOrEmpty(product.getNonstockMessage());
    }

    public static boolean isInStock(ProductAvailability availability) {
        // No availability counts as out of stock.
        return availability != null && isAvailableQty(availability.getQuantity());
    }

    public static boolean isStocked(Product product) {
        return !isNonstock(product) && isInStock(product.getAvailability());
    }

    public static boolean isAvailableQty(int quantity) {
        // Zero and negative quantities count as none.
        return quantity > 0;
    }

    public static boolean isUnlabeledQtyAvail(int quantity) {
        return !isAvailableQty(quantity);
    }

    /**
     * True in every case except a positive quantity with no custom message: 12 on hand with no
     * message gives false.
     */
    public static boolean isUnlabeledAvail(Product product) {
        ProductAvailability availability = product.getAvailability();
        return isNonstock(product) || availability == null
            || !StringUtils.isNullOrEmpty(availability.getCustomMessage())
            || isUnlabeledQtyAvail(availability.getQuantity());
    }

    /**
     * The date more are expected goes to shipText, so it is left out here.
     */
    public static String availabilityText(Product product, Context context) {
        if (isNonstock(product)) {
            return product.getNonstockMessage();
        }
        ProductAvailability availability = product.getAvailability();
        if (availability == null) {
            return "";
        }
        // Passing no arrival date keeps getQtyAvailText from falling through to the expected text,
        // so an out-of-stock product without a custom message shows avail_none.
        return getQtyAvailText(availability.getQuantity(), availability.getUom(), null,
            availability.getCustomMessage(), context);
    }

    public static String getQtyAvailText(int quantity, String uom, Date arrivalDate, String customMessage, Context context) {
        if (!StringUtils.isNullOrEmpty(customMessage)) {
            return customMessage;
        }
        if (isAvailableQty(quantity)) {
            return quantity + " " + StringUtils.emptyIfNull(uom);
        }
        if (arrivalDate != null) {
            return expectedText(arrivalDate);
        }
        return context.getString(R.string.avail_none);
    }

    /**
     * When more of a product that is out of stock are expected; null otherwise.
     */
    public static String shipText(Product product) {
        ProductAvailability availability = product.getAvailability();
        // Any stock on hand, or no date, gives null, so the expected line never appears beside a
        // quantity.
        if (isNonstock(product) || availability == null || availability.getAvailDate() == null
            || isInStock(availability)) {
            return null;
        }
        return expectedText(availability.getAvailDate());
    }

    private static String expectedText(Date date) {
        return "Expected " + DateFormatter.format(date);
    }

    /**
     * The product's price for its pricing quantity, e.g. "$4.250/100 EA". No price, or a zero one,
     * gives the hidden text; a label of 0 leaves the price bare.
     */
    public static String priceText(Product product, Context context, @StringRes int labelRes, @StringRes int hiddenRes) {
        ProductPrice price = product.getPrice();
        return price == null ? getUnitPriceText(null, null, context, labelRes, hiddenRes)
            : getUnitPriceText(price.getPrice(), pricingUnit(price), context, labelRes, hiddenRes);
    }

    public static String listPriceText(Product product, Context context, @StringRes int labelRes, @StringRes int hiddenRes) {
        ProductPrice price = product.getPrice();
        return price == null ? getUnitPriceText(null, null, context, labelRes, hiddenRes)
            : getUnitPriceText(price.getListPrice(), pricingUnit(price), context, labelRes, hiddenRes);
    }

    private static String pricingUnit(ProductPrice price) {
        String uom = StringUtils.emptyIfNull(price.getUom());
        // A price per 100 "EA" gives "100 EA"; a price per 1 or less gives just "EA".
        return price.getPricePerQty() > 1 ? price.getPricePerQty() + " " + uom : uom;
    }

    public static String getUnitPriceText(Double price, String uom, Context context, @StringRes int labelRes, @StringRes int hiddenRes) {
        // The Double is unboxed for the compare, so a price of 0.0 is treated like a missing one.
        if (price == null || price == 0) {
            // A hidden res of 0 gives empty text.
            return hiddenRes != 0 ? context.getString(hiddenRes) : "";
        }
        String text = DateFormatter.formatUnitPrice(price);
        if (!StringUtils.isNullOrEmpty(uom)) {
            text += "/" + uom;
        }
        // The label is a format string that takes the price text as its argument.
        return labelRes != 0 ? context.getString(labelRes, text) : text;
    }

    public static double calculateExtPrice(int quantity, int uomQuantity, double unitPrice) {
        // 3 units of a 12-pack at 0.5 gives 3 * 12 * 0.5 = 18.0.
        return quantity * uomQuantity * unitPrice;
    }

    /**
     * The quantity and unit a product is first ordered in, from its sell pack (in base units) and
     * its sales unit, by the rule the cart applies to kit items: a pack that is a whole number of
     * sales units is counted in them (24 with a box of 12 gives 2 boxes), a pack of one gives one
     * sales unit, and any other pack stays in base units (10 with a box of 12 stays 10).
     */
    public static Pair<Integer, String> resolveSellPack(int sellPackQty, String sellPackUom, ProductUOMTable uomTable) {
        // A pack of 0 or less is treated as 1.
        int pack = Math.max(sellPackQty, 1);
        ProductUOMTable.UOM sales = uomTable == null ? null : uomTable.getDefaultUom(ProductUOMTable.DefaultType.Sales);
        // A sales unit without a quantity counts as 1, which returns the pack in its own unit.
        int salesQty = sales == null ? 1 : CartUtils.valueOrDefault(sales.getQuantity(), 1);
        // Kept in base units when there is no sales unit bigger than one, or when the pack doesn't
        // divide into sales units; a pack of 1 skips the divisibility test.
        if (sales == null || salesQty <= 1 || (pack % salesQty != 0 && pack > 1)) {
            return Pair.create(pack, sellPackUom);
        }
        // pack < salesQty can only hold here for a pack of 1, which gives 1 sales unit rather than
        // 1 / 12 = 0.
        return Pair.create(pack < salesQty ? pack : pack / salesQty, sales.getUom());
    }
}
