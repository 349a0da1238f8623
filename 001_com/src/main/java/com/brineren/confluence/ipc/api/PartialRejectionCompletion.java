package com.brineren.confluence.ipc.api;

import com.brineren.workflow.model.Rejection;
import com.brineren.workflow.model.SignatureType;

import java.util.Date;

/**
 * A rejection by one approver that does not yet reject the whole approval.
 */
public class PartialRejectionCompletion extends AbstractApprovalCompletion implements Rejection {

    public PartialRejectionCompletion(String name, long id, String userName, Date date, String comment, SignatureType signatureType) {
        super(name, id, userName, date, comment, signatureType);
    }

    public String getOutcome() {
        return "partiallyrejected";
    }

    public boolean isApproved() {
        return false;
    }
}
