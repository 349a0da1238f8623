/*
 * Backs a space's workflow import page by forwarding request parameters and the space key to a
 * RepositoryActionHelper, which performs the install. execute and install each call init first so
 * the helper knows the space before it acts. The parameter setters write straight into the helper,
 * so it must be injected before request binding. execute also captures the license status HTML for
 * the view.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

public class SpaceWorkflowsRepositoryAction extends AbstractSpaceAction implements SpaceAware
{
	private RepositoryActionHelper repositoryActionHelper;
	private WorkflowConfigurationManager workflowConfigurationManager;
	private AdhocWorkflowsLicenseManager licenseManager;
	private String licenseStatusMessage;
	private String docoUrl = "https://apps.appf.re/cdmdc/doc/spaceimportworkflow/8jyxoF";
	
	public String execute() throws Exception
	{
		init();
		licenseStatusMessage = licenseManager.getLicenseStatus().getMessageHtml();
		return SUCCESS;
	}

	@ReadOnlyAccessBlocked // Disabled in read-only mode.
	public String install() throws Exception
	{
		init();
		// The helper decides the result string; init has already given it this request's space
		// key.
		return repositoryActionHelper.install();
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
        
	@ParameterSafe
	public void setCategory(String category)
	{
		repositoryActionHelper.setCategory(category);
	}

    @ParameterSafe
	public void setReload(boolean reload)
	{
		repositoryActionHelper.setReload(reload);
	}

    @ParameterSafe
	public void setWorkflowId(String workflowId)
	{
		repositoryActionHelper.setWorkflowId(workflowId);
	}

    @ParameterSafe
	public void setSection(String section)
	{
		repositoryActionHelper.setSection(section);
	}

	public String getSection()
	{
		return repositoryActionHelper.getSection();
	}

	public void init()
	{
		// Must run before the helper does any install or view work, because otherwise the helper
		// holds no space key for this request.
		repositoryActionHelper.setSpaceKey(getSpaceKey());
	}

	public RepositoryActionHelper getRepositoryActionHelper()
	{
		return repositoryActionHelper;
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
        // The grouping is (base check and space admin) or application admin, and
        // canImportWorkflows must hold as well. An application admin therefore passes even when
        // super.isPermitted is false, but nobody passes if the manager refuses importing for them.
        return (super.isPermitted() &&
				permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space) ||
				isConfluenceAdministrator()) &&
				workflowConfigurationManager.canImportWorkflows(getAuthenticatedUser());
    }

	public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager)
	{
		this.workflowConfigurationManager = workflowConfigurationManager;
	}
	
	public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) { this.licenseManager = licenseManager; }

	public void setRepositoryActionHelper(RepositoryActionHelper repositoryActionHelper)
	{
		this.repositoryActionHelper = repositoryActionHelper;
	}

	@HtmlSafe
	public String getLicenseStatusMessage() 
	{
		return licenseStatusMessage;
	}

	public String getDocoUrl()
	{
		return this.docoUrl;
	}
}
