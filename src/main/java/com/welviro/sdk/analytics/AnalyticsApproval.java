/*
 * Holds an approval record that links an approval id and its status to the order it covers.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

/**
 * An order sent for approval, with its status.
 */
@JsonModel
public class AnalyticsApproval {
    /**
     * All fields start null; with only the implicit no-argument constructor, instances are built
     * empty and then filled through the setters.
     */
    private String approvalId;
    private AnalyticsTransaction transaction;
    private String status;

    public String getApprovalId() { return approvalId; }

    public AnalyticsTransaction getTransaction() { return transaction; }

    public String getStatus() { return status; }

    public void setApprovalId(String approvalId) { this.approvalId = approvalId; }

    public void setTransaction(AnalyticsTransaction transaction) { this.transaction = transaction; }

    public void setStatus(String status) { this.status = status; }
}
