/*
 * One approver's approval, with outcome "partiallyapproved", stored entirely through the shared
 * base class.
 */
package com.brineren.confluence.ipc.api;

import com.brineren.workflow.model.Approval;
import com.brineren.workflow.model.SignatureType;

import java.util.Date;

/**
 * An approval by one approver that does not yet complete the approval.
 */
public class PartialApprovalCompletion extends AbstractApprovalCompletion implements Approval {

    public PartialApprovalCompletion(String name, long id, String userName, Date date, String comment, SignatureType signatureType) {
        super(name, id, userName, date, comment, signatureType);
    }

    public String getOutcome() {
        return "partiallyapproved";
    }

    /**
     * Always true, so the approver's step counts as an approval although the whole approval is not
     * complete.
     */
    public boolean isApproved() {
        return true;
    }
}
