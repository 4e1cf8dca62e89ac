/*
 * A Comparator that sorts orders by the chosen field, with missing values after any present one.
 */
package com.welviro.oetouch.util;

import com.welviro.oetouch.model.Order;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorts order search results by one field: order number, customer PO and ship-to name A to Z,
 * dates newest first, totals highest first. Missing values sort last.
 */
public class OrderComparator implements Comparator<Order> {

    /**
     * In the order of R.array.ord_search_sortbys, whose item at getIndex() names the field.
     */
    public enum SortField {
        OrderNumber, CustPO, OrderDate, ShipDate, ShipTo, Total;

        public int getIndex() {
            // The ordinal doubles as the array index, so reordering the constants changes which
            // label each one matches.
            return ordinal();
        }
    }

    private final SortField field;

    public OrderComparator(SortField field) {
        this.field = field;
    }

    @Override
    public int compare(Order left, Order right) {
        switch (field) {
            case CustPO:
                return compareText(left.getCustomerPo(), right.getCustomerPo());
            case OrderDate:
                return compareNewestFirst(left.getOrderDate(), right.getOrderDate());
            case ShipDate:
                return compareNewestFirst(left.getShipDate(), right.getShipDate());
            case ShipTo:
                return compareText(left.getShipToCustomerName(), right.getShipToCustomerName());
            case Total:
                // Arguments swapped for highest first: 20.0 sorts before 5.0.
                return Double.compare(right.getTotal(), left.getTotal());
            default:
                // OrderNumber lands here and sorts by order id.
                return compareText(left.getOrderId(), right.getOrderId());
        }
    }

    private static int compareText(String left, String right) {
        if (left == null || right == null) {
            // With one null, a null left returns 1 to go after and a null right returns -1; two
            // nulls are equal.
            return left == null ? (right == null ? 0 : 1) : -1;
        }
        // Case is ignored, so "abc" and "ABC" compare equal.
        return left.compareToIgnoreCase(right);
    }

    private static int compareNewestFirst(Date left, Date right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : 1) : -1;
        }
        // Swapped so a later date returns a negative value and comes first.
        return right.compareTo(left);
    }
}
