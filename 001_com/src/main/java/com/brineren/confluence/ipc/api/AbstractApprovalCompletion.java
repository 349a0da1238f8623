/*
 * Immutable record of one completed approval activity, holding its name, performer, date, comment,
 * signature type and activity id; concrete subclasses add the outcome.
 */
package com.brineren.confluence.ipc.api;

import com.brineren.workflow.model.SignatureType;

import java.util.Date;

public abstract class AbstractApprovalCompletion {

    private final String name;
    /**
     * Stored as a number but exposed by getActivityId as its decimal string, so 42 becomes "42".
     */
    private final long activityId;
    private final String userName;
    private final Date date;
    private final String comment;
    private final SignatureType signatureType;

    /**
     * The id argument becomes activityId, and userName is the performer returned by both
     * getUserName and getPerformer.
     */
    public AbstractApprovalCompletion(String name, long id, String userName, Date date, String comment, SignatureType signatureType) {
        this.name = name;
        this.activityId = id;
        this.userName = userName;
        this.date = date;
        this.comment = comment;
        this.signatureType = signatureType;
    }

    public String getName() {
        return name;
    }

    /**
     * @deprecated
     * Use {@link #getPerformer()} instead
     * Returns the performer of this approval.
     *
     * @return performer name
     */
    @Deprecated
    public String getUserName() {
        return userName;
    }

    /**
     * Returns the performer of this approval.
     *
     * @return performer name
     */
    public String getPerformer() {
        // Reads the same field as the deprecated getUserName, so both always agree.
        return userName;
    }

    public Date getDate() {
        return date;
    }

    public String getActivityId() {
        return Long.toString(activityId);
    }

    public String getComment() {
        return comment;
    }

    public SignatureType getSignatureType() {
        return signatureType;
    }
}
