/*
 * Starts setting a workflow state across a space. execute hands the bound workflow name, state
 * name and override flag, plus the current space key, to StateService, which returns a
 * long-running task id kept for getTaskId. Access needs the base checks and either application or
 * space administration, and the whole action is blocked in read-only mode.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.workflow.StateService;

@ReadOnlyAccessBlocked
public class StateInitializationAction extends AbstractSpaceAction implements SpaceAware
{
    @ComponentImport
    protected EventPublisher eventPublisher;
    private StateService stateService;
    private String stateName;
    private boolean override;
    private String workflowName;
    private LongRunningTaskId taskId;

    public String execute() throws Exception
    {
        // override stays false unless the request binds it; StateService decides what it changes.
        taskId = stateService.setState(workflowName, stateName, override, getSpaceKey());
        return SUCCESS;
    }

    @ParameterSafe
    public void setStateName(String stateName)
    {
        this.stateName = stateName;
    }

    @ParameterSafe
    public void setWorkflowName(String workflowName)
    {
        this.workflowName = workflowName;
    }

    public SpaceManager getSpaceManager()
    {
        return spaceManager;
    }

    public void setSpaceManager(SpaceManager spaceManager)
    {
        // These two setters assign fields inherited from the base action rather than fields
        // declared here.
        this.spaceManager = spaceManager;
    }

    public void setUserAccessor(UserAccessor userAccessor)
    {
        this.userAccessor = userAccessor;
    }

    @ParameterSafe
    public void setOverride(boolean override)
    {
        this.override = override;
    }

    public void setEventPublisher(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;    
    }

    public void setStateService(StateService stateService)
    {
        this.stateService = stateService;
    }

    private boolean isConfluenceAdministrator()
    {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    @Override
    public boolean isPermitted()
    {
        // Either administer right alone is enough alongside the base check, and the action name
        // plays no part.
        return super.isPermitted() &&
                (
                        (isConfluenceAdministrator()) ||
                                (permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space))
                );
    }

    public String getTaskId()
    {
        // Throws NullPointerException if execute has not yet set taskId, because toString is
        // called on it directly.
        return taskId.toString();
    }

    public boolean isSpaceRequired()
    {
        return true;
    }

    public boolean isViewPermissionRequired()
    {
        return true;
    }
}
