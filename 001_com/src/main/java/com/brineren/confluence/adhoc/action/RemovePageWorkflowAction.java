/*
 * Confluence action that clears a page's workflow history when its form is submitted. Access needs
 * both draft-viewing rights from the workflow permission manager and edit permission on the page.
 * The plain execute call only shows the input form; doRemove does the work inside a transaction,
 * asks the history service to clear data and/or metadata, then clears user messages for that page
 * id. When data is removed, it publishes a deletion event typed to the page or blog post. Services
 * are injected through the setters at the end.
 */
package com.brineren.confluence.adhoc.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.spring.transaction.interceptor.TransactionalHostContextAccessor;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.service.ClearWorkflowHistoryService;
import com.brineren.confluence.workflow.events.blogpost.BlogPostWorkflowHistoryDeletedEventImpl;
import com.brineren.confluence.workflow.events.page.PageWorkflowHistoryDeletedEventImpl;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;

import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes the workflow history of a page inside a transaction.
 */
@ReadOnlyAccessBlocked
public class RemovePageWorkflowAction extends AbstractPageAction {

	private static final Logger log = LoggerFactory.getLogger(RemovePageWorkflowAction.class);

	private ClearWorkflowHistoryService clearWorkflowHistoryService;

	@ComponentImport
	private TransactionalHostContextAccessor transactionalHostContextAccessor;

	private WorkflowPermissionManager workflowPermissionManager;

	@ComponentImport
	private EventPublisher eventPublisher;

	/**
	 * Acts only as a marker that the form was posted; its value is never read, only whether it is
	 * null.
	 */
	private String submit;

	/**
	 * Both flags are bound from the request and passed straight to the service; removeData also
	 * decides whether a deletion event is published.
	 */
	private boolean removeData;
	private boolean removeMetaData;

	@ParameterSafe
	public void setSubmit(String submit) {
		this.submit = submit;
	}

	@Override
	public boolean isPermitted() {
		// Both checks must pass; the user is read from the thread-local each time, so an anonymous
		// request passes null to both.
		return workflowPermissionManager.canViewDrafts(getPage(), AuthenticatedUserThreadLocal.get())
				&& permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, getPage());
	}

	@Override
	public String execute() throws Exception {
		// Returning INPUT shows the confirmation form; no removal happens until doRemove is
		// called.
		return INPUT;
	}

	@ParameterSafe
	public void setRemoveData(boolean removeData) {
		this.removeData = removeData;
	}

	@ParameterSafe
	public void setRemoveMetaData(boolean removeMetaData) {
		this.removeMetaData = removeMetaData;
	}

	public String doRemove() {
		// Without a submit parameter nothing is removed and the method still returns success, for
		// example when the URL is opened directly.
		if (submit != null) {
			AbstractPage page = getPage();
			try {
				// REQUIRED joins an existing transaction or starts one, so the clear, the message
				// cleanup and the event publishing all run in the same unit of work.
				Boolean cleared = transactionalHostContextAccessor.doInTransaction(TransactionalHostContextAccessor.Propagation.REQUIRED,
						() -> clearPageWorkflowHistory(page));
				// Checking against Boolean.TRUE also treats a null result as a failure instead of
				// unboxing it.
				if (!Boolean.TRUE.equals(cleared)) {
					return ERROR;
				}
			} catch (Exception e) {
				// Exceptions from clearPageWorkflowHistory arrive here wrapped in
				// IllegalStateException, so they get logged a second time with the page id.
				log.error("There has been an error processing the page " + page.getIdAsString(), e);
				return ERROR;
			}
		}
		return "success";
	}

	/**
	 * Returns false when the service rejects the removal. Exceptions are logged here and rethrown,
	 * so the transaction rolls back and they reach the catch in doRemove.
	 */
	private boolean clearPageWorkflowHistory(AbstractPage page) {
		boolean successfulValidations = false;
		try {
			successfulValidations = clearWorkflowHistoryService.clearPageWorkflowHistory(page, removeData, removeMetaData);
			if (successfulValidations) {
				// Messages are cleared only after a successful clear, so a rejected removal keeps
				// the page's user messages.
				clearWorkflowHistoryService.clearUserMessages(Collections.singletonList(page.getIdAsString()));
				// When only metadata is removed, no event fires; pages of other AbstractPage types
				// publish nothing even if removeData is set.
				if (removeData) {
					if (page instanceof Page) {
						eventPublisher.publish(new PageWorkflowHistoryDeletedEventImpl((Page)page));
					} else if (page instanceof BlogPost) {
						eventPublisher.publish(new BlogPostWorkflowHistoryDeletedEventImpl((BlogPost)page));
					}
				}
			}
			if (!successfulValidations) {
				if (log.isDebugEnabled()) {
					log.debug("Deleting workflow history task completed with error");
				}
			}
		} catch (Exception e) {
			log.error("Error removing workflow history from page " + page.getIdAsString(), e);
			throw new IllegalStateException(e);
		}
		return successfulValidations;
	}

	public void setTransactionalHostContextAccessor(TransactionalHostContextAccessor transactionalHostContextAccessor) {
		this.transactionalHostContextAccessor = transactionalHostContextAccessor;
	}


	public void setClearWorkflowHistoryService(ClearWorkflowHistoryService clearWorkflowHistoryService) {
		this.clearWorkflowHistoryService = clearWorkflowHistoryService;
	}


	public void setWorkflowPermissionManager(WorkflowPermissionManager workflowPermissionManager) {
		this.workflowPermissionManager = workflowPermissionManager;
	}

	public void setEventPublisher(EventPublisher eventPublisher) {
		this.eventPublisher = eventPublisher;
	}
}
