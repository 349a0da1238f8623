/*
 * Base class for notifications built from a workflow event. The constructor captures the event,
 * its content cast to a page, and the user authenticated on the building thread; the shared
 * methods read only these three fields. getMetadata describes the acting user relative to the
 * recipient passed in, adding the page title and the workflow state name.
 */
package com.brineren.confluence.workflow.mywork.notification;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.mywork.model.MyworkWorkflowMetadata;
import com.brineren.workflow.event.WorkflowEvent;

public abstract class AbstractAdhocNotification implements AdhocNotification {

	protected WorkflowEvent event;
	protected AbstractPage page;
	protected ConfluenceUser currentUser;

	protected AbstractAdhocNotification(WorkflowEvent event) {
		this.event = event;
		// The content must be an AbstractPage, or this cast throws ClassCastException.
		this.page = (AbstractPage)event.getContent();
		// Captured once, at construction. The code allows it to be null and handles that case in
		// getMetadata.
		this.currentUser = AuthenticatedUserThreadLocal.get();
	}

	@Override
	public String getItemUrlPath(String user) {
		return page.getUrlPath();
	}

	@Override
	public MyworkWorkflowMetadata getMetadata(final String user) {
		String username = null, fullname=null;
		if (currentUser!=null) {
			// For example, if alice acts, recipient alice sees the localized "you" text and
			// recipient bob sees alice's full name.
			if (currentUser.getName().equals(user)) {
				fullname = ComalaI18nBean.getComalaI18nBean().getText("com.brineren.confluence.workflow.mywork.you");
			} else {
				fullname = currentUser.getFullName();
			}
			username = currentUser.getName();
		}
		// With no current user, the user and username values stay null.
		return MyworkWorkflowMetadata.builder().user(fullname).username(username).page(page.getDisplayTitle()).state(event.getState().getName()).build();
	}

}
