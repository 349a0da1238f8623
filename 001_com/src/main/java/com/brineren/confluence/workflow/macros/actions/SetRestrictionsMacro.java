/*
 * Applies the given content permissions to a page as a workflow action, and the macro must name a
 * user or a group.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.security.ContentPermission;

import java.util.List;

public class SetRestrictionsMacro extends AbstractPermissionMacro
{
	public static final String MACRO_NAME = "set-restrictions";

	@Override
	protected String getName() 
	{
		return MACRO_NAME;
	}

	@Override
	public boolean mustProvideUserOrGroup()
	{
		return true;
	}
	
	@Override
	public void doAction(List<ContentPermission> contentPermissions, String type, ContentEntityObject ceo)
	{
		// An empty permission list leaves the content's permissions untouched.
		if(!contentPermissions.isEmpty()) {
			setPermissions(contentPermissions,ceo);
		}
	}	
}
