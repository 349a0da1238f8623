/*
 * Carries one approver entry to and from the client as a JAXB bean that binds its fields directly,
 * not through getters and setters. The three-argument constructor copies the decision and
 * permission flags from a workflow assignment and takes removal permission from the caller. The
 * comment and past flag are left at null and false there, so callers set them afterwards if
 * needed.
 */
package com.brineren.confluence.adhocworkflows.rest.model;

import com.brineren.workflow.model.AssignedApprover;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * One approver of an approval as the client sees it: the user, the decision, what the current user
 * may do with this entry, and whether the entry only records a past decision.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
public class Approver
{
    private User user;
    private boolean approved;
    private boolean rejected;
    private boolean canApprove;
    private boolean canReject;
    private boolean canRemove;
    private String comment;
    private boolean past;

    /**
     * JAXB needs this no-argument constructor to create instances when unmarshalling.
     */
    public Approver()
    {
    }

    /**
     * The assignment must be non-null because its methods are called directly. Removal permission
     * comes from the caller, not from the assignment.
     */
    public Approver(User user, AssignedApprover assignment, boolean canRemove)
    {
        this.user = user;
        this.approved = assignment.isApproved();
        this.rejected = assignment.isRejected();
        this.canApprove = assignment.canApprove();
        this.canReject = assignment.canReject();
        this.canRemove = canRemove;
    }

    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public boolean isApproved() { return approved; }
    public void setApproved(boolean approved) { this.approved = approved; }
    public boolean isRejected() { return rejected; }
    public void setRejected(boolean rejected) { this.rejected = rejected; }
    public boolean isCanApprove() { return canApprove; }
    public void setCanApprove(boolean canApprove) { this.canApprove = canApprove; }
    public boolean isCanReject() { return canReject; }
    public void setCanReject(boolean canReject) { this.canReject = canReject; }
    /**
     * No setter exists, so only the constructor or field-level JAXB binding sets this flag.
     */
    public boolean isCanRemove() { return canRemove; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public boolean isPast() { return past; }
    public void setPast(boolean past) { this.past = past; }
}
