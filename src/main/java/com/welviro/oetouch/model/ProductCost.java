/*
 * Carries four cost figures for a product as plain fields, with no logic of their own. Every field
 * is a boxed Double, so a figure the server leaves out stays null rather than reading as 0, and
 * callers must check for null before unboxing.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A product's cost of goods and commission cost, with the gross profit percent on each.
 */
@JsonModel
public class ProductCost {

    private Double cogs;
    private Double comm;
    private Double cogsGP;
    private Double commGP;

    public Double getCogs() { return cogs; }
    public Double getCogsGP() { return cogsGP; }
    public Double getComm() { return comm; }
    public Double getCommGP() { return commGP; }

    public void setCogs(Double cogs) { this.cogs = cogs; }
    public void setCogsGP(Double cogsGP) { this.cogsGP = cogsGP; }
    public void setComm(Double comm) { this.comm = comm; }
    public void setCommGP(Double commGP) { this.commGP = commGP; }
}
