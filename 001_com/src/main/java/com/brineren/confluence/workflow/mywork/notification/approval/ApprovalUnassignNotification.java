/*
 * Notification sent when someone is unassigned from an approval. Because it does not override the
 * link, it uses the base page URL path.
 */
package com.brineren.confluence.workflow.mywork.notification.approval;

import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.workflow.event.approval.ApprovalUnassignedEvent;

public class ApprovalUnassignNotification extends AbstractApprovalNotification {

	public ApprovalUnassignNotification(ApprovalUnassignedEvent event, String pluginKey) {
		super(event, pluginKey);
	}

	@Override
	public String getItemTitle() {
		// The message arguments are the approval name, then the page title.
		return ComalaI18nBean.getComalaI18nBean().getText("com.brineren.confluence.workflow.mywork.approval.unassigned.itemTitle", new String[] { event.getApprovalName(), page.getDisplayTitle() });
	}

	@Override
	public String getAction() {
		return "unassigned";
	}

	@Override
	public String getDescription() {
		// This cast holds because the constructor accepts only an ApprovalUnassignedEvent.
		return ((ApprovalUnassignedEvent)event).getAssignment().getComment();
	}

}
