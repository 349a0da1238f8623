/*
 * Presents one approver slot as an AssignedApprover, backed either by a recorded Approver decision
 * or by a bare assignee username with no decision yet. Whether the slot may be approved or
 * rejected is worked out once at construction from the canMark flag and can be overridden through
 * the setters. Date, comment and decision state come from the Approver when there is one, and are
 * null or false otherwise.
 */
package com.brineren.confluence.workflow.model;

import com.brineren.workflow.model.AssignedApprover;
import com.brineren.workflow.model.SignatureType;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Approver/s assigned for approval
 */
public class AssignedApproverImpl implements AssignedApprover
{
    private Approver approver;
    private String assignee;
    private String name;
    private boolean canApprove;
    private boolean canReject;
    private SignatureType signatureType;

    public AssignedApproverImpl(Approver 	u, 
    							String name, 
    							SignatureType signature,
                            	boolean canMark)
    {
       	this.name=name;
        this.approver = u;
        // With a recorded decision only the opposite action is offered: a rejected record with
        // canMark true may be approved but not rejected, and an approved one the reverse.
        canApprove = canMark && !u.isApproved();
        canReject = canMark && u.isApproved();
		this.signatureType = signature;
    }

    public AssignedApproverImpl(String assignedApprover, 
                                String name, 
                                SignatureType signature,
                                boolean canMark)
    {
        this.assignee = assignedApprover;
        this.name = name;
        // No decision is recorded yet, so both actions follow canMark.
        canApprove = canMark;
		canReject = canMark;
		this.signatureType = signature;
    }

    @Override
    public boolean canApprove()
    {
        return canApprove;
    }

    @Override
    public boolean canReject()
    {
        return canReject;
    }

    @Override
    public boolean isApproved()
    {
        return approver!=null && approver.isApproved();
    }

    @Override
    public boolean isRejected()
    {
        // Without a backing Approver both isApproved and isRejected return false, which marks the
        // slot as pending.
        return approver!=null && !approver.isApproved();
    }

    @Override
    public List<AssignedApprover> getAssignments()
    {
        return Collections.emptyList();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public boolean canExecute() {
        return false;
    }

    @Override
    @Deprecated
    public List<String> getAssigneesUserNames() {
        return Collections.singletonList(getUserName());
    }

    @Override
    public String getAssignee() {
        return getUserName();
    }

    @Override
    public String getActivityId() {
        return null;
    }

    @Override
    public String getUserName() {
        // A recorded decision's user wins over the assignee; the username constructor leaves
        // approver null, so the assignee is returned.
        if (approver!=null){
            return this.approver.getUser();
        } else {
            return this.assignee;
        }
    }

    @Override
    public String getPerformer() {
        return null;
    }

    @Override
    public Date getDate() {
        if (approver!=null){
            return approver.getDate();
        } else {
            return null;
        }
    }

    @Override
    public String getComment() {
        if (approver!=null){
            return approver.getComment();
        } else {
            return null;
        }
    }

	@Override
	public SignatureType getSignatureType() {
		return signatureType;
	}


    public void setCanApprove(boolean canApprove) {
        this.canApprove = canApprove;
    }

    public void setCanReject(boolean canReject) {
        this.canReject = canReject;
    }
}
