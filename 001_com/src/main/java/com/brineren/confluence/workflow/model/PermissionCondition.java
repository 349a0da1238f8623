/*
 * Checks that the current user holds every listed permission (edit, view, administer) on the page.
 * Users who can administer the workflow pass without any permission check. The constructor parses
 * a comma-separated list into Permission values and rejects unknown names. addMacroParameters and
 * toString turn the parsed array back into text.
 */
package com.brineren.confluence.workflow.model;

import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;

import org.apache.commons.lang3.StringUtils;

public class PermissionCondition extends Condition
{
    public static final String PERMISSION_EDIT = "edit";
    public static final String PERMISSION_VIEW = "view";
    public static final String PERMISSION_ADMINISTER = "administer";
    public static final String ALL_PERMISSIONS = PERMISSION_EDIT + ", " + PERMISSION_VIEW + ", " + PERMISSION_ADMINISTER;

    /**
     * Filled once by parsePermissions in the constructor, in the same order as the names in the
     * list.
     */
    private Permission[] permissions;

    public PermissionCondition(boolean not, String permissionsList)
        throws WorkflowException
    {
        super (not);
        parsePermissions(permissionsList);
    }

    public Permission[] getPermissions()
    {
        return permissions;
    }

    protected boolean evaluateBinary (ValueStore valueStore)
    {
        // The user is read from the request thread, so evaluation depends on who is running the
        // current request.
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();

        // The workflow-admin shortcut runs before any permission is checked, so admins pass even
        // when lacking a listed permission.
        if (valueStore.canAdminWorkflow(user)) return true;

        for (int i = 0; i < permissions.length; i++)
        {
            Object permissionTarget = valueStore.getPage();
            // the administer permission is checked against the page's space
            if (Permission.ADMINISTER.equals(permissions[i]))
                permissionTarget = valueStore.getPage().getSpace();
            boolean hasPermission = getPermissionManager().hasPermission(user, permissions[i], permissionTarget);
            // All permissions must hold; the first one missing ends the loop with false.
            if (!hasPermission) return false;
        }
        return true;
    }

    private void parsePermissions (String permissionsList)
        throws WorkflowException
    {
        // Null, empty and whitespace-only lists are rejected here before splitting.
        if (!StringUtils.isNotBlank(permissionsList))
            throw new WorkflowException("Permissions not defined, must be one of edit, view, administer");
        // Names are not trimmed, so "edit,view" parses but "edit, view" throws on " view"; case is
        // ignored, so "EDIT" is accepted.
        String[] permissionNames = permissionsList.split(",");

        this.permissions = new Permission[permissionNames.length];

        for (int i = 0; i < permissionNames.length; i++)
        {
            String permissionName = permissionNames[i];
            if (permissionName.equalsIgnoreCase(PERMISSION_EDIT)) permissions[i] = Permission.EDIT;
            else if (permissionName.equalsIgnoreCase(PERMISSION_VIEW)) permissions[i] = Permission.VIEW;
            else if (permissionName.equalsIgnoreCase(PERMISSION_ADMINISTER)) permissions[i] = Permission.ADMINISTER;
            else throw new WorkflowException("Invalid permission '" + permissionName + "', it can only be one of edit, view, administer");
        }
    }

    public void addMacroParameters(SerializableMacro macro)
    {
        // The negation marker goes once in front of the whole joined list, such as "!EDIT,VIEW",
        // using each Permission's own toString.
        StringBuffer sb = new StringBuffer (not ? "!" : "");
        String separator = "";
        for (Permission permission : permissions)
        {
            sb.append (separator).append (permission.toString());
            separator = ",";
        }
        macro.addParameter("permission", sb.toString());
    }

    public String toString(ValueStore valueStore)
    {
        StringBuffer sb = new StringBuffer ("user has permission to ");
        for (int i = 0; i < permissions.length; i++) {
            Permission permission = permissions[i];
            if (i > 0)
                sb.append (", ");
            sb.append (permission.toString().toLowerCase());
        }
        sb.append (" the page");
        return sb.toString ();
    }

    private PermissionManager getPermissionManager()
    {
        // Looked up from the plugin container on every call rather than held in a field.
        return PluginContainerManager.getComponent (PermissionManager.class);
    }

}
