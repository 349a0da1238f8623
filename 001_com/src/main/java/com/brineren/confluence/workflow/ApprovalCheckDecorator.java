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
	
	UrlLink decorateMarkedVersion(AbstractPage page1, int version1,
			int version2, boolean read);

	String  decorateDiff(AbstractPage page, int version);

	String  getUserFullName(String user);

	String  decorateUser(String user);

	/**
	 * The flags are, in order: text shown when nobody is listed, and full names instead of user
	 * names.
	 */
	String makeUserNamesList(String[] user, boolean showNoOneText, boolean showFullname);
	
	String makeUsersAndGroupsList(Collection<Entity> curEntities, boolean showNobodyText, boolean showFullname);

	String  getText(String key, String arg0);

	String  getText(String key, String[] args);
	
	String  getText(String key);
	
}
