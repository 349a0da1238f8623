/*
 * A rejection record whose data all goes to the shared base class; its outcome is "rejected" and
 * isApproved is always false.
 */
package com.brineren.confluence.ipc.api;

import com.brineren.workflow.model.Rejection;
import com.brineren.workflow.model.SignatureType;

import java.util.Date;

/**
 * A rejection that completes the approval (every required approver rejected).
 */
public class RejectionCompletion extends AbstractApprovalCompletion implements Rejection {

    public RejectionCompletion(String name, long id, String userName, Date date, String comment, SignatureType signatureType) {
        super(name, id, userName, date, comment, signatureType);
    }

    /**
     * Differs from the partial rejection only in this outcome string.
     */
    public String getOutcome() {
        return "rejected";
    }

    public boolean isApproved() {
        return false;
    }
}
