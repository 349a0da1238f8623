/*
 * Carries the result of one approval, or only an error message, back to XML-RPC callers, where
 * Translator turns its getters into struct keys. The error constructor leaves every other field at
 * its default, so approved is false, version is 0 and the rest are null. The success constructor
 * copies the check's name, version and next approvers, reads the last approver's decision,
 * comment, user and date, and takes the title and, for blog posts, the creation date from the
 * content.
 */
package com.brineren.confluence.workflow.rpc;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;

import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * @see com.brineren.confluence.workflow.model.ApprovalCheck
 */
public class RemoteApprovalCheck {    
    private String name;

    private String comment;

    private boolean approved;

    private String userName;

    private Date date;

    private int version;

    private String pageName;

    private Vector nextApprovalUsers;

    private Vector checkedAttachments;

    private Date postDate;
    
    private String errorStatusMessage;
    
    public RemoteApprovalCheck(String errorMessage) {
    	errorStatusMessage = errorMessage;
    }

    /**
     * Requires a non-null last approver and a non-null next-approver array, since both are
     * dereferenced here.
     */
    public RemoteApprovalCheck(AbstractPage page, ApprovalCheck approvalCheck, Vector checkedAttachments) {
        name = approvalCheck.getName();
        Approver approver = approvalCheck.getLastApprover();
        comment = approver.getComment();
        approved = approver.isApproved();
        userName = approver.getUser();
        date = approver.getDate();
        pageName = page.getTitle();
        // Only blog posts get a postDate, taken from their creation date. For pages it stays null.
        if (page instanceof BlogPost) postDate = page.getCreationDate();
        version = approvalCheck.getVersion();
        // The array is copied into a new Vector, so later changes to the check's array do not show
        // up here.
        nextApprovalUsers = new Vector(Arrays.asList(approvalCheck.getNextApprovers()));
        this.checkedAttachments = checkedAttachments;
    }

    /**
     * @return Returns the name.
     */
    public String getName() {
        return name;
    }

    /**
     * @return Returns the comment.
     */
    public String getComment() {
        return comment  ;
    }

    /**
     * @return Returns the approved.
     */
    public boolean isApproved() {
        return approved;
    }

    /**
     * @return Returns the userName.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return Returns the date.
     */
    public Date getDate() {
        return date;
    }

    /**
     * @return Returns the version.
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return Returns the pageName.
     */
    public String getPageName() {
        return pageName;
    }

    /**
     * @return Returns the nextApprovalUsers.
     */
    public Vector getNextApprovalUsers() {
        return nextApprovalUsers;
    }

    /**
     * @return Returns the checkedAttachments.
     */
    public Vector getCheckedAttachments() {
        return checkedAttachments;
    }

    /**
     * @return Returns the postDate.
     */
    public Date getPostDate() {
        return postDate;
    }

    /**
     * @return Returns the errorStatusMessage.
     */
    public String getErrorStatusMessage() {
        return errorStatusMessage;
    }

	public String toString(){
		// Lists every field by reflection, including errorStatusMessage and the attachment Vector.
		return ToStringBuilder.reflectionToString(this);
	}
}
