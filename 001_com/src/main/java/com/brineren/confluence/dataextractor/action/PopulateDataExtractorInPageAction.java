/*
 * Page-level action that rewrites the JSON content properties of the current page through the
 * DataExtractorManager. If the update reports failure, it posts an error message on the page for
 * the logged-in user. Both collaborators arrive through setters and must be set before execute
 * runs. The caller needs edit permission on the page.
 */
package com.brineren.confluence.dataextractor.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.AbstractPageAction;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.brineren.confluence.dataextractor.DataExtractorManager;
import com.brineren.confluence.messaging.Message;
import com.brineren.confluence.messaging.PageMessageManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ReadOnlyAccessBlocked
public class PopulateDataExtractorInPageAction extends AbstractPageAction {
	private static final Logger log = LoggerFactory.getLogger(PopulateDataExtractorInPageAction.class);
	private DataExtractorManager dataExtractorManager;
	private PageMessageManager pageMessageManager;

	public PopulateDataExtractorInPageAction() {
	}

	public String execute() {
		AbstractPage page = this.getPage();
		if (log.isDebugEnabled()) {
			log.debug("Starting populateDataExtractorInPageAction");
		}

		// A missing page is only logged, and the manager is not called.
		if (page != null) {
			if (log.isDebugEnabled()) {
				log.debug("Populating page with URL: " + page.getUrlPath());
			}

            boolean success = this.dataExtractorManager.updateAllContentProperties(page);
            // The manager reports failure as false rather than throwing, so this page message and
            // the error log are the only signs of it.
            if (!success) {
            	pageMessageManager.setMessage(page, "Validation Failed", AuthenticatedUserThreadLocal.get(),
						"Some properties failed to be updated because the create/delete actions were not valid, please check server logs for further details.",
						Message.MacroParamStyle.ERROR.param, 30L);
            	log.error("Validation failed while populating the properties");
            }

		} else {
			log.error("Page not found for PopulateDataExtractorInPageAction");
		}

		if (log.isDebugEnabled()) {
			log.debug("PopulateDataExtractorInPageAction successfully finished");
		}

		// Returned on every path, including a missing page or a failed update, so the real outcome
		// has to be read from the page message or the logs.
		return "success";
	}

	public boolean isPermitted() {
		// Edit permission on the page itself, not any space-level permission, decides access.
		return this.permissionManager.hasPermission(this.getAuthenticatedUser(), Permission.EDIT, this.getPage());
	}

	public String getId() {
		// Reads the page without a null check, so it needs a resolved page.
		return (this.getPage()).getIdAsString();
	}

	public void setDataExtractorManager(DataExtractorManager dataExtractorManager) {
		this.dataExtractorManager = dataExtractorManager;
	}

	public void setPageMessageManager(PageMessageManager pageMessageManager) {
		this.pageMessageManager = pageMessageManager;
	}
}
