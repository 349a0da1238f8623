/*
 * Notification sent when someone is assigned to an approval. It links to the approval on the page,
 * using a key made from the approval name and the recipient.
 */
package com.brineren.confluence.workflow.mywork.notification.approval;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.workflow.event.approval.ApprovalAssignedEvent;

public class ApprovalAssigneeNotification extends AbstractApprovalNotification {

	public ApprovalAssigneeNotification(ApprovalAssignedEvent event, String pluginKey) {
		super(event, pluginKey);
	}

	@Override
	public String getItemTitle() {
		// The message arguments are the approval name, then the page title.
		return ComalaI18nBean.getComalaI18nBean().getText("com.brineren.confluence.workflow.mywork.approval.assigned.itemTitle", new String[] { event.getApprovalName(), page.getDisplayTitle() });
	}

	@Override
	public String getAction() {
		return "assigned";
	}

	@Override
	public String getDescription() {
		// This cast holds because the constructor accepts only an ApprovalAssignedEvent.
		return ((ApprovalAssignedEvent)event).getAssignment().getComment();
	}

	@Override
	public String getItemUrlPath(String user) {
		// For example, approval "B" and user "a" end with "approval=approvalv2-66-97". A null user
		// throws NullPointerException.
		return "/pages/viewpage.action?pageId=" + event.getContent().getId() + "&approval=approvalv2-" + event.getApprovalName().hashCode() + "-" + user.hashCode();
	}

}
