package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.links.UrlLink;
import com.atlassian.user.Entity;

import java.util.Collection;

/**
 * Display helpers for approval checks. Extends DateDecorator so one object formats dates, users,
 * links and localized text.
 */
public interface ApprovalCheckDecorator extends DateDecorator {
	
	String  render(String text, RenderContext renderCtx);
	
	UrlLink decorateMarkedVersion(AbstractPage page, int version,
			int approvalId, boolean upToDate);

	String  decorateDiff(AbstractPage page, int version);

	String  getUserFullName(String user);

	String  decorateUser(String user);

	/**
	 * The flags are, in order: "or" instead of "and" before the last name, and links to the users
	 * instead of their full names.
	 */
	String makeUserNamesList(String[] userNames, boolean or, boolean createLinks);
	
	String makeUsersAndGroupsList(Collection<Entity> userOrGroups, boolean or, boolean createLinks);

	String  getText(String key, String arg0);

	String  getText(String key, String[] args);
	
	String  getText(String key);
	
}
