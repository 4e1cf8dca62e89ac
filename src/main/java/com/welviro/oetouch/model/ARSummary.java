/*
 * Plain bean of doubles with a getter and setter per field. Nothing here computes or checks one
 * field from another, so every value is exactly what was last set. Because the fields are
 * primitive, an unset field reads 0.0 and cannot be told apart from a real zero.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A customer's accounts receivable as of a date: the balance split by age (the ages of
 * Order.ArAge), the open orders not yet invoiced, and the credit left under the limit.
 */
@JsonModel
public class ARSummary {

    // balances
    private double future;
    /**
     * One bucket per Order.ArAge constant, in the same order from not-yet-due to oldest.
     */
    private double current;
    private double thirty;
    private double sixty;
    private double ninety;
    private double oneTwenty;
    /**
     * Set independently of the buckets; no code here keeps it equal to the sum of future through
     * oneTwenty.
     */
    private double balance;

    // orders
    private double openOrderTotal;

    // credit
    private double creditLimit;
    /**
     * Stored as given rather than derived from creditLimit, balance and openOrderTotal, so it can
     * disagree with them.
     */
    private double availableCredit;

    public double getAvailableCredit() { return availableCredit; }
    public double getBalance() { return balance; }
    public double getCreditLimit() { return creditLimit; }
    public double getCurrent() { return current; }
    public double getFuture() { return future; }
    public double getNinety() { return ninety; }
    public double getOneTwenty() { return oneTwenty; }
    public double getOpenOrderTotal() { return openOrderTotal; }
    public double getSixty() { return sixty; }
    public double getThirty() { return thirty; }

    public void setAvailableCredit(double availableCredit) { this.availableCredit = availableCredit; }
    public void setBalance(double balance) { this.balance = balance; }
    public void setCreditLimit(double creditLimit) { this.creditLimit = creditLimit; }
    public void setCurrent(double current) { this.current = current; }
    public void setFuture(double future) { this.future = future; }
    public void setNinety(double ninety) { this.ninety = ninety; }
    public void setOneTwenty(double oneTwenty) { this.oneTwenty = oneTwenty; }
    public void setOpenOrderTotal(double openOrderTotal) { this.openOrderTotal = openOrderTotal; }
    public void setSixty(double sixty) { this.sixty = sixty; }
    public void setThirty(double thirty) { this.thirty = thirty; }
}
