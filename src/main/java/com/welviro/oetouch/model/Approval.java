/*
 * Approval record as a plain bean, plus ApprovalList, which wraps a list of records behind the
 * ItemsContainer interface. No field is validated or derived. Callers read and write each one
 * directly through its getter and setter.
 */
package com.welviro.oetouch.model;

import com.welviro.sdk.model.ItemsContainer;
import com.welviro.sdk.util.JsonModel;

import org.codehaus.jackson.annotate.JsonIgnore;

import java.util.Date;
import java.util.List;

/**
 * An order sent for approval: when it was sent, and why it was denied if it was.
 */
@JsonModel
public class Approval {

    private String approvalId;
    private Date date;
    /**
     * The time is kept as a separate string beside the Date; nothing here merges the two.
     */
    private String time;
    private String denyReason;

    public String getApprovalId() { return approvalId; }
    public Date getDate() { return date; }
    public String getDenyReason() { return denyReason; }
    public String getTime() { return time; }

    public void setApprovalId(String approvalId) { this.approvalId = approvalId; }
    public void setDate(Date date) { this.date = date; }
    public void setDenyReason(String denyReason) { this.denyReason = denyReason; }
    public void setTime(String time) { this.time = time; }

    @JsonModel
    public static class ApprovalList implements ItemsContainer<Approval> {
        private List<Approval> approvals;

        /**
         * Exposes the same list two ways: getItems serves ItemsContainer callers and is kept out
         * of the JSON by JsonIgnore, so only the "approvals" property is written.
         */
        @JsonIgnore
        @Override
        public List<Approval> getItems() { return approvals; }
        public List<Approval> getApprovals() { return approvals; }
        public void setApprovals(List<Approval> approvals) { this.approvals = approvals; }
    }
}
