/*
 * Holds device-side display and printing preferences as plain fields, with no JSON annotation and
 * no logic. A new instance has every flag false and both printer ids null, and stays that way
 * until its setters are called.
 */
package com.welviro.oetouch.model;

/**
 * The device's own settings for the app, kept by SettingsManager.
 */
public class SalespersonSettings {

    private boolean hidePricing;
    private boolean scanAsDescription;
    private boolean promptForFollowup;
    private boolean allCapsText;
    private boolean displayItemComments;
    private boolean editingDisabled;
    /**
     * Set independently of printerId; changing one leaves the other as it was, so a caller
     * changing the location decides itself what to do with the printer.
     */
    private String printerLocationId;
    private String printerId;

    public String getPrinterId() { return printerId; }
    public String getPrinterLocationId() { return printerLocationId; }
    public boolean isAllCapsText() { return allCapsText; }
    public boolean isDisplayItemComments() { return displayItemComments; }
    public boolean isEditingDisabled() { return editingDisabled; }
    public boolean isHidePricing() { return hidePricing; }
    public boolean isPromptForFollowup() { return promptForFollowup; }
    public boolean isScanAsDescription() { return scanAsDescription; }

    public void setAllCapsText(boolean allCapsText) { this.allCapsText = allCapsText; }
    public void setDisplayItemComments(boolean displayItemComments) { this.displayItemComments = displayItemComments; }
    public void setHidePricing(boolean hidePricing) { this.hidePricing = hidePricing; }
    public void setPrinterId(String printerId) { this.printerId = printerId; }
    public void setPrinterLocationId(String printerLocationId) { this.printerLocationId = printerLocationId; }
    public void setPromptForFollowup(boolean promptForFollowup) { this.promptForFollowup = promptForFollowup; }
    public void setScanAsDescription(boolean scanAsDescription) { this.scanAsDescription = scanAsDescription; }
}
