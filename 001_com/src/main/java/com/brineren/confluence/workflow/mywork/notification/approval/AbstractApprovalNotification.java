/*
 * Base class for approval notifications. It adds the approval name to identifiers and metadata,
 * and builds the icon path from the plugin key given at construction.
 */
package com.brineren.confluence.workflow.mywork.notification.approval;

import com.brineren.confluence.workflow.mywork.model.MyworkWorkflowMetadata;
import com.brineren.confluence.workflow.mywork.notification.AbstractAdhocNotification;
import com.brineren.workflow.event.approval.ApprovalEvent;

public abstract class AbstractApprovalNotification extends AbstractAdhocNotification {

	/**
	 * Holds the same object as the superclass event field, typed narrowly so that getApprovalName
	 * is reachable.
	 */
	protected ApprovalEvent event;
	protected String pluginKey;

	/**
	 * The %s is filled with pluginKey in getIconUrlPath.
	 */
	private static final String APPROVAL_GIF = "/download/resources/%s/images/approval.gif";

	protected AbstractApprovalNotification(ApprovalEvent event, String pluginKey) {
		super(event);
		this.event = event;
		this.pluginKey = pluginKey;
	}

	@Override
	public String getIconUrlPath() {
		return String.format(APPROVAL_GIF, pluginKey);
	}

	@Override
	public String getEntity() {
		return "approval";
	}

	@Override
	public String globalId() {
		// Joins the page id with the hash codes of the state name and the approval name. For
		// example, page 123, state "A" (65) and approval "B" (66) give "123-65-66". A negative
		// hash code adds a minus sign.
		return page.getIdAsString() + "-" + event.getState().getName().hashCode() + "-" + event.getApprovalName().hashCode();
	}

	@Override
	public String getGroupingId() {
		// Identical to globalId, so each approval item forms its own group.
		return page.getIdAsString() + "-" + event.getState().getName().hashCode() + "-" + event.getApprovalName().hashCode();
	}

	@Override
	public MyworkWorkflowMetadata getMetadata(String user) {
		// Starts from the base metadata and adds the approval name.
		MyworkWorkflowMetadata metadata = super.getMetadata(user);
		metadata.setApproval(event.getApprovalName());
		return metadata;
	}

}
