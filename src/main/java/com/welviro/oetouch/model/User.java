/*
 * Holds the signed-in user's profile as one flat set of fields filled from the server's JSON and
 * read by the rest of the app through getters. Its only behaviour is updateDefaultShipBranch,
 * which replaces the default branch with a fresh one carrying just an id; everything else is plain
 * storage. Rules and permissions are values only: nothing here enforces them, so the code that
 * reads a flag decides what it does. Boxed fields stay null when the server leaves them out, while
 * primitive fields fall back to false or 0.
 */
package com.welviro.oetouch.model;

import com.welviro.oetouch.managers.ProductRequests.ProductSort;
import com.welviro.sdk.util.JsonModel;

import java.util.List;

/**
 * The signed-in user's profile from the server: who they are, their customers and branches, and
 * the rules and defaults that apply to their orders.
 */
@JsonModel
public class User {

    // contact
    private String contactFirstName;
    private String contactLastName;
    private String phone;
    private String email;
    /**
     * Kept apart from email; the two may differ, and neither is checked for format here.
     */
    private String feedbackEmail;

    // bill-to customer
    private String customerId;
    private String customerName;
    private Address address;
    private String billToPhone;
    private String billToEmail;
    private String insideSalesperson;
    /**
     * Both salesperson values are plain text stored as sent, with no lookup.
     */
    private String outsideSalesperson;

    // ship-tos and branches
    private List<Customer> shipTos;
    /**
     * Boxed, so a missing value stays null instead of reading as 0; nothing here checks it against
     * the size of shipTos.
     */
    private Integer defaultShipToIndex;
    private String homeBranch;
    /**
     * Replaced as a whole by updateDefaultShipBranch, so a reference a caller kept to the old
     * branch no longer matches this field afterwards.
     */
    private AuthBranch defaultBranch;
    /**
     * May be null when the server sends no buyers, and is stored without a copy.
     */
    private List<AuthorizedBuyer> authorizedBuyers;

    // order defaults and rules
    private String defaultPO;
    private String defaultRelease;
    private String defaultShipInstructions;
    /**
     * validShipVias, validStatuses and standardComments are stored exactly as received; nothing
     * here checks an order against them.
     */
    private List<ShipVia> validShipVias;
    private List<String> validStatuses;
    private List<String> standardComments;
    private List<OrderView> orderViews;
    /**
     * Boxed, so null means the server sent no value, which callers must tell apart from 0.
     */
    private Integer requiredDays;
    /**
     * This rule and poRelRequired arrive as text and are stored unparsed; their allowed values are
     * not checked here.
     */
    private String sellPackRule;
    private String poRelRequired;
    /**
     * A missing value reads as 0 rather than null, so a caller cannot tell an absent value from a
     * stated zero.
     */
    private int pricingDigits;
    /**
     * Boxed, so it stays null when absent, and it is kept exactly as received, with no conversion.
     */
    private Long sessionTimeout;
    /**
     * Read only through its getter; ProductGroup carries its own viewOnly flag, and nothing here
     * links the two.
     */
    private GroupViewOnlyStatus groupViewOnlyStatus;
    /**
     * The two sort settings are separate; setting one leaves the other unchanged.
     */
    private ProductSort defaultProductSort;
    private ProductSort defaultDrillProductSort;

    // permissions
    private boolean priceChangeAllowed;
    private boolean creditsAllowed;
    private boolean emailAllowed;
    private boolean productNotFoundAllowed;
    private boolean prdImageUploadAllowed;
    private boolean showPromos;
    /**
     * Like the other primitive flags, the hide flags read false when absent, so leaving one out
     * behaves the same as sending false.
     */
    private boolean hideAccountReview;
    private boolean hideHistory;
    private boolean hideARInquiry;
    /**
     * These three flags are boxed, unlike those above, so each has three states: true, false, or
     * null when the server leaves it out. Unboxing one of them directly throws a
     * NullPointerException when it is null.
     */
    private Boolean useOrderApproval;
    private Boolean disableOrderSubmit;
    private Boolean editShipToRestricted;

    /**
     * Makes the given branch the user's default branch, as a customer's ship-to ships from its
     * own branch.
     */
    public void updateDefaultShipBranch(String branchId) {
        // Builds a new object carrying only the id, so no other detail of the previous default
        // branch is copied across, and a null id still gives a non-null branch.
        AuthBranch branch = new AuthBranch();
        branch.setId(branchId);
        defaultBranch = branch;
    }

    public Address getAddress() { return address; }
    public List<AuthorizedBuyer> getAuthorizedBuyers() { return authorizedBuyers; }
    public String getBillToEmail() { return billToEmail; }
    public String getBillToPhone() { return billToPhone; }
    public String getContactFirstName() { return contactFirstName; }
    public String getContactLastName() { return contactLastName; }
    public boolean getCreditsAllowed() { return creditsAllowed; }
    public String getCustomerId() { return customerId; }
    public String getCustomerName() { return customerName; }
    public AuthBranch getDefaultBranch() { return defaultBranch; }
    public String getDefaultPO() { return defaultPO; }
    public String getDefaultRelease() { return defaultRelease; }
    public String getDefaultShipInstructions() { return defaultShipInstructions; }
    public Integer getDefaultShipToIndex() { return defaultShipToIndex; }
    public Boolean getDisableOrderSubmit() { return disableOrderSubmit; }
    public Boolean getEditShipToRestricted() { return editShipToRestricted; }
    public String getEmail() { return email; }
    public boolean getEmailAllowed() { return emailAllowed; }
    public String getFeedbackEmail() { return feedbackEmail; }
    public GroupViewOnlyStatus getGroupViewOnlyStatus() { return groupViewOnlyStatus; }
    public boolean getHideAccountReview() { return hideAccountReview; }
    public boolean getHideARInquiry() { return hideARInquiry; }
    public boolean getHideHistory() { return hideHistory; }
    public String getHomeBranch() { return homeBranch; }
    public String getInsideSalesperson() { return insideSalesperson; }
    public List<OrderView> getOrderViews() { return orderViews; }
    public String getOutsideSalesperson() { return outsideSalesperson; }
    public String getPhone() { return phone; }
    public String getPoRelRequired() { return poRelRequired; }
    public boolean getPriceChangeAllowed() { return priceChangeAllowed; }
    public int getPricingDigits() { return pricingDigits; }
    public ProductSort getDefaultDrillProductSort() { return defaultDrillProductSort; }
    public ProductSort getDefaultProductSort() { return defaultProductSort; }
    public boolean getProductNotFoundAllowed() { return productNotFoundAllowed; }
    public Integer getRequiredDays() { return requiredDays; }
    public String getSellPackRule() { return sellPackRule; }
    public Long getSessionTimeout() { return sessionTimeout; }
    /**
     * Returns the stored list itself, not a copy, so changes a caller makes are seen by every
     * later reader of this user.
     */
    public List<Customer> getShipTos() { return shipTos; }
    public boolean getShowPromos() { return showPromos; }
    public List<String> getStandardComments() { return standardComments; }
    public Boolean getUseOrderApproval() { return useOrderApproval; }
    public List<ShipVia> getValidShipVias() { return validShipVias; }
    public List<String> getValidStatuses() { return validStatuses; }
    public boolean isPrdImageUploadAllowed() { return prdImageUploadAllowed; }

    public void setAddress(Address address) { this.address = address; }
    public void setAuthorizedBuyers(List<AuthorizedBuyer> authorizedBuyers) { this.authorizedBuyers = authorizedBuyers; }
    public void setBillToEmail(String billToEmail) { this.billToEmail = billToEmail; }
    public void setBillToPhone(String billToPhone) { this.billToPhone = billToPhone; }
    public void setContactFirstName(String contactFirstName) { this.contactFirstName = contactFirstName; }
    public void setContactLastName(String contactLastName) { this.contactLastName = contactLastName; }
    public void setCreditsAllowed(boolean creditsAllowed) { this.creditsAllowed = creditsAllowed; }
    public void setCustomerId(String customerId) { this.customerId = customerId; }
    public void setCustomerName(String customerName) { this.customerName = customerName; }
    public void setDefaultDrillProductSort(ProductSort sort) { this.defaultDrillProductSort = sort; }
    public void setDefaultProductSort(ProductSort sort) { this.defaultProductSort = sort; }
    public void setDefaultBranch(AuthBranch defaultBranch) { this.defaultBranch = defaultBranch; }
    public void setDefaultPO(String defaultPO) { this.defaultPO = defaultPO; }
    public void setDefaultRelease(String defaultRelease) { this.defaultRelease = defaultRelease; }
    public void setDefaultShipInstructions(String instructions) { this.defaultShipInstructions = instructions; }
    public void setDefaultShipToIndex(Integer defaultShipToIndex) { this.defaultShipToIndex = defaultShipToIndex; }
    public void setDisableOrderSubmit(Boolean disableOrderSubmit) { this.disableOrderSubmit = disableOrderSubmit; }
    public void setEditShipToRestricted(Boolean restricted) { this.editShipToRestricted = restricted; }
    public void setEmail(String email) { this.email = email; }
    public void setEmailAllowed(boolean emailAllowed) { this.emailAllowed = emailAllowed; }
    public void setFeedbackEmail(String feedbackEmail) { this.feedbackEmail = feedbackEmail; }
    public void setGroupViewOnlyStatus(GroupViewOnlyStatus status) { this.groupViewOnlyStatus = status; }
    public void setHideAccountReview(boolean hideAccountReview) { this.hideAccountReview = hideAccountReview; }
    public void setHideARInquiry(boolean hideARInquiry) { this.hideARInquiry = hideARInquiry; }
    public void setHideHistory(boolean hideHistory) { this.hideHistory = hideHistory; }
    public void setHomeBranch(String homeBranch) { this.homeBranch = homeBranch; }
    public void setInsideSalesperson(String insideSalesperson) { this.insideSalesperson = insideSalesperson; }
    public void setOrderViews(List<OrderView> orderViews) { this.orderViews = orderViews; }
    public void setOutsideSalesperson(String outsideSalesperson) { this.outsideSalesperson = outsideSalesperson; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setPoRelRequired(String poRelRequired) { this.poRelRequired = poRelRequired; }
    public void setPrdImageUploadAllowed(boolean allowed) { this.prdImageUploadAllowed = allowed; }
    public void setPriceChangeAllowed(boolean priceChangeAllowed) { this.priceChangeAllowed = priceChangeAllowed; }
    public void setPricingDigits(int pricingDigits) { this.pricingDigits = pricingDigits; }
    public void setProductNotFoundAllowed(boolean allowed) { this.productNotFoundAllowed = allowed; }
    public void setRequiredDays(Integer requiredDays) { this.requiredDays = requiredDays; }
    public void setSellPackRule(String sellPackRule) { this.sellPackRule = sellPackRule; }
    public void setSessionTimeout(Long sessionTimeout) { this.sessionTimeout = sessionTimeout; }
    /**
     * Stores the list reference as given, so a caller that later changes its own list also changes
     * this user's ship-tos; null is accepted.
     */
    public void setShipTos(List<Customer> shipTos) { this.shipTos = shipTos; }
    public void setShowPromos(boolean showPromos) { this.showPromos = showPromos; }
    public void setStandardComments(List<String> standardComments) { this.standardComments = standardComments; }
    public void setUseOrderApproval(Boolean useOrderApproval) { this.useOrderApproval = useOrderApproval; }
    public void setValidShipVias(List<ShipVia> validShipVias) { this.validShipVias = validShipVias; }
    public void setValidStatuses(List<String> validStatuses) { this.validStatuses = validStatuses; }
}
