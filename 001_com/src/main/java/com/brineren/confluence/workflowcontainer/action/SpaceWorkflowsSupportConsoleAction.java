/*
 * Shows a space's support console page, which view returns unconditionally. Access needs the base
 * checks plus space administration, and the promoteSpaceWorkflow action name also needs
 * application-wide administration.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.opensymphony.xwork2.ActionContext;

public class SpaceWorkflowsSupportConsoleAction extends AbstractSpaceAction implements SpaceAware
{
    private final String docoUrl = "https://apps.appf.re/cdmdc/doc/spacetoolssupportconsole/JlYHzO";

    public String view()
    {
        return SUCCESS;
    }

    public boolean isSpaceRequired()
	{
		return true;
	}

	public boolean isViewPermissionRequired()
	{
		return true;
	}

    @Override
    public boolean isPermitted()
    {
        // For any other action name the last clause is true, so a space admin passes without
        // application admin rights.
        return (super.isPermitted() && 
        permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space) &&
        (!("promoteSpaceWorkflow".equals(ActionContext.getContext().getActionName()))
                || isConfluenceAdministrator()));
    }

    /**
	 * Check if the user has the Confluence-wide administer permission.
	 *
	 * @return True if is an admin, otherwise false
	 */
	private boolean isConfluenceAdministrator()
	{
		return permissionManager.hasPermission(
			getAuthenticatedUser(),
			Permission.ADMINISTER,
			PermissionManager.TARGET_APPLICATION);
	}

	public String getDocoUrl()
	{
		return this.docoUrl;
	}
}
